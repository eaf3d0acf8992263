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
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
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
		assertTrue(lines.containsAll(Arrays.asList("ERROR  chr1:148000-148199", "ERROR  chr1:149000-149199")));
		// every interval has both values, so each carries an HMM state in the CN column
		assertEquals(3 * SyntheticCase.TARGETS, lines.stream().filter(l -> l.matches("([^\t]+\t){6}[012]\\.0")).count());
		for (String contig : SyntheticCase.CONTIGS)
			for (int k = 0; k < SyntheticCase.TARGETS; k++) {
				String prefix = contig + "\t" + SyntheticCase.targetStart(k) + "\t";
				double logRatio = Double.parseDouble(lines.stream().filter(l -> l.startsWith(prefix)).findFirst().get().split("\t")[3]);
				if (k >= SyntheticCase.FIRST_EVENT && k <= SyntheticCase.LAST_EVENT && !contig.equals("chr1"))
					assertTrue(prefix + logRatio, contig.equals("chr2") ? logRatio < -0.5 : logRatio > 0.5);
			}
		for (String contig : new String[] { "chr2", "chr22" }) {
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
		Arrays.fill(depths, 0, 95, 3);
		Arrays.fill(depths, 95, 100, 2);
		Arrays.fill(depths, 100, 105, 1);
		assertArrayEquals(depths, cov.getDepths());
		assertEquals(Arrays.asList("1046", "1051", "1056"), cov.getBAFAll(0D, 1D, 0).stream().map(l -> l.split("\t")[1]).sorted().collect(Collectors.toList()));
		assertEquals(300 / 250.0, ClonalAnalysis.computeAverageReadDepthsAndBAF(new Coverage("chr1", 1000, 1250), reads.stream(), ref), 1e-9);
		Coverage avg = new Coverage("chr1", 1000, 1100);
		avg.setAvgReadDepth(30.4);
		ClonalAnalysis.computeNormalizedReadDepth(Stream.of(avg)).count();
		assertEquals(3040, avg.getTotalCoverage());
	}
}
