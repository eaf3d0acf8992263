package org.lantetix.ngs.cancer.algorithms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.cancer.algorithms.xtended.Params;

public class CopyNumberTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static SyntheticCase data;

	@BeforeClass
	public static void writeCase() throws IOException {
		data = new SyntheticCase(tmp.newFolder());
	}

	// Also guards: chromosomes without aberrations (chr1, chr3-21) give none, and chr22 is called.
	@Test
	public void mainCallsThePlantedDeletionAndAmplification() {
		String out = SyntheticCase.stdout(() -> DesignStreamer.main(new String[] { data.design.getPath(),
				data.cytoband.getPath(), data.tumor.getPath(), data.normal.getPath() }));
		List<String> calls = Arrays.stream(out.split("\n")).filter(l -> l.matches("chr\\d+:\\d+-\\d+\t.*")).collect(Collectors.toList());
		assertEquals(out, 2, calls.size());
		assertTrue(calls.get(0), calls.get(0).startsWith("chr2:61000-") && Double.parseDouble(calls.get(0).split("\t")[1]) < -0.5);
		assertTrue(calls.get(1), calls.get(1).startsWith("chr22:61000-") && Double.parseDouble(calls.get(1).split("\t")[1]) > 0.5);
	}

	@Test
	public void pooledCoverageKeepsTheIntervalEnd() {
		Coverage[] parts = new PooledCoverage("chr1", 5000, 5200, 2).getIndividualCov();
		assertEquals("chr1:5000-5200", parts[0].toString());
		assertEquals("chr1:5000-5200", PooledCoverage.setIndividualCov(parts[0], parts[1]).toString().split("\t")[0]);
	}

	@Test
	public void streamUnNormalizedGivesEveryIntervalItsOwnDepthsForEveryBam() {
		String[] tumor = { data.tumor.getPath() }, normal = { data.normal.getPath() };
		Map<String, double[]> update = new DesignStreamer(data.design.getPath(), 0, data.cytoband.toPath()).StreamDesign(tumor, normal)
				.collect(Collectors.toMap(Coverage::toString, c -> ((PooledCoverage) c).getAverageReadDepths()));
		List<Coverage> raw = new DesignStreamer(data.design.getPath(), 0, data.cytoband.toPath()).StreamUnNormalized(tumor, normal)
				.collect(Collectors.toList());
		assertEquals(3 * SyntheticCase.TARGETS, raw.size());
		for (Coverage c : raw) {
			double[] depths = ((PooledCoverage) c).getAverageReadDepths();
			assertTrue(c.toString(), depths[0] > 0 && depths[1] > 0);
			assertArrayEquals(c.toString(), update.get(c.toString()), depths, 1e-9);
		}
	}

	@Test
	public void gcCorrectedDepthsReadTheReferenceGivenWithR() throws IOException {
		new Params(new String[] { "-D", data.tumor.getPath(), "-N", data.normal.getPath(), "-R", data.reference.getPath(), "-M", "local",
				"-w", tmp.newFolder().getPath() });
		PooledCoverage cov = new PooledCoverage("chr1", 1000, 1200, 2);
		try (SamReader t = SamReaderFactory.makeDefault().open(data.tumor); SamReader n = SamReaderFactory.makeDefault().open(data.normal)) {
			CoverageAnalysis.computeAverageReadDepths(cov, t.queryOverlapping("chr1", 1001, 1200).stream(), 0);
			CoverageAnalysis.computeAverageReadDepths(cov, n.queryOverlapping("chr1", 1001, 1200).stream(), 1);
		}
		Coverage.fragmentCalculator.apply(cov);
		CoverageAnalysis.computeGCcorrectReadDepths(Stream.of(cov)).count();
		// keys are fragment starts shifted by 5, values the G/C count of the 300 bp fragment there
		assertTrue(cov.getFragStartGC().size() > 20);
		cov.getFragStartGC().forEach((k, gc) -> assertEquals((long) gc,
				new String(data.bases[0], k, 300).chars().filter(b -> b == 'G' || b == 'C').count()));
		assertTrue(cov.getGCNormReadDepth(0) > 0 && cov.getGCNormReadDepth(1) > 0);
	}
}
