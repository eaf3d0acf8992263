/*
 * Holds the settings for this algorithm as static fields on top of the inherited Param fields, so
 * every Params object and every static caller share one set per JVM. Building a Params, or calling
 * init or initDefault, passes the argument array to the inherited initParamsFromArgs. The static
 * setters here then add CNV intervals, alpha, the matrix, the iteration count and the sample type.
 */
package org.lantetix.ngs.cancer.algorithms.xtended;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.lantetix.ngs.cancer.algorithms.paired.Param;

public class Params extends Param implements Serializable
{
	/**
	 * Java serialization skips static fields, so a serialized Params carries none of the values
	 * declared in this class.
	 */
	private static final long serialVersionUID = 8057796070332985278L;
	private static String CNVgenesDefintion;
	public static String SNPGenesDefinition;
	public static File translocationsDefinition;
	public static File backbonedefinition;
	private static boolean isMatchedNormal = true;
	private static ConcurrentMap<String, List<Interval>> CNVIntervals;
	private static boolean isCNVIntervalSet = false;
	private static double alpha;
	private static float [][] gMatrix;
	private static	String sampleType = "";
	
	
	/**
	 * Parses the arguments and prints the inherited tumorSampleFileName, which shows what the
	 * parsing produced.
	 */
	public static void main(String[] args) throws IOException {
		init(args);
		System.out.println(tumorSampleFileName);
	}

	public Params(String[] args) throws IOException
	{
		init(args);
	}
	
	protected static void init(String[] args) throws IOException
	{
		initParamsFromArgs(args);
	}
	
	/**
	 * Instance method that runs the same parsing as the static init, which writes the same shared
	 * fields.
	 */
	protected void initDefault(String[] args) throws IOException
	{
		initParamsFromArgs(args);

	}

	public static ConcurrentMap<String, List<Interval>> getCNVIntervals()
	{
		return CNVIntervals;
	}

	public static void setCNVIntervals(ConcurrentMap<String, List<Interval>> CNVIntervals)
	{
		Params.CNVIntervals = CNVIntervals;
		// The flag follows the map's null state: null clears it, and any map sets it, an empty one
		// included.
		isCNVIntervalSet = CNVIntervals != null;
	}

	public static boolean isCNVIntervalSet()
	{
		return isCNVIntervalSet;
	}

	public static void setCNVIntervalSet(boolean isCNVIntervalSet)
	{
		// Changes the flag without touching the map, so isCNVIntervalSet can disagree with what
		// getCNVIntervals returns.
		Params.isCNVIntervalSet = isCNVIntervalSet;
	}

	/**
	 * @return the CNVgenesDefintion
	 */
	public static String getCNVgenesDefintion()
	{
		return CNVgenesDefintion;
	}

	/**
	 * @param cNVgenesDefintion the cNVgenesDefintion to set
	 */
	public static void setCNVgenesDefintion(String cNVgenesDefintion)
	{
		CNVgenesDefintion = cNVgenesDefintion;
	}

	public static double getAlpha() {
		return alpha;
	}

	public static void setAlpha(double alpha) {
		Params.alpha = alpha;
	}

	public static float[][] getGMatrix() {
		return gMatrix;
	}

	public static void setGMatrix(float[][] gMatrix) {
		Params.gMatrix = gMatrix;
	}

	public static void setGMIterations(int numIterations) {
		// Writes the static Param.numIterations, so the new count is seen by every Param and
		// Params user, not just this class.
		Param.numIterations=numIterations;
		
	}

	/**
	 * @param sampleType the sampleType to set
	 */
	public static void setSampleType(String sampleType) {
		Params.sampleType = sampleType;
	}
}
