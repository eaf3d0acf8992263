/*
 * Pairs a sample Coverage and a normal Coverage over one genomic interval, together with a log
 * ratio, a copy-number value and a bad flag. The two coverage setters throw a RuntimeException if
 * the new interval differs in chromosome (ignoring case), start or end from the one already held
 * in the other slot. The log ratio is read lazily from the sample coverage unless it was set
 * directly. Location getters, ordering and text output all read the sample slot, so the sample
 * must be set before any of them is used.
 */
package org.lantetix.ngs.cancer.algorithms.clone;

import java.io.Serializable;

import org.lantetix.ngs.cancer.algorithms.Coverage;

public class ClonalCoverage implements Serializable, Comparable<ClonalCoverage> 
{

	private static final long serialVersionUID = -3322668491339175578L;

	/**
	 * Slot 0 holds the sample coverage and slot 1 the normal; every getter and setter below
	 * indexes the array this way.
	 */
	private Coverage[] coverages = new Coverage[2];
	/**
	 * Stays NaN until setCN is called.
	 */
	private double CN = Double.NaN;

	private boolean isMatchedNormal = false;

	private boolean isBad = false;

	/**
	 * NaN means not yet known; getLogRatio then fills it from the sample coverage.
	 */
	private double logRatio = Double.NaN;

	public double getCN() {
		return CN;
	}

	public void setCN(double cN) {
		CN = cN;
	}

	public Coverage[] getCoverages() {
		return coverages;
	}

	public void setCoverages(Coverage[] coverages) {
		this.coverages = coverages;
	}

	public boolean isMatchedNormal() {
		return isMatchedNormal;
	}

	public void setMatchedNormal(boolean isMatchedNormal) {
		this.isMatchedNormal = isMatchedNormal;
	}

	public double getLogRatio() 
	{
		// The sample's value is cached on the first call; if the sample also returns NaN, the
		// lookup is repeated on every later call.
		if(Double.isNaN(logRatio))
		{
			logRatio = this.getSampleCoverage().getLogratio();
		}
		return logRatio;
		
	}

	public void setLogRatio(double logRatio) {
		this.logRatio = logRatio;
	}

	public double getSampleMedianBAF() 
	{
		return this.getSampleCoverage().getMedianBAF();
	}
	
	public double[] getSampleBAFArray()
	{
		return this.getSampleCoverage().getAfArray();
	}
	
	public double getRefMedianBAF()
	{
		return this.getNormalCoverage().getMedianBAF();
	}
	
	public boolean isBad() {
		return isBad;
	}
	
	/**
	 * Chromosome index of the sample coverage, used as the grouping key when design rows are
	 * collected.
	 */
	public int getChrInt()
	{
		return this.coverages[0].getChrInt();
	}
	
	/**
	 * Builds a two-element row [log ratio, sample median BAF]; this is the feature vector handed
	 * to the state fit.
	 */
	public double[] getLRAndBAF()
	{
		double[] arr = new double[2];
		arr[0] = this.getLogRatio();
		arr[1] = this.getSampleCoverage().getMedianBAF();
		return arr;
	}

	public void setSampleCoverage(Coverage coverage) 
	{
		
		// With a normal already present, the sample must cover exactly its interval: chr1 and CHR1
		// match, but a start of 100 against 101 throws.
		if(this.coverages[1] != null)
		{
			if(coverages[1].getChromosome().equalsIgnoreCase(coverage.getChromosome()) && coverages[1].getChromStart() == coverage.getChromStart() && coverages[1].getChromEnd() == coverage.getChromEnd())
			{
				coverages[0] = coverage;
			}
			else
			{
				throw new RuntimeException("sample does not match with reference" + coverage.toString());
			}
		}
		else
		{
			coverages[0] = coverage;
		}
	}

	public void setNormalCoverage(Coverage coverage) 
	{
		// Mirror of the sample check, run against the sample slot instead.
		if(coverages[0] != null)
		{
			if(coverages[0].getChromosome().equalsIgnoreCase(coverage.getChromosome()) && coverages[0].getChromStart() == coverage.getChromStart() && coverages[0].getChromEnd() == coverage.getChromEnd())
			{
				coverages[1] = coverage;
			}
			else
			{
				throw new RuntimeException("reference does not match with sample" + coverage.toString());
			}
		}
		else
		{
			coverages[1] = coverage;
		}
		
	}

	public Coverage getSampleCoverage() 
	{
		return coverages[0];
	}

	public Coverage getNormalCoverage() 
	{
		return coverages[1];
	}

	public String getChromosome() 
	{
		return coverages[0].getChromosome();
	}

	public int getChromStart() 
	{
		return coverages[0].getChromStart();
	}

	public int getChromEnd() 
	{
		return coverages[0].getChromEnd();
	}
	
	public static void main(String[] args) {
		
	}
	

	public void setBad(boolean b) {
		isBad = b;
	}

	
	
	/**
	 * Orders by chromosome name as a string, then start, then end; string order puts chr10 before
	 * chr2. A null argument sorts after this object.
	 */
	@Override
	public int compareTo(ClonalCoverage coverage) {
		
		if(coverage == null)
		{
			return -1;
		}
		
		int chr = this.getChromosome().compareTo(coverage.getChromosome());
		if(chr == 0)
		{
			if(this.getChromStart() == coverage.getChromStart())
				return this.getChromEnd() - coverage.getChromEnd();
			else return this.getChromStart() - coverage.getChromStart();
		}
		else return chr;
		
	
	}

	public void setLogratio(double logRatioM) {
		this.logRatio = logRatioM;
		
	}
	public String toStringValues()
	{
		// Gives one of three shapes: a full row with both BAFs and CN when the log ratio and
		// sample BAF are numbers, a shorter row when only the log ratio is, or an ERROR line. The
		// field is read directly, so an unset log ratio is not filled from the sample here.
		if(!Double.isNaN(logRatio))
		{
			if(!Double.isNaN(this.getSampleMedianBAF()))
			{
				return this.getChromosome() + "\t" + this.getChromStart() + "\t" + this.getChromEnd() + "\t" + logRatio + "\t" + this.getSampleMedianBAF() + "\t" + this.getRefMedianBAF() 
				    + "\t" + this.getCN() + "\n";
			}
			else
			{
				return this.getChromosome() + "\t" + this.getChromStart() + "\t" + this.getChromEnd() + "\t" + logRatio + "\n";
			}
		}
		else
		{
			return "ERROR  " + this.getChromosome() + ":" + this.getChromStart() + "-" + this.getChromEnd() + "\n";
		}
	}
	@Override
	public String toString()
	{
		return this.getChromosome() + ":" + this.getChromStart() + "-" + this.getChromEnd();
	}
}
