package org.lantetix.parallelization;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.utils.DataSetUtils;
import org.lantetix.ngs.core.streams.Attributes;
import org.lantetix.ngs.core.streams.Instance;
import org.lantetix.ngs.core.streams.LoadedData;
import org.lantetix.ngs.core.streams.LoadedDataList;

/**
 * Source of instances as a Flink DataSet, plus its name and attribute set.
 */
public interface DataFlink<T extends Instance> {
    public String getName();
    public Attributes getAttributes();
    public DataSet<T> getDataSet();

    /**
     * Loads the data in batches of the given size.
     * @param batchSize
     */
    default DataSet<LoadedData<T>> getBatchedDataSet(int batchSize){
       // Default batching delegates to ConversionToBatches with this source and the requested
       // batch size.
       return ConversionToBatches.toBatches(this, batchSize);
    }


    /**
     * Loads the data in batches of the given size using a function
     * @param batchSize
     */
    default DataSet<LoadedData<T>> getBatchedDataSet(int batchSize, Function2<DataFlink<T>,Integer,DataSet<LoadedData<T>>> function){
        // Lets the caller supply the batching step instead of the default conversion.
        return function.apply(this, batchSize);
    }


    /** Sampling with replacement of a fixed number of instances **/
    default LoadedData<T> subsample(long seed, int size){
        // Any failure while sampling or collecting is rethrown unchecked, with its cause.
        try {
            // Samples with replacement, so the result may repeat instances. It always holds
            // exactly size elements, and a fixed seed gives the same draw. collect() runs the job
            // and brings the whole sample into local memory.
            List<T> subsample = DataSetUtils.sampleWithSize(this.getDataSet(), true, size, seed).collect();
            // Attributes are read once here so the returned view can keep answering after the
            // source changes.
            Attributes atts = getAttributes();
            return new LoadedData<T>() {
                @Override
                public int getNumInstances() {
                    return subsample.size();
                }

                @Override
                public T getSpecificInstance(int i) {
                    return subsample.get(i);
                }

                @Override
                public List<T> getList() {
                    return subsample;
                }

                @Override
                public Attributes getAttributes() {
                    return atts;
                }

                @Override
                public void close() {}

                @Override
                public boolean isRestartable() {
                    // Restarting needs no work because the sample is already held in memory.
                    return true;
                }

                @Override
                public void restart() {
                }

                @Override
                public Stream<T> stream() {
                    return subsample.stream();
                }
            };

        } catch (Exception e) {
            throw new RuntimeException("subsampling failed", e);
        }
    }

    /** Sampling with replacement of a fixed number of batches of size one
     * @param seed Seed of the Subsampling
     * @param size Number of samples to draw
     * @param function to pass transformation of the file
     * */
    default LoadedData<T> subsample(long seed, int size, Function2<DataFlink<T>,Integer,DataSet<LoadedData<T>>> function){
        try {
            // Each sampled element is a batch of size one, so size batches are drawn with
            // replacement.
            List<LoadedData<T>> subsample = DataSetUtils.sampleWithSize(this.getBatchedDataSet(1,function), true, size, seed).collect();
            LoadedDataList<T> result = new LoadedDataList<>(this.getAttributes());

            // Flattens the sampled batches into one list in the order collect() returned them.
            for (LoadedData<T> batch : subsample)
                for (T records : batch )
                    result.add(records);

            return result;

        } catch (Exception e) {
            throw new RuntimeException("subsampling failed", e);
        }
    }
}
