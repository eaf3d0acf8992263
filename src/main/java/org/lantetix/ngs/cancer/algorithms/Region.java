/*
 * Holds a chromosome interval along with a numeric value, an optional list of linked regions, a
 * filtered flag and a map of named numeric properties. Only isSameRegion compares positions, and
 * it goes by chromosome, start and stop. getSize gives stop minus start, or zero when stop is not
 * after start.
 */
package org.lantetix.ngs.cancer.algorithms;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Region implements Serializable,Comparable<Region> {
	
	public Region() {
		chrom ="";
		start = 0;
		stop = 0;
		regionVal = 0;
		connectedRegions = null;
		// The concurrent map lets threads set and read properties at the same time. It accepts no
		// null keys or values.
		regionProperties = new ConcurrentHashMap<String, Double>();
		// Only the no-arg constructor marks the region filtered; the (chrom, pos, stop) constructor
		// leaves the field default of false, and the copy constructor takes the source's flag.
		isFiltered = true;
	}
	
	public Region(String chrom, int pos, int stop) {
		this.chrom = chrom;
		this.start = pos;
		this.stop = stop;
		regionVal = 0;
		connectedRegions = null;
		regionProperties = new ConcurrentHashMap<String, Double>();
	}
	public Region(Region pRegion) {
		this.chrom = pRegion.chrom;
		this.start = pRegion.start;
		this.stop	= pRegion.stop;
		this.regionVal = pRegion.regionVal;
		this.isFiltered = pRegion.isFiltered;
		// Copies the property map but shares the connected list with the source.
		this.regionProperties = new ConcurrentHashMap<String, Double>(pRegion.regionProperties);
		this.connectedRegions = pRegion.connectedRegions;
	}
	
	public String getChrom() {
		return chrom;
	}
	
	public int getChromIndex() {
		return ChromosomeArmSequenceRecord.ChrAsInt(chrom);
	}
	
	/**
	 * Compares by value, not identity, and ignores regionVal, the flag and the properties. For
	 * example, two regions chr1:100-200 match whatever their values are.
	 */
	public boolean isSameRegion(Region r1) {
		if(this.chrom.equals(r1.chrom)&& this.start ==r1.start && this.stop ==r1.stop )
			return true;
		return false;
	}
	
	
	public void setChrom(String chrom) {
		this.chrom = chrom;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getStop() {
		return stop;
	}

	public void setStop(int stop) {
		this.stop = stop;
	}

	public double getRegionVal() {
		return regionVal;
	}

	public void setRegionVal(double regionVal) {
		this.regionVal = regionVal;
	}

	public List<Region> getConnectedRegions() {
		return connectedRegions;
	}

	public void setConnectedRegions(List<Region> connectedRegions) {
		this.connectedRegions = connectedRegions;
	}

	private String chrom ;
	private int start;
	private int stop;
	private double regionVal;
	/**
	 * Stays null until it is set. A copy made by the copy constructor holds this same list.
	 */
	private List<Region> connectedRegions;
	private boolean isFiltered = false;
	private  ConcurrentHashMap<String,Double> regionProperties = null;

	private static final long serialVersionUID = -3818056008749365651L;

	@Override
	public String toString() {
		// Tab-separated, for example chr1:100-200 followed by a tab and 3.5.
		return chrom+":"+start+"-"+stop+"\t"+regionVal;
		
	}

	@Override
	public int compareTo(Region o) {
		return 0;
	}
	
	public boolean isFiltered() {
		return isFiltered;
	}

	public void setFiltered(boolean isFiltered) {
		this.isFiltered = isFiltered;
	}

	public void setProperty(String key, double val)
	{
		regionProperties.put(key, val);
	}
	
	public double getPropertyValue( String key)
	{
		// The stored Double is unboxed, so setProperty must have stored the key first.
		return regionProperties.get(key);
	}

	/**
	 * For example, start 100 and stop 250 give 150. A reversed or zero-length interval gives 0,
	 * never a negative size.
	 */
	public int getSize() {
		if(this.stop > this.start)
			return Math.abs(this.stop-this.start);
		else
			return 0;
	}
}
