package org.lantetix.ngs.cancer.algorithms.paired.model;

import java.io.Serializable;

/**
 * A variant called at one locus: contig, 1-based position, reference and alternate allele.
 */
public class Call implements Serializable {
	private static final long serialVersionUID = 3526418850371949217L;
	public String ref_seq;
	protected String chr;
	/**
	 * Stays 0 until setPosition is called.
	 */
	protected int position;
	protected Byte alt;

	public Call(String ref_seq, String chr) {
		this.ref_seq = ref_seq;
		this.chr = chr;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Tab-separated contig, position, reference and alternate allele ("." when none is set).
	 */
	@Override
	public String toString() {
		// alt holds a character code, printed as that character.
		return chr + "\t" + position + "\t" + ref_seq + "\t" + (alt == null ? "." : String.valueOf((char) alt.byteValue()));
	}
}
