/*
 * Generates a reproducible synthetic tumor/normal dataset with htsjdk: random contig sequence,
 * planted variants, a FASTA reference, and two coordinate-sorted, indexed BAMs. The constructor
 * fills seq, plants variants into the per-contig maps and the somatic and germline lists, writes
 * the reference, and then writes the normal (purity 0) before the tumor (PURITY). Every random
 * draw comes from one Random seeded with 11, so positions and reads depend on this exact order of
 * calls. args returns the caller's command line over these files.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.reference.FastaReferenceWriter;
import htsjdk.samtools.reference.FastaReferenceWriterBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Writes a tumor/normal pair for the callers: ref.fa (+ .fai, .dict), normal.bam and tumor.bam
 * (coordinate-sorted, indexed), two 30 kb contigs of random sequence, 100 bp reads at 60x, Q30 bases
 * with errors at that rate, MAPQ 60. Germline heterozygous SNVs sit in both samples; somatic
 * heterozygous SNVs only in the tumor cells, which make up PURITY of the tumor sample.
 */
public class TumorNormalData {
	/**
	 * Fraction of tumor-sample reads drawn from tumor cells; somatic alleles reach about PURITY /
	 * 2 = 30% of tumor reads because they are heterozygous.
	 */
	public static final double PURITY = 0.6;
	static final String[] CONTIGS = { "chr1", "chr2" };
	static final int LENGTH = 30000, READ = 100, DEPTH = 60;
	static final String BASES = "ACGT";

	public final File reference, tumor, normal;
	/** Planted positions as "contig\tposition" */
	public final List<String> somatic = new ArrayList<>(), germline = new ArrayList<>();

	/**
	 * Shared by the constructor and writeBam; adding or reordering a draw moves every planted
	 * variant and read.
	 */
	private final Random rnd = new Random(11);
	private final byte[][] seq = new byte[CONTIGS.length][LENGTH];
	/** Per contig: 0-based position -> alternative base, upper case germline, lower case somatic */
	private final List<Map<Integer, Character>> variants = new ArrayList<>();

	public TumorNormalData(File dir) throws IOException {
		reference = new File(dir, "ref.fa");
		tumor = new File(dir, "tumor.bam");
		normal = new File(dir, "normal.bam");
		// A slot is contig * 1000 + kilobase window. s runs from 1 to 28, so the first and last
		// kilobase of each 30 kb contig never get a variant, which leaves 56 slots.
		List<Integer> slots = new ArrayList<>();
		for (int c = 0; c < CONTIGS.length; c++) {
			for (int i = 0; i < LENGTH; i++)
				seq[c][i] = (byte) BASES.charAt(rnd.nextInt(4));
			variants.add(new HashMap<>());
			for (int s = 1; s < LENGTH / 1000 - 1; s++)
				slots.add(c * 1000 + s);
		}
		// Taking the first 42 shuffled slots gives distinct windows, so no two variants share a
		// position.
		Collections.shuffle(slots, rnd);
		for (int v = 0; v < 42; v++) {
			// Slot 1005, for example, gives contig 1 and pos 5100 to 5899. Keeping positions 100
			// to 899 inside a window keeps neighbouring variants at least 201 bases apart.
			int c = slots.get(v) / 1000, pos = slots.get(v) % 1000 * 1000 + 100 + rnd.nextInt(800);
			// The alternate base is one of the three bases other than the reference base.
			char alt = BASES.replace((char) seq[c][pos] + "", "").charAt(rnd.nextInt(3));
			// The first 12 draws are somatic (stored lower case), the remaining 30 germline; the
			// lists record 1-based positions.
			variants.get(c).put(pos, v < 12 ? Character.toLowerCase(alt) : alt);
			(v < 12 ? somatic : germline).add(CONTIGS[c] + "\t" + (pos + 1));
		}
		try (FastaReferenceWriter fa = new FastaReferenceWriterBuilder().setFastaFile(reference.toPath()).build()) {
			for (int c = 0; c < CONTIGS.length; c++)
				fa.addSequence(new htsjdk.samtools.reference.ReferenceSequence(CONTIGS[c], c, seq[c]));
		}
		writeBam(normal, 0);
		writeBam(tumor, PURITY);
	}

	/** The caller's command line on this data, writing into work */
	public String[] args(File work) {
		return new String[] { "-D", tumor.getPath(), "-N", normal.getPath(), "-R", reference.getPath(), "-M", "local",
				"-w", work.getPath(), "-f" };
	}

	private void writeBam(File bam, double purity) {
		SAMFileHeader header = new SAMFileHeader();
		SAMSequenceDictionary dict = new SAMSequenceDictionary();
		for (String contig : CONTIGS)
			dict.addSequence(new SAMSequenceRecord(contig, LENGTH));
		header.setSequenceDictionary(dict);
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		byte[] quals = new byte[READ];
		Arrays.fill(quals, (byte) 30);
		try (SAMFileWriter w = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, true, bam)) {
			for (int c = 0; c < CONTIGS.length; c++) {
				// 60 * 30000 / 100 = 18000 reads per contig. Sorting the starts keeps the file in
				// the coordinate order the header declares.
				int[] starts = new int[DEPTH * LENGTH / READ];
				for (int i = 0; i < starts.length; i++)
					starts[i] = rnd.nextInt(LENGTH - READ + 1);
				Arrays.sort(starts);
				for (int i = 0; i < starts.length; i++) {
					// For the normal, purity 0 makes tumorCell false, so only upper-case germline
					// alleles appear there, on about half the reads.
					boolean tumorCell = rnd.nextDouble() < purity, altHaplotype = rnd.nextBoolean();
					byte[] read = Arrays.copyOfRange(seq[c], starts[i], starts[i] + READ);
					for (int j = 0; j < READ; j++) {
						Character alt = variants.get(c).get(starts[i] + j);
						if (alt != null && altHaplotype && (Character.isUpperCase(alt) || tumorCell))
							read[j] = (byte) Character.toUpperCase(alt);
						// The per-base error rate of 0.001 matches the Q30 qualities. It is
						// applied after the variant, so an error can overwrite an alternate base.
						if (rnd.nextDouble() < 0.001)
							read[j] = (byte) BASES.replace((char) read[j] + "", "").charAt(rnd.nextInt(3));
					}
					SAMRecord r = new SAMRecord(header);
					// The file name, contig index and read index together make each read name
					// unique.
					r.setReadName(bam.getName() + c + "_" + i);
					r.setReferenceIndex(c);
					// SAM alignment starts are 1-based, while starts holds 0-based offsets.
					r.setAlignmentStart(starts[i] + 1);
					r.setCigarString(READ + "M");
					r.setMappingQuality(60);
					r.setReadNegativeStrandFlag(rnd.nextBoolean());
					r.setReadBases(read);
					r.setBaseQualities(quals);
					w.addAlignment(r);
				}
			}
		}
	}
}
