/*
 * Builds an anonymous DataFlink over ten one-attribute instances valued 0 to 9 in a local Flink
 * environment, then checks the batches from getBatchedDataSet and the size and value range of
 * subsample.
 */
package org.lantetix.parallelization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.junit.Test;
import org.lantetix.ngs.core.streams.Attribute;
import org.lantetix.ngs.core.streams.Attributes;
import org.lantetix.ngs.core.streams.DataInstance;
import org.lantetix.ngs.core.streams.LoadedData;

public class DataFlinkTest {
    @Test
    public void batchesHoldEveryInstanceOnceAndSubsampleDrawsSize() throws Exception {
        // Parallelism 1 runs the whole job in one local slot.
        ExecutionEnvironment env = ExecutionEnvironment.createLocalEnvironment(1);
        Attribute x = new Attribute(0, "x");
        // The list of attributes is copied into a mutable ArrayList.
        Attributes atts = new Attributes(new ArrayList<>(List.of(x)));
        List<DataInstance> instances = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            instances.add(new DataInstance(atts, new double[]{i}));
        DataFlink<DataInstance> data = new DataFlink<DataInstance>() {
            public String getName() {
                return "ten";
            }

            public Attributes getAttributes() {
                return atts;
            }

            public DataSet<DataInstance> getDataSet() {
                return env.fromCollection(instances);
            }
        };

        List<LoadedData<DataInstance>> batches = data.getBatchedDataSet(3).collect();
        // Batches of at most 3 over 10 instances give 3 + 3 + 3 + 1, so 4 batches.
        assertEquals(4, batches.size());
        List<Double> values = new ArrayList<>();
        for (LoadedData<DataInstance> batch : batches) {
            assertTrue(batch.getNumInstances() <= 3);
            for (DataInstance inst : batch)
                values.add(inst.getValue(x));
        }
        // Sorting first makes the order of batches and of items within them irrelevant; matching 0
        // to 9 exactly shows each instance occurs once.
        assertArrayEquals(new double[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, values.stream().mapToDouble(d -> d).sorted().toArray(), 0);

        // Only the returned count of 5 and the range of values are checked.
        LoadedData<DataInstance> sample = data.subsample(7, 5);
        assertEquals(5, sample.getNumInstances());
        assertTrue(sample.stream().allMatch(i -> i.getValue(x) >= 0 && i.getValue(x) <= 9));
    }
}
