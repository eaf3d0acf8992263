/*
 * Splits a DataFlink's data set into LoadedDataList batches within each partition, so records are
 * grouped without being moved between partitions. The attributes are read once, before the job
 * runs, and handed to every batch. The returns hint supplies the element type, which Flink cannot
 * infer from the erased lambda.
 */
package org.lantetix.parallelization;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.util.Collector;
import org.lantetix.ngs.core.streams.Attributes;
import org.lantetix.ngs.core.streams.Instance;
import org.lantetix.ngs.core.streams.LoadedData;
import org.lantetix.ngs.core.streams.LoadedDataList;

/**
 * Groups the instances of a DataFlink into batches.
 */
public class ConversionToBatches {
    /**
     * Each partition's instances, in order, in batches of batchSize; a partition's last batch may
     * be smaller.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Instance> DataSet<LoadedData<T>> toBatches(DataFlink<T> data, int batchSize) {
        // Read outside the lambda so that only this Attributes value and batchSize are captured by
        // the function, not the DataFlink itself.
        Attributes atts = data.getAttributes();
        return data.getDataSet().mapPartition((Iterable<T> values, Collector<LoadedData<T>> out) -> {
            LoadedDataList<T> batch = new LoadedDataList<>(atts);
            for (T value : values) {
                batch.add(value);
                // A full batch is emitted at once and a new list is started, so a collected list
                // is never added to again. With batchSize 3 and 7 values, a partition yields
                // batches of 3, 3 and 1. A batchSize below 1 never matches after an add, so the
                // whole partition becomes one batch.
                if (batch.getNumInstances() == batchSize) {
                    out.collect(batch);
                    batch = new LoadedDataList<>(atts);
                }
            }
            // An empty partition, or one whose size is an exact multiple of batchSize, emits
            // nothing more here.
            if (batch.getNumInstances() > 0)
                out.collect(batch);
        }).returns((TypeInformation<LoadedData<T>>) (TypeInformation<?>) TypeInformation.of(LoadedData.class));
    }
}
