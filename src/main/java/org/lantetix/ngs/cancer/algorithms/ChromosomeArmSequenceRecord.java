package org.lantetix.ngs.cancer.algorithms;

import htsjdk.samtools.SAMSequenceRecord;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * ChromosomeArmSequenceRecord implements metadata about chromosome arms of the
 * reference
 * 
 */
public class ChromosomeArmSequenceRecord implements Comparable {

	private final SAMSequenceRecord samSequenceRecord;
	// genomic ranges of the chromosome arms (four entries)
	private int[] splits;

	public SAMSequenceRecord getSamSequenceRecord() {
		return samSequenceRecord;
	}

	/**
	 * Construct the ChromosomeArmSequenceRecord from a sequence record and the
	 * splits of its chromosome arms. A splits array that does not hold exactly
	 * four entries is rejected.
	 * 
	 * @param samSequenceRecord
	 *            the underlying sequence record
	 * @param splits
	 *            the genomic ranges of the chromosome arms
	 */
	public ChromosomeArmSequenceRecord(SAMSequenceRecord samSequenceRecord,
			int[] splits) {
		this.samSequenceRecord = samSequenceRecord;
		// Past this test, the assembly is set and not hg19, or splits has a length other than
		// four.
		if (samSequenceRecord.getAssembly() != null
				&& !samSequenceRecord.getAssembly().equalsIgnoreCase("hg19")
				|| splits.length != 4) {
			// This throws when the assembly is null or hg19 and the length is wrong, or whenever
			// the length is wrong. In practice any length other than four throws, and a non-hg19
			// assembly with four splits is accepted.
			if (samSequenceRecord.getAssembly() == null
					|| samSequenceRecord.getAssembly().equalsIgnoreCase("hg19")
					|| splits.length != 4)
				throw new IllegalArgumentException(
						"Only  supported for hg19 build assembly\t"
								+ samSequenceRecord.getSequenceName()
								+ "\tAssembly\t"
								+ samSequenceRecord.getAssembly() + "\tsplits\t"
								+ splits.length);
			this.splits = splits;
		} else
			this.splits = splits;

	}

	/**
	 * Gets the name of the reference sequence.
	 * 
	 * @return reference sequence name.
	 */
	public String getSequenceName() {
		return samSequenceRecord.getSequenceName();
	}

	/**
	 * Gets the length of the reference sequence, or UNKNOWN_SEQUENCE_LENGTH.
	 * 
	 * @return reference sequence length.
	 */
	public int getSequenceLength() {
		return samSequenceRecord.getSequenceLength();
	}

	/**
	 * Set the length of the reference sequence.
	 * 
	 * @param length
	 *            reference sequence length.
	 */
	public void setSequenceLength(final int length) {
		samSequenceRecord.setSequenceLength(length);
	}

	/**
	 * @return genome assembly identifier, or null if unspecified.
	 */
	public String getAssembly() {
		return samSequenceRecord.getAssembly();
	}

	public void setAssembly(final String assembly) {
		samSequenceRecord.setAssembly(assembly);
	}

	/**
	 * @return species name, or null if unspecified.
	 */
	public String getSpecies() {
		return samSequenceRecord.getSpecies();
	}

	public void setSpecies(final String species) {
		samSequenceRecord.setSpecies(species);
	}

	/**
	 * @return reference sequence index, or UNAVAILABLE_SEQUENCE_INDEX (-1) if
	 *         not yet set.
	 */
	public int getSequenceIndex() {
		return samSequenceRecord.getSequenceIndex();
	}

	public void setSequenceIndex(final int index) {
		samSequenceRecord.setSequenceIndex(index);
	}

	public boolean isSameSequence(final SAMSequenceRecord that) {
		return samSequenceRecord.isSameSequence(that);
	}

	public boolean isSameASequence(ChromosomeArmSequenceRecord that) {
		return samSequenceRecord.isSameSequence(that.getSamSequenceRecord());
	}

	private URI makeURI(final String uriString) throws URISyntaxException {
		URI createdURI = new URI(uriString);

		// a URI without a scheme is turned into a file URI
		if (createdURI.getScheme() == null) {
			createdURI = new URI("file", createdURI.getUserInfo(),
					createdURI.getHost(), createdURI.getPort(),
					createdURI.getPath(), createdURI.getQuery(),
					createdURI.getFragment());
		}

		return createdURI;
	}

	/**
	 * Tests for equivalence between two ChromosomeArmSequenceRecords by
	 * comparing their underlying SAMSequenceRecords.
	 * 
	 * @param o
	 *            the object to compare this instance with.
	 * @return true if the SAMSequenceRecords are equal, false otherwise.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ChromosomeArmSequenceRecord))
			return false;
		final ChromosomeArmSequenceRecord that = (ChromosomeArmSequenceRecord) o;
		return samSequenceRecord.equals(that.getSamSequenceRecord());
	}

	@Override
	public int hashCode() {
		return samSequenceRecord.hashCode();
	}

	/**
	 * Returns a copy of this record.
	 * 
	 * @return a copy of this record.
	 */
	@Override
	public final ChromosomeArmSequenceRecord clone() {

		final SAMSequenceRecord that = getSamSequenceRecord().clone();
		// The sequence record is cloned, but the splits array is shared with the copy.
		return new ChromosomeArmSequenceRecord(that, this.splits);
	}

	/**
	 * @return the genomic ranges of the chromosome arms
	 */
	public int[] getSplits() {
		return splits;
	}

	/**
	 * @param splits
	 *            the genomic ranges of the chromosome arms
	 */
	public void setSplits(int[] splits) {
		this.splits = splits;
	}

	@Override
	public String toString() {
		return String.format(
				"SAMSequenceRecord(name=%s,length=%s,dict_index=%s,assembly=%s)",
				getSequenceName(), getSequenceLength(), getSequenceIndex(),
				getAssembly());
	}

	/*
	 * orders records by chromosome number
	 */
	@Override
	public int compareTo(Object arg0) {
		// A non-record argument compares as equal (0), and records with the same chromosome number
		// also tie.
		if (arg0 instanceof ChromosomeArmSequenceRecord)
			return Integer.valueOf(ChrAsInt(getSequenceName()))
					.compareTo(
							Integer.valueOf(ChrAsInt(((ChromosomeArmSequenceRecord) arg0)
									.getSequenceName())));
		else
			return 0;

	}

	/*
	 * assumes names of the form chrN; X, Y and M map to 23, 24 and 25
	 */
	public static int ChrAsInt(String chrname) {
		// chrX -> X
		int chrN = -1;
		// This drops the first three characters and expects a "chr" prefix, so "chr7" gives 7 and
		// "chrX" gives 23. A shorter name throws StringIndexOutOfBoundsException.
		String o = chrname.substring(3, chrname.length());
		// X, Y and M come after the autosomes, so chr22 < chrX < chrY < chrM.
		if (o.equalsIgnoreCase("X"))
			chrN = 23;
		else if (o.equalsIgnoreCase("Y"))
			chrN = 24;
		else if (o.equalsIgnoreCase("M"))
			chrN = 25;
		else
			chrN = Integer.parseInt(o);
		return chrN;
	}

}
