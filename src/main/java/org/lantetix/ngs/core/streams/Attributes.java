package org.lantetix.ngs.core.streams;

import java.io.Serializable;
import java.util.List;

/**
 * The attributes of a data set, in column order.
 */
public class Attributes implements Serializable {
    private final List<Attribute> list;

    public Attributes(List<Attribute> list) {
        // The list is kept, not copied, so later additions show here.
        this.list = list;
    }

    public List<Attribute> getList() {
        return list;
    }
}
