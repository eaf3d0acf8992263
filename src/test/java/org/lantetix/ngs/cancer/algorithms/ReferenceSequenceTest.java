/*
 * Writes a one-contig indexed FASTA and checks what ReferenceSequence.main prints for chr1 with
 * the arguments 3 and 9: the bases, then their GC percentage.
 */
package org.lantetix.ngs.cancer.algorithms;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.reference.FastaReferenceWriter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReferenceSequenceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsTheRegionAndItsGcPercentage() throws Exception {
		File fasta = new File(tmp.getRoot(), "ref.fa");
		FastaReferenceWriter.writeSingleSequenceReference(fasta.toPath(), true, false, "chr1", null, "AAAAggCCATTTTT".getBytes());
		String out = SyntheticCase.stdout(() -> ReferenceSequence.main(new String[] { fasta.getPath(), "chr1", "3", "9" }));
		// The expected bases are 0-based indices 3 to 8 of the sequence, AggCCA, upper-cased. Four
		// of the six are G or C, so the percentage is 400/6.
		assertEquals("AGGCCA\nGC% " + 400d / 6 + "\n", out);
	}
}
