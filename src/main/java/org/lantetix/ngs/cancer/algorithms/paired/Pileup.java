package org.lantetix.ngs.cancer.algorithms.paired;

/**
 * One samtools mpileup line: chrom, pos, ref, depth, read bases, base qualities and, when present
 * (mpileup -s), mapping qualities. Read starts (^ and its mapping quality), read ends ($) and
 * indels (+/-n and n bases) are dropped from the bases, leaving one base per quality character.
 */
public class Pileup {
	private String chrom;
	private int pos;
	private char ref;
	private String bases;
	private String baseQuals;
	private String mapQuals;

	public Pileup(String line) {
		// Fields 4 and 5 are read only when depth is above 0; field 6 is read only when present.
		String[] f = line.split("\t");
		chrom = f[0];
		pos = Integer.parseInt(f[1]);
		ref = Character.toUpperCase(f[2].charAt(0));
		boolean covered = Integer.parseInt(f[3]) > 0;
		String s = covered ? f[4] : "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Also skips the character after ^, which is the read's mapping quality, not a base.
			if (c == '^') {
				i++;
			} else if (c == '+' || c == '-') {
				// Reads the length digits, then moves i to the last indel base. For example,
				// "+2AC" leaves i on C.
				int j = i + 1;
				while (Character.isDigit(s.charAt(j))) j++;
				i = j - 1 + Integer.parseInt(s.substring(i + 1, j));
			} else if (c != '$') {
				sb.append(c);
			}
		}
		bases = sb.toString();
		// After the drops, index i of bases matches index i of the qualities, which passes relies
		// on.
		baseQuals = covered ? f[5] : "";
		mapQuals = covered && f.length > 6 ? f[6] : null;
	}

	public String getChrom() {
		return chrom;
	}

	public int getPos() {
		return pos;
	}

	/** Mean mapping quality of the reads, 0 without mapping qualities. */
	public int getRegionMeanMappingPhred() {
		if (mapQuals == null || mapQuals.isEmpty()) return 0;
		int sum = 0;
		// Qualities are Phred+33 characters.
		for (int i = 0; i < mapQuals.length(); i++) sum += mapQuals.charAt(i) - 33;
		return Math.round((float) sum / mapQuals.length());
	}

	/** Reads with base quality >= minBaseQ and mapping quality >= minMapQ. */
	public int getFilteredDepth(int minBaseQ, int minMapQ) {
		int n = 0;
		for (int i = 0; i < bases.length(); i++) if (passes(i, minBaseQ, minMapQ)) n++;
		return n;
	}

	/** Passing reads whose base is a letter other than the reference base. */
	public int getFilteredMisMatchNumber(int minBaseQ, int minMapQ) {
		int n = 0;
		for (int i = 0; i < bases.length(); i++) {
			char c = bases.charAt(i);
			// Upper-casing counts lowercase (reverse-strand) letters too. '.', ',' and '*' are
			// never mismatches.
			if (Character.isLetter(c) && Character.toUpperCase(c) != ref && passes(i, minBaseQ, minMapQ)) n++;
		}
		return n;
	}

	private boolean passes(int i, int minBaseQ, int minMapQ) {
		return baseQuals.charAt(i) - 33 >= minBaseQ && (mapQuals == null || mapQuals.charAt(i) - 33 >= minMapQ);
	}
}
