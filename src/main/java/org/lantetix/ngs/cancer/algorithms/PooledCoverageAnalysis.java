package org.lantetix.ngs.cancer.algorithms;

import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.descriptive.rank.Median;

/**
 * Holds pooled-coverage statistics: median/MAD, rank order, and quantile-normalized read depths.
 */
public class PooledCoverageAnalysis extends CoverageAnalysis {
	private static final long serialVersionUID = 9121340559627608170L;
	int numPooledBams = 0;

	PooledCoverageAnalysis() {
	}

	/**
	 * Compute Median and Median Absolute Deviations by bed-file segments
	 * 
	 * @param cov
	 */
	public static PooledCoverage computeMedianCoverage(PooledCoverage cov) {
		double covValues[] = cov.getAverageReadDepths();

		Median med = new Median();

		// Median of the per-segment average depths; e.g. {2, 4, 10} gives 4.
		double medianAverageReadDepth = med.evaluate(covValues);
		cov.setMedianReadDepth(medianAverageReadDepth);

		// Median absolute deviation: for {2, 4, 10} the deviations are {2, 0, 6}, so MAD is 2.
		double absoluteDev[] = new double[covValues.length];
		for (int i = 0; i < covValues.length; i++) {
			absoluteDev[i] = Math.abs(covValues[i] - medianAverageReadDepth);
		}
		cov.setMedianAbsDev(med.evaluate(absoluteDev));
		return cov;
	}

	/**
	 * For each bed-file segments rank number , by increasing order of Average
	 * Coverage
	 * 
	 * @param cov
	 */
	public static PooledCoverage computeRankOrder(PooledCoverage cov) {
		double covValues[] = cov.getAverageReadDepths();
		// Keys are depths; equal depths keep one entry each, in index order.
		TreeMultimap<Double, Integer> rankOrder = TreeMultimap.create();

		for (int i = 0; i < covValues.length; i++) {
			rankOrder.put(covValues[i], i);
		}

		// The values come out in ascending key order, so element r is the segment index
		// holding the r-th smallest depth.
		cov.setReadDepthRanks(
				(new ArrayList<Integer>(rankOrder.values())).stream().mapToInt(Integer::intValue).toArray());

		return cov;
	}

	public static int numRef = 1;

	/**
	 * Return Normalized Read-Depth values for region-based coverage values
	 * 
	 * @param regionBasedCov
	 * @param sampletype 1 to normalize the individual coverages of each pooled coverage separately
	 */
	public static Stream<Coverage> computeNormalizedReadDepth(Stream<Coverage> regionBasedCov, int sampletype) {
		// Mode 1 splits each pooled coverage into its two individual coverages, normalizes each
		// series on its own, then zips them back together.
		if(sampletype==1) {
			Function<Coverage, Coverage[]> getIndividualCov = (cov)->{
				return ((PooledCoverage)cov).getIndividualCov();
			};
			
			
			// Pairs the two normalized streams element by element; it stops at the shorter one, so
			// both series must stay the same length and order.
			BiFunction<Stream, Stream, Stream> combineStreams = (str, str2)->{
				Stream.Builder covBiStream = Stream.builder();
				Iterator<Coverage> itr1= str.iterator();
				Iterator<Coverage> itr2= str2.iterator();
				
				while(itr1.hasNext()&&itr2.hasNext()) {
					Coverage c11=itr1.next();
					Coverage c22=itr2.next();
					covBiStream.add(PooledCoverage.setIndividualCov(c11, c22));
				}
				return covBiStream.build();
			};
			
			Function<Stream, Stream>computeCoverageInd =st -> {
				Stream.Builder<Coverage> covBStream1 = Stream.builder();
				Stream.Builder<Coverage> covBStream2 = Stream.builder();
				// forEachOrdered keeps element 0 and element 1 of every pair in matching positions
				// in the two builders.
				st.forEachOrdered(covar->{
					Coverage[] x = (Coverage[])covar;
					covBStream1.add(x[0]);
					covBStream2.add(x[1]);
				});
				
				// Both inner streams are sequential so the zip step sees the elements in the
				// original order.
				Stream str1 =  CoverageAnalysis.computeNormalizedReadDepth(covBStream1.build().sequential());
				Stream str2 =  CoverageAnalysis.computeNormalizedReadDepth(covBStream2.build().sequential());
				return combineStreams.apply(str1, str2);
			};
			
			Stream regionBasedCovInd  = regionBasedCov.sequential().map(getIndividualCov);
			
			return computeCoverageInd.apply(regionBasedCovInd);
		}
		
		// Quantile normalization across pooled entries; needs at least one entry, or get(0)
		// throws.
		List<Coverage> regionBasedPoolerCov = regionBasedCov.collect(Collectors.toList());

		// Quantile normalization of the read depths across samples
		TreeMap<Integer, double[]> bamFileBasedReadDepth = new TreeMap<>();
		int numBamFiles = regionBasedPoolerCov.size();
		// Every entry is assumed to have the same number of segments as the first.
		int numSegments = ((PooledCoverage) regionBasedPoolerCov.get(0)).getAverageReadDepths().length;

		for (int i = 0; i < regionBasedPoolerCov.size(); i++) {
			double[] x = ((PooledCoverage) regionBasedPoolerCov.get(i)).getAverageReadDepths();
			bamFileBasedReadDepth.put(i, x);
		}
		// compute rank of each bam file by segment and mean at each rank
		ArrayList<double[]> sortedValuesPerSamplePerSegment = new ArrayList<double[]>();
		ArrayList<int[]> ranksPerSamplePerSegment = new ArrayList<int[]>();
		double[] rankwiseMeanValuesAcrossSegments = new double[numBamFiles];

		for (int segmentId = 0; segmentId < numSegments; segmentId++) {
			// TreeMultimap keeps duplicate depths, sorted by value and then by entry index.
			TreeMultimap<Double, Integer> perSegmentSortedSampleValues = TreeMultimap.create();
			for (int i = 0; i < numBamFiles; i++) {
				double[] data = bamFileBasedReadDepth.get(i);
				perSegmentSortedSampleValues.put(data[segmentId], i);
			}
			int[] rankPerSample = new int[numBamFiles];
			double[] sortedSampleValues = new double[numBamFiles];
			int rank = -1;
			// -1 as the previous value makes the first entry always start rank 0, given depths are
			// not -1.
			double pvaluePrev = -1;
			int pvalueIndex = 0;

			for (Map.Entry<Double, Integer> ent : perSegmentSortedSampleValues.entries()) {
				// A tie takes the rank of its first position; e.g. {3, 3, 5} gets ranks {0, 0, 2}.
				if (pvaluePrev != ent.getKey())
					rank = pvalueIndex;
				rankPerSample[ent.getValue()] = rank;
				sortedSampleValues[pvalueIndex] = ent.getKey();
				pvaluePrev = ent.getKey();
				pvalueIndex++;
			}
			ranksPerSamplePerSegment.add(segmentId, rankPerSample);
			sortedValuesPerSamplePerSegment.add(segmentId, sortedSampleValues);

			// Accumulates the k-th smallest value of every segment, and divides by the segment
			// count below to get the mean at rank k.
			for (int j = 0; j < numBamFiles; j++)
				rankwiseMeanValuesAcrossSegments[j] += sortedSampleValues[j];
		}

		for (int j = 0; j < numBamFiles; j++)
			rankwiseMeanValuesAcrossSegments[j] /= numSegments;

		// Assign normalized values to regionBasedCov
		for (int sample = 0; sample < regionBasedPoolerCov.size(); sample++) {
			PooledCoverage ss = (PooledCoverage) regionBasedPoolerCov.get(sample);
			double[] normavg = new double[numSegments];
			for (int segment = 0; segment < numSegments; segment++) {
				int rankofSampleForSegment = ranksPerSamplePerSegment.get(segment)[sample];
				double sampleRankwiseNormalizedAvg = rankwiseMeanValuesAcrossSegments[rankofSampleForSegment];
				normavg[segment] = sampleRankwiseNormalizedAvg;
			}
         
			ss.setNormReadDepths(normavg);
		}
		return regionBasedPoolerCov.stream();
	}

	/**
	 * Compute Log2 Ratio of Average Coverage between Tumor and Normal
	 * 
	 * @param regionBasedCov
	 */
	public static Stream<Coverage> computeLogRatio(Stream<Coverage> regionBasedCov) {
		Stream.Builder<Coverage> normcovBuilder = Stream.builder();
		for (Coverage coverage : regionBasedCov.sequential().collect(Collectors.toList())) {

			// if not chr X/Y
			if (!coverage.getChromosome().equals("chrX")
					&& !coverage.getChromosome().equals("chrY")) {
				
				if(coverage instanceof PooledCoverage) {
					if(coverage.isBad()==false) {
						double[] normReadDepths = ((PooledCoverage)coverage).getNormReadDepths();
						// Ratio of the first normalized depth to the second; e.g. 4/2 gives log2 =
						// 1.
						double normRatio = normReadDepths[0] / normReadDepths[1];
						// log10(x)/log10(2) is log2(x); a zero denominator gives infinity and a
						// zero numerator gives -infinity.
						double log2ratio = Math.log10(normRatio) / Math.log10(2);
						coverage.setLogratio(log2ratio);
					}
				}
				normcovBuilder.add(coverage);
			}
		}
		return normcovBuilder.build();
	}

	public static void main(String[] args) {
	}
}
