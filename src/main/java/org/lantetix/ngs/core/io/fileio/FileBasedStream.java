/*
 * Adapts an ArffReader to DataStream by asking the reader's loaded data on each call, so
 * loadFromFile must run first; each iterator walks the same in-memory list again.
 */
package org.lantetix.ngs.core.io.fileio;

import java.util.Iterator;

import org.lantetix.ngs.core.streams.Attributes;
import org.lantetix.ngs.core.streams.DataStream;
import org.lantetix.ngs.core.streams.Instance;

/**
 * The instances an ArffReader loaded, as a DataStream.
 */
public class FileBasedStream implements DataStream {
    private final ArffReader reader;

    public FileBasedStream(ArffReader reader) {
        this.reader = reader;
    }

    @Override
    public Attributes getAttributes() {
        return reader.getData().getAttributes();
    }

    @Override
    public Iterator<Instance> iterator() {
        return reader.getData().iterator();
    }
}
