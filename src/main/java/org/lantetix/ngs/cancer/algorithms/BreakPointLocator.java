/*
 * Finds copy-number breakpoints in a sequence of per-probe log ratios and turns the stretches
 * between them into scored amplification and deletion regions. The expected order is setRegions,
 * then runCopyNumber, which sorts the regions, estimates the noise with init and runs callCN, then
 * getAberrations. callCN convolves the data at window sizes 2^start_level to 2^end_level, keeps
 * each scale's peaks that pass an FDR threshold, and unifies them into one -1-terminated
 * breakpoint list. getIntervals then builds regions between the breakpoints with getBed, extends
 * and filters them, and resolves overlaps, and getAberrations joins nearby regions of the same
 * sign. The filter settings, the threshold and the regions list are instance state read by all of
 * these steps.
 */
package org.lantetix.ngs.cancer.algorithms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.lantetix.ngs.cancer.Utils;
import org.lantetix.ngs.cancer.algorithms.utils.Functions;

public class BreakPointLocator {

	/**
	 * FDR rate for FDRThreshold: rank i of m peaks must have a value below fdr_parameter*(i+1)/m.
	 */
	private double fdr_parameter;
	/**
	 * Exponents of the smallest and largest scale, where level k means a window of 2^k probes;
	 * callCN lowers end_level in place, and the lowered value stays for later runs.
	 */
	private int start_level;
	private int end_level;
	private double[] logratios;
	private int numProbes;

	private List<Region> regions = null;
	/**
	 * Noise sigma set by init and used as the standard deviation in FDRThreshold at every level.
	 */
	private double peakSigmaEstimate;
	private double sampleMean;

	/**
	 * Per-level scratch arrays are fields because the level lambda in callCN reassigns them, which
	 * a captured local variable would not allow.
	 */
	private int[] loc;
	private double[] convResult;
	
	private int stepHalfSize;
	/**
	 * Breakpoint indices accumulated across levels, ascending and ended by -1; callCN starts it as
	 * n copies of -1.
	 */
	private int[] uniPeakLoc;
	/**
	 * uniPeakLoc with the -1 entries removed; a non-empty array is what sets hasAberrations.
	 */
	private int[] breakpoints;

	/**
	 * Also the noise level passed to Functions.ADMScore, and a lower bound on |mean| in
	 * isFiltered.
	 */
	private double backboneNoise = .1; //accuracy of the multi-scale system
	private boolean hasAberrations = false;
	private double score = 0.0;
	/**
	 * A region is kept only with at least minPointsFilter probes (endIdx-startIdx), |mean| and
	 * |median| above minHeightFilter, and a score above threshold.
	 */
	private double minPointsFilter = 7;
	private double minHeightFilter = 0.25;
	private double mean = 0;
	private double median = 0.0;
	private double threshold = 6;
	private List<Region> aberrations;
	private int nestingFilter = -10;
	private int chr;
	/**
	 * minsize is the size a region must exceed to survive getAberrations; mergeDistance is the
	 * largest gap, in positions, across which it joins regions of the same sign.
	 */
	private int minsize = 1000;
	private int mergeDistance = 20000;
	private boolean isDosplit = false;

	private boolean merged = false;
	private boolean doMerge = true;
	
	/**
	 * Returns true when a region should be dropped. With the defaults, a region of at least 7
	 * probes with |mean| and |median| above 0.25 is kept only if its score exceeds 6. The
	 * near-miss rule changes the region itself: a score of 5.95 is within 0.0595 (1% of itself) of
	 * 6, so it becomes 6.0095 and is kept, which also lets it pass later score > threshold checks.
	 */
	public Predicate<Region> isFiltered = (Region reg) -> {
		if((reg.getPropertyValue("endIdx") - reg.getPropertyValue("startIdx")) >= minPointsFilter
				&& Math.abs(reg.getPropertyValue("mean")) > minHeightFilter && Math.abs(reg.getPropertyValue("mean")) > Math.abs(backboneNoise)
				&& Math.abs(reg.getPropertyValue("median")) > minHeightFilter) {
			double regScore = reg.getPropertyValue("score");
			if(regScore > threshold)
				return false;
			// scores just below the threshold are nudged up and kept
			if(Math.abs(threshold - regScore) < (0.01 * regScore)) {
				reg.setProperty("score", regScore + (0.01 * regScore));
				return false;
			}
			return true;
		}
		return true;};
	/**
	 * Orders regions by chromosome number from ChromosomeArmSequenceRecord.ChrAsInt, then start,
	 * then stop; runCopyNumber relies on it to put probes in genomic order before they are
	 * indexed.
	 */
	public static Comparator<? super Region> RegionComparator  = (Region reg1, Region reg2) ->   {
		Integer chr1Int = Integer.valueOf(ChromosomeArmSequenceRecord.ChrAsInt(reg1.getChrom()));
		Integer chr2Int = Integer.valueOf(ChromosomeArmSequenceRecord.ChrAsInt(reg2.getChrom()));
		int ret = chr1Int.compareTo(chr2Int);
		if(ret == 0) {
			Integer int1 = Integer.valueOf(reg1.getStart());
			ret = int1.compareTo(reg2.getStart());
			if(ret == 0) {
				int1 = Integer.valueOf(reg1.getStop());

				ret = int1.compareTo(reg2.getStop());
			} 
		} 
		return ret;}
	;

	/**
	 * A bad record yields a region from the no-argument constructor rather than null, so a mapped
	 * stream keeps one element per record.
	 */
	public static Function<Coverage, Region> CoverageRegionMapper = (Coverage coverage) -> {
		if(coverage.isBad()) return new Region();
		Region region = new Region(coverage.getChromosome(), coverage.getChromStart(),coverage.getChromEnd());
		region.setRegionVal(coverage.getLogratio());
		return region;}
	;

	/**
	 * Only the FDR rate and scale range are set here; init or runCopyNumber must run before
	 * callCN, since callCN reads peakSigmaEstimate.
	 */
	public BreakPointLocator(double fdr,int beg, int end) {
		this.fdr_parameter = fdr;
		this.start_level = beg;
		this.end_level   = end;
	}

	public void init(double[] logratios,double mean) {

		this.logratios = logratios;
		numProbes = logratios.length;
		try {
			// The scale-1 convolution is the first differences divided by sqrt 2. Its
			// Functions.AbsoluteMedian value is divided by 0.6745, the standard normal 75%
			// quantile, to give a sigma estimate; a mean argument of 0.0 means the mean is
			// computed from the data.
			double[] x1 = Convolve(logratios,null,1);
			peakSigmaEstimate = Functions.AbsoluteMedian.applyAsDouble(Arrays.stream(x1))/0.6745;
			sampleMean = mean;
			if(mean==0.0)
				sampleMean = Functions.Mean.applyAsDouble(Arrays.stream(this.logratios));
		}
		catch(Exception e) {
			// An exception is only printed, leaving peakSigmaEstimate as it was.
			e.printStackTrace();
		}
		// The centred values go into a new array; the array passed in is not changed.
		this.logratios =Arrays.stream(this.logratios).sequential().map((l) -> l - this.sampleMean).toArray();
		System.out.println(peakSigmaEstimate);
	}

	/**
	 * Does nothing without regions. Sorting first matters: the region values become the probe
	 * array in list order, and getIntervals maps probe indices back to this same list for
	 * coordinates.
	 */
	public void runCopyNumber() {
		if(regions == null || regions.isEmpty()) return;
		regions.sort(RegionComparator);
		double[] sampleVals = regions.stream().sequential().mapToDouble( (Region reg) -> reg.getRegionVal()).toArray();
		// A mean of 0.0 makes init compute the sample mean; callCN receives sampleVals itself, not
		// the centred copy that init stores.
		init(sampleVals,0.0);
		callCN(sampleVals);
	}

	/**
	 * Fills breakpoints, hasAberrations and aberrations from newData, which must be index-aligned
	 * with regions. Exceptions are printed; a failure inside one level skips only that level.
	 */
	public void callCN(double[] newData) {
		try {
			int n = newData.length;
			double x[] = Convolve(newData,null,1);
			int startRes = start_level;
			stepHalfSize = 1;
			IntStream.Builder locBuilder = IntStream.builder();
			// Starting from n terminators means Unify appends all peaks of the first level
			// unchanged.
			IntStream.range(0, newData.length).boxed().forEach((Integer value) -> locBuilder.add(-1));
			uniPeakLoc = locBuilder.build().toArray();
			// lower the end level until 2^end_level fits into the data
			while((int)Math.pow(2.0d,this.end_level) > n && this.end_level>start_level) {
				end_level--;
			}

			IntStream.rangeClosed(startRes, this.end_level).boxed().forEachOrdered((Integer levelVal) -> {
				loc = new int[n];
				convResult = new double[n];
				stepHalfSize = (int)Math.pow(2.0d,levelVal.intValue());
				try {
					convResult = Convolve(newData,null,stepHalfSize);
					loc = Identify(convResult, n);
					IntStream.Builder b = IntStream.builder();

					// The peaks run up to the -1 terminator; their values are read at the
					// indices Identify found, as HardThreshold does.
					IntConsumer bldr = (int i) -> b.add(loc[i]);
					IntStream.range(0, n).takeWhile((int i) -> loc[i] != -1).forEachOrdered(bldr);
					DoubleStream.Builder peakBuilder = DoubleStream.builder();
					int[] peakLocs = b.build().toArray();
					IntConsumer peakbldr = (int i) -> peakBuilder.add(convResult[i]);
					Arrays.stream(peakLocs).forEachOrdered(peakbldr);
					// Only the values at the peaks enter the FDR statistic, not the whole
					// convolution.
					double dThresh = FDRThreshold(peakBuilder.build().toArray(),fdr_parameter,peakSigmaEstimate);
					// At level 3 the window is 8 probes and halfPeakWidth is 4, so a peak found
					// here is dropped if it lies within 4 probes of a peak already kept from a
					// finer level.
					int halfPeakWidth = (int)Math.pow(2.0d,levelVal.intValue()-1);
					// HardThreshold compacts loc in place and returns that same array.
					uniPeakLoc = Unify(uniPeakLoc,HardThreshold(convResult,loc,dThresh),halfPeakWidth,n);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			});	
			IntStream.Builder b = IntStream.builder();
			IntConsumer bldr = (int i) -> {if(i != -1) 
				b.add(i);
			};
			Arrays.stream(uniPeakLoc).forEachOrdered(bldr);
			breakpoints = b.build().toArray();
			if(breakpoints != null && breakpoints.length > 0)
				hasAberrations = true;
			if(hasAberrations) {
				try {
					// A null stream from getIntervals (chromosome above 22) makes collect throw;
					// the catch then leaves aberrations null and hasAberrations false.
					aberrations = getIntervals(newData,breakpoints,regions,chr).collect(Collectors.toList());
				}
				catch(Exception e) {
					aberrations = null;
				}
				if(aberrations == null || aberrations.isEmpty() ) // no aberrations detected
					hasAberrations = false;

			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges the new level's -1-terminated peaks lloc into the accumulated list llocNew, both
	 * ascending; new peaks within l of an accumulated peak are dropped and the rest are kept in
	 * order. Example with l=4: accumulated [10,-1] and new [3,12,30,-1] give [3,10,30,-1], since
	 * 12 lies within 6..14 and 3 and 30 do not.
	 */
	public int[] Unify(int[] llocNew,int[] lloc,int l,int n) {
		int[] ans;   
		if(lloc == null || lloc.length ==0) { // nothing new to merge in
			return llocNew;
		}
		else {   
			int i = 0,j = 0, k = 0; 
			ArrayList<Integer> tmpKeepArr = new ArrayList<Integer>();
			// Both arrays must carry a -1 terminator, or the scans run past their ends.
			while(llocNew[i] != -1) {
				while(lloc[j] != -1 && lloc[j] <= llocNew[i]+l){     
					if(lloc[j] < llocNew[i]-l){
						tmpKeepArr.add(k,lloc[j]);
						k++;
					}
					j = j+1;
				}
				tmpKeepArr.add(k,llocNew[i]);
				k = k+1; //keep the current peak and merge in the new peaks left of it
				i = i+1;
			}
			while(lloc[j] != -1){
				tmpKeepArr.add(k,lloc[j]);
				k = k+1;
				j = j+1;
			}
			tmpKeepArr.add(k,-1);//end marker
			ans = new int[tmpKeepArr.size()];
			for(i=0;i < ans.length;i++)
				ans[i] = tmpKeepArr.get(i);
		}

		return ans;
	}

	/**
	 * Keeps, in order, the peaks whose value has magnitude at least thresh, then writes -1 after
	 * the last one kept. A thresh of 0, as FDRThreshold returns for fewer than two peaks, keeps
	 * every peak.
	 */
	public int[] HardThreshold(double[] x,int[] loc,double thresh) {
		if(loc == null || loc.length == 0) return new int[0]; // no breakpoints
		int[] lloc = new int[loc.length];

		int[] arr = loc;

		int j = 0;
		int i = 0;
		while(loc[i] != -1){

			if(x[loc[i]] >= thresh || x[loc[i]] <= -thresh){ 
				arr[j] = loc[i];
				j = j + 1;
			}  
			i = i + 1;
		}
		arr[j] = -1; 

		return arr;
	}

	/*
	 * Computes the data adaptive threshold from the FDR statistic of the peaks,
	 * using the fdr parameter as a p-value type threshold.
	 */
	public double FDRThreshold(double[] peaks, double fdrParam, double SD) throws Exception {
		// Fewer than two peaks give 0.0, which lets HardThreshold keep them all.
		int m=peaks.length;
		if(m<2)
			return 0.0d;
		double p[],sps[],pvalue[],dataAdaptiveThreshold;
		p = new double[m];
		sps = new double[m]; 
		pvalue = new double[m];
		int i = 0;
		while(i<m){
			// p holds the rank fractions 1/m..m/m. Negating, sorting ascending and negating back
			// puts the magnitudes largest first, so the largest is compared with the smallest
			// cutoff.
			p[i] = (double)(i+1)/m;
			sps[i] = (-1.0d)*Math.abs(peaks[i]);
			i = i + 1;
		}
		Arrays.sort(sps);
		sps = Utils.scalarMultiply(sps,-1.0F);
		// pvalue[i] is what Utils.dnorm gives for the i-th largest magnitude with mean 0 and
		// standard deviation SD.
		pvalue = Utils.dnorm(sps,0.0,SD);
		ArrayList<Integer> a = new ArrayList<Integer>();
		double cmp = 0.0d;
		// Example: m=4 and fdrParam 0.05 give cutoffs 0.0125, 0.025, 0.0375 and 0.05. If ranks 0
		// and 1 pass, the threshold is the second-largest magnitude; the last passing rank decides
		// even if earlier ranks failed.
		for(i=0;  i<p.length;i++){
			cmp  = fdrParam*p[i];
			if( pvalue[i] < cmp )
				a.add(i);
		}

		if(a.size()==0){
			// When no rank passes, the threshold sits just above the largest magnitude, so no
			// peak survives.
			dataAdaptiveThreshold = Math.nextUp(sps[0]);
		}else{
			dataAdaptiveThreshold = sps[a.get(a.size()-1).intValue()];
		} 
		return dataAdaptiveThreshold;  
	}

	/*
	 * Multi-scale convolution of the data at the given scale, reflecting at the edges.
	 * Without channel noise the difference of the right and left window sums is used,
	 * otherwise the channel noise values serve as weights.
	 */
	public double[] Convolve(double[] newData,double[] channelNoise,int scale) throws Exception {

		// running weighted sums of the left (dsx*) and right window
		double dw = 0.0,dsw = 0.0,dsy = 0.0,dsxy = 0.0,dsxx = 0.0,dsww = 0.0,dsxww = 0.0;
		
		// The reflections below stay in range only when scale is at most the length; a larger
		// scale returns a plain copy of the data.
		int len = newData.length;
		double[] ret = new double[newData.length];
		if(scale > len){
			for(int l=0;l<len;l++)
				ret[l] = newData[l];
			return ret;
		}  
		double dsqrt2 = 0;
		ret[0] = 0.0d;
		if(channelNoise != null){
			dw = dsw = dsy = dsxy = dsxx = dsww = dsxww = 0;   
			// In the weighted case the first right window covers probes 0..scale-1, and the
			// left-window sums start as copies of the right ones with the weighted data sum
			// negated.
			for(int l=0;l<scale;l++){
				dsw += channelNoise[l];
				dsww += channelNoise[l]*channelNoise[l];
				dsy += channelNoise[l]*newData[l];
			}
			dsxx = dsw;
			dsxww = dsww;
			dsxy = -dsy;
		}
		for(int l=1; l<len; l++){

			// At position l the right window ends at l+scale-1, and l-scale-1 is the probe leaving
			// the left window. Both reflect at the edges: with 5 probes, index 5 maps to 4 and 6
			// to 3, while -1 maps to 0 and -2 to 1.
			int lMax = l+scale -1;
			if (lMax>=len) // reflect at the right edge
				lMax=len-1-(lMax-len);
			int dk = l-scale -1;
			if (dk<0) // reflect at the left edge
				dk = -dk-1;    				
			if(channelNoise != null){	
				dsxy += newData[dk]*channelNoise[dk]-newData[l-1]*channelNoise[l-1];
				dsy += newData[lMax]*channelNoise[lMax]-newData[l-1]*channelNoise[l-1];
				dsxx += channelNoise[l-1]-channelNoise[dk];
				dsw += channelNoise[lMax]-channelNoise[l-1];
				dsxww += channelNoise[l-1]*channelNoise[l-1]-channelNoise[dk]*channelNoise[dk];
				dsww += channelNoise[lMax]*channelNoise[lMax]-channelNoise[l-1]*channelNoise[l-1];
				// scale/2 is integer division, so scale 8 gives a factor of sqrt(4) = 2.
				ret[l] = (dsxy/dsxx+dsy/dsw)*Math.sqrt(Math.floor(scale/2));
			}
			else{
				// Running update of right sum minus left sum: one probe enters each side and probe
				// l-1 moves from the right window to the left. With scale 1 this gives
				// ret[1]=d1-d0 and ret[2]=d2-d1 before scaling.
				ret[l] = ret[l-1]+newData[lMax]+newData[dk]-2*newData[l-1];
				dsqrt2 = Math.sqrt(2*scale);
			}
		}
		if(channelNoise == null ){
			// Dividing by sqrt(2*scale) puts the scales on a comparable noise level; ret[0] stays
			// 0.
			for(int l = 1;l<len;l++)
				ret[l] = ret[l]/dsqrt2;
		}
		
		return ret;
	}//end function Convolve

	/*
	 * Identifies the peak indices of the signal y, positive maxima and negative minima.
	 * The result has length leng and is terminated by -1.
	 */
	public int[] Identify(double[] y,int leng) {
		// countMax counts peaks of both signs. downMax and downMin remember where a rising or
		// falling plateau began, so a flat peak is reported at its first index.
		int countMax = 0;
		int downMax = -1;
		int downMin = -1;
		if(y == null || y.length == 0 ) {
			return new int[0];
		}
		int[] ixMax = new int[leng];
		int i = 0;
		// The end points and zero values are never peaks, so at most leng-2 indices are stored and
		// the -1 terminator fits whenever leng is at least 1.
		for(i=1;i<leng-1;i++){
			if(y[i] > 0.0d){ 
				if(y[i] > y[i-1] && y[i] > y[i+1]){ // strict maximum
					countMax = countMax+1;
					ixMax[countMax-1] = i ;
				}
				else if(y[i] > y[i-1] && y[i] == y[i+1]){ 
					// Example: for y = 0,1,2,2,1 the plateau starts at index 2, and index 2 is
					// recorded when the drop after index 3 is seen.
					downMax = i;  //plateau initiated
				}else if(y[i] == y[i-1] && y[i] > y[i+1]){
					if(downMax != -1){  //there was a plateau and then a dip
						countMax = countMax+1;  
						ixMax[countMax-1] = downMax ;
						downMax = -1;
					}
				}else if(y[i] == y[i-1]&& y[i] < y[i+1]){
					//plateau interrupted
					downMax=-1;
				}
			}
			else if(y[i] < 0.0d){
				if(y[i] < y[i-1] && y[i] < y[i+1]){
					//strict minimum
					countMax = countMax+1;
					ixMax[countMax-1] = i ;
				}else if(y[i] < y[i-1] && y[i] == y[i+1]){
					downMin = i; //plateau initiated
				}else if(y[i] == y[i-1] && y[i] < y[i+1]){
					if(downMin != -1){ //there was a plateau and then a rise
						countMax = countMax+1;
						ixMax[countMax-1] = downMin;
						downMin = -1;
					}
				}else if(y[i] == y[i-1] && y[i] > y[i+1]){
					//plateau interrupted
					downMin = -1;
				}
			}	
		}// endfor 
		ixMax[countMax] = -1;
		return ixMax;
	}//endOf Identify
	
	public double getPeakSigmaEstimate() {
		return peakSigmaEstimate;
	}

	public void setPeakSigmaEstimate(double peakSigmaEstimate) {
		this.peakSigmaEstimate = peakSigmaEstimate;
	}

	public List<Region> getRegions() {
		return regions;
	}

	public void setRegions(List<Region> regions) {
		this.regions = regions;
	}

	/*
	 * Identifies the intervals between the breakpoints, extends them while they score
	 * above the threshold and keeps the best scoring of overlapping intervals.
	 */
	public Stream<Region> getIntervals(double[] data,int[] loc,List<Region> gap, int chr) {
		Stream.Builder<Region> builder = Stream.builder();
		Predicate<Integer> p = (Integer i) -> { if(i>0) return true; else return false;};
		// Keeping only positive indices drops the -1 terminators and a breakpoint at 0.
		List<Integer> filtered = Arrays.stream(loc).boxed().filter(p).sorted().collect(Collectors.toList() );
		int i = 0,seg = 0;
		// gap must be index-aligned with data: probe i has the coordinates of gap.get(i), and
		// start and end span the whole list.
		int start = gap.get((0)).getStart();
		int end = gap.get((gap.size()-1)).getStop();
		int chrNum = ChromosomeArmSequenceRecord.ChrAsInt(gap.get((0)).getChrom());
		String chr_ = "chr" + chrNum;
		// Chromosome numbers above 22 yield null rather than a stream.
		if(chrNum > 22 )
			return null;
		if(filtered.isEmpty()){ // no intervals identified
			// With no breakpoints the whole chromosome is one region. With the defaults it is
			// marked unfiltered only with more than 7 points, |mean| above 0.25 and a score of at
			// least 6.
			mean = Arrays.stream(data).average().getAsDouble();
			median = Functions.Median.applyAsDouble(Arrays.stream(data));
			seg = 0;
			Region reg = new Region(chr_,start, end);
			reg.setProperty("startIdx",seg);
			reg.setProperty("endIdx",data.length);
			reg.setProperty("mean",mean);
			reg.setProperty("median", median);
			reg.setProperty("numPoints",data.length);
			score = Functions.ADMScore.apply(data, backboneNoise);
			reg.setProperty("score",score);
			if((data.length-seg) > minPointsFilter 
					&& Math.abs(mean) > minHeightFilter){
				reg.setFiltered(false);
			}
			else{
				reg.setFiltered(true);
			}
			if(score < threshold || Math.abs(mean) < Math.abs(backboneNoise))
				reg.setFiltered(true);

			builder.add(reg);
			return builder.build();
		}
		else{
			seg = 0;
			// The first breakpoint is always positive here, so the stretch from probe 0 up to it
			// is always added.
			if(filtered.get((0)).intValue() != seg){// add from the beginning
				Region bed = getBed(data, seg, filtered.get((0)), gap, end);
				builder.add(bed);
			}

			if(filtered.size() == 1)
				builder.add(getBed(data, filtered.get((0)).intValue(), data.length,gap,end));
			// The segment between the first two breakpoints is added here only if unfiltered; the
			// loop below builds it again as its first pair.
			if(filtered.size() > 1){
				Region peak = getBed(data, filtered.get((0)).intValue(), filtered.get((1)).intValue(),  gap, end);
				if(!peak.isFiltered()){
					builder.add(peak);
				}
			}
			// prvMm bounds the leftward extension: a region's start never reaches it. Each pass
			// moves it to that pass's end.
			int prvMm = Math.max(filtered.get((0)).intValue(), 0);
			for(i = 1; i < filtered.size();i++){
				int maxRef1 = Math.max(filtered.get((i-1)).intValue(), 0);
				int maxRef = Math.min(filtered.get((i)).intValue(), data.length-1);
				double curr = 0.0;
				boolean unfiltered = true;
				// maxReg covers data[previous breakpoint, current breakpoint), with the end capped
				// at the last probe index.
				Region maxReg = getBed(data, maxRef1, maxRef, gap, end);
				// a filtered region is retried one point wider to the left, then to the right
				if(maxReg.isFiltered()){
					Region leftReg = getBed(data, maxRef1-1, maxRef, gap, end);
					if(leftReg != null && !leftReg.isFiltered()) {
						maxReg = leftReg;
						unfiltered = true;
					}
					else {
						Region rightReg = getBed(data, maxRef1, maxRef+1, gap, end);
						if(rightReg != null && !rightReg.isFiltered()) {
							maxReg = rightReg;
							unfiltered = true;
						}
						else
							unfiltered = false;
					}
				}
				if(unfiltered)
					builder.add(maxReg);
				curr = maxReg.getPropertyValue("score"); 
				// ref becomes one past the first start whose score falls below threshold; if no
				// start fails, ref stays at maxRef1 and no extended region is built.
				int ref = maxRef1;
				boolean passed = false;
				// extend the region to the left while it still scores above the threshold
				if(prvMm < maxRef1){
					for(int left = maxRef1-1; left > prvMm; left--){
						if(getBed(data, left, maxRef, gap, end).getPropertyValue("score") < threshold) {
							ref = left+1;
							break;
						}
						passed = true;
					}
					if(ref != maxRef1 && passed){
						Region extReg = getBed(data, ref, maxRef, gap, end);
						if(extReg.isFiltered()) {
							prvMm = maxRef;
							unfiltered = true;
						}
						else if(extReg.getPropertyValue("score") > curr) {
							// An extension that outscores maxReg clears unfiltered, so maxReg is
							// not added a second time at the end of the pass.
							builder.add(extReg);
							unfiltered = false;
							prvMm = maxRef;
						}
						else {
							builder.add(extReg);
							unfiltered = true;
							prvMm = maxRef;
						}
					}
					else {
						unfiltered = true;
						prvMm = maxRef;
					}
				}
				// extend the region to the right up to the next breakpoint
				if(i < filtered.size()-1){
					int next = filtered.get((i+1)).intValue();
					passed = false;
					// The end grows toward the next breakpoint while the score stays at or above
					// threshold; next ends as the last passing end, or the breakpoint itself if
					// none fails.
					for(int right = maxRef+1; right < next; right++){
						if(getBed(data, maxRef1, right, gap, end).getPropertyValue("score") < threshold) {
							next = right-1;
							break;
						}
						passed = true;
					}
					if(next != maxRef && passed){
						Region extReg = getBed(data, maxRef1, next, gap, end);
						if(extReg.getPropertyValue("score") > curr) {
							builder.add(extReg);
							prvMm = maxRef;
							unfiltered = false;
						}
						else {
							prvMm = maxRef;
							unfiltered = true;
						}
					}
					else {
						prvMm = maxRef;
						unfiltered = true;
					}
				}
				// maxReg can be added both at the top of the pass and here; the overlap pass below
				// collapses such duplicates, since an equal contained score replaces the kept
				// region.
				if(unfiltered)
					builder.add(maxReg);

			}

			// The tail from the last breakpoint to the data end is added when that probe stops
			// before the chromosome end.
			if(gap.get((filtered.get((filtered.size()-1)))).getStop() < end)
				builder.add(getBed(data, filtered.get((filtered.size()-1)), data.length,gap,end));


		}
		// keep the best scoring regions among overlapping ones
		Stream.Builder<Region> finalList = Stream.builder();
		Predicate<Region> keepTesting = (Region r) -> r.getPropertyValue("score") > threshold;
		Predicate<Region> keepTestingFilter = (Region r) -> !r.isFiltered();
		// Only unfiltered regions scoring above threshold take part, in Functions.bedComparator
		// order.
		List<Region> perhapsGood = builder.build().filter(keepTesting).filter(keepTestingFilter).sorted(Functions.bedComparator).collect(Collectors.toList());
		if(perhapsGood.isEmpty() || perhapsGood.size() <= 1){
			if(!perhapsGood.isEmpty())
				finalList.add(perhapsGood.get((0)));
		}else{
			Region verifiedBed = perhapsGood.get((0));
			int keepRef =0,indx = 0;
			boolean doAdd = true;
			// verifiedBed is the region currently held. keepRef is 1 when it is a combined
			// candidate already in finalList, so moving on does not add it again.
			while(++indx<perhapsGood.size()){
				doAdd = true;
				Region nextBed = perhapsGood.get((indx));

				// A region starting after the held one's stop is disjoint: the held region is
				// emitted and the new one is held.
				if(nextBed.getStart() > verifiedBed.getStop()){
					finalList.add(verifiedBed);
					verifiedBed = nextBed;
					keepRef = 0;
				}
				else{						
					// A contained region with the same score replaces the held one, which also
					// collapses duplicates. A contained region with a higher score is emitted now,
					// and doAdd stops it from being emitted again.
					if(nextBed.getStart() >= verifiedBed.getStart()
							&& nextBed.getStop() <= verifiedBed.getStop()	){
						if(nextBed.getPropertyValue("score") == verifiedBed.getPropertyValue("score")){
							verifiedBed = nextBed;	
							keepRef = 0;
							continue;
						}
						else if(nextBed.getPropertyValue("score") > verifiedBed.getPropertyValue("score")){
							doAdd = false;
							finalList.add(nextBed);
						}				
					}
					List<Region> checkPossibleOverlap = new ArrayList<Region>();
					// Overlapping regions of the same aberration type yield candidates over the
					// union, the intersection and the mixed combinations of their index ranges.
					// The union is emitted at once when unfiltered, and the best unfiltered
					// candidate with a positive score becomes the held region.
					if(verifiedBed.getPropertyValue("aberration") == nextBed.getPropertyValue("aberration")){
						List<Region> candidates = new ArrayList<Region>();
						candidates.add(getBed(data, (int) Math.min(verifiedBed.getPropertyValue("startIdx"),nextBed.getPropertyValue("startIdx")), 
								(int) Math.max(verifiedBed.getPropertyValue("endIdx"),nextBed.getPropertyValue("endIdx")), gap, end));
						candidates.add(getBed(data, (int) Math.max(verifiedBed.getPropertyValue("startIdx"),nextBed.getPropertyValue("startIdx")), 
								(int) Math.min(verifiedBed.getPropertyValue("endIdx"),nextBed.getPropertyValue("endIdx")), gap, end));
						candidates.add(getBed(data, (int) Math.min(verifiedBed.getPropertyValue("startIdx"),nextBed.getPropertyValue("startIdx")), 
								(int) Math.min(verifiedBed.getPropertyValue("endIdx"),nextBed.getPropertyValue("endIdx")), gap, end));
						candidates.add(getBed(data, (int) Math.max(verifiedBed.getPropertyValue("startIdx"),nextBed.getPropertyValue("startIdx")), 
								(int) Math.max(verifiedBed.getPropertyValue("endIdx"),nextBed.getPropertyValue("endIdx")), gap, end));
						candidates.add(getBed(data, (int) Math.max(verifiedBed.getPropertyValue("startIdx"),nextBed.getPropertyValue("startIdx")), 
								(int) Math.max(verifiedBed.getPropertyValue("endIdx"),nextBed.getPropertyValue("endIdx")), gap, end));
						candidates.add(getBed(data, (int) Math.min(verifiedBed.getPropertyValue("startIdx"),nextBed.getPropertyValue("startIdx")), 
								(int) Math.min(verifiedBed.getPropertyValue("endIdx"),nextBed.getPropertyValue("endIdx")), gap, end));

						if(!candidates.get((0)).isFiltered()) {
							checkPossibleOverlap.add(candidates.get((0)));
							finalList.add(candidates.get((0)));
						}
						if(!candidates.get((1)).isFiltered())
							checkPossibleOverlap.add(candidates.get((1)));
						if(!candidates.get((2)).isFiltered())
							checkPossibleOverlap.add(candidates.get((2)));
						if(!candidates.get((3)).isFiltered())
							checkPossibleOverlap.add(candidates.get((3)));
						if(!candidates.get((4)).isFiltered())
							checkPossibleOverlap.add(candidates.get((4)));
						if(!candidates.get((5)).isFiltered())
							checkPossibleOverlap.add(candidates.get((5)));
					}
					if(!checkPossibleOverlap.isEmpty()){
						if(checkPossibleOverlap.size() > 0){		
							double max = 0.0;
							int maxIdx = -1;
							for(i=0;i<checkPossibleOverlap.size();i++)
								if(checkPossibleOverlap.get((i)).getPropertyValue("score") > max){
									max = checkPossibleOverlap.get((i)).getPropertyValue("score");
									maxIdx = i;
								}
							if(maxIdx != -1){
								finalList.add(checkPossibleOverlap.get((maxIdx)));
								if(keepRef == 0){
									finalList.add(verifiedBed);
									if(doAdd != false)
										finalList.add(nextBed);
								}
								else if(doAdd != false)
									finalList.add(nextBed);
								verifiedBed = checkPossibleOverlap.get((maxIdx));
								keepRef = 1;
							}else{
								if(keepRef == 0){
									finalList.add(verifiedBed);
									verifiedBed = nextBed;
									keepRef = 0;
								}
								else{
									verifiedBed = nextBed;
									keepRef = 0;
								}
							}
						}else{
							if(keepRef == 0){
								finalList.add(verifiedBed);
								verifiedBed = nextBed;
								keepRef = 0;
							}
							else{
								verifiedBed = nextBed;
								keepRef = 0;
							}
						}
					}
					else{
						if(keepRef == 0){
							finalList.add(verifiedBed);
							verifiedBed = nextBed;
							keepRef = 0;
						}
						else{
							verifiedBed = nextBed;
							keepRef = 0;
						}
					}
				}
			}			
			// The last region of the sorted list is always emitted, whether or not the sweep
			// already added it.
			finalList.add(perhapsGood.get((perhapsGood.size()-1)));		
		}
		return finalList.build();
	}
	/**
	 * Builds a region from data[seg, locus), from the start of probe seg to the stop of probe
	 * locus-1. When locus is at or past the end, it runs to end and averages to the data end.
	 */
	private Region getBed(double[] data,  int seg, int locus, List<Region> gap,int end) {

		// Past the data end the region stops at end rather than at a probe's stop, while endIdx
		// still records locus as given.
		if(locus >= data.length) {
			double change = Functions.Mean.applyAsDouble(Arrays.stream(data,seg,data.length));
			double median = Functions.Median.applyAsDouble(Arrays.stream(data,seg,data.length));
			Region segment = new Region(gap.get(seg).getChrom(),gap.get(seg).getStart(),end);
			segment.setProperty("startIdx", seg);
			segment.setProperty("endIdx", locus);
			segment.setRegionVal( change);
			// The mean property is stored as a float while regionVal keeps the double; a mean of
			// exactly 0 sets no aberration type.
			segment.setProperty("mean", (float)change);
			segment.setProperty("median",median);
			if(segment.getPropertyValue("mean") < 0) {
				segment.setProperty("aberration",AberrationType.DELETION.val);
			} else if(segment.getPropertyValue("mean") > 0) {			
				segment.setProperty("aberration",AberrationType.AMPLIFICATION.val);
			}
			segment.setProperty("numPoints",(locus-seg));
			segment.setProperty("score", Functions.ADMScore.apply(Arrays.copyOfRange(data,seg,locus), backboneNoise));
			// isFiltered can raise the stored score for near-threshold regions, so the filtered
			// flag and the final score are set together here.
			segment.setFiltered(isFiltered.test(segment));
			return segment;
		}

		double change = Functions.Mean.applyAsDouble(Arrays.stream(data,seg,locus));
		double median = Functions.Median.applyAsDouble(Arrays.stream(data,seg,locus));
		Region segment = new Region(gap.get(seg).getChrom(),gap.get(seg).getStart(),gap.get(locus-1).getStop());
		segment.setProperty("startIdx", seg); 
		segment.setProperty("endIdx", locus);
		segment.setRegionVal( change);
		segment.setProperty("median",median);
		segment.setProperty("mean", (float)change);
		if(segment.getPropertyValue("mean") < 0) {
			segment.setProperty("aberration",AberrationType.DELETION.val);
		} else if(segment.getPropertyValue("mean") > 0) {			
			segment.setProperty("aberration",AberrationType.AMPLIFICATION.val);
		}
		segment.setProperty("numPoints",(locus-seg));		
		segment.setProperty("score", Functions.ADMScore.apply(Arrays.copyOfRange(data,seg,locus), backboneNoise));	
		segment.setFiltered(isFiltered.test(segment));
		return segment;
	}



	/**
	 * When merging is off or nothing was found, returns aberrations as they are, or an empty list
	 * instead of null. Otherwise it merges amplifications (positive value) and deletions (negative
	 * value) separately, drops regions whose value is 0, and keeps only regions larger than
	 * minsize. The result is stored back in aberrations, so a second call merges the merged list
	 * again.
	 */
	public List<Region> getAberrations() {
		if(merged);
		if(doMerge && isDosplit);
		if(!doMerge || !hasAberrations || aberrations.isEmpty())
			return aberrations == null ? new ArrayList<Region>() : aberrations;
		List<Region> tmp = new ArrayList<Region>();
		List<Region> amplifications = new ArrayList<Region>();
		List<Region> deletions = new ArrayList<Region>();
		Predicate<Region> ampFilter = (Region reg) -> reg.getRegionVal() > 0.0d;
		Predicate<Region> delFilter = (Region reg) -> reg.getRegionVal() < 0.0d;
		amplifications = aberrations.stream().filter(ampFilter).sorted(Functions.bedComparator).collect(Collectors.toList());
		deletions = aberrations.stream().filter(delFilter).sorted(Functions.bedComparator).collect(Collectors.toList());
		Region currentRegion;
		if(!amplifications.isEmpty()){
			currentRegion = amplifications.get((0));
			if(amplifications.size()>1){//amplifications are sorted
				for(int indx =1; indx<amplifications.size();indx++) {
					// Regions merge only when the next one starts strictly after the current stop
					// and less than mergeDistance later; overlapping or touching regions are not
					// merged.
					int gap1 = amplifications.get((indx)).getStart() - currentRegion.getStop();
					if( gap1 > 0 && gap1<mergeDistance){	
						//concatenate the Aberration atts
						Region insertRegion = new Region(currentRegion);
						insertRegion.setStart(Math.min(currentRegion.getStart(), amplifications.get((indx)).getStart()));
						insertRegion.setStop(Math.max(currentRegion.getStop(), (amplifications.get((indx)).getStop())));
						insertRegion.setProperty("startIdx",Math.min(currentRegion.getPropertyValue("startIdx"), amplifications.get(indx).getPropertyValue("startIdx")) );
						insertRegion.setProperty("endIdx",Math.max(currentRegion.getPropertyValue("endIdx"), amplifications.get(indx).getPropertyValue("endIdx")) );
						insertRegion.setProperty("size", 0.0);
						// Example: 0.3 over 10 points and 0.2 over 30 average to (3+6)/40 = 0.225,
						// below 0.25, so the value becomes 0.25 with the sign of the next region.
						double wghtdTemp = (( currentRegion.getRegionVal() * currentRegion.getPropertyValue("numPoints")) +
								(amplifications.get((indx)).getRegionVal() * amplifications.get(indx).getPropertyValue("numPoints")))
								/ ( currentRegion.getPropertyValue("numPoints") + amplifications.get(indx).getPropertyValue("numPoints"));
						if(Math.abs(wghtdTemp) < minHeightFilter || !Double.isFinite(wghtdTemp))
							wghtdTemp = minHeightFilter * (amplifications.get((indx)).getRegionVal()/Math.abs(amplifications.get((indx)).getRegionVal()));
						insertRegion.setRegionVal(wghtdTemp);
						insertRegion.setProperty("mean",(float)wghtdTemp);
						insertRegion.setProperty("size",insertRegion.getPropertyValue("size"));
						insertRegion.setProperty("score",Math.max(currentRegion.getPropertyValue("score"), amplifications.get(indx).getPropertyValue("score")));

						// A merged region that isFiltered rejects is dropped; the higher scoring
						// of the two parts takes its place.
						if(isFiltered.test(insertRegion)) {
							if(amplifications.get((indx)).getPropertyValue("score") > currentRegion.getPropertyValue("score") )
								insertRegion = amplifications.get((indx));
							else
								insertRegion = currentRegion;
						}
						currentRegion = insertRegion;
					}	
					else{
						// The current region is saved unless it equals the last one saved; the
						// next region then starts a new run.
						if(tmp.size() == 0 || !currentRegion.isSameRegion(tmp.get((tmp.size()-1)))) {
							tmp.add(currentRegion);
						}
						currentRegion = amplifications.get((indx));
					}
				}
				// The region still open when the loop ends is always saved.
				tmp.add(currentRegion);
			}
			else {
				tmp.add(currentRegion);
			}
		}	
		if(!deletions.isEmpty()) {
			currentRegion = deletions.get(0);
			if(deletions.size() > 1){
				for(int indx =1; indx<deletions.size();indx++) {
					// Deletions follow the same merge rules as amplifications, with negative
					// values.
					int gap1 = deletions.get(indx).getStart() - currentRegion.getStop();
					if( gap1 > 0 && gap1<mergeDistance){	
						Region insertRegion = new Region(currentRegion);
						insertRegion.setStart(Math.min(currentRegion.getStart(), deletions.get((indx)).getStart()));
						insertRegion.setStop(Math.max(currentRegion.getStop(), (deletions.get((indx)).getStop())));
						insertRegion.setProperty("startIdx",Math.min(currentRegion.getPropertyValue("startIdx"), deletions.get(indx).getPropertyValue("startIdx")) );
						insertRegion.setProperty("endIdx",Math.max(currentRegion.getPropertyValue("endIdx"), deletions.get(indx).getPropertyValue("endIdx")) );
						insertRegion.setProperty("size", 0.0);
						double wghtdTemp = (( currentRegion.getRegionVal() * currentRegion.getPropertyValue("numPoints")) +
								(deletions.get((indx)).getRegionVal() * deletions.get(indx).getPropertyValue("numPoints")))
								/ ( currentRegion.getPropertyValue("numPoints") + deletions.get(indx).getPropertyValue("numPoints"));
						if(Math.abs(wghtdTemp) < minHeightFilter || !Double.isFinite(wghtdTemp))
							wghtdTemp = minHeightFilter * (deletions.get((indx)).getRegionVal()/Math.abs(deletions.get((indx)).getRegionVal()));
						insertRegion.setRegionVal(wghtdTemp);
						insertRegion.setProperty("mean",(float)wghtdTemp);
						insertRegion.setProperty("size",insertRegion.getPropertyValue("size"));
						insertRegion.setProperty("score",Math.max(currentRegion.getPropertyValue("score"), deletions.get(indx).getPropertyValue("score")));
						if(isFiltered.test(insertRegion)) {
							if(deletions.get((indx)).getPropertyValue("score") > currentRegion.getPropertyValue("score") )
								insertRegion = deletions.get((indx));
							else
								insertRegion = currentRegion;
						}
						currentRegion = insertRegion;
					}	
					else{
						if(tmp.size() == 0 || !currentRegion.isSameRegion(tmp.get((tmp.size()-1)))) {
							tmp.add(currentRegion);
						}
						currentRegion = deletions.get((indx));
					}
				}
				tmp.add(currentRegion);
			}
			else {
				tmp.add(currentRegion);
			}
		}	

		// If no region has a non-zero value, the unmerged list is returned.
		if(tmp.isEmpty())
			return aberrations;
		Predicate<Region> minsizeFilter = (Region r) -> r.getSize() > minsize;
		aberrations = tmp.stream().filter(minsizeFilter).sorted(Functions.bedComparator).collect(Collectors.toList());
		return aberrations;
	}

	/**
	 * Gives the stored list without merging; it holds the merged list only after getAberrations
	 * has run.
	 */
	public List<Region> getAberrationList() {
		return aberrations;
	}

	public void setAberrations(List<Region> aberrations) {
		this.aberrations = aberrations;
	}

	public int getChr() {
		return chr;
	}

	public void setChr(int chr) {
		this.chr = chr;
	}
	public int getMinsize() {
		return minsize;
	}
	public void setMinsize(int minsize) {
		this.minsize = minsize;
	}
	public int getMergeDistance() {
		return mergeDistance;
	}
	public void setMergeDistance(int mergeDistance) {
		this.mergeDistance = mergeDistance;
	}
	public static void main(String[] args) {
	}

}
