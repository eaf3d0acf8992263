package org.lantetix.ngs.cancer.algorithms.utils;

/**
 * Counts values in bins of width binSize from min; bin i holds min + i*binSize <= v < min + (i+1)*binSize,
 * and values equal to max fall into the last bin. Values outside [min, max] are not counted.
 */
public class Histogram {
	private final int[] counts;

	public Histogram(double binSize, double min, double max, float[] data, boolean sorted) {
		// There is at least one bin even when max <= min. For example, binSize 0.5 from 0 to 2
		// gives 4 bins.
		counts = new int[Math.max(1, (int) Math.ceil((max - min) / binSize))];
		for (float v : data) {
			if (v > max) {
				// In sorted data, the first value above max ends the scan.
				if (sorted) break;
				continue;
			}
			if (v < min) continue;
			// The min() puts v == max into the last bin.
			counts[Math.min(counts.length - 1, (int) ((v - min) / binSize))]++;
		}
	}

	public int numBins() {
		return counts.length;
	}

	public int getValueOfBin(int i) {
		return counts[i];
	}
}
