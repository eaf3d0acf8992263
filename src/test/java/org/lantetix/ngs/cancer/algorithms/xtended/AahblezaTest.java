/*
 * Runs Aahbleza.main once for the whole class on TumorNormalData and shares its work folder and
 * captured stdout with every test. Other tests rerun it in fresh folders with extra flags (-a, -v
 * 2, -B), and one runs it on a copy with no FASTA index. Param holds static settings, so each
 * rerun restores them in a finally block by building Params from the first run's arguments; tests
 * that read the first run's files then see its settings whatever order JUnit picks. Further tests
 * check that the PG model reloads the saved .gm file and that a targeted run leaves no input BAM
 * open.
 */
package org.lantetix.ngs.cancer.algorithms.xtended;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.cancer.algorithms.models.GraphicalModel;
import org.lantetix.ngs.cancer.algorithms.models.ModelFactory;
import org.lantetix.ngs.cancer.algorithms.paired.Param;
import org.lantetix.ngs.cancer.algorithms.paired.TumorNormalData;

public class AahblezaTest {
	/**
	 * A class rule keeps the folder, and the data written in it, alive across every test method.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static TumorNormalData data;
	private static File work;
	private static String out;

	@BeforeClass
	public static void runPipeline() throws Exception {
		data = new TumorNormalData(tmp.newFolder("in"));
		work = tmp.newFolder("work");
		// Stdout of the default run; its position count is compared with the -a run's.
		out = run(data.args(work));
	}

	@Test
	public void mainWritesThePlantedSomaticCalls() throws Exception {
		Set<String> somatic = Files.lines(new File(work, "tumor.bam..somatic").toPath()).map(l -> l.split("\t"))
				.map(f -> f[0] + "\t" + f[1]).collect(Collectors.toSet());
		assertTrue(somatic.containsAll(data.somatic));
		assertTrue(Collections.disjoint(somatic, data.germline));
		// a germline line carries the germline score that admitted it
		assertTrue(Files.lines(new File(work, "tumor.bam..germ").toPath())
				.allMatch(l -> Integer.parseInt(l.split("\t")[5]) >= 10));
		// The report file must exist and be non-empty after the default run.
		assertTrue(new File(work, "tumor.bam..report").length() > 0);
	}

	@Test
	public void foldSamplesWithinTheBandAndAlphaOnlyStopsAfterAlpha() throws Exception {
		File alphaWork = tmp.newFolder();
		String fold;
		try {
			// The flags "-a", "-v", "2" are appended after the default arguments.
			fold = run(Stream.of(data.args(alphaWork), new String[] { "-a", "-v", "2" }).flatMap(Arrays::stream)
					.toArray(String[]::new));
		} finally {
			// Param is static: the fixed limits and the first run's files come back for the other tests
			Param.minimalCoverageForSampling = 0;
			Param.maximalCoverageForSampling = 100000;
			new Params(data.args(work));
		}
		// The alpha from the -a run must still lie within 0.1 of 0.6.
		assertEquals(TumorNormalData.PURITY, Double.parseDouble(find("alpha=([0-9.]+)", fold)), 0.1);
		// loci outside the band are dropped
		assertTrue(Integer.parseInt(find("with ([0-9]+) positions", fold)) < Integer
				.parseInt(find("with ([0-9]+) positions", out)));
		// With -a the run stops after alpha, so neither the model file nor the somatic calls
		// appear in alphaWork.
		assertFalse(new File(alphaWork, "tumor.bam..gm").exists());
		assertFalse(new File(alphaWork, "tumor.bam..somatic").exists());
	}

	@Test
	public void targetedRunClosesTheBamsOfContigsOutsideTheDesign() throws Exception {
		File design = tmp.newFile("chr1.bed");
		// The single interval covers all of chr1, so chr2 lies outside the design. The track line
		// and the '#' header precede it.
		Files.write(design.toPath(), Arrays.asList("track name=chr1", "#chrom\tstart\tend", "chr1\t0\t30000"));
		// Descriptors open before the run; an equal count afterwards means the run left none of
		// the two BAMs open.
		long open = openInputBams();
		try {
			run(Stream.of(data.args(tmp.newFolder()), new String[] { "-B", design.getPath(), "-a" })
					.flatMap(Arrays::stream).toArray(String[]::new));
		} finally {
			restoreParams();
		}
		assertEquals(open, openInputBams());
	}

	@Test
	public void failedSamplingStopsBeforeAlpha() throws Exception {
		// no ref.fa.fai beside the FASTA: the reference cannot be read as indexed
		File in = tmp.newFolder();
		// The BAMs, their indexes and ref.fa are copied, but ref.fa.fai is not.
		for (String f : new String[] { "tumor.bam", "tumor.bai", "normal.bam", "normal.bai", "ref.fa" })
			Files.copy(new File(data.tumor.getParentFile(), f).toPath(), new File(in, f).toPath());
		try {
			assertThrows(RuntimeException.class, () -> run("-D", in + "/tumor.bam", "-N", in + "/normal.bam", "-R",
					in + "/ref.fa", "-M", "local", "-w", in.getPath(), "-f", "-a"));
		} finally {
			restoreParams();
		}
	}

	/** Param is static: back to the first run's files, its report left as written (-o) */
	private static void restoreParams() throws IOException {
		new Params(Stream.of(data.args(work), new String[] { "-o", "restored" }).flatMap(Arrays::stream)
				.toArray(String[]::new));
	}

	/** Open file descriptors of this JVM on the test's tumor and normal BAM */
	private static long openInputBams() throws IOException {
		// Each entry under /proc/self/fd is a link to a file this JVM has open, so the count works
		// only where procfs exists. A link that cannot be read maps to "" and never matches.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.map(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString();
				} catch (IOException e) {
					return "";
				}
			}).filter(t -> t.equals(data.tumor.getAbsolutePath()) || t.equals(data.normal.getAbsolutePath())).count();
		}
	}

	@Test
	public void pgModelReloadsTheSavedModel() throws Exception {
		File gm = new File(work, "tumor.bam..gm");
		// The .gm file holds one double per line.
		double[] saved = Files.lines(gm.toPath()).mapToDouble(Double::parseDouble).toArray();
		// a saved alpha the data would not give: only a reload returns it
		saved[12] = 0.25;
		Files.write(gm.toPath(), Arrays.stream(saved).mapToObj(Double::toString).collect(Collectors.toList()));
		// With recalculate false, getModel is expected to return the saved values, and all of them
		// are compared within 1e-9.
		Param.recalculate = false;
		GraphicalModel model = (GraphicalModel) ModelFactory.getModel("PG");
		assertArrayEquals(saved, model.getEstimationResults(), 1e-9);
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// On failure the whole searched text is shown as the message.
		assertTrue(text, m.find());
		return m.group(1);
	}

	private static String run(String... args) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(bytes, true));
		try {
			// The finally block restores stdout even when main throws, which
			// failedSamplingStopsBeforeAlpha relies on.
			Aahbleza.main(args);
		} finally {
			System.setOut(stdout);
		}
		return bytes.toString();
	}
}
