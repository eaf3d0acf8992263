package org.lantetix.ngs.cancer.algorithms.paired;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** A tumor/normal pair built from two samtools mpileup lines prints its summary line. */
public class PairedLocusTest {

	/**
	 * Returns what print wrote to System.out, without the trailing line break; the finally
	 * restores the old stream even if print throws.
	 */
	static String print(PairedLocus pl) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			pl.print();
		} finally {
			System.setOut(out);
		}
		return buf.toString().trim();
	}

	/**
	 * Insert and delete sequences and the read-start quality are not counted as bases. Depth is
	 * therefore 6, and only T and g count as mismatches, while the deleted base * does not.
	 */
	@Test
	public void parsesTwoMpileupLines() {
		// tumor: 6 reads, read start (^ and its mapping quality), read end ($), an insertion
		// (+2AC) and a deletion (-1g) that are not reads, mismatches T, g, and a deleted base *
		String tumor = "chr7\t1200\tA\t6\t^I.,T$+2AC.g-1g*\tIIIIII\t<<<<(2";
		// normal: no mapping-quality column, lower-case reference letter treated as a match
		String normal = "chr7\t1200\tA\t3\t.,a\tIII";
		// chr, pos, gms, mean mapping quality ((4*27 + 7 + 17) / 6 = 22), mean base-quality
		// error, tumor depth, tumor mismatches, normal depth, normal mismatches, bratio
		assertEquals("chr7\t1200\t-1\t22\t0\t6\t2\t3\t0\t0.0", print(new PairedLocus(tumor, normal)));
		// uncovered positions have "*" in place of bases and qualities
		assertEquals("chr7\t5\t-1\t0\t0\t0\t0\t0\t0\t0.0", print(new PairedLocus("chr7\t5\tC\t0\t*\t*", "chr7\t5\tC\t0\t*\t*")));
	}
}
