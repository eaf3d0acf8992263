/*
 * Finds change points in a sequence of log ratios with Haar-style step filters at several scales.
 * The list constructor estimates the noise sigma from the autosome data, and the copy constructor
 * carries that estimate over to one chromosome's subset. Segment then runs each level from
 * start_level to end_level: Convolve gives step responses, Identify finds their local extremes,
 * FDRThreshold and HardThreshold drop weak ones, and Unify merges the survivors into the peaks
 * kept so far. Peak lists are int arrays that end at a -1 entry.
 */
package org.lantetix.ngs.cancer.algorithms.clone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.lantetix.ngs.cancer.algorithms.utils.Functions;

public class Segmenter implements Serializable {


	/**
	 * The log of the standard normal constant, so that dnorm works in log space.
	 */
	private static final double NORM = -0.5 * Math.log(2 * Math.PI);
	/**
	 * The FDR level passed to FDRThreshold; 0.5 unless it is set.
	 */
	private double fdr_parameter = 0.5;
	/**
	 * At level l the filter half-width is 2^l, so the default levels 1–5 use half-widths 2 to 32.
	 */
	private int start_level = 1;
	private int end_level = 5;
	private List<ClonalCoverage> coverages;
	/**
	 * Noise sigma for the FDR step; it is set only by the list constructor and passed on by the
	 * copy constructor.
	 */
	private double peakSigmaEstimate;
	private double sampleMean;
	private int stepHalfSize;
	

	public double getFdr_parameter() {
		return fdr_parameter;
	}

	public void setFdr_parameter(double fdr_parameter) {
		this.fdr_parameter = fdr_parameter;
	}

	public int getStart_level() {
		return start_level;
	}

	public void setStart_level(int start_level) {
		this.start_level = start_level;
	}

	public int getEnd_level() {
		return end_level;
	}

	public void setEnd_level(int end_level) {
		this.end_level = end_level;
	}

	/**
	 * Copies only the sigma estimate and the mean, and keeps the coverages whose chromosome number
	 * equals i. The FDR level and the start and end levels take their field defaults.
	 */
	public Segmenter(Segmenter segmenter, int i) {
		this.peakSigmaEstimate = segmenter.peakSigmaEstimate;
		this.sampleMean        = segmenter.sampleMean;
		this.chr               = i;
		this.coverages = segmenter.coverages.stream().sequential()
				.filter(x -> x.getChrInt() == i).collect(Collectors.toList());
	}

	public Segmenter(List<ClonalCoverage> coverageList) {
		
		this.coverages = coverageList;

		Predicate<ClonalCoverage> isAutosome = x-> {
			if( x.getChrInt() <=22)
		   		return true;
			else
				return false;
		};
		// Only chromosome numbers up to 22 count toward the sigma and mean estimates.
		double[] xDataArray = coverageList.stream().sequential().filter(isAutosome).mapToDouble(x -> x.getLogRatio())
				.toArray();

		if (xDataArray == null || xDataArray.length == 0) {
			throw new RuntimeException("No valid data points on autosomes");
		}

		int n = xDataArray.length;

		try {

			double[] convArray = Convolve(xDataArray, null, 1);

			
			// The step-1 response is a scaled first difference. The value from
			// Functions.AbsoluteMedian is divided by 0.6745, the factor that turns a median
			// absolute deviation of normal data into its sigma. An exception here is only printed
			// and leaves the estimate at 0.
			peakSigmaEstimate = Functions.AbsoluteMedian.applyAsDouble(Arrays.stream(convArray)) / 0.6745;
			
			sampleMean = Functions.Mean.applyAsDouble(Arrays.stream(xDataArray));
		

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(peakSigmaEstimate);
	}

	private double[] convResult; // the variable is to hold the result from the
									// convolve method
	private int[] loc; // the variable is to hold the result from the identify
						// method
	private int[] uniPeakLoc; // the variable is to hold the result from the
								// unify method
	private int chr = -1;
	private static final long serialVersionUID = 5398682869511444160L;
	
	
	
	/**
	 * Returns its input unchanged.
	 */
	public int[] Refine(int[] segCol) {
		return segCol;
	}

	/**
	 * Returns the merged change-point indexes in the coverage order, or null when there are no
	 * data or no peaks survive.
	 */
	@SuppressWarnings("resource")
	public int[] Segment() throws Exception {

		double[] xDataArray = coverages.stream().sequential()
				.mapToDouble(x -> x.getLogRatio()).toArray();

		if (xDataArray == null || xDataArray.length == 0) {
			return null;
		}

		int n = xDataArray.length;

		double[] convArray = Convolve(xDataArray, null, 1);

		stepHalfSize = 1;

		int[] segResult = null;
		int currentLevel = -1;

		// initiate the variable uniPeakLoc
		IntStream.Builder l0 = IntStream.builder();
		 Consumer<Integer> c = idx -> {l0.add(-1);};
		IntStream.range(0, xDataArray.length).boxed().forEach(c);
		uniPeakLoc = l0.build().toArray();

		// check whether it is necessary to reduce the end level
		int peakWidth = (int) Math.pow(2, end_level);
		int tmpLevel = end_level;
		while (peakWidth > n && tmpLevel > start_level) {
			tmpLevel--;
			peakWidth = (int) Math.pow(2, tmpLevel);
		}
		end_level = tmpLevel;
		
		// Runs one level. The results are held in fields because a lambda cannot assign captured
		// local variables; an exception is printed and the next level still runs.
		Consumer<Integer> m = l ->{
			
			convResult = new double[n];
			loc = new int[n];
			stepHalfSize = (int) Math.pow(2, l);
	
			try {
				convResult = Convolve(xDataArray, null, stepHalfSize);
				loc = Identify(convResult, n);
				IntStream.Builder locExp = IntStream.builder();
				IntConsumer  expandWKnowLoc= i -> {
					if (loc[i] != -1) {
						// The FDR threshold is computed from the convolution values at the peaks.
						locExp.add(loc[i]);
					}
				};
				// The peak list ends at its -1; the slots after it are unused.
				IntStream.range(0, n).takeWhile(i -> loc[i] != -1).forEachOrdered(expandWKnowLoc);
				DoubleStream.Builder expandedConvBuilder = DoubleStream.builder();
				int[] KnowLocArray = locExp.build().toArray();
				IntConsumer expandeconvBuilder = i -> {
					expandedConvBuilder.add(convResult[i]);
				};
				Arrays.stream(KnowLocArray).forEachOrdered(expandeconvBuilder);
				double[] expandedConvArray = expandedConvBuilder.build().toArray();
				// Only the responses at the found peaks enter the FDR calculation.
				double threshold = FDRThreshold(expandedConvArray, fdr_parameter, peakSigmaEstimate);

				// Half of the level's half-width is the distance within which Unify treats a new
				// peak as duplicating a kept one.
				int halfPeakWidth = (int) Math.pow(2, l - 1);
				uniPeakLoc = Unify(uniPeakLoc, HardThreshold(convResult, loc, threshold), halfPeakWidth, n);
			} catch (Exception e) {
				e.printStackTrace();
			}
			};
			
			// Levels run from fine to coarse, and Unify always keeps existing peaks, so a
			// finer-scale position wins over a nearby coarser one.
			IntStream.rangeClosed(start_level, end_level)
			.boxed()
			.forEachOrdered(
					m
					);
		
		IntStream.Builder segB = IntStream.builder();
		IntConsumer segC = i ->{
			if(i!= -1)
				segB.add(i);
			};
			Arrays.stream(uniPeakLoc)
			.forEachOrdered(segC);
			segResult = segB.build().toArray();
		
		 
		if(segResult!= null && segResult.length>0)
			return segResult;  
		else
			return null;
	}

	/**
	 * Merges two -1-terminated sorted lists and drops any latest entry within th of an existing
	 * one. Example: existing [10,50], latest [8,30,52,80], th 4: 8 and 52 are dropped, giving
	 * [10,30,50,80,-1].
	 */
	public int[] Unify(int[] existing, int[] latest, int th, int n) {
		if (latest == null || latest.length == 0)
			return existing;
		int k = 0;
		int j = 0;
		ArrayList<Integer> unified = new ArrayList<Integer>();
		for (int i = 0; existing[i] != -1; i++) {
			while (latest[k] != -1 && latest[k] <= existing[i] + th) {
				if (latest[k] < existing[i] - th) {
					unified.add(j, latest[k]);
					j++;
				}
				k++;
			}
			unified.add(j, existing[i]);
			j++;
		}
		
		 
		// Latest entries beyond the last existing position are appended unchanged.
		while (latest[k]  != -1 ) {
			unified.add(j, latest[k]);
			j++;
			k++;
		}
		unified.add(j, -1);

		int[] result = new int[unified.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = unified.get(i);
		}
		return result;
	}

	/**
	 * Keeps positions whose response is at least t in size. They are written back into the passed
	 * array itself; k never passes i, so unread entries are never overwritten.
	 */
	public int[] HardThreshold(double[] confArray, int[] positions, double t) {

		if (positions == null || positions.length == 0)
			return new int[0];

		int[] locNew = new int[positions.length];
		int[] loc = positions;
		int k = 0;
		int i = 0;
		while (positions[i] != -1) {
			if (confArray[positions[i]] >= t || confArray[positions[i]] <= -t) {
				loc[k] = positions[i];
				k++;
			}
			i++;
		}
		loc[k] = -1;
		return loc;
	}

	/**
	 * Sorts the response sizes from largest to smallest and compares the normal density at each
	 * with rank/n times the FDR level. Example: sigma 1, sizes [3, 0.5], level 0.5: the densities
	 * 0.0044 and 0.352 are both below their bounds 0.25 and 0.5, so the threshold is 0.5.
	 */
	public double FDRThreshold(double[] convArray, double FDR_parameter, double sigma) throws Exception {
		int n = convArray.length;

		// Returns 0 for fewer than two peaks, and every peak then passes.
		if (n < 2)
			return 0;

		double[] s = new double[n];
		double[] t = new double[n];
		double[] f = new double[n];

		for (int i = 0; i < n; i++) {
			// s[i] = (i+1)/n is the proportion of the rank used in a Benjamini-Hochberg style
			// comparison against the normal density.
			s[i] = (double) (i + 1) / (double) n;
			f[i] = -1 * Math.abs(convArray[i]);
		}

		Arrays.sort(f);

		f = scalarMultiply(f, -1);

		double[] density = dnorm(f, 0, sigma);

		ArrayList<Integer> belowBound = new ArrayList<Integer>();

		for (int i = 0; i < s.length; i++) {
			double temp = s[i] * FDR_parameter;
			if (density[i] < temp)
				belowBound.add(i);
		}

		if (belowBound.size() == 0) {
			// When no density falls below its bound, the threshold sits just above the
			// largest magnitude, so no peak passes. This point is reached only with n of 2 or more.
			return Math.nextUp(f[0]);
			
		} else {
			// Takes the last rank whose density fell below its bound, which is the smallest size
			// that qualifies.
			return f[belowBound.get(belowBound.size() - 1)];
		}

	}

	/**
	 * exp(NORM − ln σ − z²/2) equals the normal density 1/(σ√(2π))·e^(−z²/2).
	 */
	public static double dnorm(double x, double mu, double sigma) {
		double z = (x - mu) / sigma;
		return Math.exp(NORM - Math.log(sigma) - 0.5 * z * z);
	}

	public static double[] dnorm(double[] xs, double mu, double sigma) {
		double[] result = new double[xs.length];
		for (int i = 0; i < xs.length; i++) {
			result[i] = dnorm(xs[i], mu, sigma);
		}
		return result;
	}

	/**
	 * Records strict local maxima among positive values and strict local minima among negative
	 * values; zero values are never peaks. A flat top is reported at its first index. Example:
	 * [0,1,3,3,2] gives peak 2.
	 */
	public int[] Identify(double[] convArray, int n) {

		if (convArray == null || convArray.length == 0)
			return new int[0];

		int pt = 0;
		int m = -1;
		int k = -1;
		int[] loc = new int[n];
		// The first and last indexes are never tested, so pt reaches at most n−2 and the -1
		// terminator always fits.
		for (int i = 1; i < n - 1; i++) {
			if (convArray[i] > 0) {
				if (convArray[i] > convArray[i - 1] && convArray[i] > convArray[i + 1]) {
					loc[pt] = i;
					pt++;
				} else if (convArray[i] > convArray[i - 1] && convArray[i] == convArray[i + 1]) {
					m = i;
				} else if (convArray[i] == convArray[i - 1] && convArray[i] > convArray[i + 1]) {
					if (m != -1) {
						loc[pt] = m;
						pt++;
						m = -1;
					}
				} else if (convArray[i] == convArray[i - 1] && convArray[i] < convArray[i + 1]) {
					m = -1;
				}
			} else if (convArray[i] < 0) {
				if (convArray[i] < convArray[i - 1] && convArray[i] < convArray[i + 1]) {
					loc[pt] = i;
					pt++;
				} else if (convArray[i] < convArray[i - 1] && convArray[i] == convArray[i + 1]) {
					k = i;
				} else if (convArray[i] == convArray[i - 1] && convArray[i] < convArray[i + 1]) {
					if (k != -1) {
						loc[pt] = k;
						pt++;
						k = -1;
					}
				} else if (convArray[i] == convArray[i - 1] && convArray[i] > convArray[i + 1]) {
					k = -1;
				}
			}
		}
		loc[pt] = -1;
		return loc;

	}

	/**
	 * Without weights, entry i is the sum of x[i..i+h−1] minus the sum of x[i−h..i−1], divided by
	 * √(2h). Each call in this document passes null weights.
	 */
	public double[] Convolve(double[] xDataArray, double[] weightArray, int stepHalfSize) throws Exception {
		double bigSum = 0;
		double sumLeftWeights = 0;
		double sumRightWeights = 0;
		double sumLeftWeitghts2 = 0;
		double sumRightWeitghts2 = 0;
		double sumLeftWeightedXdata = 0;
		double sumRightWeitghtedXdata = 0;

		int n = xDataArray.length;
		double[] convResult = new double[xDataArray.length];

		// A half-width larger than the data returns an unchanged copy.
		if (stepHalfSize > n) {
			for (int i = 0; i < xDataArray.length; i++)
				convResult[i] = xDataArray[i];
			return convResult;
		}

		// Entry 0 has no left window and stays 0; the running sum starts from it.
		convResult[0] = 0;

		if (weightArray != null) {
			sumRightWeights = 0;
			sumRightWeitghts2 = 0;
			sumRightWeitghtedXdata = 0;
			for (int i = 0; i < stepHalfSize; i++) {
				sumRightWeights = sumRightWeights + weightArray[i];
				sumRightWeitghts2 = sumRightWeitghts2 + weightArray[i] * weightArray[i];
				sumRightWeitghtedXdata = sumRightWeitghtedXdata + weightArray[i] * xDataArray[i];
			}
			sumLeftWeights = sumRightWeights;
			sumLeftWeitghts2 = sumRightWeitghts2;
			sumLeftWeightedXdata = -sumRightWeitghtedXdata;
		}

		for (int i = 1; i < n; i++) {
			// Indexes past either end are mirrored back into range. Example: with n = 10, j = 10
			// becomes 9 and k = −1 becomes 0.
			int j = i + stepHalfSize - 1;
			if (j >= n)
				j = n - 1 - (j - n);
			int k = i - stepHalfSize - 1;

			if (k < 0)
				k = -k - 1;

			if (weightArray != null) {
				sumLeftWeightedXdata = sumLeftWeightedXdata + xDataArray[k] * weightArray[k]
						- xDataArray[i - 1] * weightArray[i - 1];
				sumRightWeitghtedXdata = sumRightWeitghtedXdata + xDataArray[j] * weightArray[j]
						- xDataArray[i - 1] * weightArray[i - 1];
				sumLeftWeights = sumLeftWeights + weightArray[i - 1] - weightArray[k];
				sumRightWeights = sumRightWeights + weightArray[j] - weightArray[i - 1];
				sumLeftWeitghts2 = sumLeftWeitghts2 + weightArray[i - 1] * weightArray[i - 1]
						- weightArray[k] * weightArray[k];
				sumRightWeitghts2 = sumRightWeitghts2 + weightArray[j]	* weightArray[j]
						- weightArray[i - 1] * weightArray[i - 1];
				
				
				convResult[i] = (sumLeftWeightedXdata  / sumLeftWeights + sumRightWeitghtedXdata / sumRightWeights) * Math.sqrt(stepHalfSize / 2);
			} else {
				// Moving both windows one step right adds x[j] and x[k] and removes x[i−1] twice,
				// because x[i−1] leaves the right-hand sum and joins the left-hand one.
				convResult[i] = convResult[i - 1] + xDataArray[j] + xDataArray[k] - 2 * xDataArray[i - 1];
			}
		}

		if (weightArray == null) {
			// Example: h = 1 gives (x1 − x0)/√2 at index 1.
			double sqrt2j = Math.sqrt(2 * stepHalfSize);
			for (int i = 1; i < n; i++) {
				convResult[i] = convResult[i] / sqrt2j;
			}
		}

		return convResult;

	}
		
	
	@SuppressWarnings("static-access")
	public static double[] scalarMultiply(double[] in, float mult) throws Exception {
		try {
			if (in == null) {
				throw new IllegalArgumentException();
			}
			if (mult == 0.0f) {
				throw new java.lang.ArithmeticException("Division by Zero");
			}
			double[] out = new double[in.length];
			int i;
			for (i = 0; i < in.length; i++) {
				out[i] = in[i] * mult;
			}
			return out;
		} catch (Exception e) {
			throw new Exception("invalid types");
		}
	}
	
	public static void main(String[] args) {
		
	}
}
