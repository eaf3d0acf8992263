/*
 * Covers GaussianMixtureModel in three ways. main on a four-cluster ARFF file must print each
 * cluster's weight and means and the hidden variable's distribution. A model built from ArffReader
 * attributes must link attributes in its DAG only when covariance is full, and must then learn the
 * x-y covariance. ArffReader must reject a missing file and a nominal attribute with fixed
 * messages. The arff helper draws every input from a seeded generator, so each file is the same on
 * every run.
 */
package org.lantetix.ngs.cancer.algorithms.models.flinkmodels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.core.io.fileio.ArffReader;
import org.lantetix.ngs.core.io.fileio.FileBasedStream;
import org.lantetix.ngs.core.models.DAG;

public class GaussianMixtureModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes an ARFF file with attributes x, y (and an extra standard normal one if given) and n[c]
     * rows around centre c, with sd 0.5 and correlation corr between x and y.
     */
    private String arff(String name, double[][] centres, int[] n, double corr, String extra) throws Exception {
        Random rnd = new Random(5);
        // The header mixes numeric and real types and starts with a comment line; extra, when
        // given, adds a third attribute before @data.
        StringBuilder sb = new StringBuilder("% test\n@relation t\n@attribute x numeric\n@attribute y real\n" + extra + "@data\n");
        for (int c = 0; c < centres.length; c++)
            for (int i = 0; i < n[c]; i++) {
                double a = rnd.nextGaussian() * 0.5, b = rnd.nextGaussian() * 0.5;
                // y = cy + corr*a + sqrt(1 - corr^2)*b keeps y's standard deviation at 0.5 and
                // gives cov(x, y) = corr * 0.25; for corr 0.8 that is 0.2. Locale.ROOT keeps the
                // decimal point a dot.
                sb.append(String.format(Locale.ROOT, "%.5f,%.5f", centres[c][0] + a, centres[c][1] + corr * a + Math.sqrt(1 - corr * corr) * b));
                // Without an extra attribute the row ends with \n; with one, a standard normal
                // third value is added and %n ends the row.
                sb.append(extra.isEmpty() ? "\n" : String.format(Locale.ROOT, ",%.5f%n", rnd.nextGaussian()));
            }
        File f = tmp.newFile(name);
        Files.writeString(f.toPath(), sb);
        return f.getPath();
    }

    @Test
    public void mainLearnsWeightsAndMeansOfSeparatedClusters() throws Exception {
        double[][] centres = {{0, 0}, {10, 0}, {0, 10}, {10, 10}};
        // 200 rows in all, so the expected weights run from 20/200 = 0.1 up to 80/200 = 0.4.
        int[] n = {20, 40, 60, 80};
        String path = arff("data.arff", centres, n, 0, "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes));
        try {
            GaussianMixtureModel.main(new String[]{path});
        } finally {
            System.setOut(out);
        }
        String printed = bytes.toString();
        // Each match reads one state's weight and its x and y means from the printed block.
        Matcher m = Pattern.compile("weight (\\S+)\\n  x: mean (\\S+), variance \\S+\\n  y: mean (\\S+),").matcher(printed);
        List<double[]> states = new ArrayList<>();
        while (m.find())
            states.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))});
        assertEquals(4, states.size());
        for (int c = 0; c < 4; c++) {
            int found = 0;
            for (double[] s : states)
                if (Math.abs(s[1] - centres[c][0]) < 0.3 && Math.abs(s[2] - centres[c][1]) < 0.3) {
                    assertEquals(n[c] / 200.0, s[0], 1e-3);
                    found++;
                }
            assertEquals("states at centre " + c, 1, found);
        }
        // With the default diagonal covariance each attribute depends only on the hidden variable.
        assertTrue(printed, printed.contains("x has 1 parent(s): [HiddenVar]\ny has 1 parent(s): [HiddenVar]"));
        m = Pattern.compile("\nHiddenVar\nMultinomial \\[(.*)]").matcher(printed);
        assertTrue(printed, m.find());
        // Once sorted, the printed hidden-state probabilities must equal the four weights,
        // whatever order the states came in.
        assertArrayEquals(new double[]{0.1, 0.2, 0.3, 0.4}, Arrays.stream(m.group(1).split(", ")).mapToDouble(Double::parseDouble).sorted().toArray(), 1e-3);
    }

    @Test
    public void fullCovarianceLinksAttributesAndLearnsCovariance() throws Exception {
        String path = arff("corr.arff", new double[][]{{0, 0}}, new int[]{400}, 0.8, "@attribute z numeric\n");
        ArffReader reader = new ArffReader();
        reader.loadFromFile(path);
        GaussianMixtureModel gmm = new GaussianMixtureModel(reader.getData().getAttributes());
        // A single hidden state means one component fits all 400 rows.
        gmm.setNumStatesHiddenVar(1).setDiagonal(false);
        DAG dag = gmm.getDAG();
        // Full covariance gives each attribute the hidden variable plus every attribute after it
        // in file order, so x has y and z, y has z, and z has neither.
        assertEquals("DAG\nx has 3 parent(s): [HiddenVar, y, z]\ny has 2 parent(s): [HiddenVar, z]\nz has 1 parent(s): [HiddenVar]\nHiddenVar has 0 parent(s): []", dag.toString());
        gmm.updateModel(new FileBasedStream(reader));
        Matcher m = Pattern.compile("covariance x y: (\\S+)").matcher(gmm.getModel());
        assertTrue(gmm.getModel(), m.find());
        // The expected covariance is 0.8 * 0.25 = 0.2, as the arff helper builds it.
        assertEquals(0.8 * 0.25, Double.parseDouble(m.group(1)), 0.03);

        // Switching back to diagonal drops the attribute links, and retraining on the same reader
        // prints no covariance terms.
        gmm.setDiagonal(true);
        assertEquals("DAG\nx has 1 parent(s): [HiddenVar]\ny has 1 parent(s): [HiddenVar]\nz has 1 parent(s): [HiddenVar]\nHiddenVar has 0 parent(s): []", gmm.getDAG().toString());
        gmm.updateModel(new FileBasedStream(reader));
        assertFalse(gmm.getModel(), gmm.getModel().contains("covariance"));
    }

    @Test
    public void arffReaderRejectsMissingFileAndNonNumericAttribute() throws Exception {
        String missing = new File(tmp.getRoot(), "none.arff").getPath();
        try {
            new ArffReader().loadFromFile(missing);
            fail();
        } catch (UncheckedIOException e) {
            assertEquals("Cannot read ARFF file " + missing, e.getMessage());
        }
        // No centres means no data rows, so the file is only a header that declares the nominal
        // attribute c.
        String nominal = arff("nominal.arff", new double[0][], new int[0], 0, "@attribute c {a,b}\n");
        try {
            new ArffReader().loadFromFile(nominal);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("ARFF attribute c is {a,b}; only numeric attributes can be read", e.getMessage());
        }
    }
}
