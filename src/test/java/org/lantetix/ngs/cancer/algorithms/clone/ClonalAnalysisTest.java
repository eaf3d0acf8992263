/*
 * Tests the clonal path. ClonalStreamer.main runs on the synthetic case with two extra empty
 * intervals added. ClonalAnalysis pileup and depth helpers run on hand-made reads over an all-A
 * reference, and the Segmenter's breakpoint and FDR threshold are checked on a clean step. In the
 * pileup tests, the C at read index 50 is the only non-reference base, so each expected BAF
 * position is where a read's C lands.
 */
package org.lantetix.ngs.cancer.algorithms.clone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.cancer.algorithms.Coverage;
import org.lantetix.ngs.cancer.algorithms.SyntheticCase;

public class ClonalAnalysisTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Also guards: chr22 is segmented.
	@Test
	public void mainWritesALogRatioLinePerIntervalAndSegmentsAtThePlantedEvents() throws Exception {
		SyntheticCase data = new SyntheticCase(tmp.newFolder());
		// two intervals without reads give ERROR lines
		Files.write(data.design.toPath(), "chr1\t148000\t148200\nchr1\t149000\t149200\n".getBytes(), StandardOpenOption.APPEND);
		File baf = new File(tmp.getRoot(), "baf.txt"), logRatios = new File(tmp.getRoot(), "logRatio.txt");
		String out = SyntheticCase.stdout(() -> ClonalStreamer.main(new String[] { data.design.getPath(), data.cytoband.getPath(),
				data.reference.getPath(), data.tumor.getPath(), data.normal.getPath(), baf.getPath(), logRatios.getPath() }));
		List<String> lines = Files.readAllLines(logRatios.toPath());
		assertEquals(3 * SyntheticCase.TARGETS + 2, lines.size());
		// ERROR lines print the end as the last base, one less than the BED end.
		assertTrue(lines.containsAll(Arrays.asList("ERROR  chr1:148000-148199", "ERROR  chr1:149000-149199")));
		// every interval has both values, so each carries an HMM state in the CN column
		assertEquals(3 * SyntheticCase.TARGETS, lines.stream().filter(l -> l.matches("([^\t]+\t){6}[012]\\.0")).count());
		for (String contig : SyntheticCase.CONTIGS)
			for (int k = 0; k < SyntheticCase.TARGETS; k++) {
				String prefix = contig + "\t" + SyntheticCase.targetStart(k) + "\t";
				// Field index 3 of the line that starts with the contig and target start holds the
				// log ratio.
				double logRatio = Double.parseDouble(lines.stream().filter(l -> l.startsWith(prefix)).findFirst().get().split("\t")[3]);
				// log2 of the halved chr2 depth is −1 and of the doubled chr22 depth is 1, so the
				// bounds of ±0.5 leave room for random depth noise.
				if (k >= SyntheticCase.FIRST_EVENT && k <= SyntheticCase.LAST_EVENT && !contig.equals("chr1"))
					assertTrue(prefix + logRatio, contig.equals("chr2") ? logRatio < -0.5 : logRatio > 0.5);
			}
		for (String contig : new String[] { "chr2", "chr22" }) {
			// 61000 starts target 30 and 81000 starts target 40, the first target after the event.
			assertTrue(out, out.contains("segment from " + contig + ":61000-"));
			assertTrue(out, out.contains("segment from " + contig + ":81000-"));
		}
		assertTrue(Files.readAllLines(baf.toPath()).size() > 3 * SyntheticCase.TARGETS);
	}

	/** A 100 bp read of A with a C at read index 50. */
	private static SAMRecord read(SAMFileHeader header, int start, String cigar) {
		SAMRecord r = new SAMRecord(header);
		r.setReferenceName("chr1");
		r.setAlignmentStart(start);
		r.setCigarString(cigar);
		byte[] bases = new byte[100];
		Arrays.fill(bases, (byte) 'A');
		bases[50] = 'C';
		r.setReadBases(bases);
		r.setBaseQualities(new byte[100]);
		return r;
	}

	@Test
	public void eachReadBaseIsCountedAtItsReferencePositionAndTheDepthHelpersUseTheWholeInterval() {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", 5000));
		// 0-based interval 1000-1250; reads at the interval's first base (1001, 1-based) and before it
		List<SAMRecord> reads = Arrays.asList(read(header, 1001, "100M"), read(header, 1001, "50M5D50M"), read(header, 991, "50M5D50M"));
		byte[] ref = new byte[250];
		Arrays.fill(ref, (byte) 'A');
		Coverage cov = ClonalAnalysis.generateCoverage(new Coverage("chr1", 1000, 1250), reads.stream(), ref);
		int[] depths = new int[250];
		// Read 991 covers indices −10 to 39, deletes 40–44 and covers 45–94; read 1001 with
		// 50M5D50M deletes 50–54 and covers 55–104. Deleted bases still add to depth, or those
		// indices would drop to 2.
		Arrays.fill(depths, 0, 95, 3);
		Arrays.fill(depths, 95, 100, 2);
		Arrays.fill(depths, 100, 105, 1);
		assertArrayEquals(depths, cov.getDepths());
		// The Cs land at 1001+50 = 1051, 1001+50+5 = 1056 and 991+50+5 = 1046.
		assertEquals(Arrays.asList("1046", "1051", "1056"), cov.getBAFAll(0D, 1D, 0).stream().map(l -> l.split("\t")[1]).sorted().collect(Collectors.toList()));
		// Summed depths are 95·3 + 5·2 + 5·1 = 300 over 250 bases, giving 1.2.
		assertEquals(300 / 250.0, ClonalAnalysis.computeAverageReadDepthsAndBAF(new Coverage("chr1", 1000, 1250), reads.stream(), ref), 1e-9);
		Coverage avg = new Coverage("chr1", 1000, 1100);
		avg.setAvgReadDepth(30.4);
		ClonalAnalysis.computeNormalizedReadDepth(Stream.of(avg)).count();
		// 30.4 times the 100 bases of the interval gives 3040.
		assertEquals(3040, avg.getTotalCoverage());
	}

	@Test
	public void clipsAndSequenceMatchOperatorsPileAtTheirPositionsAndALargePanelNormalisesToOne() {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", 5000));
		// two reads start 10 bases before the 0-based interval 1000-1250, one read at its first base
		List<SAMRecord> reads = Arrays.asList(read(header, 991, "5H100M"), read(header, 991, "100="), read(header, 1001, "50=1X49="));
		byte[] ref = new byte[250];
		Arrays.fill(ref, (byte) 'A');
		int[] depths = new int[250];
		Arrays.fill(depths, 0, 90, 3);
		Arrays.fill(depths, 90, 100, 1);
		Coverage cov = ClonalAnalysis.generateCoverage(new Coverage("chr1", 1000, 1250), reads.stream(), ref);
		assertArrayEquals(depths, cov.getDepths());
		// Two reads carry a C at 1041 but it appears once, so getBAFAll gives one line per
		// position; 1051 is the 1X base of the third read.
		assertEquals(Arrays.asList("1041", "1051"), cov.getBAFAll(0D, 1D, 0).stream().map(l -> l.split("\t")[1]).sorted().collect(Collectors.toList()));
		// 1000 targets of 200 bp at depth 15000 total 3e9 bases
		List<Coverage> panel = IntStream.range(0, 1000).mapToObj(i -> new Coverage("chr1", 1000 * i, 1000 * i + 200)).collect(Collectors.toList());
		panel.forEach(c -> c.setAvgReadDepth(15000));
		// That total exceeds Integer.MAX_VALUE; since every target has the same depth, each
		// normalises to 1.
		ClonalAnalysis.computeNormalizedReadDepth(panel.stream()).forEach(c -> assertEquals(1, c.getNormReadDepth(), 1e-9));
	}

	@Test
	public void theFdrThresholdIsTakenAtThePeaksAndPassesOnlySignificantPeaks() throws Exception {
		// log ratios 0 over 8 targets, then 1 over 8: at every level the only peak is the step
		double[] values = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1 };
		List<ClonalCoverage> step = IntStream.range(0, 16).mapToObj(i -> {
			ClonalCoverage c = new ClonalCoverage();
			c.setSampleCoverage(new Coverage("chr1", 1000 * i, 1000 * i + 200));
			c.setLogRatio(values[i]);
			return c;
		}).collect(Collectors.toList());
		List<double[]> fdrInputs = new ArrayList<>();
		Segmenter segmenter = new Segmenter(step) {
			@Override
			public double FDRThreshold(double[] convArray, double FDR_parameter, double sigma) throws Exception {
				fdrInputs.add(convArray);
				return super.FDRThreshold(convArray, FDR_parameter, sigma);
			}
		};
		// The only breakpoint is index 8, the first target with value 1. The four FDR calls follow
		// widths 2, 4, 8 and 16, and each receives only the convolution value at 8.
		assertArrayEquals(new int[] { 8 }, segmenter.Segment());
		assertEquals(4, fdrInputs.size());
		for (int level = 1; level <= 4; level++)
			assertArrayEquals(new double[] { segmenter.Convolve(values, null, 1 << level)[8] }, fdrInputs.get(level - 1), 1e-12);
		// peaks against noise of sd 0.1: 1.0 and 0.25 pass, 0.05 does not; 0.06 and 0.05 alone both fail, as do
		// ten peaks up to 1.0 against noise of sd 0.5
		double threshold = segmenter.FDRThreshold(new double[] { 1.0, 0.25, 0.05 }, 0.5, 0.1);
		assertTrue(threshold + "", threshold <= 0.25 && threshold > 0.05);
		assertTrue(segmenter.FDRThreshold(new double[] { 0.06, 0.05 }, 0.5, 0.1) > 0.06);
		assertTrue(segmenter.FDRThreshold(new double[] { 1.0, 0.9, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3, 0.2, 0.1 }, 0.5, 0.5) > 1.0);
	}
}
