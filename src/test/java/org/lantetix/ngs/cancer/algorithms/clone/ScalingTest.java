/*
 * Checks that Scaling turns the segments.txt and logRatios.txt of a run folder into segments1.txt,
 * keeping only what falls inside the CNV intervals that Params holds statically. Each test starts
 * from two chr1 intervals, GENE1 at 300-800 and GENE2 at 2200-3000. It also starts from options
 * whose -D, -N and -R paths all point at one header-only SAM file. The scale helper writes both
 * inputs, runs Scale and returns the output lines. The last two tests also look at segments.txt
 * and clone.properties after the run.
 */
package org.lantetix.ngs.cancer.algorithms.clone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.cancer.algorithms.xtended.Params;

public class ScalingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Params params;

	@Before
	public void setIntervals() throws Exception {
		// A SAM holding only an @HD line gives Params an existing, readable file for each of -D,
		// -N and -R without any reads.
		File sam = tmp.newFile("empty.sam");
		Files.write(sam.toPath(), "@HD\tVN:1.6\tSO:coordinate\n".getBytes());
		params = new Params(new String[] { "-D", sam.getPath(), "-N", sam.getPath(), "-R", sam.getPath(), "-M", "local", "-w", tmp.getRoot().getPath() });
		ConcurrentHashMap<String, List<Interval>> intervals = new ConcurrentHashMap<>();
		intervals.put("chr1", Arrays.asList(new Interval("chr1", 300, 800, false, "GENE1"), new Interval("chr1", 2200, 3000, false, "GENE2")));
		// The intervals go in through a static setter, so they outlive this instance; the second
		// test clears them, and this method sets them again before the next test.
		Params.setCNVIntervals(intervals);
	}

	private List<String> scale(String segments, String logRatios) throws Exception {
		// The folder is always named run, so a test can call this helper only once; the second-run
		// test writes into the existing folder directly instead.
		File folder = tmp.newFolder("run");
		Files.write(new File(folder, "segments.txt").toPath(), segments.getBytes());
		Files.write(new File(folder, "logRatios.txt").toPath(), logRatios.getBytes());
		new Scaling(params, folder.toPath()).Scale();
		return Files.readAllLines(new File(folder, "segments1.txt").toPath());
	}

	@Test
	public void scaleWritesEachSegmentClippedToItsInterval() throws Exception {
		// Segment columns are chromosome, start, end, ratio, a count and a type. 100-500 overlaps
		// GENE1 and is cut to 300-500, and 2000-2600 is cut to 2200-2600. The chr2 segment has no
		// interval and is dropped. Output lines keep the ratio, drop the count and type, and add
		// the gene name.
		List<String> lines = scale("chr1\t100\t500\t-0.9\t12\tDEL\nchr1\t2000\t2600\t0.8\t10\tAMP\nchr2\t50\t400\t0.5\t5\tAMP\n", "");
		assertEquals(Arrays.asList("chr1\t300\t500\t-0.9\tGENE1", "chr1\t2200\t2600\t0.8\tGENE2"), lines);
	}

	@Test
	public void aContainingSegmentIsClippedAndWrittenInsideTheFolderAndWithoutIntervalsNothingHappens() throws Exception {
		List<String> clipped = Arrays.asList("chr1\t2200\t3000\t0.8\tGENE2");
		assertEquals(clipped, scale("chr1\t2000\t3100\t0.8\t10\tAMP\n", ""));
		// segments.txt is rewritten with the same clipped line as segments1.txt.
		assertEquals(clipped, Files.readAllLines(new File(tmp.getRoot(), "run/segments.txt").toPath()));
		Params.setCNVIntervals(null);
		File folder = tmp.newFolder("none");
		Files.write(new File(folder, "segments.txt").toPath(), "chr1\t2000\t3100\t0.8\t10\tAMP\n".getBytes());
		new Scaling(params, folder.toPath()).Scale();
		// With null intervals Scale writes no output, so the folder still holds only its input.
		assertArrayEquals(new String[] { "segments.txt" }, folder.list());
	}

	@Test
	public void withoutOverlappingSegmentsTheProbesGiveOneDelAndOneAmpLineThatAreKept() throws Exception {
		StringBuilder probes = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			// Probe columns are name, gene, chromosome, start, end and ratio; the five GENE1
			// probes span 320-720 and the five GENE2 probes 2300-2700, all inside their intervals.
			probes.append("p\tGENE1\tchr1\t" + (320 + 80 * i) + "\t" + (400 + 80 * i) + "\t-0.75\n");
			probes.append("p\tGENE2\tchr1\t" + (2300 + 80 * i) + "\t" + (2380 + 80 * i) + "\t0.5\n");
		}
		// With no segments each interval becomes one line over its whole span. The line holds the
		// mean ratio, probe count 5, then 0, then DEL or AMP by sign. It continues with length 500
		// (800 - 300) or 800 (3000 - 2200), the gene and a fixed label.
		assertEquals(Arrays.asList("chr1\t300\t800\t-0.75\t5\t0\tDEL\t500\tGENE1\tAlgorithm generated",
				"chr1\t2200\t3000\t0.5\t5\t0\tAMP\t800\tGENE2\tAlgorithm generated"), scale("", probes.toString()));
	}

	@Test
	public void anIntervalThatMeetsBothTestsIsCalledOnceByItsLargerMeanRatio() throws Exception {
		// GENE1: 4 probes at +1.0 and 10 at -0.1, more negative probes but a larger positive mean
		StringBuilder probes = new StringBuilder();
		for (int i = 0; i < 14; i++)
			probes.append("p\tGENE1\tchr1\t" + (300 + 30 * i) + "\t" + (340 + 30 * i) + "\t" + (i < 4 ? "1.0" : "-0.1") + "\n");
		// The four positive probes average 1.0 against -0.1 for the ten negative ones, so only the
		// AMP line is written, with count 4.
		assertEquals(Arrays.asList("chr1\t300\t800\t1.0\t4\t0\tAMP\t500\tGENE1\tAlgorithm generated"), scale("", probes.toString()));
	}

	@Test
	public void aSecondRunOnTheSameFolderWritesItsOwnLinesAndCopiesTheNamedCloneSettings() throws Exception {
		File settings = tmp.newFile("clone.properties");
		Files.write(settings.toPath(), "view=segments\n".getBytes());
		// The property names the settings file that Scale copies into the run folder; the finally
		// block clears it so other tests run without it.
		System.setProperty("clone.properties", settings.getPath());
		try {
			scale("chr1\t100\t500\t-0.9\t12\tDEL\n", "");
			File folder = new File(tmp.getRoot(), "run");
			Files.write(new File(folder, "segments.txt").toPath(), "chr1\t2000\t2600\t0.8\t10\tAMP\n".getBytes());
			new Scaling(params, folder.toPath()).Scale();
			// The first run's GENE1 line is gone, so segments1.txt is replaced, not appended to.
			assertEquals(Arrays.asList("chr1\t2200\t2600\t0.8\tGENE2"), Files.readAllLines(new File(folder, "segments1.txt").toPath()));
			assertEquals(Arrays.asList("view=segments"), Files.readAllLines(new File(folder, "clone.properties").toPath()));
		} finally {
			System.clearProperty("clone.properties");
		}
	}
}
