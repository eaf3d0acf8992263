package org.lantetix.ngs.cancer.algorithms;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.reference.FastaReferenceWriter;
import htsjdk.samtools.reference.FastaReferenceWriterBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/**
 * Writes a small tumor/normal case into a folder: an indexed FASTA with three 150 kb contigs
 * (chr1, chr2, chr22), a BED of 200 bp targets every 2 kb with two header lines, a cytoband
 * table, and coordinate-sorted indexed BAMs of read pairs. The tumor has half the normal depth
 * over targets 30-39 of chr2 (deletion) and twice the depth over the same targets of chr22
 * (amplification). First mates lie inside their target and cover its centre, a heterozygous site.
 */
public class SyntheticCase {
	public static final String[] CONTIGS = { "chr1", "chr2", "chr22" };
	/**
	 * The event spans targets 30 to 39. DEPTH is the number of fragments per target before scaling
	 * and jitter.
	 */
	public static final int LENGTH = 150000, TARGETS = 74, FIRST_EVENT = 30, LAST_EVENT = 39, DEPTH = 80;
	public final File reference, design, cytoband, normal, tumor;
	public final byte[][] bases = new byte[CONTIGS.length][LENGTH];

	/** Runs a program and returns what it printed to standard output. */
	public static String stdout(Runnable program) {
		// System.out is restored in finally, so a failing program does not leave it pointing at
		// the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	public static int targetStart(int k) {
		// Target 73, the last, starts at 1000 + 2000 * 73 = 147000 and ends at 147200, inside
		// LENGTH.
		return 1000 + 2000 * k;
	}

	public SyntheticCase(File dir) throws IOException {
		reference = new File(dir, "ref.fa");
		design = new File(dir, "design.bed");
		cytoband = new File(dir, "cytoband.txt");
		normal = new File(dir, "normal.bam");
		tumor = new File(dir, "tumor.bam");
		// The fixed seed makes the bases and depths reproducible. The reference and both BAMs draw
		// from this one Random, so the order of use matters.
		Random random = new Random(7);
		StringBuilder bed = new StringBuilder("track name=design\nbrowser position chr1:1-1000\n");
		StringBuilder bands = new StringBuilder("#chrom\tchromStart\tchromEnd\tname\tgieStain\n");
		try (FastaReferenceWriter fasta = new FastaReferenceWriterBuilder().setFastaFile(reference.toPath()).build()) {
			for (int c = 0; c < CONTIGS.length; c++) {
				for (int i = 0; i < LENGTH; i++)
					bases[c][i] = (byte) "ACGT".charAt(random.nextInt(4));
				// The name is fully qualified because this package has a ReferenceSequence class
				// of its own.
				fasta.addSequence(new htsjdk.samtools.reference.ReferenceSequence(CONTIGS[c], c, bases[c]));
				for (int k = 0; k < TARGETS; k++)
					bed.append(CONTIGS[c]).append('\t').append(targetStart(k)).append('\t').append(targetStart(k) + 200).append('\n');
				// Bands are p 0-70000, acen 70000-80000 and q 80000-150000. Targets 35-39 fall in
				// the acen bands; target 40, at 81000, is the first on q.
				bands.append(CONTIGS[c]).append("\t0\t70000\tp11.2\tgneg\n").append(CONTIGS[c]).append("\t70000\t75000\tp11.1\tacen\n")
						.append(CONTIGS[c]).append("\t75000\t80000\tq11.1\tacen\n").append(CONTIGS[c]).append("\t80000\t150000\tq12\tgneg\n");
			}
		}
		Files.write(design.toPath(), bed.toString().getBytes());
		Files.write(cytoband.toPath(), bands.toString().getBytes());
		writeBam(normal, 1, 1, random);
		// The normal BAM must stay first: swapping the calls changes both BAMs' draws.
		writeBam(tumor, 0.5, 2, random);
	}

	private void writeBam(File bam, double chr2Factor, double chr22Factor, Random random) {
		SAMFileHeader header = new SAMFileHeader();
		// The index needs coordinate order. The writer is not told the records are presorted,
		// because each second mate lies 200 bases ahead.
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		for (String contig : CONTIGS)
			header.addSequence(new SAMSequenceRecord(contig, LENGTH));
		try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam)) {
			for (int c = 0; c < CONTIGS.length; c++)
				for (int k = 0; k < TARGETS; k++) {
					boolean event = k >= FIRST_EVENT && k <= LAST_EVENT;
					// For example, the tumor's chr2 event gets 80 * 0.5 = 40 fragments, plus a
					// jitter of -4 to +4.
					int site = targetStart(k) + 100, fragments = (int) (DEPTH * (event ? (c == 1 ? chr2Factor : c == 2 ? chr22Factor : 1) : 1)) + random.nextInt(9) - 4;
					for (int f = 0; f < fragments; f++) {
						// The 0-based start is targetStart + 1 to + 100, so the first mate's bases
						// [start, start + 100) always cover the site at targetStart + 100.
						int start = targetStart(k) + 1 + random.nextInt(100);
						boolean alt = random.nextBoolean();
						String name = bam.getName() + c + "_" + k + "_" + f;
						writer.addAlignment(read(header, name, c, start, start + 200, true, site, alt));
						// Mates share a name that is unique per file, contig, target and fragment.
						writer.addAlignment(read(header, name, c, start + 200, start, false, site, alt));
					}
				}
		}
	}

	/** A 100 bp mate copied from the reference (0-based start), carrying the alternative base at the site if alt. */
	private SAMRecord read(SAMFileHeader header, String name, int c, int start, int mateStart, boolean first, int site, boolean alt) {
		SAMRecord r = new SAMRecord(header);
		// The highest end is 147100 + 200 + 100 = 147400, within LENGTH.
		byte[] seq = Arrays.copyOfRange(bases[c], start, start + 100);
		if (alt && site >= start && site < start + 100)
			seq[site - start] = (byte) (seq[site - start] == 'A' ? 'C' : 'A');
		r.setReadName(name);
		r.setReferenceName(CONTIGS[c]);
		// SAM positions are 1-based.
		r.setAlignmentStart(start + 1);
		r.setCigarString("100M");
		r.setReadBases(seq);
		byte[] quals = new byte[100];
		Arrays.fill(quals, (byte) 30);
		r.setBaseQualities(quals);
		r.setMappingQuality(60);
		r.setReadPairedFlag(true);
		r.setProperPairFlag(true);
		r.setFirstOfPairFlag(first);
		r.setSecondOfPairFlag(!first);
		r.setReadNegativeStrandFlag(!first);
		r.setMateNegativeStrandFlag(first);
		r.setMateReferenceName(CONTIGS[c]);
		r.setMateAlignmentStart(mateStart + 1);
		// The pair spans 200 + 100 = 300 bases; the leftmost mate's length is positive.
		r.setInferredInsertSize(first ? 300 : -300);
		return r;
	}
}
