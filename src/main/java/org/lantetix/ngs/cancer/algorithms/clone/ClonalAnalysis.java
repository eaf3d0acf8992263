/*
 * Turns the aligned reads over one target interval into pileup updates on a Coverage. Each read
 * that passes the mapping checks is walked one CIGAR element at a time, and its matched, deleted
 * and inserted bases go to Coverage.UpdatePileup at offsets relative to the interval start. A
 * four-slot int array carries the walk's state between the per-operator helpers, and a boolean
 * records whether the walk has reached the read's first base inside the interval. Depths are then
 * normalized by the mean autosomal depth, and sample/normal pairs become log2 ratios.
 */
package org.lantetix.ngs.cancer.algorithms.clone;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lantetix.ngs.cancer.algorithms.Coverage;
import org.lantetix.ngs.cancer.algorithms.CoverageAnalysis;

public class ClonalAnalysis extends CoverageAnalysis {

	/**
	 * Divides total coverage by interval length after the reads are piled. For example, a total of
	 * 1500 over a 100-base interval gives 15.0. Any exception is printed and 0 is returned.
	 */
	public static double computeAverageReadDepthsAndBAF(Coverage cov, Stream<SAMRecord> alignedReadsOnChromosome,byte[] RefSequence) {
		double averageReadDepth = 0;
		
		try {
			Coverage covcov = generateCoverage(cov, alignedReadsOnChromosome,RefSequence);
			covcov.getTotal();

			averageReadDepth = (double)covcov.getTotalCoverage()/ (double)covcov.getCoverageIntervalLength();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return averageReadDepth;
	}

	/**
	 * A null read stream leaves cov unchanged. The read count grows by every collected read,
	 * including reads that UpdatePileups later skips for being unmapped or low in mapping quality.
	 */
	public static Coverage generateCoverage(Coverage cov, Stream<SAMRecord> alignedReadsOnChromosome, byte[] RefSequence) {
		if (alignedReadsOnChromosome == null) {
			return cov;
		}
		List<SAMRecord> alignedReadsOnEachIntervalPerChromosome = alignedReadsOnChromosome.collect(Collectors.toList());
		cov.incremenTotalReadCnt(alignedReadsOnEachIntervalPerChromosome.size());

		return UpdatePileups(alignedReadsOnEachIntervalPerChromosome, cov, RefSequence);
					
	}
	
	/**
	 * Accepts mapped reads whose mapping quality is at least minMapQual, so a read exactly at the
	 * threshold passes.
	 */
	public static boolean isValid(SAMRecord record,int minMapQual) {
		if (record.getReadUnmappedFlag() || record.getMappingQuality() < minMapQual )
			return false;
		else
			return true;
	}
	
	private static Coverage UpdatePileups(List<SAMRecord> samOfEachInterval, Coverage cov, byte[] RefSequence) {
		for (SAMRecord record : samOfEachInterval) {
			if(!isValid(record,cov.getMinMapQual())) continue;
			try {
				// 0: reference position, 1: read base index, 2: read bases walked, 3: offset passed to the pileup
				int[] coveredElements = { 0, 0, 0, 0 };
				boolean UpdateStartPos = false;

				List<CigarElement> cigar = record.getCigar().getCigarElements();

				// Pileup starts at whichever is later: the interval start or the read alignment
				// start, both 0-based.
				coveredElements[0] = Math.max(cov.getChromStart(), record.getAlignmentStart() - 1);
				// Gives the read index of the first base at or after the interval start. A read
				// that begins inside the interval gives a negative count, which the next check
				// clamps to 0.
				int startPos = getStartBaseIndex(record, cigar, cov);
				if (startPos<0) {
					startPos = 0;
				}
				coveredElements[1] = startPos;
				coveredElements[2] = 0;
				coveredElements[3] = 0;

				byte[] baseQualities = record.getBaseQualities();
				for (int k = 0; k < cigar.size(); k++) {
					// A mismatch (X) is an aligned base, so it is piled and its allele counted as in M.
					CigarElement cigarElement = cigar.get(k).getOperator() == CigarOperator.X ? new CigarElement(cigar.get(k).getLength(), CigarOperator.M) : cigar.get(k);
					
		                if (cigarElement.getOperator() == CigarOperator.M || cigarElement.getOperator() == CigarOperator.EQ ) {
		            		UpdateStartPos=UpdatePileupForMatch(record,cigarElement,baseQualities,coveredElements,UpdateStartPos,cov,RefSequence);
		            	}
		            	else if (cigarElement.getOperator() == CigarOperator.D) {
		            		UpdateStartPos=UpdatePileupForDels(record,cigarElement,baseQualities,coveredElements,UpdateStartPos,cov,RefSequence);
		                } else if (cigarElement.getOperator() == CigarOperator.I) {
		                	UpdateStartPos=UpdatePileupForIns(record,cigarElement,baseQualities,coveredElements,UpdateStartPos,cov,RefSequence);
		                }else if (cigarElement.getOperator() == CigarOperator.S) {
		                	UpdateStartPos=UpdatePileupForSkip(record,cigarElement,baseQualities,coveredElements,UpdateStartPos,RefSequence);
		                }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return cov;
	}

	
	/**
	 * Soft-clipped bases take up read positions but no reference, so this step piles nothing and
	 * never sets the started flag. The walked count and the offset always move by the clip length.
	 * The read index moves only once the walk has reached it, because getStartBaseIndex already
	 * counted leading clips. For example, a leading 5S with start index 5 gives 5 + (0 - 5) = 0,
	 * which is not above 0, so the index stays at 5.
	 */
	private static boolean UpdatePileupForSkip(SAMRecord record, CigarElement ce, byte[] baseQualities,
			int[] coveredElements, boolean UpdateStartPos, byte[] RefSequence) {
		boolean updateStart = UpdateStartPos;
		int coveredForCigarElement = ce.getLength();

		if (!UpdateStartPos) {

			// Advance the read index once the clipped bases reach the current position
			if ((coveredForCigarElement) + (coveredElements[2] - coveredElements[1]) > 0) {
				coveredElements[1] += ce.getLength();
			}
			coveredElements[2] += ce.getLength();
			coveredElements[3] -= (ce.getLength());
		}

		else {

			coveredElements[1] += ce.getLength();
			
			coveredElements[2] += ce.getLength();
			coveredElements[3] -= (ce.getLength());
		}
		return updateStart;
	}
	
	/**
	 * An insertion uses read bases but no reference, so coveredElements[0] does not move. The read
	 * index and walked count advance by len, the offset falls by len, and the insertion length is
	 * passed to UpdatePileup as an extra argument.
	 */
	private static boolean UpdatePileupForIns(SAMRecord record, CigarElement ce, byte[] baseQualities,
			int[] coveredElements, boolean UpdateStartPos, Coverage cov, byte[] RefSequence) {
		boolean updateStart = UpdateStartPos;
		int coveredForCigarElement = ce.getLength();
		int posStartIndex[] = new int[2];
		posStartIndex[0] = coveredElements[0] - cov.getChromStart();
		int posEndIndex = Math.min(record.getAlignmentEnd(), cov.getChromEnd());
		int minBaseQual = cov.getMinBaseQual();
		int minMapQual = cov.getMinMapQual();

		if (!UpdateStartPos) {

			// If start skipped bases overlaps with current position then start
			// Coverage
			if ((coveredForCigarElement) + (coveredElements[2] - coveredElements[1]) > 0) {
				updateStart = true;
				int len = coveredForCigarElement + (coveredElements[2] - coveredElements[1]);
				// Because the loop bound is k < end + 1, both the current position and the next
				// one are piled, each cut off at the alignment or interval end.
				posStartIndex[1] = Math.min(posStartIndex[0] + 1, posEndIndex - cov.getChromStart());
				for (int k = posStartIndex[0]; k < posStartIndex[1] + 1; k++) {
					cov.UpdatePileup(k, record, minBaseQual, minMapQual, ce.getOperator(), baseQualities, coveredElements[3],
							len , RefSequence);
				}
				coveredElements[1] += len;
				coveredElements[2] += len;
				coveredElements[3] -= (len);
			}
			else
			{
				coveredElements[2] += ce.getLength();
				coveredElements[3] -= (ce.getLength());
			}
		
		}

		else {

			// Once the walk has started, len is capped by the read bases that remain, so the walk
			// cannot step past the end of the read.
			int len = Math.min(ce.getLength(), record.getReadLength() - coveredElements[1]);
				posStartIndex[1] = Math.min(posStartIndex[0] + 1, posEndIndex - cov.getChromStart());
				// This bound is exclusive, so only the current position is piled unless the end
				// cuts it off.
				for (int k = posStartIndex[0]; k < posStartIndex[1]; k++) {
					cov.UpdatePileup(k, record, minBaseQual, minMapQual, ce.getOperator(), baseQualities, coveredElements[3],
							len , RefSequence);
				}
			coveredElements[1] += len;
			coveredElements[2] += len;
			coveredElements[3] -= (len);
		}
		return updateStart;
	}
	
	/**
	 * A deletion uses reference but no read bases. The read index stays put, the reference
	 * position and walked count advance, and the offset grows by the deleted length. Deleted
	 * positions are piled with 0 for both quality thresholds.
	 */
	private static boolean UpdatePileupForDels(SAMRecord record, CigarElement ce, byte[] baseQualities,
			int[] coveredElements, boolean UpdateStartPos, Coverage cov, byte[] RefSequence) {
		boolean updateStart = UpdateStartPos;
		int coveredForCigarElement = ce.getLength();
		int posStartIndex[] = new int[2];
		// Deleted bases begin at the current reference position.
		posStartIndex[0] = coveredElements[0] - cov.getChromStart();
		int posEndIndex = Math.min(record.getAlignmentEnd(), cov.getChromEnd());
		int minBaseQual = cov.getMinBaseQual();
		int minMapQual = cov.getMinMapQual();

		if (!UpdateStartPos) {

			// If start skipped bases overlaps with current position then start
			// Coverage
			if ((coveredForCigarElement) + (coveredElements[2] - coveredElements[1]) > 0) {
				updateStart = true;
				int len = coveredForCigarElement + (coveredElements[2] - coveredElements[1]);
				// An exclusive bound: one past the lesser of alignment end and interval end,
				// counted from the interval start.
				posStartIndex[1] = Math.min(posEndIndex - cov.getChromStart()+1,posStartIndex[0] + len);
				boolean isOutside = false;
				// If the deletion would run past the interval end, none of it is piled, although
				// the reference position still advances.
				if((coveredElements[0]+ce.getLength())> cov.getChromEnd())
					isOutside = true;
				if(isOutside == false)
				{
				for (int k = posStartIndex[0]; k < posStartIndex[1] ; k++) {
					cov.UpdatePileup(k, record, 0, 0, ce.getOperator(), baseQualities, coveredElements[3], RefSequence);
				}
				}
				coveredElements[0] += len;
				coveredElements[2] += ce.getLength();
				coveredElements[3] += ce.getLength();
			}
			else
			{
				coveredElements[2] += ce.getLength();
				coveredElements[3] += ce.getLength();
			}
			
		}

		else {

			int len = Math.min(ce.getLength(), record.getReadLength() - coveredElements[1]);
			
			posStartIndex[1] = Math.min(posEndIndex - cov.getChromStart(), posStartIndex[0] + len);
			boolean isOutside = false;
			if((coveredElements[0]+ce.getLength())> cov.getChromEnd())
				isOutside = true;
			if(isOutside == false)
			{
			for (int k = posStartIndex[0]; k < posStartIndex[1] ; k++) {
				cov.UpdatePileup(k, record, 0, 0, ce.getOperator(), baseQualities, coveredElements[3], RefSequence);
			}
			}
			coveredElements[0] += len;
			coveredElements[2] += len;
			coveredElements[3] += len;
		}
		return updateStart;
	}
	
	
	/**
	 * Aligned bases (M, =, and X remapped to M) move the reference position, read index and walked
	 * count forward together. Before the walk reaches the start index, only the part of the
	 * element at or after that index is piled. For example, with start index 5, nothing yet walked
	 * and a 20M element, len is 20 + (0 - 5) = 15, so up to 15 positions are piled from the
	 * current one.
	 */
	public static boolean UpdatePileupForMatch(SAMRecord record, CigarElement ce, byte[] baseQualities,
			int[] coveredElements, boolean UpdateStartPos,Coverage cov, byte[] RefSequence) {
		
		boolean updateStart = UpdateStartPos;
		int coveredForCigarElement = ce.getLength();
		int posStartIndex[] = new int[2];
		posStartIndex[0] = coveredElements[0] - cov.getChromStart();
		// getAlignmentEnd is 1-based inclusive, which is the same number as a 0-based exclusive
		// end. chromEnd + 1 makes the interval end inclusive, and piling stops at whichever end
		// comes first.
		int posEndIndex = Math.min(record.getAlignmentEnd(),cov.getChromEnd()+1);
		int minBaseQual = cov.getMinBaseQual();
		int minMapQual = cov.getMinMapQual();
		if (!UpdateStartPos) {

			// If start skipped bases overlaps with current position then start
			// Coverage
			if ((coveredForCigarElement) + (coveredElements[2] - coveredElements[1]) > 0) {
				updateStart = true;
				int len = coveredForCigarElement + (coveredElements[2] - coveredElements[1]);
				posStartIndex[1] = Math.min(posEndIndex - cov.getChromStart(), posStartIndex[0] + len);
				for (int k = posStartIndex[0]; k < posStartIndex[1] ; k++) {
					cov.UpdatePileup(k, record, minBaseQual, minMapQual, ce.getOperator(), baseQualities, coveredElements[3], RefSequence);
				}
				coveredElements[0] += len;
				coveredElements[1] += len;
				coveredElements[2] += len;
			}
			else
			{
				// An element that ends before the start index only adds to the walked count.
				coveredElements[2] += ce.getLength();
			}
			
		}

		else {

			int len = Math.min(ce.getLength(), record.getReadLength() - coveredElements[1]);
			
			posStartIndex[1] = Math.min(posEndIndex - cov.getChromStart(), posStartIndex[0] + len);
			for (int k = posStartIndex[0]; k < posStartIndex[1] ; k++) {
				cov.UpdatePileup(k, record, minBaseQual, minMapQual, ce.getOperator(), baseQualities, coveredElements[3], RefSequence);
			}
			
			coveredElements[0] += len;
			coveredElements[1] += len;
			coveredElements[2] += len;
		}

		return updateStart;
	}
	
	public static void main(String[] args) {
		ClonalAnalysis cl = new ClonalAnalysis();
		String bam = "C:/Users/sampleuser/sample_data_15000x/B3/B3_S3_R1_15000x.fastq_02Mar2017_13_56_13_508_reHeader_Sorted__02Mar2017_13_56_13_508.bam";
		String bed = "C:/Users/sampleuser/sample_data_15000x/0425761_Covered";
		cl.setBamfile(bam);
		cl.setBedfile(bed);
	}

	/**
	 * Counts the read bases that lie before the interval start. It walks CIGAR elements until the
	 * reference bases passed reach the distance from alignment start to interval start, and adds
	 * soft clips and insertions as extra read bases. An insertion counts as one reference base.
	 * For example, a read at 0-based 100 with interval start 110 and CIGAR 5S50M has distance 10;
	 * the clip raises the count to 15, 50M passes the distance, and 15 is returned.
	 */
	private static int getStartBaseIndex(SAMRecord read,List<CigarElement> cigar, Coverage cov){
    
    int numberOfBasesToConsiderBack = cov.getChromStart()- (read.getAlignmentStart() - 1);
    int skippedLength = 0; // length of the skipped region
    int numberOfBasesToConsider = numberOfBasesToConsiderBack;
    
  
    for (final CigarElement cigarElement : cigar) {
       int length = cigarElement.getLength();
       final CigarOperator op = cigarElement.getOperator();
       
     // The check runs before each element, so the element that crosses the distance is counted in
     // full and the walk stops after it. A read that starts inside the interval has a negative
     // distance and stops at once.
     if( skippedLength >= numberOfBasesToConsiderBack)
     {
    	 break;
     }
       switch (op) {
    
           case S:
               numberOfBasesToConsider += length;
               break;
           case M:
           case EQ:
           case X:
         	  skippedLength += length;
                  break;
           // Hard clips and padding take neither read bases nor reference.
           case H:
           case P:
                  break;
           case I:
         	  numberOfBasesToConsider += length;
                   skippedLength += 1;
                   break;
           case D:
        	  skippedLength += length;
              break;
           // Any other operator, such as N, is counted here as both read bases and reference
           // bases.
           default:
         	  skippedLength += length;
         	 numberOfBasesToConsider += length;
        	  break;
           
       }     
      
   }
   return numberOfBasesToConsider;

}
	
	
	/**
	 * Intervals on chrX and chrY are left out of the returned stream. Every other interval gets
	 * log2 of sample over normal normalized depth, so 2.0 over 1.0 gives 1.0. The input stream is
	 * consumed.
	 */
	public static Stream<ClonalCoverage> computeLogRatio(Stream<ClonalCoverage> regionBasedCov) {
		Stream.Builder<ClonalCoverage> normcovBuilder = Stream.builder();
		for (ClonalCoverage coverage : regionBasedCov.sequential().collect(Collectors.toList())) {

			// if not chr X/Y
			if ((!coverage.getChromosome().equals("chrX")
					&& (!coverage.getChromosome().equals("chrY")))) {
				
				Coverage sampleCov = coverage.getSampleCoverage();
				Coverage normCov = coverage.getNormalCoverage();
				
				double depthRatio = sampleCov.getNormReadDepth() / normCov.getNormReadDepth();
				double log2ratio = Math.log10(depthRatio) / Math.log10(2);
				coverage.setLogratio(log2ratio);

				normcovBuilder.add(coverage);
			}
		}
		return normcovBuilder.build();
	}

	/**
	 * Works in two passes. The first drops chrX and chrY, rebuilds each total coverage as the
	 * rounded average depth times length, and sums totals and lengths. The second divides each
	 * average depth by total over length. For example, averages of 10 and 30 over two 100-base
	 * intervals give totals 1000 and 3000, a mean of 20, and normalized depths of 0.5 and 1.5.
	 * Coverages are changed in place.
	 */
	public static Stream<Coverage> computeNormalizedReadDepth(Stream<Coverage> regionBasedCov) {
		// Long sums, since int sums overflow for large panels.
		long sumReadCount = 0;
		long sumRegionSize = 0;
		
		Stream.Builder<Coverage> b= Stream.builder();
		for (Coverage coverage : (Iterable<Coverage>) regionBasedCov::iterator) {
			if( !(coverage.getChromosome().equals("chrX")|| coverage.getChromosome().equals("chrY")))
			{	
				coverage.setTotalCoverage((int) Math.round(coverage.getAvgReadDepth() 
						* coverage.getCoverageIntervalLength()));
				sumReadCount += coverage.getTotalCoverage();				
				sumRegionSize += coverage.getCoverageIntervalLength();
				b.accept(coverage);
			}
		}
		
		// The kept intervals are streamed again so that the second pass, which runs once the mean
		// is known, sees only autosomes.
		regionBasedCov = b.build();
	
		// Normalize coverage values with mean coverage across bed-file segments
		// Avg.Read Depth = total read count / total length of the regions
		double meanCoverage = ((1.0) * sumReadCount) / (sumRegionSize);
		Stream.Builder<Coverage> regionBasedCov1 = Stream.builder();


		for (Coverage coverage : (Iterable<Coverage>) regionBasedCov::iterator) {
				// Normalized Read depth = Average read depth/Mean coverage
				coverage.setNormReadDepth(coverage.getAvgReadDepth() / meanCoverage);
				regionBasedCov1.accept(coverage);
		}
		return regionBasedCov1.build();
	}
}
