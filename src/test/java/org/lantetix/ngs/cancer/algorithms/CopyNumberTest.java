/*
 * Tests the copy-number path end to end and piece by piece. One synthetic tumour/normal case, with
 * a planted chr2 deletion and chr22 amplification, is written once to a class-level temporary
 * folder and shared by every test that reads files. The other tests build intervals, reads and
 * probe regions by hand to pin down pooled depths, quantile ranks, breakpoint segments and
 * merging, the FDR threshold, pileup filters and design-line parsing. Params objects are built
 * only for their side effect, before the GC-corrected depths that read the reference given with
 * -R.
 */
package org.lantetix.ngs.cancer.algorithms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.cancer.algorithms.xtended.Params;

public class CopyNumberTest {
	/**
	 * ClassRule and BeforeClass create one folder and one case for all tests, so no test may
	 * change the shared files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static SyntheticCase data;

	@BeforeClass
	public static void writeCase() throws IOException {
		data = new SyntheticCase(tmp.newFolder());
	}

	// Also guards: chromosomes without aberrations (chr1, chr3-21) give none, and chr22 is called.
	// Each event runs from the start of target 30 to the last base of target 39.
	@Test
	public void mainCallsThePlantedDeletionAndAmplification() {
		String out = SyntheticCase.stdout(() -> DesignStreamer.main(new String[] { data.design.getPath(),
				data.cytoband.getPath(), data.tumor.getPath(), data.normal.getPath() }));
		// Only lines shaped like chrN:start-end followed by a tab count as calls; any other
		// printed text is ignored.
		List<String> calls = Arrays.stream(out.split("\n")).filter(l -> l.matches("chr\\d+:\\d+-\\d+\t.*")).collect(Collectors.toList());
		assertEquals(out, 2, calls.size());
		// Targets start at 1000 + 2000k, so target 30 starts at 61000. Target 39 spans 79000 to
		// 79200, which makes 79199 its last base.
		assertTrue(calls.get(0), calls.get(0).startsWith("chr2:61000-79199\t") && Double.parseDouble(calls.get(0).split("\t")[1]) < -0.5);
		assertTrue(calls.get(1), calls.get(1).startsWith("chr22:61000-79199\t") && Double.parseDouble(calls.get(1).split("\t")[1]) > 0.5);
	}

	@Test
	public void pooledCoverageKeepsTheIntervalEnd() {
		// The split part and the pooled result must both print the same chr:start-end as the
		// pooled interval, with the end unchanged.
		Coverage[] parts = new PooledCoverage("chr1", 5000, 5200, 2).getIndividualCov();
		assertEquals("chr1:5000-5200", parts[0].toString());
		assertEquals("chr1:5000-5200", PooledCoverage.setIndividualCov(parts[0], parts[1]).toString().split("\t")[0]);
	}

	@Test
	public void streamUnNormalizedGivesEveryIntervalItsOwnDepthsForEveryBam() {
		String[] tumor = { data.tumor.getPath() }, normal = { data.normal.getPath() };
		// Collectors.toMap throws on a repeated key, so this also checks that no two intervals
		// print the same text.
		Map<String, double[]> update = new DesignStreamer(data.design.getPath(), 0, data.cytoband.toPath()).StreamDesign(tumor, normal)
				.collect(Collectors.toMap(Coverage::toString, c -> ((PooledCoverage) c).getAverageReadDepths()));
		List<Coverage> raw = new DesignStreamer(data.design.getPath(), 0, data.cytoband.toPath()).StreamUnNormalized(tumor, normal)
				.collect(Collectors.toList());
		// Three contigs of 74 targets give 222 intervals, so the design's two header lines must
		// yield none.
		assertEquals(3 * SyntheticCase.TARGETS, raw.size());
		for (Coverage c : raw) {
			double[] depths = ((PooledCoverage) c).getAverageReadDepths();
			assertTrue(c.toString(), depths[0] > 0 && depths[1] > 0);
			assertArrayEquals(c.toString(), update.get(c.toString()), depths, 1e-9);
		}
	}

	@Test
	public void gcCorrectedDepthsReadTheReferenceGivenWithR() throws IOException {
		// Each test passes a fresh working folder with -w; the object itself is not kept.
		new Params(new String[] { "-D", data.tumor.getPath(), "-N", data.normal.getPath(), "-R", data.reference.getPath(), "-M", "local",
				"-w", tmp.newFolder().getPath() });
		PooledCoverage cov = new PooledCoverage("chr1", 1000, 1200, 2);
		try (SamReader t = SamReaderFactory.makeDefault().open(data.tumor); SamReader n = SamReaderFactory.makeDefault().open(data.normal)) {
			// queryOverlapping takes 1-based inclusive bounds, so 1001–1200 covers the 0-based
			// interval 1000–1200. Tumour reads go to index 0 and normal reads to index 1.
			CoverageAnalysis.computeAverageReadDepths(cov, t.queryOverlapping("chr1", 1001, 1200).stream(), 0);
			CoverageAnalysis.computeAverageReadDepths(cov, n.queryOverlapping("chr1", 1001, 1200).stream(), 1);
		}
		Coverage.fragmentCalculator.apply(cov);
		// count() drains the lazy stream so that the GC correction actually runs on cov.
		CoverageAnalysis.computeGCcorrectReadDepths(Stream.of(cov)).count();
		// keys are fragment starts shifted by 5, values the G/C count of the 300 bp fragment there
		assertTrue(cov.getFragStartGC().size() > 20);
		cov.getFragStartGC().forEach((k, gc) -> assertEquals((long) gc,
				new String(data.bases[0], k, 300).chars().filter(b -> b == 'G' || b == 'C').count()));
		assertTrue(cov.getGCNormReadDepth(0) > 0 && cov.getGCNormReadDepth(1) > 0);
	}

	@Test
	public void gcCorrectedDepthOfAPlainCoverageComesFromItsOwnFragments() throws IOException {
		new Params(new String[] { "-D", data.tumor.getPath(), "-N", data.normal.getPath(), "-R", data.reference.getPath(), "-M", "local",
				"-w", tmp.newFolder().getPath() });
		Coverage cov = new Coverage("chr1", 1000, 1200);
		try (SamReader t = SamReaderFactory.makeDefault().open(data.tumor)) {
			CoverageAnalysis.computeAverageReadDepths(cov, t.queryOverlapping("chr1", 1001, 1200).stream(), 0);
		}
		Coverage.fragmentCalculator.apply(cov);
		CoverageAnalysis.computeGCcorrectReadDepths(Stream.of(cov)).count();
		// alone, the interval's GC rates average to one per unique fragment start
		assertEquals(cov.getFragStartGC().size(), cov.getGcNormReadDepth(), 1e-9);
		assertTrue(cov.getFragStartGC().size() > 20);
	}

	@Test
	public void quantileNormalisationGivesATieTheRankOfItsFirstPosition() {
		// Column 0 sorts to 3,3,5 and column 1 to 1,2,9, so the rank means are (3+1)/2 = 2,
		// (3+2)/2 = 2.5 and (5+9)/2 = 7. The two tied 3s both take rank 0 and map to 2.
		double[][] depths = { { 3, 1 }, { 3, 2 }, { 5, 9 } };
		Stream<Coverage> pool = Arrays.stream(depths).map(d -> {
			PooledCoverage c = new PooledCoverage("chr1", 0, 100, 2);
			c.setAverageReadDepths(d);
			return c;
		});
		assertArrayEquals(new double[][] { { 2, 2 }, { 2, 2.5 }, { 7, 7 } },
				PooledCoverageAnalysis.computeNormalizedReadDepth(pool, 2).map(c -> ((PooledCoverage) c).getNormReadDepths()).toArray());
	}

	@Test
	public void setPropertyUpdatesAndACopyHasItsOwnProperties() {
		Region region = new Region("chr1", 0, 100);
		region.setProperty("score", 1);
		region.setProperty("score", 2);
		// setProperty on an existing key replaces its value. The copy has its own property store,
		// so setting 3 on it leaves region at 2.
		Region copy = new Region(region);
		copy.setProperty("score", 3);
		assertEquals(2, region.getPropertyValue("score"), 0);
		assertEquals(3, copy.getPropertyValue("score"), 0);
	}

	@Test
	public void aChromosomeWithoutBreakpointsIsOneRegionWithItsEndIdx() {
		// Ten zero values with an empty breakpoint array give one region whose endIdx is 10, one
		// past the last index 9.
		Region whole = new BreakPointLocator(0.5, 1, 6).getIntervals(new double[10], new int[0], probes(10), 1).findFirst().get();
		assertEquals(10, whole.getPropertyValue("endIdx"), 0);
	}

	// A step at probe 20 of 40 gives one segment from the start of probe 20 through the last probe.
	@Test
	public void theSegmentAfterTheLastBreakpointRunsThroughTheLastProbe() {
		BreakPointLocator locator = new BreakPointLocator(0.5, 1, 6);
		locator.setRegions(probes(40));
		locator.runCopyNumber();
		// Probe 20 starts at 20000 and probe 39 ends at 39200; the second half's values give a
		// mean of 1.0.
		assertEquals("[chr1:20000-39200\t1.0]", locator.getAberrationList().toString());
	}

	// Two aberrations of one sign 5 kb apart become one region with the point-weighted mean, the
	// outer index bounds and the larger score.
	@Test
	public void nearbyAberrationsOfOneSignAreMerged() {
		BreakPointLocator locator = new BreakPointLocator(0.5, 1, 6);
		locator.setRegions(probes(40));
		locator.runCopyNumber(); // finds the step, so getAberrations merges the aberrations set next
		// The first pair sits 110000 to 115000, 5 kb apart: (0.8·10 + 0.6·10)/20 = 0.7 over
		// 100000–125000, endIdx 25 and score max(10, 20) = 20. The gap from 125000 to 130000 joins
		// opposite signs, so it stays split.
		locator.setAberrations(Arrays.asList(aberration(100000, 0.8, 0, 10), aberration(115000, 0.6, 15, 20),
				aberration(130000, -0.8, 30, 10), aberration(145000, -0.6, 45, 20)));
		List<Region> merged = locator.getAberrations();
		assertEquals("[chr1:100000-125000\t0.7, chr1:130000-155000\t-0.7]", merged.toString());
		assertEquals(25, merged.get(0).getPropertyValue("endIdx"), 0);
		assertEquals(20, merged.get(0).getPropertyValue("score"), 0);
		assertEquals(20, merged.get(1).getPropertyValue("score"), 0);
	}

	@Test
	public void theFdrThresholdOfEachLevelSeesThePeaksIdentifyFound() throws Exception {
		double[] data = IntStream.range(0, 40).mapToDouble(k -> (k < 20 ? 0 : 1) + 0.1 * Math.sin(k)).toArray();
		// seen records the peaks passed to each FDRThreshold call in call order, which the loop
		// below expects to follow levels 1 to 3.
		List<double[]> seen = new ArrayList<>();
		BreakPointLocator locator = new BreakPointLocator(0.5, 1, 3) {
			@Override
			public double FDRThreshold(double[] peaks, double fdrParam, double sd) throws Exception {
				seen.add(peaks);
				return super.FDRThreshold(peaks, fdrParam, sd);
			}
		};
		locator.callCN(data);
		for (int level = 1; level <= 3; level++) {
			// Each level convolves with width 2^level (2, 4, 8). Identify ends its peak indices
			// with −1, so only the entries before it are compared.
			double[] conv = locator.Convolve(data, null, 1 << level);
			int[] loc = locator.Identify(conv, data.length);
			assertArrayEquals(IntStream.range(0, loc.length).takeWhile(i -> loc[i] != -1).mapToDouble(i -> conv[loc[i]]).toArray(),
					seen.get(level - 1), 0);
		}
		// with no peak significant against noise of sd 0.1, the threshold lies above them all
		assertTrue(locator.FDRThreshold(new double[] { 0.06, 0.05 }, 0.5, 0.1) > 0.06);
	}

	@Test
	public void rankOrderKeepsEqualDepthsAndTheMeanDepthOfADeepPanelDoesNotOverflow() {
		PooledCoverage pooled = new PooledCoverage("chr1", 0, 100, 3);
		pooled.setAverageReadDepths(new double[] { 3, 1, 3 });
		// Sorted ascending, 1 (index 1) comes first and the tied 3s keep their positional order,
		// giving ranks 1, 0, 2.
		assertArrayEquals(new int[] { 1, 0, 2 }, PooledCoverageAnalysis.computeRankOrder(pooled).getReadDepthRanks());
		Coverage[] deep = { new Coverage("chr1", 0, 100), new Coverage("chr2", 0, 100) };
		for (Coverage c : deep) {
			// Two totals of 1.5e9 sum to 3e9, which is past Integer.MAX_VALUE (about 2.1e9), so an
			// int sum would wrap. With equal depths, each interval normalises to 1.
			c.setTotalCoverage(1_500_000_000);
			c.setAvgReadDepth(15_000_000);
		}
		List<Coverage> normalised = CoverageAnalysis.computeNormalizedReadDepth(Arrays.stream(deep)).collect(Collectors.toList());
		assertEquals(2, normalised.size());
		normalised.forEach(c -> assertEquals(1, c.getNormReadDepth(), 1e-9));
	}

	// The single-argument update appends a depth after the slots the constructor made; each
	// sample's depth counts only its own reads.
	@Test
	public void anAppendedDepthGetsASlotOfItsOwn() {
		PooledCoverage pooled = new PooledCoverage("chr1", 1000, 1200, 2);
		SAMRecord read = new SAMRecord(null);
		// Start 1001 with 100M covers 0-based bases 1000–1099, half of the 200 bp interval, so
		// each slot that gets the read reads 0.5. Slot 0 receives nothing and stays 0.
		read.setAlignmentStart(1001);
		read.setCigarString("100M");
		pooled.updateAverageReadDepths(Stream.of(read), 1);
		pooled.updateAverageReadDepths(Stream.of(read));
		assertArrayEquals(new double[] { 0, 0.5, 0.5 }, pooled.getAverageReadDepths(), 0);
		assertEquals(3, pooled.getCurrentNumSamples());
	}

	// Only the base at position 3 counts: 1 is soft-clipped, 2 has base quality 5, 4 comes from a
	// read of mapping quality 10, against minimums of 20.
	@Test
	public void thePileupOfAnUnpairedReadKeepsToTheQualityLimitsAndLeavesOutSoftClips() {
		Coverage cov = new Coverage("chr1", 1000, 1010);
		SAMRecord read = new SAMRecord(null);
		read.setAlignmentStart(1001);
		read.setReadBases("ACGTACGTAC".getBytes());
		byte[] quals = { 30, 5, 30, 30, 30, 30, 30, 30, 30, 30 };
		read.setBaseQualities(quals);
		read.setMappingQuality(60);
		byte[] ref = "AACGTACGTACG".getBytes();
		cov.UpdatePileup(1, read, 20, 20, CigarOperator.S, quals, 0, 0, ref);
		cov.UpdatePileup(2, read, 20, 20, CigarOperator.M, quals, 0, 0, ref);
		cov.UpdatePileup(3, read, 20, 20, CigarOperator.M, quals, 0, 0, ref);
		read.setMappingQuality(10);
		cov.UpdatePileup(4, read, 20, 20, CigarOperator.M, quals, 0, 0, ref);
		// Only index 3 of the 10-base interval gains depth.
		assertArrayEquals(new int[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 }, cov.getDepths());
	}

	@Test
	public void equalSequenceRecordsAreOneHashKeyAndABlankDesignLineIsABadInterval() {
		int[] splits = { 0, 70000, 80000, 150000 };
		// The set holds one entry only if equals and hashCode treat separately built records with
		// the same contig, length and splits as one key.
		assertEquals(1, new HashSet<>(Arrays.asList(new ChromosomeArmSequenceRecord(new SAMSequenceRecord("chr1", 150000), splits),
				new ChromosomeArmSequenceRecord(new SAMSequenceRecord("chr1", 150000), splits))).size());
		DesignStreamer streamer = new DesignStreamer(data.design.getPath(), 0, data.cytoband.toPath());
		// An empty line and a line lacking its end column both map to an interval flagged bad
		// rather than throwing.
		assertTrue(streamer.coverageMapper.apply("").isBad());
		assertTrue(streamer.coverageMapper.apply("chr1\t1000").isBad());
	}

	/** Probes of 200 bp every 1 kb on chr1, log ratio 0 on the first half and 1 on the second. */
	private static List<Region> probes(int n) {
		// Probe k spans 1000k to 1000k+200; n/2 places the change of value at probe 20 when n is
		// 40.
		return IntStream.range(0, n).mapToObj(k -> {
			Region r = new Region("chr1", 1000 * k, 1000 * k + 200);
			r.setRegionVal(k < n / 2 ? 0 : 1);
			return r;
		}).collect(Collectors.toList());
	}

	/** A 10 kb aberration over 10 probes from index startIdx. */
	private static Region aberration(int start, double mean, int startIdx, double score) {
		Region r = new Region("chr1", start, start + 10000);
		r.setRegionVal(mean);
		for (String key : new String[] { "mean", "median" })
			r.setProperty(key, mean);
		// endIdx is startIdx + 10, matching the ten points stored under numPoints.
		r.setProperty("startIdx", startIdx);
		r.setProperty("endIdx", startIdx + 10);
		r.setProperty("numPoints", 10);
		r.setProperty("score", score);
		return r;
	}
}
