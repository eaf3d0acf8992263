package org.lantetix.ngs.cancer.algorithms.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.lantetix.ngs.cancer.algorithms.ChromosomeArmSequenceRecord;
import org.lantetix.ngs.cancer.algorithms.Region;

/**
 * Common functions over streams of values and regions.
 *
 */
public class Functions {
	/**
	 * Compute centralized Absolute Median -- median of absolute values centered around 0.
	 */
	public static ToDoubleFunction<DoubleStream> AbsoluteMedian = a -> {		
		double [] ordered = a.map(x -> Math.abs(x)).sorted().toArray();
		// An empty stream yields 0 instead of failing; a fresh sorted array is never null.
		if(ordered == null || ordered.length == 0){
			return 0;
		}
        int middle = ordered.length;         
        double medianValue = 0; //declare variable 
        //The default value will be the middle value of the array so we want only consider the case when
        //the value between 2 middle points is required
        if (middle%2 == 0) 
        {
            // Even lengths average the two middle values: {1, 2, 3, 4} gives (3 + 2) / 2 = 2.5.
            medianValue = (ordered[middle/2] + ordered[middle/2 - 1])/2;
        }
        else {
            medianValue = ordered[middle/2]; //assign variable 
        }
        return medianValue; //return median
	};

	/**
	 * Compute the median of the values.
	 */
	public static ToDoubleFunction<DoubleStream> Median = a -> {		
		double [] ordered = a.map(x -> x).sorted().toArray();
		if(ordered == null || ordered.length == 0){
			return 0;
		}
        int middle = ordered.length;          
        double medianValue = 0; //declare variable 
        //The default value will be the middle value of the array so we want only consider the case when
        //the value between 2 middle points is required
        if (middle%2 == 0) 
        {
            medianValue = (ordered[middle/2] + ordered[middle/2 - 1])/2;
        }
        else {
            medianValue = ordered[middle/2]; //assign variable 
        }
        return medianValue; //return median
	};
	/**
	 * Takes a stream of values and returns absolute value sorted.
	 */
	public static Function<DoubleStream, DoubleStream> TakeAbsAndSort = a -> a.map(x -> Math.abs(x)).sorted();
	/**
	 * Compute mean of the population.
	 */
	public static ToDoubleFunction<DoubleStream> Mean = a -> {
		double [] stats = a.map(x -> x).sorted().toArray();
		if(stats == null || stats.length == 0){
			return 0;
		}
		// Empty input returns 0 above, so getAsDouble cannot throw here.
		return Arrays.stream(stats).average().getAsDouble();
	};


	/**
	 * Takes a stream of values and returns the standardized values around central val.
	 */
	public static BiFunction<double [], Double, DoubleStream> centralize = (a,val) -> {
		DoubleUnaryOperator t = x -> { return x - val; };			
		return Arrays.stream(a).map(t);
	};


	/**
	 * Receives a line and returns its tab-separated fields, each trimmed and followed by a tab.
	 */
	public static Function<String, String> matchAll = l -> {
		String [] sp = l.split("\t");
		StringBuilder sb = new StringBuilder();
		Arrays.stream(sp).sequential().forEach(a -> sb.append(a.trim()).append('\t') );
		return sb.toString();		
	};

	/* Compute ADM score given centralized data and unbiased scale estimator */
	public static BiFunction<double [], Double, Double> ADMScore = (a,s) -> {	
		// Each value is divided by 1.35 times the scale; a zero scale yields infinity or NaN.
		DoubleUnaryOperator t = x -> { return x/(1.35*s); };			
		double admScore = Arrays.stream(a).map(t).sum();
		
		// Fewer than two values give a score of 0; otherwise it is sqrt(2)*|sum|/sqrt(n).
		if(a.length > 1)
			return Math.sqrt(2)*Math.abs(admScore)/Math.sqrt(a.length);
		else return 0.0;		
	};	
	
	/*
	 * Comparator between regions for BED format sorting
	 */
	public static Comparator<? super Region> bedComparator  = (Region x, Region y) -> {
		// Orders by chromosome number, then start, then stop; a chromosome name the parser rejects
		// makes the comparison throw.
		int chr = Integer.valueOf(ChromosomeArmSequenceRecord.ChrAsInt(x.getChrom()))
				.compareTo(Integer.valueOf(ChromosomeArmSequenceRecord.ChrAsInt(y.getChrom())));
		if(chr == 0){
			int start = Integer.valueOf(x.getStart()).compareTo(Integer.valueOf(y.getStart()));
			if(start == 0){
				return Integer.valueOf(x.getStop()).compareTo(Integer.valueOf(y.getStop()));
			}
			return start;
		}
		return chr;
	};	
	
    /**
     * Read the lines of a file and remove duplicates, comparing lines by their trimmed fields
     * @param filePath
     * @return the distinct lines
     * @throws IOException   
     */
    public static List<String> distinctOnAllFields(Path filePath) throws IOException {     
    	// Lines that differ only in whitespace around tab-separated fields count as duplicates;
    	// the first one in file order is kept. The file is closed after collecting.
    	try (Stream<String> lines = Files.lines(filePath)) {
    		return lines.sequential().filter(distinctByKey(x -> matchAll.apply(x))).collect(Collectors.toList());
    	}
     } 

    /*
     * Given a key extractor returns a predicate of non seen elements
     */
    private static <T> Predicate<T> distinctByKey(Function<T, T> keyExtractor)     { 
         ConcurrentHashMap<Object, Boolean> seen = new ConcurrentHashMap<>();        
         // putIfAbsent returns null only the first time a key is seen, so later lines with the
         // same key are filtered out.
         return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;     
    } 
}
