package org.lantetix.ngs.core.streams;

import java.io.Serializable;

/**
 * A numeric attribute of the data: its column index and name.
 */
public class Attribute implements Serializable {
    private final int index;
    private final String name;

    public Attribute(int index, String name) {
        // The position of this attribute's value in a DataInstance array.
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
