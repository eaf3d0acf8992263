/*
 * Samples tumor/normal loci and fits a clone fraction (alpha) on them, then calls every covered
 * locus in the full files. Sampling keeps loci where the tumor shows enough non-reference bases
 * and the normal at most one, and may also write the reads behind those loci to sampled BAM files.
 * Alpha is fitted with a GraphicalModel on the first loci of the sorted sample. Each locus that
 * passes the calling thresholds is scored and written to somatic, LOH or germline tab-separated
 * files. Run fixes the order of these steps. The steps pass settings and results through static
 * fields of Params and Param, and both passes pair tumor and normal pileups by position within
 * each contig.
 */
package org.lantetix.parallelization;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMUtils;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequenceFileFactory;
import htsjdk.samtools.util.CloserUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.SamLocusIterator;
import htsjdk.samtools.util.StringUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.lantetix.ngs.cancer.algorithms.models.GraphicalModel;
import org.lantetix.ngs.cancer.algorithms.models.ModelFactory;
import org.lantetix.ngs.cancer.algorithms.paired.Filter;
import org.lantetix.ngs.cancer.algorithms.paired.LocusEvidence;
import org.lantetix.ngs.cancer.algorithms.paired.PairedRecord;
import org.lantetix.ngs.cancer.algorithms.paired.Param;
import org.lantetix.ngs.cancer.algorithms.xtended.Params;

/**
 * Every pipeline step is a static method that reads and writes static fields of Params and Param,
 * so two runs in one JVM would share that state.
 */
public class ABStreamParallization implements Parallelization<List<String>, List<LocusEvidence>> {

	private String design;
	private Params params;
	
	public ABStreamParallization(String design, Params params) {
		this.design = design;
		this.params = params;
	}

	public static void main(String[] ss) {
	}

	/**
	 * The order of steps matters. Read length must be known before Params.report, and depth
	 * statistics must exist before the coverage filter. Sorting must come before cutForAlpha, and
	 * Params.setAlpha and setGMatrix must run before callFinalVariants.
	 */
	@Override
	public void Run() {
		ArrayList instances = new ArrayList();
		SAMFileWriter tWriter = null;
		SAMFileWriter nWriter = null;
		// Downsample the input BAM file
		boolean okToUseExistingSampleBAM = false;
		// Existing sampled BAMs are reused only when recalculation is off and both files are
		// present; otherwise new writers are created and the reads are sampled again.
		if (!Params.recalculate)
			if (Params.SampledTumorBAM.exists() && Params.sampledNormalBAM.exists()) {
				okToUseExistingSampleBAM = true;
			}

		// If you have to generate the sampled BAM inputs
		if (!okToUseExistingSampleBAM) {
			// Record sampled locus from BAM to the output
			SAMFileWriterFactory.setDefaultCreateIndexWhileWriting(true);
			// With presorted set to false, the writer orders records by the header's sort order
			// itself, because reads are added locus by locus rather than in file order. The
			// default set just above also makes it build an index while writing.
			tWriter = new SAMFileWriterFactory().makeBAMWriter(Params.tumorHeader, false,
					Params.SampledTumorBAM);
			nWriter = new SAMFileWriterFactory().makeBAMWriter(Params.normalHeader, false,
					Params.sampledNormalBAM);
		}

		// Loop for all contigs in the sample sequence (Chromosomes)
		try {
			// When the files are reused, the writers stay null and the sampler reads the sampled
			// BAMs instead of the full inputs. Any failure during sampling stops the run as a
			// RuntimeException.
			SampleByDesignAndNormal(instances, tWriter, nWriter, okToUseExistingSampleBAM);
		} catch (Exception e1) {
			throw new RuntimeException("sampling failed", e1);
		}

		//estimate the readlength
		if (Params.readLength == -1) {
			// A read length of -1 is the marker for "not given", and it triggers an estimate from
			// the tumor input.
			try {
				estimateReadLength();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The report is written only after the read length has been settled, so it shows either
		// the given or the estimated value.
		Params.report();
		try {
			Params.reportFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		// compute depth statistics of the sampled loci; with -v this derives the coverage band,
		// and only the sampled loci inside it are kept
		calculteDepth(instances);
		((ArrayList<PairedRecord>) instances).removeIf(Params::outsideSamplingCoverage);
		double error = 0;

		// Get Likelihood and genotype for all of picked loci
		ArrayList<LocusEvidence> evidence = new ArrayList<LocusEvidence>();

		// Initial sorting of the evidence
		try {
			// The sort is descending by PairedRecord's natural order, and that order decides which
			// loci cutForAlpha keeps for training.
			sortInitial(instances);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// cut the instance to fit alpha estimation
		ArrayList<PairedRecord> instanceForAlpha = cutForAlpha(instances);

		// estimate alpha from the instance for estimation
		double alpha = calculateAlpha(instanceForAlpha);
		Params.setAlpha(alpha);
		// With onlyAlpha set, the run stops after storing alpha, so no model is built for calling
		// and no result files are written.
		if (Params.onlyAlpha)
			return;

		// The transition matrix is taken from the model and stored in Params before calling
		// starts.
		GraphicalModel model = (GraphicalModel) ModelFactory.getModel("PG");
		float[][] G = model.getEstimatedTransitionMatrix();
		Params.setGMatrix(G);
		try {
			// Calling reads the full tumor and normal files again rather than the sampled ones,
			// and writes the three result files.
			callFinalVariants(model);
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	/**
	 * The average length of up to the first 10000 tumor records is cast to int, so it is
	 * truncated. For example, lengths 150 and 151 give 150.5, which becomes 150. If the file has
	 * no records, getAsDouble throws NoSuchElementException, which Run does not catch.
	 */
	private static void estimateReadLength() throws IOException {
		// estimate readlength
		SamReader samReader = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT).open(Params.tumorSampleFile);
		Params.readLength = (int) samReader.iterator().stream().limit(10000).map(r -> r.getReadLength())
				.mapToDouble(ri -> ri).average().getAsDouble();
		samReader.close();

	}

	private static void sortInitial(ArrayList<PairedRecord> prList) throws IOException {
		// Collections.reverseOrder relies on PairedRecord's compareTo, so every element must be
		// comparable to every other.
		Collections.sort(prList, Collections.reverseOrder());

		int i = 1;
		for (PairedRecord item : prList) {
			i++;
		}

	}

	/**
	 * Gathers six per-locus vectors from each record: tumor and normal boolean, error and mapping
	 * error vectors. They are stacked into jagged arrays whose row i belongs to the i-th locus.
	 * The model then fits alpha on them. Param.minBAFAlphaTrained must already have been set by
	 * cutForAlpha, because it goes into the model's constructor.
	 */
	private static double calculateAlpha(ArrayList<PairedRecord> instanceForEstimation) {

		System.out.print("Calculating initial clone fraction...");
		// The iteration follows list order, so row order in every array matches the sorted
		// training list.
		Iterator<PairedRecord> iter = instanceForEstimation.iterator();
		ArrayList<boolean[]> tBV = new ArrayList<boolean[]>();
		ArrayList<boolean[]> nBV = new ArrayList<boolean[]>();
		ArrayList<float[]> tQV = new ArrayList<float[]>();
		ArrayList<float[]> nQV = new ArrayList<float[]>();
		ArrayList<float[]> tMV = new ArrayList<float[]>();
		ArrayList<float[]> nMV = new ArrayList<float[]>();

		int v = 0;
		while (iter.hasNext()) {
			PairedRecord pr = iter.next();

			int i = Param.minimalMappingQualityForSamplingPhred;
			int j = Param.minimalBaseCallQualityForSamplingPhred;

			// Add boolean vectors
			tBV.add(pr.getTBooleanVector());
			tQV.add(pr.getTErrorVector());
			tMV.add(pr.getTMappingErrorVector());
			nBV.add(pr.getNBooleanVector());
			nQV.add(pr.getNErrorVector());
			nMV.add(pr.getNMappingErrorVector());
			v++;

		}

		// The arrays are sized exactly to the count, so each toArray call fills the given array in
		// place instead of allocating a new one.
		boolean[][] tumorBV = new boolean[v][];
		float[][] tumorQV = new float[v][];
		float[][] tumorMV = new float[v][];
		boolean[][] normalBV = new boolean[v][];
		float[][] normalQV = new float[v][];
		float[][] normalMV = new float[v][];

		tBV.toArray(tumorBV);
		nBV.toArray(normalBV);
		tQV.toArray(tumorQV);
		nQV.toArray(normalQV);
		tMV.toArray(tumorMV);
		nMV.toArray(normalMV);
		System.out.println(" with " + String.valueOf(v) + " positions.");

		// Initialize model and set data
		GraphicalModel Model = new GraphicalModel(tumorBV.length, Param.minBAFAlphaTrained);
		// Read length and allowed edit distance come from Param; the three numeric arguments are
		// fixed values passed straight to the model.
		Model.setData(Param.readLength, Param.editDistanceAllowed, 0.0f, 0.001f, 0.00001f);
		Model.present(tumorBV, tumorQV, tumorMV, normalBV, normalQV, normalMV);
		if (Param.printLikelihoods)
			Model.printLikelihoodsForDebug();
		// The model needs estimate to run after present; otherwise there is no estimated alpha to
		// read back.
		Model.estimate();

		String debugInfo = "alpha=" + String.valueOf(Model.getEstimatedAlpha());
		System.out.println(debugInfo);
		return Model.getEstimatedAlpha();
	}

	/**
	 * Keeps the first Param.maxAlphaPoint records of the sorted list and stores the tumor BAF of
	 * the last kept record as Param.minBAFAlphaTrained. For example, with maxAlphaPoint 3 and BAFs
	 * 0.9, 0.7, 0.5, 0.4 in list order, the first three are kept and 0.5 is stored. An empty list,
	 * or a limit of zero or less, returns nothing and stores -1.
	 */
	private static ArrayList<PairedRecord> cutForAlpha(ArrayList<PairedRecord> prList) {
		ArrayList<PairedRecord> filteredList = new ArrayList<PairedRecord>();

		int i = 0;
		int j = 0;
		double prevBAF = -1;
		for (i = 0; i < prList.size(); i++) {
			PairedRecord nextPr = prList.get(i);
			double nextBAF = nextPr.getTumorBAF();
			// Checking the limit before adding caps the result at exactly maxAlphaPoint records.
			if (j >= Param.maxAlphaPoint)
				break;
			filteredList.add(nextPr);
			j++;
			prevBAF = nextBAF;
		}
		System.out.println(String.valueOf(prevBAF) + " (" + String.valueOf(filteredList.size()) + ")");
		// The training threshold is written into shared static state, where calculateAlpha reads
		// it for the model's constructor.
		Param.minBAFAlphaTrained = prevBAF;
		return filteredList;
	}

	@Override
	public List<LocusEvidence> map(List<String> t) {
		return null;
	}

	@Override
	public List<LocusEvidence> reduce(List<LocusEvidence>... v) {
		return null;
	}
	
	/**
	 * Walks every contig of the tumor sequence dictionary in order and pairs tumor and normal
	 * pileups position by position. It keeps loci that pass the coverage and BAF checks and adds a
	 * PairedRecord for each to instances. When skipCollection is false, it also writes the
	 * supporting reads to the two writers. The reference must be an indexed FASTA, since it is
	 * cast to IndexedFastaSequenceFile.
	 */
	private static void SampleByDesignAndNormal(ArrayList<PairedRecord> instances, SAMFileWriter tWriter,
			SAMFileWriter nWriter, boolean skipCollection) throws Exception {
		// Open Reference File
		IndexedFastaSequenceFile indexedFastaSequenceFile = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory
				.getReferenceSequenceFile(Params.referenceFile);

		// Contigs come from the tumor dictionary; the normal dictionary is used only to skip
		// contigs the normal lacks.
		SAMSequenceDictionary tsequenceDictionary = Params.tumorHeader.getSequenceDictionary();
		SAMSequenceDictionary nsequenceDictionary = Params.normalHeader.getSequenceDictionary();

		// Open Sam reader
		SamReaderFactory samReaderFactory = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT);
 
	// Each contig opens its own fresh pair of readers, because a SamLocusIterator consumes its
	// reader. Every early return closes both readers first.
	Consumer<SAMSequenceRecord>	 cons = r ->		{

		// Open Sam reader
		SamReader nSamReader = null;
		SamReader tSamReader = null;
		// Use the previously sampled BAM files when they can be reused

		if (!skipCollection) {
			
			// With no usable sampled files, the full inputs are read and their selected reads go
			// to the writers.
			tSamReader = samReaderFactory.open(Params.tumorSampleFile);
			nSamReader = samReaderFactory.open(Params.normalSampleFile);
			
		} else {
			System.out.println("using sampled files");
			// The sampled BAMs are read in place of the full inputs, and nothing is written.
			tSamReader = samReaderFactory.open(Params.SampledTumorBAM);
			nSamReader = samReaderFactory.open(Params.sampledNormalBAM);
		}

			// Check existence of Sequence in normal
			String contigName = r.getSequenceName();
			int contigLength = r.getSequenceLength();
			// The contig is skipped when the normal has no sequence of that name.
			if (nsequenceDictionary.getSequenceIndex(contigName) == -1) {
				System.out.println("Warning: Normal sample does not have a contig " + contigName);
				CloserUtil.close(tSamReader);
				CloserUtil.close(nSamReader);
				return;
			}

			// Read locus
			System.out.print(contigName + ", ");
			// The whole contig's reference bases are loaded once. Positions from the locus
			// iterator are 1-based, so the base lookup below subtracts one.
			byte[] bases = indexedFastaSequenceFile.getSequence(contigName).getBases();

			// Set Interval
			IntervalList intervalForConstruction = new IntervalList(Params.tumorHeader);

			// In a targeted run, only the design intervals of this contig are scanned, and contigs
			// without intervals are skipped. Otherwise the interval spans 1 to the contig length.
			if (Params.isTargetedRun) {
				// Add bed intervals into intervalForConstruction
				if (Params.bedIntervals.containsKey(contigName) == false) {
					System.out.println("contig " + contigName + "does not exist in design file, skipping");
					CloserUtil.close(tSamReader);
					CloserUtil.close(nSamReader);
					return;
				}
				Consumer<Interval> c = t -> {intervalForConstruction.add(t);};
				// forEachOrdered adds the intervals in their stored order.
				Params.bedIntervals.get(contigName).stream().forEachOrdered(c );
			} else {
				// If the analysis target is whole genome, Get whole contig.

				Interval intv = new Interval(contigName, 1, contigLength);
				System.out.println("using the whole chromosme ");
				intervalForConstruction.add(intv);
			}

			// Make normal and tumor pileup inputs from the bam file
			SamLocusIterator tsli = new SamLocusIterator(tSamReader, intervalForConstruction, true);
			// Both iterators share the same interval list and are built with the index option set,
			// so the input BAMs need an index.
			SamLocusIterator nsli = new SamLocusIterator(nSamReader, intervalForConstruction, true);

			// skip if uncovered loci exists
			tsli.setEmitUncoveredLoci(false);
			// Uncovered loci are not emitted, so each side can skip positions independently; this
			// is why the positions must be re-aligned below.
			nsli.setEmitUncoveredLoci(false);

			Iterator<SamLocusIterator.LocusInfo> tLocusIter = tsli.iterator();
			Iterator<SamLocusIterator.LocusInfo> nLocusIter = nsli.iterator();
			// a read covering several sampled loci is written once; the sets keep only the written
			// reads that still reach the current locus
			Set<SAMRecord> tWritten = new HashSet<>();
			Set<SAMRecord> nWritten = new HashSet<>();

			// The loop ends as soon as either sample runs out of covered loci.
			while (tLocusIter.hasNext() && nLocusIter.hasNext()) {
				// Read the locusinfo from each file
				SamLocusIterator.LocusInfo tLocus = tLocusIter.next();
				SamLocusIterator.LocusInfo nLocus = nLocusIter.next();

				int tPos = tLocus.getPosition();
				int nPos = nLocus.getPosition();

				// Advance the lagging sample until both positions agree
				boolean exitFlag = false;
				// A merge step advances whichever side has the smaller position until both match.
				// For example, tumor 100 and normal 98 advance the normal to its next covered
				// locus. If that locus is at 101, the tumor then advances. If either side runs
				// out, the contig ends.
				breaklabel: while (tPos != nPos) {
					if (tPos > nPos) {
						if (nLocusIter.hasNext())
							nLocus = nLocusIter.next();
						else {
							exitFlag = true;
							break breaklabel;
						}
						nPos = nLocus.getPosition();
					}

					else {
						if (tLocusIter.hasNext())
							tLocus = tLocusIter.next();
						else {
							exitFlag = true;
							break breaklabel;
						}
						tPos = tLocus.getPosition();

					}
				}
				// Leaving here also ends the outer loop, since one side has no loci left to pair.
				if (exitFlag) {
					// break if either of the stream failed, due to : not equiped hasNext exception
					// of moving forward
					break;
				}

				// Check coverage
				List<SamLocusIterator.RecordAndOffset> tralist = tLocus.getRecordAndOffsets();
				// A maximal coverage of zero or less means no upper bound; only the minimum
				// applies then.
				int tCoverage = tralist.size();
				if (tCoverage < Params.minimalCoverageForSampling
						|| (Params.maximalCoverageForSampling > 0 && tCoverage > Params.maximalCoverageForSampling)) {
					continue;
				}

				// Check the coverage for the normal
				List<SamLocusIterator.RecordAndOffset> norlist = nLocus.getRecordAndOffsets();
				// The normal must pass the same coverage band as the tumor.
				int nCoverage = norlist.size();
				if (nCoverage < Params.minimalCoverageForSampling
						|| (Params.maximalCoverageForSampling > 0 && nCoverage > Params.maximalCoverageForSampling)) {
					continue;
				}

				//Get base of the locus
				char refB = Character.toUpperCase(StringUtil.byteToChar(bases[tLocus.getPosition() - 1]));

				// Counts reads whose base differs from the reference, ignoring N. The same
				// predicate serves both samples, since it depends only on the reference base.
				Predicate<SamLocusIterator.RecordAndOffset> p = l -> {
				char tCB = Character.toUpperCase(StringUtil.byteToChar(l.getReadBase()));
				return refB != tCB &&  tCB != 'N'; 
				};
				
				// Use Lambda expression
				int mc = (int) tralist.stream().filter(p).count();
				
				// Check the tumor BAF
				float prt_mc = (float) mc / tCoverage;
				// The tumor alternate fraction is alternate reads over depth. For example, 6 of 30
				// reads gives 0.2, which is kept only if it is at least minBAFAlphaInit.
				if (prt_mc < Params.minBAFAlphaInit) {
					continue;
				}

				// Check the normal rBAF

				int mcn = (int) norlist.stream().filter(p).count();
				// The normal must show at most 1% alternate bases. For example, 1 alternate in 50
				// reads gives 0.02 and is rejected, while 1 in 200 gives 0.005 and passes.
				float prt_mc_n = (float) mcn / nCoverage;
				if (prt_mc_n > 0.01f) {
					continue;
				}

				// Check Multiple mutation in normal
				if (mcn > 1) {
					// More than one alternate read in the normal rejects the locus, however deep
					// the normal is. For example, 2 in 400 passes the 1% check but fails here.
					continue;
				}

				// A normal with zero depth adds no record.
				if (nCoverage == 0) {
				} else {
					// Set strings
					StringBuilder ttSeq = new StringBuilder("");
					StringBuilder tnSeq = new StringBuilder("");
					StringBuilder ttrq = new StringBuilder("");
					StringBuilder tnrq = new StringBuilder("");

					// Each read's mapping error is 10^(-MAPQ/10), so a MAPQ of 30 stores 0.001 for
					// that read.
					float[] tMV = new float[tCoverage];
					float[] nMV = new float[nCoverage];
					// The base-quality sum is shared by both loops and divided once by the
					// combined depth.
					int meanBaseQ = 0;
					int ti = 0;

					for (SamLocusIterator.RecordAndOffset rao : tralist) {

						char tCB = Character.toUpperCase(StringUtil.byteToChar(rao.getReadBase()));
						// phredToFastq gives the quality as a character offset by 33; subtracting
						// 33 below recovers the numeric Phred value.
						char tBQ = SAMUtils.phredToFastq(rao.getBaseQuality());
						int y = tBQ - 33;
						// Set Mapping error vector here
						tMV[ti] = (float) Math.pow(10, -(float) rao.getRecord().getMappingQuality() / 10.0f);
						meanBaseQ += y;

						ttSeq.append(tCB);
						ttrq.append(tBQ);

						ti++;
					}
					ti = 0;
					for (SamLocusIterator.RecordAndOffset n_rao : norlist) {

						char nCB = Character.toUpperCase(StringUtil.byteToChar(n_rao.getReadBase()));
						char nBQ = SAMUtils.phredToFastq(n_rao.getBaseQuality());
						// Set Mapping error vector here
						nMV[ti] = (float) Math.pow(10, -(float) n_rao.getRecord().getMappingQuality() / 10.0f);
						int y = nBQ - 33;
						tnSeq.append(nCB);
						tnrq.append(nBQ);
						meanBaseQ += y;

						ti++;
					}

					// Integer division truncates the mean. For example, a sum of 1170 over 40
					// bases gives 29.
					meanBaseQ = meanBaseQ
							/ (tralist.size() + norlist.size());

					PairedRecord pr = new PairedRecord(tralist, norlist, ttSeq.toString(), tnSeq.toString(),
							ttrq.toString(), tnrq.toString(), refB);
					// Update the properties of PairedRecord
					pr.setContig(contigName);
					pr.setPos(tLocus.getPosition());
					boolean writeInstance = true;


				if(writeInstance)	{
					// The stored record holds the base and quality strings, the reference base,
					// the tumor BAF, the mean base quality and both mapping error vectors.
					PairedRecord new_pr = new PairedRecord(ttSeq.toString(), tnSeq.toString(), ttrq.toString(),tnrq.toString(),refB);
					new_pr.setTumorBAF(prt_mc);
					new_pr.setMeanBaseQ(meanBaseQ);
					new_pr.settMappingErrorVector(tMV);
					new_pr.setnMappingErrorVector(nMV);
					instances.add(new_pr);

						// Reads are written only on a fresh sampling pass; reused sampled files
						// are only read.
						if (!skipCollection) {

							// The position is copied into a final local so the lambdas below can
							// capture it.
							int sampledPos = tPos;
							// Reads ending before this locus cannot cover any later sampled locus.
							// Dropping them keeps the sets small, while the remaining entries stop
							// a read that spans several sampled loci from being written twice.
							tWritten.removeIf(rec -> rec.getAlignmentEnd() < sampledPos);
							nWritten.removeIf(rec -> rec.getAlignmentEnd() < sampledPos);
							// Set.add returns false for a read already remembered, so each such
							// read reaches the writer once.
							for (SamLocusIterator.RecordAndOffset rao : tralist) {
								// Record sampled locus from BAM to the output
								if (tWritten.add(rao.getRecord()))
									tWriter.addAlignment(rao.getRecord());
							}

							for (SamLocusIterator.RecordAndOffset rao : norlist) {
								// Record sampled locus from BAM to the output
								if (nWritten.add(rao.getRecord()))
									nWriter.addAlignment(rao.getRecord());
							}

							// Advance both iterators past the sampled locus
							int jump = Params.readLength + 1;
							// With a step of one, a single further locus is taken from each
							// iterator and discarded. The two discarded loci need not share a
							// position, and the alignment loop re-pairs them on the next pass.
							int step = 1;
							for (int i = 0; tLocusIter.hasNext() && nLocusIter.hasNext() && i < step; ++i) {
								tLocus = tLocusIter.next();
								nLocus = nLocusIter.next();
							}

						}


					}// END should sample condition

				} // END no-normal coverage condition

			} // END While TumorLocusIter
			// Readers and locus iterators are closed after every contig, because the next contig
			// opens new ones.
			try {
				// Ends sam readers and iterators

				tSamReader.close();
				nSamReader.close();
				tsli.close();
				nsli.close();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					throw e;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}		
		};
			
			// The stream is sequential, so contigs are handled one at a time in dictionary order
			// and the writers are used by one thread only.
			Stream<SAMSequenceRecord>	stream =	 tsequenceDictionary.getSequences().stream().sequential();
			stream.forEach(cons);

			// The writers exist only on a fresh sampling pass. Closing them finishes the BAM files
			// and their indexes.
			if (!skipCollection) {
				// Close writers

				tWriter.close();
				nWriter.close();
			}
	
	}

	/**
	 * Scans every contig of the full tumor and normal inputs with the same position pairing as
	 * sampling. Each locus with enough coverage in both samples and enough tumor alternate
	 * fraction becomes a PairedRecord with filter results and genotype probabilities. Loci above
	 * the Phred threshold of 10 are written to the somatic, LOH or germline file. The returned
	 * stream holds the evidence for every locus that was scored.
	 */
	private static Stream<LocusEvidence> callFinalVariants(GraphicalModel model) throws IOException {
		System.out.print("Calling variants: ");
		
		// The builder collects every scored locus, including those below the output threshold.
		Stream.Builder<LocusEvidence> builder = Stream.builder(); 
		
		// Genotype probabilities are written with at most two decimals.
		DecimalFormat df = new DecimalFormat("#.##");

		// Open Reference File //
		IndexedFastaSequenceFile indexedFastaSequenceFile = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory
				.getReferenceSequenceFile(Param.referenceFile);

		SAMSequenceDictionary tsequenceDictionary = Param.tumorHeader.getSequenceDictionary();
		SAMSequenceDictionary nsequenceDictionary = Param.normalHeader.getSequenceDictionary();
		// Open Result files //

		BufferedWriter SomaticResult = new BufferedWriter(new FileWriter(Param.SomaticCallResult));
		// The three result files are opened once for the whole run, flushed after each contig and
		// closed at the end.
		BufferedWriter LOHResult = new BufferedWriter(new FileWriter(Param.LOHResult));

		BufferedWriter GermlineResult = new BufferedWriter(new FileWriter(Param.GermlineCallResult));

		int n_total_calls = 0;
		System.out.print("Processing contig ");
		
		SamReaderFactory samReaderFactory = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT);
		
		// Unlike sampling, this pass uses a plain loop, so the IOException from the writers
		// propagates to the caller.
		for (SAMSequenceRecord r : tsequenceDictionary.getSequences()) {

			// Open Sam reader
			SamReader nSamReader = null;
			SamReader tSamReader = null;

			// The full inputs are always read here, whether or not sampled BAMs were reused.
			tSamReader =  samReaderFactory.open(Param.tumorSampleFile);
			nSamReader = samReaderFactory.open(Param.normalSampleFile);
			
		
			// #######################################//
			// ### Check contig for exclusion  ####//
			// ######################################//
			String contigName = r.getSequenceName();
			int contigLength = r.getSequenceLength();
			// The contig is skipped when the normal has no sequence of that name, and both readers
			// are closed first.
			if (nsequenceDictionary.getSequenceIndex(contigName) == -1) {
				System.out.println("Warning: Normal sample does not has a contig " + contigName);
				tSamReader.close();
				nSamReader.close();
				continue;
			}

			// Read locus
			System.out.print(contigName + ", ");
			// The reference bases are indexed with position minus one, because locus positions are
			// 1-based.
			byte[] bases = indexedFastaSequenceFile.getSequence(contigName).getBases();

			// #######################################//
			// ### Set Intervals          ##
			// ######################################//
			// Set Interval
			IntervalList intervalForConstruction = new IntervalList(Param.tumorHeader);

			// Targeted runs scan only the design intervals of the contig, and contigs without
			// design intervals are skipped.
			if (Param.isTargetedRun) {
				// Add bed intervals into intervalForConstruction
				if (Param.bedIntervals.containsKey(contigName) == false) {
					System.out.println("contig " + contigName + "does not exist in design file, skipping");
					tSamReader.close();
					nSamReader.close();
					continue;
				}
			
				Consumer<Interval> c = t -> {intervalForConstruction.add(t);};
				Param.bedIntervals.get(contigName).stream().forEachOrdered(c );
				

			} else {
				// If the analysis target is whole genome, Get whole contig.

				Interval intv = new Interval(contigName, 1, contigLength);
				System.out.println("using the whole chromosme ");
				intervalForConstruction.add(intv);
			}

			// #######################################//
			// ### Get pileup from bam     ##
			// ######################################//

			// Make normal and tumor pileup inputs from the bam file
			SamLocusIterator tsli = new SamLocusIterator(tSamReader, intervalForConstruction, true);
			// Uncovered loci are not emitted on either side, so the positions must be re-paired
			// before each comparison.
			SamLocusIterator nsli = new SamLocusIterator(nSamReader, intervalForConstruction, true);

			// skip if uncovered loci exists
			tsli.setEmitUncoveredLoci(false);
			nsli.setEmitUncoveredLoci(false);

			Iterator<SamLocusIterator.LocusInfo> tLocusIter = tsli.iterator();
			Iterator<SamLocusIterator.LocusInfo> nLocusIter = nsli.iterator();

			// #######################################//
			// ### While Loop for Each samples   ##
			// #######################################//
			while (tLocusIter.hasNext() && nLocusIter.hasNext()) {
				// Read the locusinfo from each file
				SamLocusIterator.LocusInfo tLocus = tLocusIter.next();
				SamLocusIterator.LocusInfo nLocus = nLocusIter.next();

				int tPos = tLocus.getPosition();
				int nPos = nLocus.getPosition();

				// The same merge as in sampling: the lagging side advances until the positions
				// match, and the contig ends when either side runs out.
				boolean exitFlag = false;
				// Do while the Position exists at the same location.
				breaklabel: while (tPos != nPos) {
					// If normal location is further than the tumor
					if (tPos > nPos) {
						if (nLocusIter.hasNext())
							nLocus = nLocusIter.next();
						else {
							exitFlag = true;
							break breaklabel;
						}
						nPos = nLocus.getPosition();
					}

					// If  tumor location is further than the normal
					else {
						if (tLocusIter.hasNext())
							tLocus = tLocusIter.next();
						else {
							exitFlag = true;
							break breaklabel;
						}
						tPos = tLocus.getPosition();
					}
				}//END While:breaklabel
				
				if (exitFlag) {
					// break if either of the stream failed, due to : not equiped hasNext exception
					// of moving forward
					break;
				}

				// #######################################//
				// ### Get reads for the loci        ##
				// #######################################//
				List<SamLocusIterator.RecordAndOffset> tralist = tLocus.getRecordAndPositions();
				List<SamLocusIterator.RecordAndOffset> norlist = nLocus.getRecordAndPositions();
				// Calling uses only a minimum coverage in both samples; there is no upper bound
				// here.
				int tCoverage = tralist.size();
				int nCoverage = norlist.size();

				// #######################################//
				// ### Filter with Minimum coverage  ##
				// #####################################//
				if (tCoverage < Param.minimalCoverageForCalling || nCoverage < Param.minimalCoverageForCalling) {
					continue;
				}

				// #######################################//
				// ### Filter with  mutation fraction /
				// #######################################//
				// Check the tumor rBAF
				char refB = Character.toUpperCase(StringUtil.byteToChar(bases[tLocus.getPosition() - 1]));
				// Counts tumor reads whose base is neither the reference base nor N. For example,
				// 8 of 40 gives a fraction of 0.2, which must be at least minBAFForCalling.
				int iAltNucleotide = 0;
				for (SamLocusIterator.RecordAndOffset rao : tralist) {
					char tCB = Character.toUpperCase(StringUtil.byteToChar(rao.getReadBase()));
					if (refB != tCB && tCB != 'N') {
						iAltNucleotide++;
					}
				}
				// % of alternative nucleotides in the read
				float mutationFraction = (float) iAltNucleotide / tralist.size();
				
				if (mutationFraction < Param.minBAFForCalling) {
					continue;
				}
				
				// #######################
				// ###Generate haplotype//
				// #####################
					// Set strings
					StringBuilder ttSeq = new StringBuilder("");
					StringBuilder tnSeq = new StringBuilder("");
					StringBuilder ttrq = new StringBuilder("");
					StringBuilder tnrq = new StringBuilder("");
					StringBuilder ttA = new StringBuilder("");
					StringBuilder tnA = new StringBuilder("");

					// #######################################//
					// ### Estimate base quality			##
					// #######################################//
					int meanBaseQ = 0;

					int sumQualScore = 0;
					for (SamLocusIterator.RecordAndOffset rao : tralist) {
						char tCB = Character.toUpperCase(StringUtil.byteToChar(rao.getReadBase()));
						char tBQ = SAMUtils.phredToFastq(rao.getBaseQuality());
						sumQualScore += (int) tBQ - 33;
						ttSeq.append(tCB);
						ttrq.append(tBQ);
					}

					for (SamLocusIterator.RecordAndOffset n_rao : norlist) {

						char nCB = Character.toUpperCase(StringUtil.byteToChar(n_rao.getReadBase()));
						char nBQ = SAMUtils.phredToFastq(n_rao.getBaseQuality());
						int y = nBQ - 33;
						sumQualScore += y;
						tnSeq.append(nCB);
						tnrq.append(nBQ);
					}

					// The mean base quality is truncated by integer division over the combined
					// tumor and normal depth.
					meanBaseQ = sumQualScore / (tralist.size() + norlist.size());

					// #######################################//
					// ### AddFilterSet				##
					// #######################################//
					// Filtering by Mapping quality and base qualities,
					// while filling the filter column
					
					PairedRecord pr = new PairedRecord(tralist, norlist, ttSeq.toString(), tnSeq.toString(), ttrq.toString(),
							tnrq.toString(), refB);
					pr.setMeanBaseQ(meanBaseQ);
					pr.setContig(contigName);
					pr.setPos(tLocus.getPosition());
					


					// #######################//
					// ###　Filtering TEST　##
					// #######################//
					Filter.FilterResult fr = Filter.passCallingFilter(pr);
					LocusEvidence events = new LocusEvidence(pr);
					// #######################//
					// ###　Calculate PG　###//
					// #######################//
					float[][] PG = callGenotype(model, pr); // array for probability of Genotypes
					events.setPG(PG);
					// Increment the number of sample
					n_total_calls++;
					// Check genotype to filter
					float pSom = (PG[0][1] + PG[0][2] + PG[1][2]);

					// The germline probability is the sum of the two diagonal entries PG[1][1] and
					// PG[2][2].
					float pGer = (PG[1][1] + PG[2][2]);
					int somaticScore;
					// The complement of each probability is turned into a Phred score. For
					// example, pSom 0.99 gives tf about 0.01 and a score of 20.
					double tf = 1.0f - pSom;
					double gf = 1.0f - pGer;

					// Check overflow / underflow of somatic probability
					if (tf <= 0.0f) {
						// Clamping to the range 1e-100 to 1 keeps log10 finite and the score
						// non-negative. The lower clamp would give 1000, which the cap below
						// reduces to 100.
						tf = 1.0E-100;
					}
					if (tf >= 1.0f) {
						tf = 1.0f;
					}

					// Check overflow / underflow of germline probability
					if (gf <= 0.0f) {
						gf = 1.0E-100;
					}
					if (gf >= 1.0f) {
						gf = 1.0f;
					}

					// Convert somatic probability a phred score
					int Ts = (int) (-10.0f * Math.log10(tf));
					// The cast truncates the score. For example, gf 0.0015 gives 28.2, which
					// becomes 28.
					int GPhred = (int) (-10.0f * Math.log10(gf));

					// Check max phred score
					if (Ts > 100) {
						// Scores are capped at 100.
						Ts = 100;
					}
					if (GPhred > 100) {
						GPhred = 100;
					}

					// Set scores
					somaticScore = Ts;
					events.setSomatic(tf);
					events.setGermline(gf);
					// somatic and Germline score stored in phred scale
					events.setPhredSom(Ts);
					events.setPhredGerm(GPhred);

					// Write if the call pass reasonable threashold.

					// General Info for output
					int nDepth = pr.getNBooleanVector().length;
					int nInfo = pr.getNormalAltCount();

					int tDepth = pr.getTBooleanVector().length;
					int tInfo = pr.getMajorAltCount();

					String fstring = fr.getFilterString();
					// To tsv
					int finalCalledResultsTh = 10;
					// A score of 10 or more means tf is at most about 0.1.
					if (somaticScore >= finalCalledResultsTh) {
						// The allele counts are folded into the filter result before its strings
						// are written. Germline rows for loci that miss this branch use the filter
						// result without this update.
						fr.updateWithAlleleCount(nDepth, nInfo, tDepth, tInfo);

						// Loci whose PG[0][1] plus PG[0][2] exceeds PG[1][2] go to the somatic
						// file; the rest go to the LOH file.
						if ((PG[0][1] + PG[0][2]) > PG[1][2]) {

							// The genotype tag carries whichever of PG[0][1] and PG[0][2] is
							// larger, with the prefix chosen by that comparison.
							String genotype = "hs" + df.format(PG[0][1]);

							if (PG[0][2] > PG[0][1])
								genotype = "Hs" + df.format(PG[0][2]);
							// Output Somatic Result to Final tsv result
							SomaticResult.write(contigName + "\t" +
									String.valueOf(tLocus.getPosition()) + "\t" +
									// write Unknown ID "."
									".\t" + refB + "\t");

							// Columns are contig, position, ".", reference base, major alternate
							// base, score and filter string. Then come NDP and NAC for normal
							// depth and alternate count, DDP and DAC for the tumor, the filter's
							// info string and the genotype tag.
							SomaticResult.write(pr.getMajorAltChar() + "\t");
							SomaticResult.write(String.valueOf(somaticScore) + "\t");
							SomaticResult.write(fr.filterString + "\t");
							SomaticResult.write("NDP=" + String.valueOf(pr.getNBooleanVector().length) + ";");
							SomaticResult.write("NAC=" + String.valueOf(pr.getNormalAltCount()) + ";");
							SomaticResult.write("DDP=" + String.valueOf(pr.getTBooleanVector().length) + ";");
							SomaticResult.write("DAC=" + String.valueOf(pr.getMajorAltCount()));
							SomaticResult.write(fr.infoString);
							SomaticResult.write(";gt=" + genotype);

							SomaticResult.newLine();
						} else {
							LOHResult.write(contigName + "\t" +
									String.valueOf(tLocus.getPosition()) + "\t" +
									// write Unknown ID "."
									".\t" + refB + "\t");

							LOHResult.write(pr.getMajorAltChar() + "\t");
							LOHResult.write(String.valueOf(somaticScore) + "\t");
							LOHResult.write(fr.filterString + "\t");
							LOHResult.write("NDP=" + String.valueOf(pr.getNBooleanVector().length) + ";");
							LOHResult.write("NAC=" + String.valueOf(pr.getNormalAltCount()) + ";");
							LOHResult.write("DDP=" + String.valueOf(pr.getTBooleanVector().length) + ";");
							LOHResult.write("DAC=" + String.valueOf(pr.getMajorAltCount()));
							LOHResult.write(fr.infoString);
							LOHResult.write(";gt=lh" + df.format(PG[1][2]));

							LOHResult.newLine();
						}
					}

					// The germline check does not depend on the somatic branch, so one locus can
					// appear in both a somatic or LOH file and the germline file.
					if (GPhred >= finalCalledResultsTh) {
						String genotype = "h," + df.format(PG[1][1]);
						if (PG[2][2] > PG[1][1])
							genotype = "H," + df.format(PG[2][2]);

						GermlineResult.write(contigName + "\t" +
								String.valueOf(tLocus.getPosition()) + "\t" +
								// write Unknown ID "."
								".\t" + refB + "\t");

						GermlineResult.write(pr.getMajorAltChar() + "\t");
						GermlineResult.write(String.valueOf(GPhred) + "\t");
						GermlineResult.write(fr.filterString + "\t");

						GermlineResult.write("NDP=" + String.valueOf(pr.getNBooleanVector().length) + ";");
						GermlineResult.write("NAC=" + String.valueOf(pr.getNormalAltCount()) + ";");
						GermlineResult.write("DDP=" + String.valueOf(pr.getTBooleanVector().length) + ";");
						GermlineResult.write("DAC=" + String.valueOf(pr.getMajorAltCount()));
						GermlineResult.write(fr.infoString);
						GermlineResult.write(";gt=" + genotype);

						GermlineResult.newLine();
					}

					// A progress dot is printed every 100000 scored loci.
					if (n_total_calls % 100000 == 0)
						System.out.print(".");
	
					/* Put locus evidence to the stream */
					events.setFilterResult(fr);

					// The filter result is attached before the evidence is added, so every element
					// of the stream carries it.
					builder.add(events);
				
			} // END  While TumorLocusIter
			
		
			// Ends sam readers
			tSamReader.close();
			nSamReader.close();
			
		//Force flush buffered writer 	
			SomaticResult.flush();
			// Flushing after each contig puts finished contigs on disk even if a later contig
			// fails.
			LOHResult.flush();
			GermlineResult.flush();
		}
		
		// Closing the writers after the loop also flushes whatever the last contig wrote.
		SomaticResult.close();
		LOHResult.close();
		GermlineResult.close();

		return builder.build();
	}

	/**
	 * The model gets the six tumor and normal vectors of the record in the same order
	 * calculateAlpha used for training.
	 */
	private static float[][] callGenotype(GraphicalModel model, PairedRecord pr) {

		int i = Param.minimalMappingQualityForSamplingPhred;
		int j = Param.minimalBaseCallQualityForSamplingPhred;
		return model.predictGenotype(pr.getTBooleanVector(), pr.getTErrorVector(), pr.getTMappingErrorVector(),
				pr.getNBooleanVector(), pr.getNErrorVector(), pr.getNMappingErrorVector());

	}

	/**
	 * Depth at each sampled locus is the length of its tumor or normal base string, which holds
	 * one character per read. Mean and standard deviation are stored in Params, and a coverage
	 * band is derived from them when none was set.
	 */
	private static void calculteDepth(ArrayList<PairedRecord> prList) {

		Iterator<PairedRecord> iter = prList.iterator();
		DescriptiveStatistics tstats = new DescriptiveStatistics();
		DescriptiveStatistics nstats = new DescriptiveStatistics();
		while (iter.hasNext()) {
			PairedRecord pr = iter.next();
			// Both statistics must cover the same records, since they are reported side by side.
			tstats.addValue(pr.gettSeq().length());
			nstats.addValue(pr.getnSeq().length());
		}

		System.out.println("Coverage of tumor at sampled Loci : " + String.valueOf(tstats.getMean()) + "+/-"
				+ String.valueOf(tstats.getStandardDeviation()));
		System.out.println("Coverage of normal at sampled Loci: " + String.valueOf(nstats.getMean()) + "+/- "
				+ String.valueOf(nstats.getStandardDeviation()));

		// The tumor and normal statistics are kept separately, but only the tumor values feed the
		// band below.
		Params.meanCoverageTumor = tstats.getMean();
		Params.stdevCoverageTumor = tstats.getStandardDeviation();

		Params.meanCoverageNormal = nstats.getMean();
		Params.stdevCoverageNormal = nstats.getStandardDeviation();

		// The band is derived only when both bounds are zero, as mean ± fold × SD truncated to
		// int. For example, mean 100, SD 20 and fold 2 give 60 to 140. During sampling, a zero
		// maximum meant no upper bound.
		if (Params.minimalCoverageForSampling == 0 && Params.maximalCoverageForSampling == 0) {
			Params.minimalCoverageForSampling = (int) (Params.meanCoverageTumor
					- (Params.foldStandardDeviationForSampling * Params.stdevCoverageTumor));
			Params.maximalCoverageForSampling = (int) (Params.meanCoverageTumor
					+ (Params.foldStandardDeviationForSampling * Params.stdevCoverageTumor));
		}

	}

}
