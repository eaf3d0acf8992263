/*
 * Computes per-interval read depths for a target design at index 0 and at each sample BAM file.
 * Each Stream call first builds the chromosome list from the ref[0] header, keeping sequences also
 * present in samples[0] and having splits from the cytoband file. It then opens the reader pool,
 * sets numRefrences, and parses the design into beds grouped by chromosome number. Chromosomes are
 * then processed in parallel: every interval is measured, optionally normalized, and written back
 * into beds before all groups are joined into one stream. numRefrences must be set before the
 * design is parsed, since coverageMapper reads it to choose the interval type.
 */
package org.lantetix.ngs.cancer.algorithms;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMTag;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class DesignStreamer implements Normalizer, Serializable {
	
	private static final long serialVersionUID = -4859162523070080367L;
	/**
	 * Static cache from chromosome name to {0, start of first centromere band, end of second,
	 * chromosome end}, shared by all instances and filled from the first cytoband file read.
	 */
	private static ConcurrentHashMap<String, int[]> pqArmHg19 = new ConcurrentHashMap<String, int[]>();
	private final int Mode;
	protected Path design;
	protected Path cytoband;
	protected List<ChromosomeArmSequenceRecord> sequences;
	protected BamReaderPool bamReaderPool ;
	protected boolean isMatchedNormal = false;
	private static int[] splits;
	/**
	 * Design intervals keyed by chromosome number; each Stream call replaces the map, then
	 * overwrites each chromosome's list with its measured intervals.
	 */
	private ConcurrentMap<Integer, List<Coverage>> beds = new ConcurrentHashMap<>();
	/**
	 * Number of sample files; coverageMapper sizes each PooledCoverage from it, and Normalize
	 * picks the single or pooled method by whether it is 0.
	 */
	protected int numRefrences = 1;

	public boolean isMatchedNormal() {
		return isMatchedNormal;
	}

	public void setMatchedNormal(boolean isMatchedNormal) {
		this.isMatchedNormal = isMatchedNormal;
	}

	public ConcurrentMap<Integer, List<Coverage>> getBeds() {
		return beds;
	}

	public void setBeds(ConcurrentMap<Integer, List<Coverage>> beds) {
		this.beds = beds;
	}

	/**
	 * Only stores the paths; nothing is read until a Stream method runs, and mode is only handed
	 * back by getMode.
	 */
	public DesignStreamer(String design, int mode,  Path cytoband) {
		this.design = new File(design).toPath();
		Mode = mode;
		this.cytoband = cytoband;
	}

	/**
	 * Returns null when no design intervals remain, including when the design file can't be read.
	 * ref[0] and samples[0] set the chromosome list, ref[0] feeds the reader pool, and every
	 * sample in the array is measured.
	 */
	public Stream<Coverage> StreamDesign(String[] ref, String[] samples) {
		this.sequences = getResolvedDictionary(ref[0], samples[0], this.cytoband).collect(Collectors.toList());
		this.bamReaderPool = new BamReaderPool(100, ref[0], Arrays.asList(samples));
		this.numRefrences = samples.length;
		try {
			 // The first two design lines are skipped as header; short lines become bad intervals
			 // and are dropped, and the rest are sorted by Coverage's natural order and grouped by
			 // getChrInt.
			 beds = Files.lines(design).skip(2).sequential().map(coverageMapper).
					 filter(t->(!t.isBad())).sorted().collect(Collectors.groupingByConcurrent(Coverage::getChrInt));
		} catch (IOException e) {
			// On failure beds keeps its previous contents, empty for a fresh instance, so the
			// method then returns null.
			e.printStackTrace();
		}
		java.util.function.Consumer<ChromosomeArmSequenceRecord> collectBeds = f ->{
			System.out.println(f.getSequenceName());
			// Chromosomes with no design intervals are left untouched.
			if(beds.containsKey(ChromosomeArmSequenceRecord.ChrAsInt(f.getSequenceName()))){
				List<Coverage> bedForSeq = beds.get(ChromosomeArmSequenceRecord.ChrAsInt(f.getSequenceName()));
				f.getSplits();
				try {
					if (bedForSeq != null && !bedForSeq.isEmpty()){
						// Update returns a lazy stream; collecting it here is what opens readers
						// and computes depths for this chromosome.
						List<Coverage> temp = Update(bedForSeq.stream(), f, samples).collect(Collectors.toList());
						beds.put(ChromosomeArmSequenceRecord.ChrAsInt(f.getSequenceName()), temp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// Chromosomes run in parallel, which is why beds is a ConcurrentMap written back one key
		// per chromosome.
		this.sequences.stream().parallel().forEach(collectBeds);
		// The reduce appends every list into the first one, so that list inside beds ends up
		// holding all intervals, ordered by the map's value iteration.
		Optional<List<Coverage>> coll = beds.values().stream().reduce((a,b)-> {a.addAll(b); return a;});
		if(coll.isPresent()){
			return coll.get().stream();
		}
		else
			return null;
	}

	/**
	 * Same steps as StreamDesign, but each interval keeps its raw per-source depths with no
	 * normalization.
	 */
	public Stream<Coverage> StreamUnNormalized(String[] ref, String[] samples) {
		this.sequences = getResolvedDictionary(ref[0], samples[0], this.cytoband).collect(Collectors.toList());
		this.bamReaderPool = new BamReaderPool(100, ref[0], Arrays.asList(samples));
		this.numRefrences = samples.length;
		try {
			 beds = Files.lines(design).skip(2).sequential().map(coverageMapper).
					 filter(t->(!t.isBad())).sorted().collect(Collectors.groupingByConcurrent(Coverage::getChrInt));
		} catch (IOException e) {
			e.printStackTrace();
		}
		java.util.function.Consumer<ChromosomeArmSequenceRecord> collectBeds = f ->{
			System.out.println(f.getSequenceName());
			if(beds.containsKey(ChromosomeArmSequenceRecord.ChrAsInt(f.getSequenceName()))){
				List<Coverage> bedForSeq = beds.get(ChromosomeArmSequenceRecord.ChrAsInt(f.getSequenceName()));
				f.getSplits();
				try {
					if (bedForSeq != null && !bedForSeq.isEmpty()){
						List<Coverage> temp = UpdateUnNormalized(bedForSeq.stream(), f, samples).collect(Collectors.toList());
						beds.put(ChromosomeArmSequenceRecord.ChrAsInt(f.getSequenceName()), temp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		this.sequences.stream().parallel().forEach(collectBeds);
		Optional<List<Coverage>> coll = beds.values().stream().reduce((a,b)-> {a.addAll(b); return a;});
		if(coll.isPresent()){
			return coll.get().stream();
		}
		else
			return null;
	}
	/**
	 * Turns one tab-separated design line into an interval with start in column 2 and end in
	 * column 3; a line with fewer than three columns, such as a blank one, becomes a bad interval.
	 */
	protected Function<String, Coverage> coverageMapper = t->{
		String[] f = t.split("\t");
		// Columns 2 and 3 are parsed as integers, so a non-numeric coordinate throws
		// NumberFormatException from either branch.
		if (f!=null && f.length >2)
			if (numRefrences ==0)
				return new Coverage(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			else
				try {
					// One slot per sample plus slot 0; for example, two samples give a
					// PooledCoverage with three depth slots.
					return new PooledCoverage(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), numRefrences+1);
				} catch (Exception e) {
					e.printStackTrace();
					return new Coverage(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
				}
		else
			return new Coverage();
	};
	protected double[] sample_refDepths; 
	
	/**
	 * Maps each interval to one measured at indices 0 through the pool's getNumReferences(), then
	 * hands the lazy stream to Normalize. Index i above 0 reads samples[i-1], so
	 * getNumReferences() must not exceed samples.length, and the local depth array has
	 * numRefrences+1 slots.
	 */
	protected Stream<Coverage> Update(Stream<Coverage> coverages, ChromosomeArmSequenceRecord seqRec, String[] samples) throws IOException{
		int[] splits = seqRec.getSplits();
		return Normalize(coverages.map(f-> {
			String Chromosome = f.getChromosome();
			int Start = f.getChromStart();
			int End  = f.getChromEnd();
			List<ConcurrentHashMap<Long, Float>> sample_startzygosityMaps = new ArrayList<>();
			List<ConcurrentHashMap<Long, Float>> other_startzygosityMaps = new ArrayList<>();
			long minSize = 0, totalSize = 0;
			int numRef = bamReaderPool.getNumReferences();
			double[] sample_refDepths = new double[this.numRefrences+1];
			IntConsumer temp = new IntConsumer() {

				@Override
				public void accept(int value) {
					// Reads count only when mapped, with a mapped mate and mapping quality above
					// 0.
					Predicate<SAMRecord> filt1 = r -> !r.getReadUnmappedFlag();
					Predicate<SAMRecord> filt2 = r -> ((r.getIntegerAttribute(SAMTag.H0.name())==null) || r.getIntegerAttribute(SAMTag.H0.name())>1);
					Predicate<SAMRecord> filt3 = r -> (r.getMappingQuality()>0);
					Predicate<SAMRecord> filt = filt1.and(r -> !r.getMateUnmappedFlag()).and(filt3);
					if (value==0){
						long percentMinReadSize = 0;
						SamReader rdr = bamReaderPool.getReader(true, null);
						SAMRecordIterator iter = rdr.queryOverlapping(Chromosome, Start, End);
						Stream<SAMRecord> filteredRecords = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, Spliterator.CONCURRENT), true).filter(filt).parallel();
						// With no samples the index-0 depth goes straight onto the interval;
						// otherwise it goes into the local array.
						if (numRefrences ==0)
								f.setAvgReadDepth(CoverageAnalysis.computeAverageReadDepths(f, filteredRecords, value));
						else
							sample_refDepths[value] = CoverageAnalysis.computeAverageReadDepths(f, filteredRecords, value);
						// The iterator is closed before the reader returns to the pool because a
						// htsjdk SamReader allows one open iterator at a time, so a reused reader
						// would otherwise fail on its next query.
						iter.close();
						try {
							bamReaderPool.closeReader(rdr, true, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						SamReader rdr = bamReaderPool.getReader(false, samples[value-1]);
						SAMRecordIterator iter = rdr.queryOverlapping(Chromosome, Start, End);
						Stream<SAMRecord> filteredRecords = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, Spliterator.CONCURRENT), true).filter(filt).parallel();
						sample_refDepths[value] = CoverageAnalysis.computeAverageReadDepths(f, filteredRecords, value);
						iter.close();
						try {
							bamReaderPool.closeReader(rdr, false, samples[value-1]);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					// After each index the count is set to the array length, numRefrences+1.
					if (numRefrences !=0)
						((PooledCoverage)f).setCurrentNumSamples(sample_refDepths.length);
				}
			};         	
			IntStream.rangeClosed(0, numRef).sequential().forEach(temp);
			return f;                

		}));
	}
	/**
	 * Same measurement as Update, but the filled array is attached to each PooledCoverage and no
	 * normalization follows. With two samples the array has three slots: index 0 from
	 * getReader(true, null), and indices 1 and 2 from samples[0] and samples[1].
	 */
	private Stream<Coverage> UpdateUnNormalized(Stream<Coverage> coverages, ChromosomeArmSequenceRecord seqRec, String[] samples) throws IOException{
		int[] splits = seqRec.getSplits();
		return coverages.map(f-> {
			String Chromosome = f.getChromosome();
			int Start = f.getChromStart();
			int End  = f.getChromEnd();
			List<ConcurrentHashMap<Long, Float>> sample_startzygosityMaps = new ArrayList<>();
			List<ConcurrentHashMap<Long, Float>> other_startzygosityMaps = new ArrayList<>();
			long minSize = 0, totalSize = 0;
			int numRef = bamReaderPool.getNumReferences();
			double[] sample_refDepths = new double[this.numRefrences+1];
			IntConsumer temp = new IntConsumer() {

				@Override
				public void accept(int value) {
					Predicate<SAMRecord> filt1 = r -> !r.getReadUnmappedFlag();
					Predicate<SAMRecord> filt2 = r -> ((r.getIntegerAttribute(SAMTag.H0.name())==null) || r.getIntegerAttribute(SAMTag.H0.name())>1);
					Predicate<SAMRecord> filt3 = r -> (r.getMappingQuality()>0);
					Predicate<SAMRecord> filt = filt1.and(r -> !r.getMateUnmappedFlag()).and(filt3);
					if (value==0){
						long percentMinReadSize = 0;
						SamReader rdr = bamReaderPool.getReader(true, null);
						SAMRecordIterator iter = rdr.queryOverlapping(Chromosome, Start, End);
						Stream<SAMRecord> filteredRecords = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, Spliterator.CONCURRENT), true).filter(filt).parallel();
						if (numRefrences ==0)
								f.setAvgReadDepth(CoverageAnalysis.computeAverageReadDepths(f, filteredRecords, value));
						else
							sample_refDepths[value] = CoverageAnalysis.computeAverageReadDepths(f, filteredRecords, value);
						iter.close();
						try {
							bamReaderPool.closeReader(rdr, true, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						SamReader rdr = bamReaderPool.getReader(false, samples[value-1]);
						SAMRecordIterator iter = rdr.queryOverlapping(Chromosome, Start, End);
						Stream<SAMRecord> filteredRecords = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, Spliterator.CONCURRENT), true).filter(filt).parallel();
						sample_refDepths[value] = CoverageAnalysis.computeAverageReadDepths(f, filteredRecords, value);
						iter.close();
						try {
							bamReaderPool.closeReader(rdr, false, samples[value-1]);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}
			};         	
			// Unlike Update, this runs the indices in parallel, into this interval's own array.
			IntStream.rangeClosed(0, numRef).parallel().forEach(temp);
			// With no samples the interval already carries its depth from index 0.
			if (numRefrences ==0)
				return f;
			else{
				((PooledCoverage) f).setAverageReadDepths(sample_refDepths);
				((PooledCoverage) f).setCurrentNumSamples(sample_refDepths.length);
				return f;
				}
		});
	}	
	/**
	 * Single-source intervals go to CoverageAnalysis; pooled ones go to PooledCoverageAnalysis
	 * along with the sample count.
	 */
	@Override
	public Stream<Coverage> Normalize(Stream<Coverage> coverages) {
		if(numRefrences == 0)
			return CoverageAnalysis.computeNormalizedReadDepth(coverages);
		else 
			return PooledCoverageAnalysis.computeNormalizedReadDepth(coverages, numRefrences);
	}
	/**
	 * Keeps the reference header's sequence order, dropping names absent from the other file's
	 * dictionary or lacking splits. Both files are opened only for their headers, leniently
	 * validated with CRC checks on, and closed before the stream is returned.
	 */
	public static Stream<ChromosomeArmSequenceRecord> getResolvedDictionary(String ref, String other, Path cytoBand){
		SamReaderFactory factory = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS).validationStringency(ValidationStringency.LENIENT);
		SamReader refHdr = factory.open(new File(ref));
		SamReader othHdr = factory.open(new File(other));
		List<SAMSequenceRecord> ordered = refHdr.getFileHeader().getSequenceDictionary().getSequences();
		SAMSequenceDictionary othDict = othHdr.getFileHeader().getSequenceDictionary();
		Predicate<SAMSequenceRecord> filter = s -> othDict.getSequenceIndex(s.getSequenceName()) != -1;
		// Because getPqArmHg19 returns the cache once it is filled, the cytoband path of any later
		// call is ignored.
		DesignStreamer.pqArmHg19 = getPqArmHg19(cytoBand);
		Stream.Builder<ChromosomeArmSequenceRecord> out = Stream.<ChromosomeArmSequenceRecord> builder();
		Consumer<SAMSequenceRecord> collector = l ->{
			if (DesignStreamer.pqArmHg19.containsKey(l.getSequenceName())){
				int[] tempSplits = DesignStreamer.pqArmHg19.get(l.getSequenceName());
				out.add(new ChromosomeArmSequenceRecord(l, tempSplits));
				
			}
		};
		ordered.stream().filter(filter).forEach(collector);
		try {
			refHdr.close();
			othHdr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.build();
	}
	
	/**
	 * Parses a tab-separated cytoband file, skipping its first line, into the static cache. It
	 * runs only while the cache is empty, so a failed read leaves the cache empty and the next
	 * call retries.
	 */
	public static ConcurrentHashMap<String, int[]> getPqArmHg19(Path cytoBand){
		if (pqArmHg19.isEmpty()){
			// centromere ("acen") bands mark the boundary between the p and q arms
			java.util.function.Predicate<? super String> filter = t ->{
				String[] f = t.split("\t");
				if (f!=null && f.length > 0 && f[f.length-1].equalsIgnoreCase("acen"))
					return true;
				else
					return false;
			};
			Function<? super String, ? extends String> groupBy = t -> t.split("\t")[0];
			ConcurrentMap<String, List<String>> tempBand;
			try {
				tempBand = Files.lines(cytoBand).skip(1).collect(Collectors.groupingByConcurrent(groupBy));
				Consumer<String> collect = f ->{
					List<String> chrLines = tempBand.get(f);
					// Chromosome end is column 3 of the last line grouped under that name.
					int end = Integer.parseInt(chrLines.get(chrLines.size()-1).split("\t")[2]);
					List<String> chrLines2 = chrLines.stream().filter(filter).collect(Collectors.toList());
					// Only chromosomes with exactly two centromere bands get splits; for example,
					// bands 100-110 and 110-120 with a last band ending at 250 give {0, 100, 120,
					// 250}. Other chromosomes stay absent, and getResolvedDictionary drops them.
					if (chrLines2.size()==2){
						// A fresh array per chromosome keeps map entries from sharing one array
						// through the static field.
						splits = new int[]{0 ,0 ,0 , 0};
						splits[1] = Integer.parseInt(chrLines2.get(0).split("\t")[1]);
						splits[2] = Integer.parseInt(chrLines2.get(1).split("\t")[2]);
						splits[3] = end;
						pqArmHg19.put(chrLines2.get(0).split("\t")[0], splits);
					}
				};
				tempBand.keySet().forEach(collect );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			return pqArmHg19;
	}

	/**
	 * Lets a caller preload splits so no cytoband file is read; null is ignored.
	 */
	public static void setPqArmHg19(ConcurrentHashMap<String, int[]> pqArmHg19) {
		if (pqArmHg19 != null)
			DesignStreamer.pqArmHg19 = pqArmHg19;
	}

	/**
	 * Arguments are design file, cytoband file, reference BAM and sample BAM, in that order.
	 */
	public static void main(String[] args){
		String[] ref = new String[]{args[2]};
		String[] samples = new String[]{args[3]};
		DesignStreamer streamer = new DesignStreamer(args[0], 0, Paths.get(args[1]));
		Stream<Coverage> res = streamer.StreamDesign(ref, samples);
		// Log ratios of the measured intervals become regions, sorted before being split by
		// chromosome index.
		List<Region> regs = PooledCoverageAnalysis.computeLogRatio(res).map(BreakPointLocator.CoverageRegionMapper).collect(Collectors.toList());
		regs.sort(BreakPointLocator.RegionComparator);
		List<Region> aberrations = new ArrayList<>();
		IntConsumer consumer = a ->{
			List<Region> chromWiseRegions = regs.stream().filter(c -> (c.getChromIndex() == a)).collect(Collectors.toList());
			BreakPointLocator predictor = new BreakPointLocator(0.5, 1, 6);
			predictor.setRegions(chromWiseRegions);
			predictor.setChr(a);
			predictor.runCopyNumber();
			aberrations.addAll(predictor.getAberrations()); 
		};
		// Only chromosome indices 1 through 22 are searched; regions with any other index are
		// never reported.
		IntStream.range(1, 23).forEach(consumer);
		for (Region r : aberrations){
			System.out.println(r.toString());
		}
		int b = 1;
	}
	
	/**
	 * Converts the paths to absolute strings; only the first reference path is used downstream.
	 */
	public Stream<Coverage> StreamDesign(List<Path> refBams, List<Path> sampleBams) {
		String[] ref = new String[refBams.size()];
		String[] samples = new String[sampleBams.size()];
		IntStream.range(0, refBams.size()).forEach(i->ref[i] = refBams.get(i).toAbsolutePath().toString());
		IntStream.range(0, sampleBams.size()).forEach(i->samples[i] = sampleBams.get(i).toAbsolutePath().toString());
		return StreamDesign(ref, samples);
	}

	public int getMode() {
		return Mode;
	} 
}
