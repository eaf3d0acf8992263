/*
 * Reads bases from an indexed FASTA file through one htsjdk reader that is opened on the first
 * request and reused until close. All three instance methods are synchronized, so one thread at a
 * time opens, reads or closes that shared reader. Callers pass a 0-based start and an exclusive
 * stop.
 */
package org.lantetix.ngs.cancer.algorithms;

import htsjdk.samtools.reference.IndexedFastaSequenceFile;

import java.io.File;
import java.io.IOException;
import java.util.function.IntPredicate;

public class ReferenceSequence {
	
	private File fasta;
	private IndexedFastaSequenceFile indexedFastaSequenceFile;
	
	public ReferenceSequence(File fasta)
	{
		this.fasta = fasta;
	}
	
	public synchronized void close()
	{
		// Closes the open file and drops the reference; the next getSequence call reopens it.
		if(indexedFastaSequenceFile != null)
			try {
				indexedFastaSequenceFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		indexedFastaSequenceFile = null;
	}
	
	public synchronized  byte[] getSequence(String chr, int start, int stop) throws IOException
	{
		if(indexedFastaSequenceFile == null)
			indexedFastaSequenceFile = new IndexedFastaSequenceFile(fasta);
		
		// Converts the 0-based half-open [start, stop) range to htsjdk's 1-based inclusive one, so
		// start 0 and stop 10 return the first ten bases.
		return indexedFastaSequenceFile.getSubsequenceAt(chr, start +1, stop).getBases();
	}
	
	public synchronized  byte[] getSequenceUpperCase(String chr, int start, int stop) throws IOException
	{
		if(indexedFastaSequenceFile == null)
			indexedFastaSequenceFile = new IndexedFastaSequenceFile(fasta);
		
		// Reads the same range as getSequence, then upper-cases it by way of a String built with
		// the default charset.
		return (new String(indexedFastaSequenceFile.getSubsequenceAt(chr, start +1, stop).getBases())).toUpperCase().getBytes();
	}
	
	public static void main(String[] args) {
		
		ReferenceSequence rs  = new ReferenceSequence(new File(args[0]));
		
		try {
			byte[] seq = rs.getSequenceUpperCase(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
			String s = new String(seq);
			System.out.println(s);
			
			// 67 and 71 are the character codes of C and G. The sequence was upper-cased, so
			// lowercase bases are counted too.
			IntPredicate stringTest = x -> x == 67 ||  x ==  71;
			long gccount = s.chars().filter(stringTest).count();

			// An empty range makes this 0 divided by 0, which prints as NaN.
			System.out.println("GC% "+gccount*100d/s.length() );
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
	}

}
