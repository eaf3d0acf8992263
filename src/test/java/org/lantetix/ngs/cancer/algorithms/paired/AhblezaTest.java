/*
 * Runs Ahbleza.main end to end on a synthetic tumor/normal pair that TumorNormalData writes into a
 * temporary folder, capturing System.out so the printed alpha can be parsed. It then reads the
 * tab-separated call files the run leaves in the work folder, keyed by contig and 1-based
 * position, and compares them with the planted somatic and germline sets.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AhblezaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callsPlantedSomaticSnvsAndEstimatesPurity() throws Exception {
		TumorNormalData data = new TumorNormalData(tmp.newFolder("in"));
		File work = tmp.newFolder("work");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush is on so every print reaches the buffer, and the finally block puts stdout
		// back even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			Ahbleza.main(data.args(work));
		} finally {
			System.setOut(stdout);
		}
		Matcher alpha = Pattern.compile("alpha=([0-9.]+)").matcher(out.toString());
		assertTrue(out.toString(), alpha.find());
		// A tolerance of 0.1 around PURITY 0.6 accepts any estimate from 0.5 to 0.7.
		assertEquals(TumorNormalData.PURITY, Double.parseDouble(alpha.group(1)), 0.1);

		Set<String> somatic = positions(new File(work, "tumor.bam..somatic"));
		assertTrue(somatic.containsAll(data.somatic));
		assertTrue(Collections.disjoint(somatic, data.germline));
		assertTrue(positions(new File(work, "tumor.bam..germ")).containsAll(data.germline));
		// a germline line carries the germline score that admitted it
		assertTrue(Files.lines(new File(work, "tumor.bam..germ").toPath())
				.allMatch(l -> Integer.parseInt(l.split("\t")[5]) >= 10));
		// Each planted somatic position must also be printed with a trailing tab, for example
		// "chr1\t5321\t".
		for (String p : data.somatic)
			assertTrue(out.toString().contains(p + "\t"));
	}

	/**
	 * Keys are the first two tab fields joined by a tab, the same form as the lists in
	 * TumorNormalData, and repeated positions collapse into one entry.
	 */
	private static Set<String> positions(File calls) throws Exception {
		return Files.lines(calls.toPath()).map(l -> l.split("\t")).map(f -> f[0] + "\t" + f[1]).collect(Collectors.toSet());
	}
}
