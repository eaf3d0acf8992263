/*
 * Clips copy-number segments to configured CNV intervals and writes the results back into the
 * working folder. Scale looks for segments.txt (any letter case) among the folder's .txt files and
 * keeps the segment lines that fall in a configured interval, clipping each to that interval. It
 * also picks out the next line of a same-chromosome pair when the first line's midpoint lies
 * inside it. When no segment line survives, it instead calls AMP or DEL for each interval from the
 * probe log ratios in logRatios.txt. The results go to a temporary file and to segments1.txt, both
 * sorted with featureLineComparator, and the temporary file is then copied over segments.txt.
 */
package org.lantetix.ngs.cancer.algorithms.clone;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.lantetix.ngs.cancer.algorithms.xtended.Params;

public class Scaling {

	private Params par;
	private Path folder;

	public Scaling(Params par, Path folder) {
		this.par = par;
		this.folder = folder;
	}

	/**
	 * Does nothing unless CNV intervals are set. Any IOException from reading or writing is
	 * printed and ends the run, so the output files may then be partly written.
	 */
	public void Scale() {
		String[] list = null;
		String name = "segments";
		// list stays null if the folder cannot be read, and the search below then keeps the
		// default name.
		list = folder.toFile().list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".txt")) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (list != null && list.length > 0) {
			// Matching ignores case, so a file named Segments.TXT is used under its real name;
			// with no match the default name is kept.
			for (String s : list) {
				if (s.equalsIgnoreCase(name + ".txt")) {
					name = s;
					break;
				}
			}
		}
		Path segments = null;
		if (name != null) {
			segments = new File(folder.toString(), name).toPath();
		} else {
			return;
		}
		if (par.isCNVIntervalSet()) {
			Stream.Builder<String> segmentsUpdated = Stream.builder();
			ConcurrentMap<String, List<Interval>> CNVI = par.getCNVIntervals();
			// The chromosome in column 0 must match an interval map key exactly, because
			// containsKey compares case-sensitively.
			Predicate<String> filter = SegLine -> {
				String[] lineData = SegLine.split("\t");
				if (CNVI.containsKey(lineData[0])) {
					return true;
				} else {
					return false;
				}
			};
			// Example: segment chr1 100 500 against interval 200–300 becomes chr1 200 300; a
			// segment that overlaps no interval on its chromosome adds nothing.
			Consumer<String> addToBuilder = seg -> {
				String[] segParameters = seg.split("\t");
				List<Interval> chromIntervals = CNVI.get(segParameters[0]);
				int segStart = Integer.parseInt(segParameters[1]);
				int segEnd = Integer.parseInt(segParameters[2]);
				// A segment is taken by the first interval it overlaps, and the loop returns after
				// that one match.
				for (Interval interval : chromIntervals) {
					if (segStart <= interval.getEnd() && segEnd >= interval.getStart()) {
						StringBuffer bufferedString = new StringBuffer();
						segParameters[1] = "" + Math.max(interval.getStart(), segStart);
						segParameters[2] = "" + Math.min(segEnd, interval.getEnd());
						// All columns except the last two are kept, and the interval name takes
						// their place. A six-column line therefore keeps its first four columns
						// and then gets the name.
						for (int i = 0; i < segParameters.length - 2; i++) {
							bufferedString.append(segParameters[i]);
							bufferedString.append("\t");
						}
						bufferedString.append(interval.getName());
						segmentsUpdated.add(bufferedString.toString().trim() + "\n");
						return;
					}
				}
			};
			try {
				// forEach both filters and fills the builder, so build() may only run after this
				// stream has been used up.
				Files.lines(segments).filter(filter).forEach(addToBuilder);
				List<String> segStrLines = segmentsUpdated.build().sorted(featureLineComparator)
						.collect(Collectors.toList());
				List<String> segStrLines1 = new ArrayList<>();
				if (segStrLines != null && !segStrLines.isEmpty()) {
					// Example: current line chr2 100–300 has midpoint 200; if the next line on
					// chr2 spans 150–400, it is added to segStrLines1. The midpoint must lie
					// strictly inside the next line's span, and the last line has no successor, so
					// it is never compared as the first of a pair.
					for (int i = 0; i < segStrLines.size() - 1; i++) {
						String[] segLineParams = segStrLines.get(i).split("\t");
						String[] segLineParamsNext = segStrLines.get(i + 1).split("\t");
						if (segLineParams[0].equalsIgnoreCase(segLineParamsNext[0])) {
							int meanPoint = (Integer.parseInt(segLineParams[1]) + Integer.parseInt(segLineParams[2])) / 2;
							int StartOfNext = Integer.parseInt(segLineParamsNext[1]);
							int EndOfNext = Integer.parseInt(segLineParamsNext[2]);
							if (meanPoint > StartOfNext && meanPoint < EndOfNext) {
								segStrLines1.add(segStrLines.get(i + 1));
							}
						}
					}
				} else {
					// no segment overlaps an interval: call AMP/DEL per interval from the raw log ratios
					segStrLines = new ArrayList<>();
					// name is reused so that the same case-insensitive search finds logRatios.txt.
					name = "logRatios";
					if (list != null && list.length > 0) {
						for (String s : list) {
							if (s.equalsIgnoreCase(name + ".txt")) {
								name = s;
								break;
							}
						}
					}
					Path rawSeg = new File(folder.toString(), name).toPath();
					Consumer<String> forEveryChr = chr -> {
						// The whole logRatios file is read again for every interval. Column 2
						// holds the contig, columns 3–4 the probe start and end, and column 5 the
						// log ratio.
						Consumer<Interval> forEveryInterval = interval -> {
							DoubleStream.Builder positiveRatios = DoubleStream.builder();
							DoubleStream.Builder nonPositiveRatios = DoubleStream.builder();
							// The predicate also files each matching probe's ratio as positive or
							// zero-or-negative. collect() below forces every line through it
							// before the builders are built.
							Predicate<String> rawFilter = rawLine -> {
								String[] lineData = rawLine.split("\t");
								if (lineData[2].equalsIgnoreCase(interval.getContig())) {
									int mean = (Integer.parseInt(lineData[3]) + Integer.parseInt(lineData[4])) / 2;
									if (mean >= interval.getStart() && mean <= interval.getEnd()) {
										double logRatio = Double.parseDouble(lineData[5]);
										if (logRatio > 0) {
											positiveRatios.add(logRatio);
										} else {
											nonPositiveRatios.add(logRatio);
										}
										return true;
									}
								}
								return false;
							};
							try {
								List<String> filteredLines = Files.lines(rawSeg).filter(rawFilter)
										.collect(Collectors.toList());
								// An interval with no probe midpoint inside it (bounds inclusive)
								// produces no line.
								if (!filteredLines.isEmpty()) {
									List<Double> positiveRatiosList = positiveRatios.build().boxed().collect(Collectors.toList());
									List<Double> nonPositiveRatiosList = nonPositiveRatios.build().boxed()
											.collect(Collectors.toList());
									// An empty side keeps mean 0 and count 0. Example: 5 positive
									// probes averaging 0.6 and 2 negative averaging -0.3 give 0.6
									// > 0.36, so the interval is called AMP.
									double avg = 0;
									double avg2 = 0;
									int size1 = 0;
									int size2 = 0;
									if (!positiveRatiosList.isEmpty()) {
										avg = positiveRatiosList.stream().mapToDouble(D -> D).average().getAsDouble();
										size1 = positiveRatiosList.size();
									}
									if (!nonPositiveRatiosList.isEmpty()) {
										avg2 = nonPositiveRatiosList.stream().mapToDouble(D -> D).average().getAsDouble();
										size2 = nonPositiveRatiosList.size();
									}
									// The condition calls AMP when the mean positive ratio is more
									// than 1.2 times the size of the mean negative ratio, or when
									// positive probes outnumber negative ones by more than 1.5 to
									// 1 and the mean negative ratio is not the larger by 1.2 times.
									// More than three positive probes are also required.
									if (Math.abs(avg) > 1.2 * Math.abs(avg2) || (size1 > 1.5 * size2 && Math.abs(avg2) <= 1.2 * Math.abs(avg))) {
										if (size1 > 3) {
											// Output columns: contig, start, end, mean ratio,
											// probe count, 0, call, interval length, interval
											// name, and a fixed source label.
											StringBuffer bufferedString = new StringBuffer();
											bufferedString.append(interval.getContig());
											bufferedString.append("\t");
											bufferedString.append(interval.getStart());
											bufferedString.append("\t");
											bufferedString.append(interval.getEnd());
											bufferedString.append("\t");
											bufferedString.append("" + avg);
											bufferedString.append("\t");
											bufferedString.append("" + size1);
											bufferedString.append("\t");
											bufferedString.append("" + 0);
											bufferedString.append("\t");
											bufferedString.append("AMP");
											bufferedString.append("\t");
											bufferedString.append(interval.getEnd() - interval.getStart());
											bufferedString.append("\t");
											bufferedString.append(interval.getName());
											bufferedString.append("\t");
											bufferedString.append("Algorithm generated");
											bufferedString.append("\n");
											segStrLines1.add(bufferedString.toString());
										}
									}
									// DEL mirrors AMP on the zero or negative probes, so an
									// interval is never called both.
									if (Math.abs(avg2) > 1.2 * Math.abs(avg) || (size2 > 1.5 * size1 && Math.abs(avg) <= 1.2 * Math.abs(avg2))) {
										if (size2 > 3) {
											StringBuffer bufferedString = new StringBuffer();
											bufferedString.append(interval.getContig());
											bufferedString.append("\t");
											bufferedString.append(interval.getStart());
											bufferedString.append("\t");
											bufferedString.append(interval.getEnd());
											bufferedString.append("\t");
											bufferedString.append("" + avg2);
											bufferedString.append("\t");
											bufferedString.append("" + size2);
											bufferedString.append("\t");
											bufferedString.append("" + 0);
											bufferedString.append("\t");
											bufferedString.append("DEL");
											bufferedString.append("\t");
											bufferedString.append(interval.getEnd() - interval.getStart());
											bufferedString.append("\t");
											bufferedString.append(interval.getName());
											bufferedString.append("\t");
											bufferedString.append("Algorithm generated");
											bufferedString.append("\n");
											segStrLines1.add(bufferedString.toString());
										}
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						};
						CNVI.get(chr).forEach(forEveryInterval);
					};
					CNVI.keySet().forEach(forEveryChr);
				}
				// segStrLines goes to the temporary file and segStrLines1 to segments1.txt.
				Path tempSegPath = new File(folder.toAbsolutePath().toString(), "ltempSeg" + ".txt").toPath();
				Path file1 = new File(folder.toAbsolutePath().toString(), "segments1" + ".txt").toPath();
				// Files of an earlier run on the same folder are replaced.
				Files.deleteIfExists(file1);
				Files.deleteIfExists(tempSegPath);
				// The files must exist first, because Files.write with APPEND alone does not
				// create a missing file.
				Files.createFile(file1);
				Files.createFile(tempSegPath);
				// Lines are appended one at a time in comparator order. A failed write is printed
				// and the remaining lines are still written.
				segStrLines.stream().sorted(featureLineComparator).forEachOrdered(lne -> {
					String ln = lne.toString();
					try {
						Files.write(tempSegPath, ln.getBytes(), StandardOpenOption.APPEND);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				});
				segStrLines1.stream().sorted(featureLineComparator).forEachOrdered(lne -> {
					String ln = lne.toString();
					try {
						Files.write(file1, ln.getBytes(), StandardOpenOption.APPEND);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				});
				Path file = new File(folder.toString(), "segments" + ".txt").toPath();
				// Both branches copy the temporary file to the segments path. The else branch also
				// fills segments1 with the temporary lines when no line was computed for it.
				if (!segStrLines.isEmpty() && !segStrLines1.isEmpty()) {
					FileUtils.copyFile(tempSegPath.toFile(), file.toFile());
				} else {
					FileUtils.copyFile(tempSegPath.toFile(), file.toFile());
					if (segStrLines1.isEmpty())
						FileUtils.copyFile(tempSegPath.toFile(), file1.toFile());
				}
				// The clone settings file is copied beside the results; the system property
				// clone.properties names it.
				FileUtils.copyFile(new File(System.getProperty("clone.properties", "C:\\Users\\analyst\\Documents\\clone.properties")),
						new File(folder.toAbsolutePath().toString(), "clone.properties").toPath().toFile());
				System.out.println("wait");				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Drops the first three characters and maps X, Y and M to 23, 24 and 25. Example: "chr7" gives
	 * 7. Any other suffix must parse as an integer or a NumberFormatException is thrown.
	 */
	public static int ChrAsInt(String ChrStr) {
		int val = -1;
		String str = ChrStr.substring(3, ChrStr.length());
		if (str.equalsIgnoreCase("X"))
			return 23;
		if (str.equalsIgnoreCase("Y"))
			return 24;
		if (str.equalsIgnoreCase("M"))
			return 25;
		return Integer.parseInt(str);
	}
	
	

	/**
	 * Orders tab-separated lines by chromosome number, then start, then end, all compared
	 * numerically. Each line needs at least three columns and a first column that ChrAsInt
	 * accepts.
	 */
	public static Comparator<String> featureLineComparator = (String p1,
			String p2) -> {
		String[] f1 = p1.split("\t");
		String[] f2 = p2.split("\t");
		int r = Integer.valueOf(Scaling.ChrAsInt(f1[0]))
				.compareTo(Integer.valueOf(Scaling.ChrAsInt(f2[0])));
		if (r == 0) {
			r = Integer.valueOf(Integer.parseInt(f1[1]))
					.compareTo(Integer.valueOf(Integer.parseInt(f2[1])));
			if (r == 0) {
				r = Integer.valueOf(Integer.parseInt(f1[2]))
						.compareTo(Integer.valueOf(Integer.parseInt(f2[2])));
			}
		}
		return r;
	};
	
	public static void main(String[] args) {
		
	}
}
