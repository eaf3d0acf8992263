/*
 * Runs Ahbleza end to end on a tumor-normal data set written once for the class into a shared
 * input folder. Every test but the first gives it a fresh work folder through data.args. The run
 * helpers append options, capture standard output while main runs and restore it afterwards, and
 * alpha pulls the estimate from that text. Tests cover a job file with bare file names, the -a and
 * -v options, and a rerun without -f.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

public class AhblezaOptionsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Built once in writeData and read by every test; only the job-file test writes its outputs
	 * beside these inputs.
	 */
	private static TumorNormalData data;

	@BeforeClass
	public static void writeData() throws Exception {
		data = new TumorNormalData(tmp.newFolder("in"));
	}

	@Test
	public void jobFileWithBareNamesRunsFromItsFolder() throws Exception {
		// The job file names the BAMs and the reference without folders, so they must resolve
		// against the working directory.
		File dir = data.tumor.getParentFile();
		Files.write(new File(dir, "job.json").toPath(),
				"{\"Sample\": \"tumor.bam\", \"Normal\": \"normal.bam\", \"Genome\": \"ref.fa\"}".getBytes());
		// Java cannot change its working directory: the job runs in a JVM started in the data folder
		Process job = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Ahbleza.class.getName(), "job.json").directory(dir).inheritIO()
				.start();
		// The child JVM inherits the standard streams and must exit with 0; its outputs land in
		// the data folder.
		assertEquals(0, job.waitFor());
		String somatic = new String(Files.readAllBytes(new File(dir, "tumor.bam..somatic").toPath()));
		// Each generated somatic position must appear in the calls file followed by a tab.
		for (String p : data.somatic)
			assertTrue(p, somatic.contains(p + "\t"));
	}

	@Test
	public void alphaOnlyStopsAfterAlphaAndReportsParameters() throws Exception {
		File work = tmp.newFolder();
		// -a stops after the alpha fit. The estimate must be within 0.1 of the generated purity,
		// and no .gm or .somatic file may be written. The report must still list the read length.
		assertEquals(TumorNormalData.PURITY, alpha(run(data.args(work), "-a")), 0.1);
		assertFalse(new File(work, "tumor.bam..gm").exists());
		assertFalse(new File(work, "tumor.bam..somatic").exists());
		assertTrue(report(work).contains("Read Length: 100"));
	}

	@Test
	public void foldSamplesWithinTheDerivedBand() throws Exception {
		File work = tmp.newFolder();
		String out;
		try {
			out = run(data.args(work), "-a", "-v", "2");
		} finally {
			// Param is static: later runs in this JVM get the fixed defaults back
			Param.minimalCoverageForSampling = 0;
			Param.maximalCoverageForSampling = 100000;
		}
		assertEquals(TumorNormalData.PURITY, alpha(out), 0.1);
		// -v 2 sets the sampling band to the mean coverage plus and minus two standard deviations,
		// as the report states.
		assertTrue(report(work).contains("Maximum coverage for sampling: Mean coverage + 2.0 stdev."));
		assertTrue(report(work).contains("Minimum coverage for sampling: Mean coverage - 2.0 stdev."));
	}

	@Test
	public void rerunReusesSampledReadsOnceAndGivesTheSameResult() throws Exception {
		File work = tmp.newFolder();
		String[] args = data.args(work);
		double first = alpha(run(args));
		String calls = new String(Files.readAllBytes(new File(work, "tumor.bam..somatic").toPath()));
		// Each sampled BAM must hold each read name once; a repeat fails the assertion with that
		// name.
		for (String sampled : new String[] { "tumor.bam..sample.tumor.bam", "tumor.bam..sample.normal.bam" }) {
			Set<String> reads = new HashSet<>();
			try (SamReader r = SamReaderFactory.makeDefault().open(new File(work, sampled))) {
				for (SAMRecord rec : r)
					assertTrue(rec.getReadName(), reads.add(rec.getReadName()));
			}
		}
		// The rerun drops the last argument, which is checked to be -f, and uses the same work
		// folder as the first run.
		String[] rerun = new String[args.length - 1];
		System.arraycopy(args, 0, rerun, 0, rerun.length);
		assertEquals("-f", args[args.length - 1]);
		// Alpha must agree to within 0.005 and the somatic calls must be the same text.
		assertEquals(first, alpha(run(rerun)), 0.005);
		assertEquals(calls, new String(Files.readAllBytes(new File(work, "tumor.bam..somatic").toPath())));
	}

	private static String report(File work) throws Exception {
		return new String(Files.readAllBytes(new File(work, "tumor.bam..report").toPath()));
	}

	private static double alpha(String out) {
		// The second group is the number of loci the estimate used, and it must be above zero.
		Matcher m = Pattern.compile("alpha=([0-9.]+), estimated from ([0-9]+)").matcher(out);
		assertTrue(out, m.find());
		assertTrue(Integer.parseInt(m.group(2)) > 0);
		return Double.parseDouble(m.group(1));
	}

	private static String run(String[] args, String... more) throws Exception {
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return run(all);
	}

	private static String run(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Ahbleza.main(args);
		} finally {
			// Restored in finally so a failing run does not leave System.out pointing at the
			// buffer.
			System.setOut(stdout);
		}
		return out.toString();
	}
}
