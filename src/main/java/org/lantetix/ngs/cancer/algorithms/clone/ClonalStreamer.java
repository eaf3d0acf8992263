/*
 * Builds per-interval sample and normal coverage from BAM reads, then assigns copy-number states.
 * StreamLocal reads the design file into ClonalCoverage rows grouped by chromosome index and
 * processes each resolved chromosome in parallel. Update queries both BAMs for each row to get
 * read depth and median BAF, and NormalizeClone then normalizes each side's depth and pairs the
 * two sides again. The shared map clonalbeds has each chromosome's list replaced by its updated
 * rows. mapToCN fits a three-state model on log ratio and BAF and stores each row's state as its
 * CN, and main chains these steps with log-ratio output and segmentation.
 */
package org.lantetix.ngs.cancer.algorithms.clone;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.jet.math.tdouble.DoubleFunctions;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMTag;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.lantetix.ngs.cancer.algorithms.BamReaderPool;
import org.lantetix.ngs.cancer.algorithms.ChromosomeArmSequenceRecord;
import org.lantetix.ngs.cancer.algorithms.Coverage;
import org.lantetix.ngs.cancer.algorithms.DesignStreamer;
import org.lantetix.ngs.cancer.algorithms.ReferenceSequence;
import org.lantetix.ngs.cancer.algorithms.models.HMMfitEM;
import org.lantetix.ngs.cancer.algorithms.models.HMMmap;

public class ClonalStreamer extends DesignStreamer implements  Serializable 
{

	private static final long serialVersionUID = -7244527155492697348L;
	
	private ReferenceSequence refSeq = null;
	/**
	 * Optional file that receives every BAF line from both BAMs; null turns that output off.
	 */
	private Path bafOP = null;

	/**
	 * Takes chromosome, start and end from the first three tab-separated columns and builds a
	 * sample and a normal coverage, both empty, over that interval. Fewer than three columns or a
	 * non-numeric position marks the row bad instead of throwing. Example: "chr1\t100\t200" gives
	 * both coverages on chr1:100-200.
	 */
	protected Function<String,ClonalCoverage> clonalMapper = (line) -> {

		String[] splits = line.split("\t");
		ClonalCoverage clonalCov = new ClonalCoverage();

		if(splits != null && splits.length > 2)
		{
			try 
			{
				Coverage sample = new Coverage(splits[0], Integer.parseInt(splits[1]), Integer.parseInt(splits[2]));
				Coverage normal = new Coverage(splits[0], Integer.parseInt(splits[1]), Integer.parseInt(splits[2]));

				clonalCov.setSampleCoverage(sample);
				clonalCov.setNormalCoverage(normal);
			} 
			catch (Exception e) 
			{
				clonalCov.setBad(true);
				e.printStackTrace();
			}

		}
		else
		{
			clonalCov.setBad(true);
		}

		return clonalCov;

	};

	/**
	 * Design rows keyed by chromosome index; StreamLocal replaces each key's list with the updated
	 * rows.
	 */
	private ConcurrentMap<Integer, List<ClonalCoverage>> clonalbeds = new ConcurrentHashMap<Integer, List<ClonalCoverage>>();
 
	private Path lrOutput = null;
	
	private HMMfitEM hmmfit;

	public ClonalStreamer(String design, int mode, Path cytoband, ReferenceSequence refSeq, File bafOutput) 
	{
		super(design, mode, cytoband);
		this.refSeq = refSeq;
		if(bafOutput != null)
		{
			this.bafOP = bafOutput.toPath();
			try {
				// createFile fails if the file already exists; the error is only printed, and
				// later appends still go to the existing file.
				Files.createFile(bafOP);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The fitter used by mapToCN is created only in mode 0.
		if(this.getMode() == 0)
		{
			hmmfit = new HMMfitEM();
		}
	}

	public Path getLrOutput() {
		return lrOutput;
	}

	public void setLrOutput(Path lrOutput) {
		this.lrOutput = lrOutput;
	}

	public ConcurrentMap<Integer, List<ClonalCoverage>> getClonalbeds() {
		return clonalbeds;
	}

	public void setClonalbeds(ConcurrentMap<Integer, List<ClonalCoverage>> clonalbeds) {
		this.clonalbeds = clonalbeds;
	}

	public Stream<ClonalCoverage> CloneStream(String sample, String normal)
	{
		Stream<ClonalCoverage> res = null;
		switch (this.getMode()) 
		{
		case 0:
			res =  StreamLocal(sample, normal);
			break;
		case 1:
			StreamDistributed(sample, normal);
		default:
			res = this.StreamLocal(sample, normal);
			break;
		}
		
		return res;
	}

	private Stream<ClonalCoverage> StreamDistributed(String sample, String normal) {
		
		return null;
	}

	private Stream<ClonalCoverage> StreamLocal(String sample, String normal) 
	{
		// Chromosome records resolved from both BAMs and the cytoband; the consumer below walks
		// these.
		this.sequences = this.getResolvedDictionary(sample, normal, this.cytoband).collect(Collectors.toList());
		this.bamReaderPool = new BamReaderPool(100, sample, Arrays.asList(normal));
		
		// One normal BAM, so Update sizes its depth array with two slots.
		this.numRefrences = 1;
		try (Stream<String> designLines = Files.lines(this.design)) {
			// Skips two header lines, drops bad rows, sorts, and groups the rows by chromosome
			// index.
			clonalbeds= designLines
					.skip(2)
					.sequential()
					.map(this.clonalMapper)
					.filter((m) -> !m.isBad())
					.sorted()
					.collect(Collectors.groupingByConcurrent(ClonalCoverage::getChrInt));
			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		
		Consumer<ChromosomeArmSequenceRecord> consumer = (r) -> {
			System.out.println(r.getSequenceName());
			// Chromosomes with no design rows are skipped.
			if(clonalbeds.containsKey(ChromosomeArmSequenceRecord.ChrAsInt(r.getSequenceName())))
			{
				List<ClonalCoverage> covs =  clonalbeds.get(ChromosomeArmSequenceRecord.ChrAsInt(r.getSequenceName()));
				r.getSplits();
				try {

					if(covs  != null && !covs.isEmpty())
					{
						List<ClonalCoverage> updatedcovs = Update(covs.stream(), r, normal).collect(Collectors.toList());
						clonalbeds.put(ChromosomeArmSequenceRecord.ChrAsInt(r.getSequenceName()), updatedcovs);
					}


				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		this.sequences.stream().parallel().forEach(consumer);
		
		// Appends every per-chromosome list into the first one; an empty map gives no value and
		// the method returns null.
		Optional<List<ClonalCoverage>> res = clonalbeds.values()
												.stream()
												.reduce((v1, v2) -> { v1.addAll(v2); return v1; });
		
		if(res.isPresent())
		return res.get().stream();
		else return null;

	}

	public Stream<ClonalCoverage> mapToCN(Stream<ClonalCoverage> logs) {
		
		
		// Collected into a list so the rows can be filtered and indexed when states are written
		// back.
		List<ClonalCoverage> data = logs.sequential().collect(Collectors.toList());
		
		// A row whose log ratio or median BAF is NaN is left out of the fit and out of the
		// returned stream.
		Predicate<ClonalCoverage> cnv = (c)-> {
			return !Arrays.stream(c.getLRAndBAF())
          		   .filter((v) -> Double.isNaN(v))
          		   .findAny()
          		   .isPresent();
		};
			
			Function<List<ClonalCoverage>, Stream<ClonalCoverage>> mapper = (l) -> {
				
				double[][] lrs = l.stream()
								 .sequential()
								 .map((v) -> v.getLRAndBAF())
			          		     .toArray((n)->new double[n][]);
			          		     
				// The calls run in this order: set data, set three clusters, init, k-means start,
				// Gaussian mixture fit, then EM; the fitted model then builds the HMMmap.
				hmmfit.setData(lrs);
				hmmfit.setNumClusters(3);
				hmmfit.init();
				hmmfit.kmeansInit();
				hmmfit.mixGaussFit();
				hmmfit.emAlgo();
				hmmfit.printModel();
				HMMmap hmm = new HMMmap(hmmfit.getModel().getA(), hmmfit.getModel().getPi(), hmmfit.getModel().getMu(), hmmfit.getModel().getSigma(), hmmfit.getData());
				
				// The soft evidence is exponentiated before decoding; the path has one entry per
				// row of l, so entry i becomes the CN of row i.
				DoubleMatrix2D soft = hmm.softEvidence();
				soft.assign(DoubleFunctions.exp);
				DoubleMatrix1D path = hmm.viteri_path(soft);
				
				IntStream.range(0, l.size())
						 .forEach((i) -> {
							 l.get(i).setCN(path.get(i));
						 });
														
				return l.stream();
			};
			
			
			 return mapper.apply(data.stream().sequential().filter(cnv).collect(Collectors.toList()));
		
	}

	protected Stream<ClonalCoverage> Update(Stream<ClonalCoverage> stream, ChromosomeArmSequenceRecord record, String normalBam) throws IOException 
	{

		record.getSplits();

		// The map is lazy: no BAM is read until NormalizeClone consumes the stream.
		Stream<ClonalCoverage> localRes =	stream.map((cobj) -> {
			String chr = cobj.getChromosome();
			int start = cobj.getChromStart();
			// Example: a row 100-200 is queried over 101 to 201 and its reference bases are
			// fetched over 100 to 201.
			int end = cobj.getChromEnd() + 1;
			java.util.List<SamReader> normReaders = new ArrayList<SamReader>();
			java.util.List<String> bamfilenames = new ArrayList<String>();

			long refReadCount = 0;
			long regionLength = 0;
			// With index 1, rangeClosed(0, index) runs the accumulator twice: 0 for the sample
			// BAM, 1 for the normal.
			int index = 1;

			sample_refDepths = new double[numRefrences+1];

			// i == 0 reads the sample BAM, otherwise the normal BAM
			IntConsumer accumulator = (i) -> {

				Predicate<SAMRecord> findVal = (SAMRecord r) -> { return !r.getReadUnmappedFlag();};
				Predicate<SAMRecord> mp = (SAMRecord r) ->  { return (r.getIntegerAttribute(SAMTag.H0.name()) == null|| r.getIntegerAttribute(SAMTag.H0.name()) > 1); };
				Predicate<SAMRecord> mq = (SAMRecord r) ->  { return (r.getMappingQuality() > 0); };

				// Reads kept are mapped, have a mapped mate, and have mapping quality above zero.
				findVal = findVal.and((SAMRecord r) ->  { return !r.getMateUnmappedFlag();}).and(mq);

				byte[] refBases = null;
				try {
					refBases = refSeq.getSequenceUpperCase(cobj.getChromosome(), cobj.getChromStart(), cobj.getChromEnd() + 1);
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				if(i == 0)
				{
					long localReadCount = 0;
					SamReader reader = bamReaderPool.getReader(true, null);

					final SAMRecordIterator samRecItr = reader.queryOverlapping(chr, start + 1, end);

					Stream<SAMRecord> itrstream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(samRecItr, 4096), true);

					Stream<SAMRecord> filteredStream = itrstream.filter(findVal).parallel();

					Coverage sampleCov = ClonalAnalysis.generateCoverage(cobj.getSampleCoverage(), filteredStream, refBases);

					// Average depth is total read count over interval length, e.g. 5000 reads over
					// 250 bases gives 20.0.
					sampleCov.setAvgReadDepth((double)sampleCov.getTotalReadCnt() / (double)sampleCov.getCoverageIntervalLength());

					if(bafOP != null)
					{
						double median = 0;

						// Each BAF line is appended to the shared file; the median is computed
						// with the same arguments whether or not the file is set.
						sampleCov.getBAFAll(0D, 1D, 10).forEach((l) -> {
							try {
								Files.write(bafOP, l.getBytes(), StandardOpenOption.APPEND);
							} catch(Exception e)
							{
								e.printStackTrace();
							}
						});;

						sampleCov.computeMedianBAF(0D, 1D, 10);
					}
					else
					{
						sampleCov.computeMedianBAF(0D, 1D, 10);
					}

					// Replaces the placeholder sample; the interval check against the normal slot
					// still applies.
					cobj.setSampleCoverage(sampleCov);
					samRecItr.close();
					try {
						// The reader goes back to the pool after its iterator is closed.
						bamReaderPool.closeReader(reader, true, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					SamReader reader = bamReaderPool.getReader(false, normalBam);

					final SAMRecordIterator samRecItr = reader.queryOverlapping(chr, start + 1, end);

					Stream<SAMRecord> itrstream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(samRecItr, 4096), true);

					Stream<SAMRecord> filteredStream = itrstream.filter(findVal).parallel();

					Coverage refcov = ClonalAnalysis.generateCoverage(cobj.getNormalCoverage(), filteredStream, refBases);

					refcov.setAvgReadDepth((double)refcov.getTotalReadCnt() / (double)refcov.getCoverageIntervalLength());

					if(bafOP != null)
					{
						double median = 0;

						refcov.getBAFAll(0D, 1D, 10).forEach((l) -> {
							try {
								Files.write(bafOP, l.getBytes(), StandardOpenOption.APPEND);
							} catch(Exception e)
							{
								e.printStackTrace();
							}
						});;

						refcov.computeMedianBAF(0D, 1D, 10);

					}
					else
					{
						refcov.computeMedianBAF(0D, 1D, 10);
					}

					cobj.setNormalCoverage(refcov);
					samRecItr.close();
					try {
						bamReaderPool.closeReader(reader, false, normalBam);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};

			// Runs sequentially, so the sample is set before the normal and each setter checks
			// against the slot already filled.
			IntStream.rangeClosed(0, index).sequential().forEach(accumulator);

			return cobj;

		});

		// Normalization sees only this chromosome's rows, so depths are normalized within one
		// chromosome.
		return NormalizeClone(localRes);
	}

	public Stream<ClonalCoverage> NormalizeClone(Stream<ClonalCoverage> localRes) 
	{
		// Consumes the input once, splitting it into a sample stream and a normal stream in the
		// same order.
		Function<Stream<ClonalCoverage>, List<Stream<Coverage>>> map = (m) -> {
			Stream.Builder<Coverage> sampleBuilder = Stream.builder();
			Stream.Builder<Coverage> normalBuilder = Stream.builder();
			m.forEach( c -> {
				sampleBuilder.add(c.getSampleCoverage());
				normalBuilder.add(c.getNormalCoverage());
			});
			
			List<Stream<Coverage>> res = new ArrayList<>();
			
			res.add(ClonalAnalysis.computeNormalizedReadDepth(sampleBuilder.build()));
			res.add(ClonalAnalysis.computeNormalizedReadDepth(normalBuilder.build()));
			return res;
		};
		
		// Zips the two normalized streams back together by position into new ClonalCoverage
		// objects, so a log ratio or CN set earlier is not carried over. Pairing stops at the
		// shorter stream, and each pair must share an interval or the setter throws.
		BiFunction<Stream<Coverage>,Stream<Coverage>,Stream<ClonalCoverage>> reduce = (l, r)-> {
			Stream.Builder<ClonalCoverage> builder = Stream.builder();
			
			Iterator<Coverage> sampleItr = l.iterator();
			Iterator<Coverage> normalItr = r.iterator();
			
			while(sampleItr.hasNext() && normalItr.hasNext())
			{
				ClonalCoverage c = new ClonalCoverage();
				c.setSampleCoverage(sampleItr.next());
				c.setNormalCoverage(normalItr.next());
				builder.add(c);
			}
			return builder.build();
		};
	
		List<Stream<Coverage>> covs = map.apply(localRes);
		return reduce.apply(covs.get(0), covs.get(1));
	}

	public static void main(String[] args) {
		
		// Arguments: 0 design, 1 cytoband, 2 reference, 3 sample BAM, 4 normal BAM, 5 BAF output,
		// 6 log-ratio output.
		String[] bams = { args[3] };
		String[] rbams = { args[4] };
		
		
	
		ReferenceSequence refSeq = new ReferenceSequence(new File(args[2]));
		
		File baf = new File(args[5]);
		
		File logRatio = new File(args[6]);
	
		
		ClonalStreamer clonalStream = new ClonalStreamer(args[0], 0, Paths.get(args[1]), refSeq, baf);
		clonalStream.setLogRatioOutput(logRatio);
		Stream<ClonalCoverage> streamClonal = clonalStream.CloneStream(bams[0], rbams[0]);
		
	
	
		Predicate<ClonalCoverage> filter1 = (c)-> {
									return !Arrays.stream(c.getLRAndBAF())
								   .filter((v) -> Double.isNaN(v))
								   .findAny()
								   .isPresent();
		};
		
		// Log ratios are computed for every row and every row is written out, but only rows with
		// both values present go on to the model and segmentation.
		List<ClonalCoverage> all = ClonalAnalysis.computeLogRatio(streamClonal).sequential().collect(Collectors.toList());
		List<ClonalCoverage> logratios = clonalStream.mapToCN(all.stream()
		  		  							.sequential()
		  		  							.filter(filter1)).collect(Collectors.toList());
		all.forEach(c -> WriteLogRatios(c.toStringValues(), clonalStream.getLrOutput()));
		
		
		Segmenter lrinst = new Segmenter(logratios);
		ConcurrentHashMap<Integer, int[]> breakpointsByChr = new ConcurrentHashMap<Integer, int[]>();
		// Segments chromosomes 1 to 22 one at a time; each breakpoint is used as an index into
		// that chromosome's filtered rows to print where a segment starts.
		IntConsumer intconsumer = (chr) -> {
			Segmenter lrinst2 = new Segmenter(lrinst, chr);
			try
			{
			int[] breakpoints = lrinst2.Segment();
			if (breakpoints != null) breakpointsByChr.put(chr, breakpoints);
			List<ClonalCoverage> chrCovs = logratios.stream().filter(c -> c.getChrInt() == chr).collect(Collectors.toList());
			if (breakpoints != null) for (int b : breakpoints) System.out.println("segment from " + chrCovs.get(b));
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		};
		
		IntStream.range(1, 23).forEach(intconsumer);
		System.out.println(breakpointsByChr.size());
		
		
		
		
		
		System.out.println("done");
	}

	private void setLogRatioOutput(File logRatioFile) 
	{
	
		// A null file leaves lrOutput null.
		if(logRatioFile != null)
		{
			this.lrOutput = logRatioFile.toPath();
			try {
				Files.createFile(lrOutput);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Only APPEND is given, so the file must already exist; any write error is printed and the
	 * line is dropped.
	 */
	public static void WriteLogRatios(String l, Path op) 
	{
		try {
			Files.write(op, l.getBytes(), StandardOpenOption.APPEND);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
