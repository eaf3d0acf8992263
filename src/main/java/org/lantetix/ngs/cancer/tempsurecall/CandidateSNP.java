/*
 * Mutable per-position record of one candidate variant: reference and alternate allele, DP4 and
 * directional DP4 counts, depth, qualities, strandedness, 5'/3' values, log odds, likelihoods and
 * base-count maps. Callers fill it through setters after the constructor has set altCount and
 * allocated the two four-slot count arrays. pairedSNP can link it to another candidate, and the
 * public fields are read and written directly.
 */
package org.lantetix.ngs.cancer.tempsurecall;

import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.map.hash.TByteObjectHashMap;

public class CandidateSNP
	{
		private int position;
		private byte refAllele;
		/**
		 * Starts as 'N' until setAltAllele stores a real allele byte.
		 */
		private byte altAllele='N';
		/**
		 * The null initializers on both count arrays are replaced by new int[4] in the
		 * constructor, so a fresh object never exposes null here.
		 */
		private int[] DP4 = null;
		private int[] directionalDP4 = null;
		private int totalDepth=0;
		private int altQuality;
		private int refQuality;
		private float strandedness;
		private float fiveprime;
		private float threeprime;
		private float logOdds;
		private double likeMf, likeM0;
		/**
		 * Defaults to 2 until setTotalBasesInGenotype changes it.
		 */
		private int totalBasesInGenotype = 2;
		/**
		 * These maps, and the pair maps below, stay null until their setters run, so getBaseCounts
		 * and getBaseQuals return null before that.
		 */
		private TByteIntHashMap baseCounts, baseQuals;
		private TByteObjectHashMap<TIntList> pairBaseCounts, pairBaseQuality;
		/**
		 * Public defaults: statusflag 2, clr -1f and knownState 1. The subclass CandidateIndel
		 * sets knownState to 1 again.
		 */
		public int statusflag=2;
		public TIntList companionList = null;
		public float clr = -1f;
		public float [] trioStatus=null;
		public String trioGenotype = null;
		public int knownState = 1;
		public int knownIndex = -1; //location in collection of known variants
		
		/**
		 * Stays null unless setPairedSNP links another candidate, so callers must check it before
		 * use.
		 */
		private CandidateSNP pairedSNP = null;
		private int altCount = 0;

		/**
		 * @return the directionalDP4
		 */
		public int[] getDirectionalDP4()
		{
			return directionalDP4;
		}

		/**
		 * @param directionalDP4 the directionalDP4 to set
		 */
		public void setDirectionalDP4(int[] directionalDP4)
		{
			this.directionalDP4 = directionalDP4;
		}

		/**
		 * @return the pairedSNP
		 */
		public CandidateSNP getPairedSNP() 
		{
			return pairedSNP;
		}

		/**
		 * @param pairedSNP the pairedSNP to set
		 */
		public void setPairedSNP(CandidateSNP pairedSNP) 
		{
			this.pairedSNP = pairedSNP;
		}

		/**
		 * @return the totalBasesInGenotype
		 */
		public int getTotalBasesInGenotype() 
		{
			return totalBasesInGenotype;
		}

		/**
		 * @param totalBasesInGenotype the totalBasesInGenotype to set
		 */
		public void setTotalBasesInGenotype(int totalBasesInGenotype) 
		{
			this.totalBasesInGenotype = totalBasesInGenotype;
		}

		public float getLogOdds() 
		{
			return logOdds;
		}

		public void setLogOdds(float logOdds) 
		{
			this.logOdds = logOdds;
		}

		public double getLikeMf() 
		{
			return likeMf;
		}

		public void setLikeMf(double likeMf) 
		{
			this.likeMf = likeMf;
		}

		public double getLikeM0() 
		{
			return likeM0;
		}

		public void setLikeM0(double likeM0) 
		{
			this.likeM0 = likeM0;
		}

		/**
		 * Stores altCount first, then allocates zero-filled DP4 and directionalDP4 arrays of
		 * length 4.
		 */
		public CandidateSNP(int altCount) 
		{
			setAltCount(altCount);
			DP4 = new int[4];
			directionalDP4 = new int[4];
		}
		
		public int getPosition() 
		{
			return position;
		}
		
		public void setPosition(int position) 
		{
			this.position = position;
		}
		
		public byte getRefAllele() 
		{
			return refAllele;
		}
		
		public void setRefAllele(byte refAllele) 
		{
			this.refAllele = refAllele;
		}
		
		public byte getAltAllele() 
		{
			return altAllele;
		}
		
		public void setAltAllele(byte altAllele) 
		{
			this.altAllele = altAllele;
		}
		
		/**
		 * Returns the internal array itself, so writes through it change this object's counts.
		 */
		public int[] getDP4() 
		{
			return DP4;
		}
		
		/**
		 * Stores the reference as given, with no copy or length check, so a later caller may see
		 * an array that is not length 4 or is null.
		 */
		public void setDP4(int[] dP4) 
		{
			DP4 = dP4;
		}
		
		public int getTotalDepth() 
		{
			return totalDepth;
		}
		
		public void setTotalDepth(int totalDepth) 
		{
			this.totalDepth = totalDepth;
		}
		
		public int getAltQuality() 
		{
			return altQuality;
		}
		
		public void setAltQuality(int altQuality) 
		{
			this.altQuality = altQuality;
		}
		
		public int getRefQuality() 
		{
			return refQuality;
		}
		
		public void setRefQuality(int refQuality) 
		{
			this.refQuality = refQuality;
		}
		
		public float getStrandedness() 
		{
			return strandedness;
		}
		
		public void setStrandedness(float strandedness) 
		{
			this.strandedness = strandedness;
		}
		
		public float getFiveprime() 
		{
			return fiveprime;
		}
		
		public void setFiveprime(float fiveprime) 
		{
			this.fiveprime = fiveprime;
		}
		
		public float getThreeprime() 
		{
			return threeprime;
		}
		
		public void setThreeprime(float threeprime) 
		{
			this.threeprime = threeprime;
		}
		
		public static void main(String[] args) {
		}


		
		public TByteIntHashMap getBaseCounts() {
			return baseCounts;
		}

		public TByteIntHashMap getBaseQuals() {
			return baseQuals;
		}
		
		public void setBaseCounts(TByteIntHashMap baseCounts) {
			this.baseCounts = baseCounts;
		}
		
		public void setBaseQuals(TByteIntHashMap baseQuals) {
			this.baseQuals = baseQuals;
		}
		
		public void setPairBaseCounts(TByteObjectHashMap<TIntList> pairBaseCounts) {
			this.pairBaseCounts = pairBaseCounts;
		}
		
		public void setPairBaseQuals(TByteObjectHashMap<TIntList> pairBaseQuality) {
			this.pairBaseQuality= pairBaseQuality;
		}

		/**
		 * @return the altCount
		 */
		public int getAltCount() 
		{
			return altCount;
		}

		/**
		 * @param altCount the altCount to set
		 */
		public void setAltCount(int altCount) 
		{
			this.altCount = altCount;
		}
	}
