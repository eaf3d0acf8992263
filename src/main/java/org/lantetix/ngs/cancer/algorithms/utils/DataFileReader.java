/*
 * Loads a whitespace-separated text file once, in the constructor, into rows of string fields, and
 * parses chosen zero-based columns to doubles on each read call.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads a numeric text file: one row per line, values separated by whitespace or tabs.
 * Blank lines are skipped.
 */
public class DataFileReader {
	private final List<String[]> rows;

	public DataFileReader(String path) {
		try {
			// Trimming before the split keeps leading spaces from producing an empty first field;
			// a row shorter than a requested column makes the read methods throw.
			rows = Files.readAllLines(Paths.get(path)).stream()
					.map(String::trim)
					.filter(l -> !l.isEmpty())
					.map(l -> l.split("\\s+"))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public double[][] read2ColData(int colA, int colB) {
		double[][] data = new double[rows.size()][];
		for (int i = 0; i < data.length; i++) {
			data[i] = new double[] { Double.parseDouble(rows.get(i)[colA]), Double.parseDouble(rows.get(i)[colB]) };
		}
		return data;
	}

	public double[] read1ColData(int col) {
		return rows.stream().mapToDouble(r -> Double.parseDouble(r[col])).toArray();
	}
}
