/*
 * An interval holding one average read depth per source (slot 0 plus one per sample), along with
 * normalized and GC-normalized depths, ranks and median statistics that callers fill in. Depths
 * are counted through CoverageAnalysis after the inherited per-base depth array and total coverage
 * are reset. Each count is either appended at the running count or written at a given index.
 * getIndividualCov splits the slots into plain Coverage objects, and setIndividualCov joins a
 * reference and sample pair back into a two-slot interval.
 */
package org.lantetix.ngs.cancer.algorithms;

import htsjdk.samtools.SAMRecord;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Stream;

public class PooledCoverage extends Coverage implements Serializable{
	private static final long serialVersionUID = 1422099487871379378L;
	/**
	 * Number of filled slots; the constructor starts it at the array length, and getIndividualCov
	 * builds one Coverage per count.
	 */
	int currentNumSamples = 0;
	private double[] averageReadDepths = null;
	private double[] normReadDepths = null;
	private double[] gcnormReadDepths = null;
	private int[] readDepthRanks = null;
    private double quantileNormReadDepth = 0;
    private double medianReadDepth = 0;
    private double medianNormReadDepth = 0;
    private double medianAbsDev = 0;
    
    public PooledCoverage() {}
    
    /**
     * numSamples must be at least 2, since slot 1 of normReadDepths is written here.
     */
    public PooledCoverage(String chromosome, int chromStart, int chromEnd, int numSamples) {
    	super(chromosome, chromStart, chromEnd);
		averageReadDepths = new double[numSamples];
		normReadDepths = new double[numSamples];
		normReadDepths[0] = 0;
		normReadDepths[1] = 0;
		readDepthRanks = new int[numSamples];
		this.chromosome = chromosome;
		this.chromStart = chromStart;
		this.chromEnd =  chromEnd;
		this.currentNumSamples = numSamples;
		this.isFiltered = false;
	}
    
    public void updateAverageReadDepths(Stream<SAMRecord> recs){
		// This writes at the current count and then increments it; once the count reaches the
		// array length (where the constructor starts it), the array grows by one slot.
		if (currentNumSamples >= averageReadDepths.length)
			averageReadDepths = Arrays.copyOf(averageReadDepths, currentNumSamples + 1);
		// each sample's depth is counted afresh, not on top of the previous sample's
		depths = new int[chromEnd - chromStart];
		setTotalCoverage(0);
		this.averageReadDepths[currentNumSamples] = CoverageAnalysis.computeAverageReadDepths(this, recs);
		currentNumSamples++;
	}
    
    /**
     * Writes at index without touching the count, so index must lie within the array.
     */
    public void updateAverageReadDepths(Stream<SAMRecord> recs, int index){
		depths = new int[chromEnd - chromStart];
		setTotalCoverage(0);
		this.averageReadDepths[index] = CoverageAnalysis.computeAverageReadDepths(this, recs);
	}
    
	public int getCurrentNumSamples() {
		return currentNumSamples;
	}
	public void setCurrentNumSamples(int currentNumSamples) {
		this.currentNumSamples = currentNumSamples;
	}
	/**
	 * Drops slot 0; for example, {5, 8, 9} gives {8, 9}.
	 */
	public double[] getReferenceReadDepths(){
		double[] temp = new double[averageReadDepths.length-1];
		return Arrays.copyOfRange(averageReadDepths, 1, averageReadDepths.length);
	}
	public double[] getAverageReadDepths() {
		return averageReadDepths;
	}
	
	public Coverage[] getIndividualCov() {
		if (this.toString().indexOf("chr1:115251093-115251293")>-1)
			System.out.println("ref: ");
		// currentNumSamples must not exceed the depth array length, since slot i is read for each
		// output.
		Coverage[] out = new Coverage[currentNumSamples];
		for (int i=0; i<out.length; i++){
			out[i] = new Coverage();
			out[i].setChromosome(this.getChromosome());
			out[i].setChromStart(this.getChromStart());
			out[i].setChromEnd(this.chromEnd);
			out[i].setAvgReadDepth(this.getAverageReadDepths()[i]);
			// Only the first output gets the median BAF.
			if (i==0)
				out[i].setMedianBAF(this.getMedianBAF());
			if ((int)Math.round(this.getAverageReadDepths()[i] * (chromEnd-chromStart) )<0){
				System.out.println(out[i].toString());
			}
			// Total coverage is rebuilt as depth times interval length; for example, 12.5 over 200
			// bases gives 2500.
			out[i].setTotalCoverage((int)Math.round(this.getAverageReadDepths()[i] * (chromEnd-chromStart)));
			out[i].setInsertSizes(this.getInsertSizes());
			out[i].setInsertStarts(this.getInsertStarts());
			out[i].setInsertSizesRef(this.getInsertSizesRef());
			out[i].setInsertStartsRef(this.getInsertStartsRef());
		}
		return out;
	}
	
	/**
	 * Slot 0 comes from ref and slot 1 from sample; insert sizes and starts come from ref, and
	 * their Ref counterparts come from sample. The arrays made by the constructor are replaced.
	 */
	public static PooledCoverage setIndividualCov(Coverage ref, Coverage sample) {
		if (ref.toString().indexOf("chr1:115251093-115251293")>-1)
			System.out.println("ref: ");
		PooledCoverage out = new PooledCoverage(ref.getChromosome(), ref.getChromStart(), ref.chromEnd, 2);
		double[] avgReadDepths = new double[2];
		double[] normReadDepths = new double[2];
		avgReadDepths[0] = ref.getAvgReadDepth();
		avgReadDepths[1] = sample.getAvgReadDepth();
		normReadDepths[0] = ref.getNormReadDepth();
		normReadDepths[1] = sample.getNormReadDepth();
		out.setAverageReadDepths(avgReadDepths);
		out.setNormReadDepths(normReadDepths);
		out.setInsertSizes(ref.getInsertSizes());
		out.setInsertStarts(ref.getInsertStarts());
		out.setInsertSizesRef(sample.getInsertSizesRef());
		out.setInsertStartsRef(sample.getInsertStartsRef());
		
		return out;
	}
	
	public void setAverageReadDepths(double[] averageReadDepths) {
		this.averageReadDepths = averageReadDepths;
	}
	
	public void setAverageReadDepths(double averageReadDepths, int index) {
		this.averageReadDepths[index] = averageReadDepths;
	}

	/**
	 * @param gcNormReadDepth
	 * @param i Index with 0 representing reference and 1 representing the sample
	 */
	public void setGCNormReadDepth(double gcNormReadDepth, int i) {
		// Allocated lazily with two slots, so only i of 0 or 1 fits.
		if (gcnormReadDepths == null){
			gcnormReadDepths = new double[2];
		}
		this.gcnormReadDepths[i] = gcNormReadDepth;
	}
	
	/**
	 * Throws NullPointerException until setGCNormReadDepth has been called once.
	 */
	public double getGCNormReadDepth(int i) {
		return gcnormReadDepths[i];
	}

	public double[] getNormReadDepths() {
		return normReadDepths;
	}

	public void setNormReadDepths(double[] normReadDepths) {
		this.normReadDepths = normReadDepths;
	}

	public double getQuantileNormReadDepth() {
		return quantileNormReadDepth;
	}

	public void setQuantileNormReadDepth(double quantileNormReadDepth) {
		this.quantileNormReadDepth = quantileNormReadDepth;
	}
	
	public double getMedianReadDepth() {
		return medianReadDepth;
	}

	public void setMedianReadDepth(double medianReadDepth) {
		this.medianReadDepth = medianReadDepth;
	}

	public double getMedianNormReadDepth() {
		return medianNormReadDepth;
	}

	public void setMedianNormReadDepth(double medianNormReadDepth) {
		this.medianNormReadDepth = medianNormReadDepth;
	}	
	
	public double getMedianAbsDev() {
		return medianAbsDev;
	}

	public void setMedianAbsDev(double medianAbsDev) {
		this.medianAbsDev = medianAbsDev;
	}

	public int[] getReadDepthRanks() {
		return readDepthRanks;
	}

	public void setReadDepthRanks(int[] rank) {
		this.readDepthRanks = rank;
	}

	/**
	 * Needs at least two depth slots; prints the interval, slots 0 and 1, and the log ratio,
	 * tab-separated.
	 */
	@Override
	public String toString() {
		double logratio = getLogratio();
		return chromosome + ":" + chromStart + "-" + chromEnd + "\t"
				+ averageReadDepths[0] + "\t" + averageReadDepths[1] + "\t" + logratio;
	}
	
	 
}
