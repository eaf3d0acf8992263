/*
 * Checks SomaticCall.GetSomaticProbability on fixed allele counts, and LocusEvidence's tumor and
 * normal reference counts on three one-base reads.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.SamLocusIterator.RecordAndOffset;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SomaticCallTest {

	/**
	 * Sets the four counts directly on a fresh call. In the cases expected to score high, the
	 * first pair is zero, for example 0 of 60 against 18 of 60.
	 */
	private static double p(int k1, int n1, int k2, int n2) {
		SomaticCall c = new SomaticCall((byte) 'T', "A", "chr1");
		c.K1 = k1;
		c.N1 = n1;
		c.K2 = k2;
		c.N2 = n2;
		return c.GetSomaticProbability();
	}

	@Test
	public void probabilityIsHighOnlyForATumorOnlyAllele() {
		assertTrue(p(0, 60, 18, 60) > 0.999);
		// 8 of 60 reads is about 13% and must still clear the event threshold in Param.
		assertTrue(p(0, 60, 8, 60) > Param.min_event_p);
		assertTrue(p(0, 60, 2, 60) < 0.01);   // read errors
		assertTrue(p(30, 60, 29, 60) < 0.01); // germline heterozygous
		assertTrue(p(60, 60, 59, 60) < 0.01); // germline homozygous
		assertTrue(p(8, 60, 20, 60) < 0.1);   // allele present in the normal
	}

	@Test
	public void normalReferenceCountNeedsNoEarlierLookup() {
		List<RecordAndOffset> tumor = new ArrayList<>(), normal = new ArrayList<>();
		// The same record goes into both lists, so tumor and normal hold the bases A, A, T at
		// offset 0, and reference 'A' counts 2 in each.
		for (String bases : new String[] { "A", "A", "T" }) {
			SAMRecord r = new SAMRecord(new SAMFileHeader());
			r.setReadBases(bases.getBytes());
			tumor.add(new RecordAndOffset(r, 0));
			normal.add(new RecordAndOffset(r, 0));
		}
		LocusEvidence ev = new LocusEvidence(new PairedRecord(tumor, normal, "AAT", "AAT", "III", "III", 'A'));
		assertEquals(2, ev.GetRefCount());
		assertEquals(2, ev.GetNormalRefCount());
	}
}
