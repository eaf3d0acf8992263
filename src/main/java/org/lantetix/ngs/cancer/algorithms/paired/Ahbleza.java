/*
 * Finds somatic mutations and loss-of-heterozygosity events in a paired tumor and normal sample by
 * walking both alignment files locus by locus, over whole contigs or over design intervals. main
 * first samples loci with a high tumor allele fraction and a nearly clean normal, optionally
 * saving their reads to sampled BAMs for reuse, and uses those loci to set coverage bands and to
 * estimate alpha. A GraphicalModel is then trained on loci in the calling coverage range, or
 * loaded from the matrix file, and callFinalVariants scores every locus and writes somatic, LOH
 * and germline lines. All methods share the static Param settings, so the order of calls in main
 * matters.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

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
import htsjdk.samtools.util.SamLocusIterator.LocusInfo;
import htsjdk.samtools.util.SamLocusIterator.RecordAndOffset;
import htsjdk.samtools.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.lantetix.ngs.cancer.algorithms.models.GraphicalModel;
import org.lantetix.ngs.cancer.algorithms.paired.model.Call;
import org.lantetix.ngs.cancer.algorithms.paired.model.ModelRunner;

/**
 * This is the main class for Somatic mutation detection.
 * It takes either target intervals or whole-genome from NGS reads
 * mapped to reference sequence and lists somatic variants of
 * a tumor-normal paired sample.
 */
public class Ahbleza {

	/**
	 * @param args the command line arguments
	 * @throws Exception 
	 */
	public static void main(String[] args)
			throws  Exception
	{		
		// Wall-clock start, used for the total time printed at the end.
		long start = System.currentTimeMillis();
		
		// A single argument ending in .json is taken as a job file; any other argument list is
		// parsed as command-line options.
		if (args.length == 1 && args[0].endsWith(".json"))
			Param.initParamsFromJobJson(args[0]);
		else
			Param.initParamsFromArgs(args);
		
		ArrayList<PairedRecord> prs = new ArrayList();	//Contains all sampled single genotype records (Sample, normal paired)

		SAMFileWriter tumorSamWriter = null;
		SAMFileWriter normalSamWriter = null;
		
		boolean SampledInputAvailable = false;
		
		/*
		 * Reusing sampled reads from normal/tumor samples
		 */
		if ( (Param.recalculate == false)
			&& (Param.SampledTumorBAM.exists() && Param.sampledNormalBAM.exists()) )
		{
			// Sampled reads are reused only when recalculation is off and both sampled BAMs
			// already exist. If either file is missing, both are sampled again from the full
			// inputs.
			SampledInputAvailable = true;
		}
		
		// The writers are created only when sampling reads the full inputs. In the reuse case they
		// stay null, and SampleByDesignAndNormal never touches them.
		if (!SampledInputAvailable) {
			/*
			 * Writer for sampled reads
			 */
			SAMFileWriterFactory.setDefaultCreateIndexWhileWriting(true);
			// Passing false for presorted makes the writer sort records by the header's sort
			// order. Index creation is turned on globally just before this, so each sampled BAM
			// gets an index as it is written.
			tumorSamWriter = new SAMFileWriterFactory().makeBAMWriter(
					Param.tumorHeader, false, Param.SampledTumorBAM);
			normalSamWriter = new SAMFileWriterFactory().makeBAMWriter(
					Param.normalHeader, false, Param.sampledNormalBAM);
		}
		
		// Fills prs with one PairedRecord per sampled locus. When reads are not reused, it also
		// writes the reads behind those loci and closes both writers.
		SampleByDesignAndNormal(prs, tumorSamWriter, normalSamWriter, SampledInputAvailable);

		/*
		 * estimate read length when it is not specified
		 * just looking at the first reads 
		 */
		if (Param.readLength == - 1) {
			// Runs after sampling because it opens the tumor file by itself; Param.readLength must
			// be set before report() and before the models take it in setData.
			estimateReadLength();			
		}
		// The reports run after read-length estimation, so they show the final value.
		Param.report();
		Param.reportFile();


		// With -v this derives Param.minimalCoverageForSampling and maximalCoverageForSampling,
		// and only the sampled loci inside that band are kept.
		calculteDepth(prs);	
		prs.removeIf(Param::outsideSamplingCoverage);
		ArrayList<PairedRecord> cutPrs = new ArrayList();
		double threshold = 0;
		
		// sortedPrs is the same list object as prs, not a copy, so sorting reorders prs as well.
		ArrayList<PairedRecord> sortedPrs = prs;
		sortInitial(sortedPrs);
		
		/* Estimate alpha */
		cutPrs = cutForAlpha(sortedPrs);
		// cutForAlpha has already set Param.minBAFAlphaTrained, which calculateAlpha passes to its
		// own model, so these two calls must stay in this order.
		double estimatedAlpha = calculateAlpha(cutPrs);
		// With onlyAlpha set the run stops here; no training, calling or output files happen.
		if (Param.onlyAlpha)
			return;

		//Initialize G (state transition matrix)
		GraphicalModel model = new GraphicalModel(Param.maxGMSamplingPoint, estimatedAlpha, Param.minBAFForCalling);
		model.setData(Param.readLength, Param.editDistanceAllowed, (float)0.008, (float)0.001, (float)0.00001);
		// initOnly is false, so a matrix already stored in Param.gMatrixFile is loaded unless
		// recalculation is requested.
		train(model, false);
		
		model.getEstimatedTransitionMatrix();
			
		// Each scored locus goes through map, which may attach its best somatic call, and the call
		// lists are then folded into one. The reducer appends the list gathered so far onto the
		// current one and returns it. An empty stream gives an empty Optional.
		Optional<List<Call>> loci = callFinalVariants(model)
				.map(Ahbleza::map)
				.map(LocusEvidence::getCalls)
				.reduce( (merged, calls) -> { calls.addAll(merged); return calls; });
		
		// With no loci, nothing is printed except "done." and the elapsed time.
		if (!loci.isPresent()) {
		} else {
			System.out.println(loci.get().size());
		 
			loci.get().stream().forEach(sc -> System.out.println(sc.toString()));
		}
		
		System.out.println("done.");

		// Elapsed time in milliseconds since the start of main.
		long elapsed = System.currentTimeMillis() - start;
		System.out.println("Total Calculation Time: " + elapsed);
	}
	
	/*
	 * Picks the most probable somatic call among the non-reference alleles of the locus
	 */
	public static LocusEvidence map(LocusEvidence ev) {
		
		// Highest-scoring candidate seen so far, compared with each per-allele call built in the
		// loop.
		SomaticCall bestCall;
		SomaticCall currCall;
		
		int snp_position = ev.getPos();

		// Loci whose normal has fewer records than Param.minNormalCoverage come back unchanged,
		// with no somatic call set.
		if(ev.getnRecord().size() < Param.minNormalCoverage) return ev;

		// Starts as a placeholder with no allele. It is replaced only by a candidate whose p_snv
		// is strictly higher than its own.
		bestCall = new SomaticCall("", ev.getContig());

		// Both maps are keyed by read base and hold only the non-reference alleles. The tumor map
		// drives the loop, so an allele seen only in the normal is never scored.
		ConcurrentHashMap<Byte, List<RecordAndOffset>> tEvidence = ev.getNonRefEvidence(ev.getAllelicEvidence());
		ConcurrentHashMap<Byte, List<RecordAndOffset>> nEvidence = 
				ev.getNonRefEvidence(ev.getNormalAllelicEvidence());

		for(Map.Entry<Byte, List<RecordAndOffset>> entry : tEvidence.entrySet()) {
			currCall = new SomaticCall(
					entry.getKey(), "", ev.getContig());
			
			currCall.setPosition(snp_position);

			// nonrefs to get N1
			if(nEvidence.containsKey(entry.getKey())) {
				// K1/N1 are the normal's alt count and depth for this allele; for example 2 normal
				// alt reads with 30 normal ref reads give K1=2 and N1=32.
				currCall.K1 = nEvidence.get(entry.getKey()).size();
				currCall.N1 = ev.GetNormalRefCount() + currCall.K1;
			} else {
				currCall.K1 = 0;
				// With no normal evidence for the allele, K1 is 0 and N1 is just the normal
				// reference count.
				currCall.N1 = ev.GetNormalRefCount();
			}
			
			// K2/N2 are the tumor's alt count and depth for this allele; for example 10 alt reads
			// and 20 ref reads give K2=10 and N2=30.
			currCall.K2 = entry.getValue().size(); 
			currCall.N2 = ev.GetRefCount() + currCall.K2;

			// An allele key with an empty list contributes no tumor reads and is skipped before
			// scoring.
			if(currCall.K2 < 1)
				continue;

			/********** Calculate the probability *********/
			currCall.p_snv = currCall.GetSomaticProbability();

			// The strict comparison means ties keep the allele that came first in the map's
			// iteration order. The reference base is filled in only for the winner.
			if (currCall.p_snv > bestCall.p_snv) {
				bestCall = currCall;
				bestCall.ref_seq = String.format("%c", ev.getRefChar());
			}
		}

		// A best call is attached only when its probability is above Param.min_event_p. Otherwise
		// the evidence is returned with no call.
		if(bestCall.p_snv > Param.min_event_p) {
			ev.setSomaticCall(bestCall);
		}
		
		return ev;
	}
	
	/**
	 * Scores every tumor/normal locus that passes the coverage and tumor BAF checks, writes
	 * qualifying lines to the three result files, and returns all scored loci as one stream. The
	 * model must already be trained or loaded, because its genotype probabilities drive every
	 * decision here.
	 */
	private static Stream<LocusEvidence> callFinalVariants( GraphicalModel model)
			throws IOException {
		System.out.print("Calling variants: ");
		
		Stream.Builder<LocusEvidence> locusEvidence = Stream.builder();

		SamReader tumorSamReader;
		SamReader normalSamReader;

		DecimalFormat df = new DecimalFormat("#.##");

		// The cast requires the reference to be an indexed FASTA, because whole contigs are
		// fetched by name below.
		IndexedFastaSequenceFile referenceSequence = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory.getReferenceSequenceFile(Param.referenceFile);

		SAMSequenceDictionary tumorDict = Param.tumorHeader
				.getSequenceDictionary();
		SAMSequenceDictionary normalDict = Param.normalHeader
				.getSequenceDictionary();

		byte[] bases;

		// The three writers are opened once, shared by all contigs, flushed after each contig and
		// closed after the loop. Each run overwrites the files.
		BufferedWriter avinputWriter;			//Output writer for somatic calls
		BufferedWriter loh_avinputWriter;		//Output writer for LOH calls
		BufferedWriter germStatusWriter;	//Output writer for Germline Status file

		/*
		 * File output writer
		 */
		avinputWriter = new BufferedWriter(new FileWriter(Param.SomaticCallResult));
		loh_avinputWriter = new BufferedWriter(new FileWriter(Param.LOHResult));
		germStatusWriter = new BufferedWriter(new FileWriter(Param.GermlineCallResult));

		int processedRecords = 0;
				
		System.out.print("Processing contig ");
		
		// open readers for each contig
		
		SamReaderFactory srf = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT);
		
		// Contigs are taken from the tumor dictionary. Both readers are reopened for each contig,
		// so each locus iterator starts from the beginning of its file.
		for(SAMSequenceRecord refSeqRecord : tumorDict.getSequences()) {
			tumorSamReader = srf.open(Param.tumorSampleFile);
			normalSamReader = srf.open(Param.normalSampleFile);
			
			String chr = refSeqRecord.getSequenceName();
			int chrLen = refSeqRecord.getSequenceLength();
			
			// A contig missing from the normal dictionary cannot be paired, so its readers are
			// closed and it is skipped.
			if (normalDict.getSequenceIndex(chr) == -1) {
				System.out.println("Warning: Normal sample does not has a contig " + chr);
				tumorSamReader.close();
				normalSamReader.close();
				continue;
			}
			
			System.out.print(chr + ", ");
			
			// The whole contig sequence is loaded into memory and indexed by locus position below.
			bases = referenceSequence.getSequence(chr).getBases();
			IntervalList bedRange = new IntervalList(Param.tumorHeader);		//A target region on the chr
			
			if (Param.isTargetedRun == false) { // Whole-genome sequencing
				// Covers positions 1 to length, the whole contig.
				Interval locus = new Interval(chr, 1, chrLen);
				System.out.println("using the whole chromosme ");
				bedRange.add(locus);
			}
			else {
				// In a targeted run, contigs with no design intervals are skipped, and the
				// intervals of the others are added in their stored order.
				if (Param.bedIntervals.containsKey(chr)) {
					//Imports target region on the chromosome to IntervalList
					List<Interval> targetInters = Param.bedIntervals
							.get(chr);
					targetInters.stream()
							.forEachOrdered(x -> bedRange.add(x));				
				} else {
					System.out.println("contig " + chr + "does not exist in design file, skipping");
					tumorSamReader.close();
					normalSamReader.close();
					continue;
				}
			}
			
			// Both iterators walk the same interval list, and uncovered loci are not emitted, so
			// each side yields only positions that have reads.
			SamLocusIterator tumorLocusIterator = new SamLocusIterator(tumorSamReader, bedRange, true);
			SamLocusIterator normalLocusIterator = new SamLocusIterator(normalSamReader, bedRange, true);
			
			tumorLocusIterator.setEmitUncoveredLoci(false);
			normalLocusIterator.setEmitUncoveredLoci(false);

			int tumorCurrentRefPosition = 0;
			int normalCurrentRefPosition = 0;
			
			Iterator<LocusInfo> tumorLocusIteratorIterator = tumorLocusIterator.iterator();
			Iterator<LocusInfo> normalLocusIteratorIterator = normalLocusIterator.iterator();

			// The contig ends as soon as either iterator runs out.
			while (tumorLocusIteratorIterator.hasNext()
					&& normalLocusIteratorIterator.hasNext() ) {

				boolean cancelFlag = false;

				LocusInfo tumorLocusInfo = tumorLocusIteratorIterator.next();
				LocusInfo normalLocusInfo = normalLocusIteratorIterator.next();

				// Skip when the tumor and the normal are not sampled at the
				// same locus
				tumorCurrentRefPosition = tumorLocusInfo.getPosition();
				normalCurrentRefPosition = normalLocusInfo.getPosition();

				// Advances whichever side is behind until the positions match. For example, with
				// tumor at 105 and normal at 100, normal steps forward; if it jumps to 107, tumor
				// steps next. Running out on either side cancels the contig.
				while (tumorCurrentRefPosition != normalCurrentRefPosition) {
					// synchronize loci in case there's a mismatch
					if (tumorCurrentRefPosition > normalCurrentRefPosition) {
						if (normalLocusIteratorIterator.hasNext())
							normalLocusInfo = normalLocusIteratorIterator.next();
						else {
							cancelFlag = true;
							break;
						}
						normalCurrentRefPosition = normalLocusInfo.getPosition();
					} else {
						if (tumorLocusIteratorIterator.hasNext())
							tumorLocusInfo = tumorLocusIteratorIterator.next();
						else{
							cancelFlag = true;
							break;
						}
						tumorCurrentRefPosition = tumorLocusInfo.getPosition();
					}
				}

				if (cancelFlag == true){		//stop this contig when one of the locus iterators has reached its end
					break;
				}

				List<RecordAndOffset> tumorPileup = tumorLocusInfo
						.getRecordAndPositions();
				List<RecordAndOffset> normalPileup = normalLocusInfo
						.getRecordAndPositions();
				
				int tumorCoverage = tumorPileup.size();
				int normalCoverage = normalPileup.size();
				// tumor and normal coverage must reach minimalCoverageForCalling
				if (tumorCoverage < Param.minimalCoverageForCalling
						|| normalCoverage < Param.minimalCoverageForCalling) {
					// Loci where either pileup is below Param.minimalCoverageForCalling are
					// skipped without being scored or added to the returned stream.
					continue;
				}

				// Locus positions are 1-based and the base array is 0-based, hence the minus one.
				char currentRefBase = Character.toUpperCase(StringUtil
						.byteToChar(bases[tumorCurrentRefPosition - 1]));

				int min = 0;		
				// Counts tumor reads whose base differs from the reference, ignoring N; these
				// count toward the tumor BAF.
				for (RecordAndOffset rao : tumorPileup) {
					char baseRead = StringUtil.byteToChar(rao.getReadBase());
					baseRead = Character.toUpperCase(baseRead);

					if ( (currentRefBase != baseRead) && (baseRead != 'N') )
						min++;
				}

				// Used in calculation
				float tumorBAF = (float) min / tumorPileup.size();

				// For example, 3 mismatching reads out of 40 give a BAF of 0.075, which is dropped
				// when Param.minBAFForCalling is 0.1.
				if (tumorBAF < Param.minBAFForCalling)
					continue;
				

				StringBuilder tbases = new StringBuilder("");
				StringBuilder nbases = new StringBuilder("");
				StringBuilder tquals = new StringBuilder("");
				StringBuilder nquals = new StringBuilder("");
				StringBuilder tmappings = new StringBuilder("");
				StringBuilder nmappings = new StringBuilder("");
				// phredToFastq adds 33 to the quality, so subtracting 33 gives back the Phred
				// score summed over both pileups.
				int sumQualScore = 0;
				
				for (SamLocusIterator.RecordAndOffset rao : tumorPileup) {
					char baseCall = Character.toUpperCase(StringUtil
							.byteToChar(rao.getReadBase()));
					
					char qualScore = SAMUtils.phredToFastq(rao.getBaseQuality());
					
					sumQualScore += (int) qualScore - 33;
					tbases.append(baseCall);
					tquals.append(qualScore);
				}

				for (SamLocusIterator.RecordAndOffset rao : normalPileup) {
					char baseCall = Character.toUpperCase(StringUtil
							.byteToChar(rao.getReadBase()));
					
					char qualScore = SAMUtils.phredToFastq(rao.getBaseQuality());
					
					nbases.append(baseCall);
					nquals.append(qualScore);
					
					sumQualScore += (int) qualScore - 33;
				}
				
				// Integer division truncates; for example, tumor qualities 30 and 31 plus normal
				// quality 32 sum to 93, giving 93/3 = 31.
				int meanBaseQ = sumQualScore / (tumorPileup.size() + normalPileup.size());

				PairedRecord pr = new PairedRecord(
						tumorPileup,
						normalPileup,
						tbases.toString(), 
						nbases.toString(), 
						tquals.toString(), 
						nquals.toString(), 
						currentRefBase);

				pr.setMeanBaseQ(meanBaseQ);
				pr.setContig(chr);
				pr.setPos(tumorCurrentRefPosition);
				
				// The filter result is computed for every locus. It is only extended with allele
				// counts when the somatic score reaches 10.
				Filter.FilterResult filterResult = Filter.passCallingFilter(pr);		
				
				LocusEvidence le = new LocusEvidence(pr);
				// PG is the model's genotype probability matrix for this locus; the index pairs
				// below select the cells used for the somatic, LOH and germline decisions.
				float[][] PG = callGenotype(model, pr);

				le.setPG(PG);

				processedRecords++;

				/* calculate probability of mutation */
				double pSOM = (1F - (PG[0][1] + PG[0][2] + PG[1][2]));
				// pSOM is one minus the sum of cells [0][1], [0][2] and [1][2]. pLOH is one minus
				// the sum of [1][1] and [2][2].
				double pLOH = 1F - (PG[1][1] + PG[2][2]);

				// Clamping keeps the logarithm finite: a value of zero or below becomes 1e-100,
				// and a value of one or above becomes exactly 1, which gives a Phred score of 0.
				if(pSOM <= 0.0) pSOM = 1e-100;							
				if(pSOM >= 1.0) pSOM = 1.0F; 

				if(pLOH <= 0.0) pLOH = 1e-100;
				if(pLOH >= 1.0) pLOH = 1.0F;
				
				// Phred scaling truncated to an int; for example, pSOM 0.001 gives 30 and pSOM
				// 0.05 gives 13.
				int phredSOM = (int) (-10 * Math.log10(pSOM));
				int phredLOH = (int) (-10 * Math.log10(pLOH));
				
				// Caps the clamped 1e-100 case, which would otherwise score 1000.
				if (phredSOM > 100) phredSOM = 100;
				if (phredLOH > 100) phredLOH = 100;
				
				le.setSomatic(pSOM);
				le.setGermline(pLOH);
				le.setPhredSom(phredSOM);
				le.setPhredGerm(phredLOH);

				/*
				 * Varvector to NDP, NAC, DDP, DAC
				 */
				int NDP = pr.getNBooleanVector().length;
				int NAC = pr.getNormalAltCount();
				int DDP = pr.getTBooleanVector().length;
				int DAC = pr.getMajorAltCount(); 
				
				String filterString = filterResult.getFilterString();
				
				// A Phred score of at least 10 means pSOM is at most 0.1. Only such loci get the
				// allele counts added to their filter result and are written to the somatic or LOH
				// file.
				if(phredSOM >= 10) {
					filterResult.updateWithAlleleCount(NDP, NAC, DDP, DAC);
				
					if (PG[0][1] + PG[0][2] > PG[1][2]) { // Somatic call when hs + Hs is higher than the LOH probability
						// The label shows whichever of [0][1] or [0][2] is larger, formatted to at
						// most two decimals; a tie keeps hs.
						String genotype = "hs" + df.format(PG[0][1]);
						
						if (PG[0][2] > PG[0][1])
							genotype = "Hs" + df.format(PG[0][2]);
						
						// Each line holds tab-separated columns: contig, position, a dot,
						// reference base, major alt base, Phred score, filter string, then a
						// semicolon-joined info field.
						avinputWriter.write(chr + "\t"
								+ String.valueOf(tumorCurrentRefPosition) + "\t"
								+ "." + "\t" + currentRefBase	+ "\t");

						avinputWriter.write(pr.getMajorAltChar() + "\t");
						avinputWriter.write(String.valueOf(phredSOM) + "\t");
						
						avinputWriter.write(filterResult.filterString + "\t");
						
						avinputWriter.write(
		    					  "NDP="
		    					+ String.valueOf(pr.getNBooleanVector().length) + ";"); // Depth in the normal

		    			avinputWriter.write(
		    					  "NAC="
		    					+ String.valueOf(pr.getNormalAltCount()) + ";"); // Alt count in the normal

		    			avinputWriter.write(
		    					  "DDP="
		    					+ String.valueOf(pr.getTBooleanVector().length) + ";"); // Depth in the tumor

		    			avinputWriter.write(
		    					  "DAC="
		    					+ String.valueOf(pr.getMajorAltCount()));
		    			
		    			// infoString is appended right after the DAC value with no separator added
		    			// here, so any separator must come from the filter result itself.
		    			avinputWriter.write(filterResult.infoString);
		    			avinputWriter.write(";gt=" + genotype);

						avinputWriter.newLine();
					} else { // lohの判定
						// Written when [1][2] is at least the sum of [0][1] and [0][2]. The score
						// column still carries phredSOM, not phredLOH.
						loh_avinputWriter.write(chr + "\t"
								+ String.valueOf(tumorCurrentRefPosition) + "\t"
								+ "." + "\t" + currentRefBase	+ "\t");

						loh_avinputWriter.write(pr.getMajorAltChar() + "\t");
						
						loh_avinputWriter.write(String.valueOf(phredSOM) + "\t");
						loh_avinputWriter.write(filterResult.filterString + "\t");

			    		loh_avinputWriter.write(
		    					  "NDP="
		    					+ String.valueOf(pr.getNBooleanVector().length) + ";"); // Depth in the normal

			    		loh_avinputWriter.write(
		    					  "NAC="
		    					+ String.valueOf(pr.getNormalAltCount()) + ";"); // Alt count in the normal

			    		loh_avinputWriter.write(
		    					  "DDP="
		    					+ String.valueOf(pr.getTBooleanVector().length) + ";"); // Depth in the tumor

			    		loh_avinputWriter.write(
		    					  "DAC="
		    					+ String.valueOf(pr.getMajorAltCount()));
		    			
			    		loh_avinputWriter.write(filterResult.infoString);
			    		
						// The LOH label always uses [1][2].
						String genotype = "lh" + df.format(PG[1][2]);

					    loh_avinputWriter.write(";gt=" + genotype);
						loh_avinputWriter.newLine();
					}
				}

				// The germline status is written independently of the somatic decision, so one
				// locus can appear in both files. The score column carries phredLOH.
				if(phredLOH >= 10) {
					// Labels with whichever of [1][1] or [2][2] is larger, using a comma where the
					// other files have no separator.
					String genotype = "h," + df.format(PG[1][1]);
					
					if (PG[2][2] > PG[1][1])
						genotype = "H," + df.format(PG[2][2]);
					
					germStatusWriter.write(chr + "\t"
							+ String.valueOf(tumorCurrentRefPosition) + "\t"
							+ "." + "\t" + currentRefBase	+ "\t");

					germStatusWriter.write(pr.getMajorAltChar() + "\t");
					germStatusWriter.write(String.valueOf(phredLOH) + "\t");
					
					germStatusWriter.write(filterResult.filterString + "\t");

		    		germStatusWriter.write(
	    					  "NDP="
	    					+ String.valueOf(pr.getNBooleanVector().length) + ";"); // Depth in the normal

		    		germStatusWriter.write(
	    					  "NAC="
	    					+ String.valueOf(pr.getNormalAltCount()) + ";"); // Alt count in the normal

		    		germStatusWriter.write(
	    					  "DDP="
	    					+ String.valueOf(pr.getTBooleanVector().length) + ";"); // Depth in the tumor

		    		germStatusWriter.write(
	    					  "DAC="
	    					+ String.valueOf(pr.getMajorAltCount()));
	    			
		    		germStatusWriter.write(filterResult.infoString);
		    		
				    germStatusWriter.write(";gt=" + genotype);
					germStatusWriter.newLine();
				}
				
				// A progress dot for every 100000 scored loci, counted across all contigs.
				if ((processedRecords % 100000) == 0)
					System.out.print(".");
				
				le.setFilterResult(filterResult);
				// Every scored locus is kept, whether or not any line was written for it. The
				// builder keeps them all in memory until the stream is built.
				locusEvidence.add(le);

			} //while

			tumorSamReader.close();
			normalSamReader.close();
			

			// Flushing after each contig keeps finished contigs on disk while later ones are still
			// processed.
			avinputWriter.flush();
			loh_avinputWriter.flush();
			germStatusWriter.flush();

		} //for
		avinputWriter.close();
		loh_avinputWriter.close();
		germStatusWriter.close();      

		// The stream is built only after all files are closed, so map runs on the evidence after
		// the output files are complete.
		return locusEvidence.build();
	}
	
	private static char[] createVCFHeader() {		
		return null;
	}
	
	/**
	 * Estimates the transition matrix ($gMatrix) of the graphical model
	 * from the paired reads, or loads a pre-calculated one when available.
	 * 
	 * @throws IOException
	 */
	private static void train(GraphicalModel model, boolean initOnly) throws IOException {
		/* Determine if a previous calculated $gMatrix is available */
		/* If recalculation is enabled, the matrix is calculated again. */
		if (Param.gMatrixFile.exists() && initOnly == false ) {
			// A stored matrix is used only outside init mode. Recalculation ignores it, and the
			// new estimate then overwrites it.
			System.out.println("found a pre-calculated model file (" + Param.gMatrixFile.getName() + ")");
			
			if (Param.recalculate == false) {
				System.out.println("");
				// The stored parameters replace training completely; no alignment file is read.
				loadGInitMatrix(model, initOnly);
				return;
			} else {
				System.out.println(", but overwritten... ");
			}
		}
			
		SamReader tumorSamReader;
		SamReader normalSamReader;

		IndexedFastaSequenceFile referenceSequence = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory.getReferenceSequenceFile(Param.referenceFile);

		SAMSequenceDictionary tumorDict = Param.tumorHeader
				.getSequenceDictionary();
		SAMSequenceDictionary normalDict = Param.normalHeader
				.getSequenceDictionary();

		byte[] bases;

		int processedRecords = 0;

		System.out.print("Processing contig ");

		// open readers for each contig
		SamReaderFactory srf = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT);
		
		// Readers are reopened per contig, as in callFinalVariants. The loop keeps running after
		// the sampling limit is reached, but each later contig's while loop exits at once.
		for (SAMSequenceRecord refSeqRecord : tumorDict.getSequences()) {
			tumorSamReader = srf.open(Param.tumorSampleFile);
			normalSamReader = srf.open(Param.normalSampleFile);

			String chr = refSeqRecord.getSequenceName();
			int chrLen = refSeqRecord.getSequenceLength();

			if (normalDict.getSequenceIndex(chr) == -1) {
				System.out.println(
						"Warning: Normal sample does not has a contig " + chr);
				tumorSamReader.close();
				normalSamReader.close();
				continue;
			}
			
			/* progress */
			System.out.print(chr + ", ");

			bases = referenceSequence.getSequence(chr).getBases();
			
			IntervalList bedRange = new IntervalList(Param.tumorHeader);	//Contains target region on the chr
			
			if (Param.isTargetedRun == false) { // Whole-genome sequencing, utilizing all bases on chr
				Interval locus = new Interval(chr, 1, chrLen);			
				System.out.println("using the whole chromosme ");
				bedRange.add(locus);
			}
			else {

				if ( Param.bedIntervals.containsKey(chr) ) {
					//Imports target region on the chromosome to IntervalList
					List<Interval> itvl = Param.bedIntervals.get(chr);
					itvl.stream().forEachOrdered(x -> bedRange.add(x));
					
				} else {
					// Unlike calling, a contig without design intervals is skipped here without a
					// message.
					tumorSamReader.close();
					normalSamReader.close();
					continue;
				}
			}
			
			// setup iterators for the specified ranges
			SamLocusIterator tumorLocusIterator = new SamLocusIterator(tumorSamReader, bedRange, true);
			SamLocusIterator normalLocusIterator = new SamLocusIterator(normalSamReader, bedRange, true);

			tumorLocusIterator.setEmitUncoveredLoci(false);
			normalLocusIterator.setEmitUncoveredLoci(false);

			// The mapping and base quality cutoffs apply only during training; in the iterators
			// built during calling they are left at their defaults.
			tumorLocusIterator
					.setMappingQualityScoreCutoff(Param.minimalMappingQualityForSamplingPhred);
			normalLocusIterator
					.setMappingQualityScoreCutoff(Param.minimalMappingQualityForSamplingPhred);
			
			tumorLocusIterator.setQualityScoreCutoff(Param.minimalBaseCallQualityForSamplingPhred);
			normalLocusIterator.setQualityScoreCutoff(Param.minimalBaseCallQualityForSamplingPhred);
			
			int tumorCurrentRefPosition = 0;
			int normalCurrentRefPosition = 0;
			
			Iterator<LocusInfo> tumorIt = tumorLocusIterator.iterator();
			Iterator<LocusInfo> normalIt = normalLocusIterator.iterator();

			// processedRecords is not reset per contig, so Param.maxGMSamplingPoint limits the
			// number of records fed to the model over the whole genome.
			while (tumorIt.hasNext() && normalIt.hasNext()
					&& processedRecords < Param.maxGMSamplingPoint) {

				boolean cancelFlag = false;

				LocusInfo tumorLocusInfo = tumorIt.next();
				LocusInfo normalLocusInfo = normalIt.next();

				// Skip when the tumor and the normal are not sampled at the
				// same locus
				tumorCurrentRefPosition = tumorLocusInfo.getPosition();
				normalCurrentRefPosition = normalLocusInfo.getPosition();

				while (tumorCurrentRefPosition != normalCurrentRefPosition) {
					// synchronize loci in case there's a mismatch
					if (tumorCurrentRefPosition > normalCurrentRefPosition) {
						if (normalIt.hasNext())
							normalLocusInfo = normalIt.next();
						else {
							cancelFlag = true;
							break;
						}
						normalCurrentRefPosition = normalLocusInfo.getPosition();
					} else {
						if (tumorIt.hasNext())
							tumorLocusInfo = tumorIt.next();
						else{
							cancelFlag = true;
							break;
						}
						tumorCurrentRefPosition = tumorLocusInfo.getPosition();
					}
				}

				if (cancelFlag == true){
					break;
				}

				List<RecordAndOffset> tumorRecordAndPositions = tumorLocusInfo
						.getRecordAndPositions();
				List<RecordAndOffset> normalRecordAndPositions = normalLocusInfo
						.getRecordAndPositions();

				int tumorCoverage = tumorRecordAndPositions.size();
				int normalCoverage = normalRecordAndPositions.size();

				// tumor and normal coverage must be within the calling range
				if (tumorCoverage < Param.minimalCoverageForCalling
						|| normalCoverage < Param.minimalCoverageForCalling
						|| tumorCoverage > Param.maximalCoverageForCalling
						|| normalCoverage > Param.maximalCoverageForCalling) {
					// Training also drops loci above Param.maximalCoverageForCalling, a limit the
					// calling pass does not apply.
					continue;
				}

				char currentRefBase = Character.toUpperCase(StringUtil
						.byteToChar(bases[tumorCurrentRefPosition - 1]));

				int minA = 0;

				for (RecordAndOffset rao : tumorRecordAndPositions) {
					char baseRead = StringUtil.byteToChar(rao.getReadBase());
					
					baseRead = Character.toUpperCase(baseRead);
					

					if ( (currentRefBase != baseRead) 
							&& (baseRead != 'N') ) {
						minA++;
					}
				}

				// Used in calculation
				float tumorBAF = (float) minA / tumorRecordAndPositions.size();

				if (tumorBAF < Param.minBAFForCalling)
					continue;				

				StringBuilder tbases = new StringBuilder("");
				StringBuilder nbases = new StringBuilder("");
				StringBuilder tquals = new StringBuilder("");
				StringBuilder nquals = new StringBuilder("");
				StringBuilder tmappings = new StringBuilder("");
				StringBuilder nmappings = new StringBuilder("");
				int sumQualScore = 0;
				
				for (SamLocusIterator.RecordAndOffset rao : tumorRecordAndPositions) {
					char baseCall = Character.toUpperCase(StringUtil
							.byteToChar(rao.getReadBase()));
					
					char qualScore = SAMUtils.phredToFastq(rao.getBaseQuality());
					
					sumQualScore += (int) qualScore - 33;
					tbases.append(baseCall);
					tquals.append(qualScore);
				}
				
				for (SamLocusIterator.RecordAndOffset rao : normalRecordAndPositions) {
					char baseCall = Character.toUpperCase(StringUtil
							.byteToChar(rao.getReadBase()));
					
					char qualScore = SAMUtils.phredToFastq(rao.getBaseQuality());
					
					nbases.append(baseCall);
					nquals.append(qualScore);
					
					sumQualScore += (int) qualScore - 33;
				}
				
				int meanBaseQ = sumQualScore / (tumorRecordAndPositions.size() + normalRecordAndPositions.size());

				PairedRecord pr = new PairedRecord(
						tumorRecordAndPositions,
						normalRecordAndPositions,
						tbases.toString(), 
						nbases.toString(), 
						tquals.toString(), 
						nquals.toString(), 
						currentRefBase);
				pr.setMeanBaseQ(meanBaseQ);
									
				Filter.FilterResult pfr = Filter.passCallingFilter(pr);		
				
				/* Feed the record to the model */
				ModelRunner.run(model, pr);

				// Counts only loci that passed the coverage and BAF checks and were given to
				// ModelRunner.
				processedRecords++;
				
				if ((processedRecords % 100000) == 0)
					System.out.print(".");

			} //while

			tumorSamReader.close();
			normalSamReader.close();
		} //for
		
		System.out.println("Running... please wait");
		
		// The estimation results are saved to the matrix file, so the next run without
		// recalculation can load them.
		model.estimate();
		saveModel(model.getEstimationResults(), initOnly);
	}
	
	/**
	 * Estimates alpha from a given set of PairedRecords
	 * 
	 * params prs ArrayList of the sequence records, preferentially with high
	 * mutant allele frequency
	 */
	private static double calculateAlpha(ArrayList<PairedRecord> prs) {
		System.out.print("Calculating alpha...");
		
		// Six parallel lists: entry k of each list comes from the same record, and the model
		// relies on that alignment.
		ArrayList<boolean[]> tVecs = new ArrayList();
		ArrayList<boolean[]> nVecs = new ArrayList();
		ArrayList<float[]> tErrorVecs = new ArrayList();
		ArrayList<float[]> nErrorVecs = new ArrayList();
		ArrayList<float[]> tMappingErrorVecs = new ArrayList();
		ArrayList<float[]> nMappingErrorVecs = new ArrayList();

		Iterator<PairedRecord> itRec = prs.iterator();

		int cnt = 0;
		
		while (itRec.hasNext()) {
			PairedRecord pr = itRec.next();
			
			int paramMapqPhred = Param.minimalMappingQualityForSamplingPhred;
			int paramPhredScore = Param.minimalBaseCallQualityForSamplingPhred;

			tVecs.add(pr.getTBooleanVector());
			tErrorVecs.add(pr.getTErrorVector());
			tMappingErrorVecs.add(pr.getTMappingErrorVector());

			nVecs.add(pr.getNBooleanVector());
			nErrorVecs.add(pr.getNErrorVector());
			nMappingErrorVecs.add(pr.getNMappingErrorVector());
			
			cnt++;
		}

		// The arrays are sized to the record count, so toArray fills them in place.
		boolean[][] tVecArray = new boolean[cnt][];
		float[][] tErrorVecArray = new float[cnt][];
		float[][] tMappingErrorVecArray = new float[cnt][];

		boolean[][] nVecArray = new boolean[cnt][];
		float[][] nErrorVecArray = new float[cnt][];
		float[][] nMappingErrorVecArray = new float[cnt][];

		tVecs.toArray(tVecArray);
		nVecs.toArray(nVecArray);
		tErrorVecs.toArray(tErrorVecArray);
		nErrorVecs.toArray(nErrorVecArray);
		tMappingErrorVecs.toArray(tMappingErrorVecArray);
		nMappingErrorVecs.toArray(nMappingErrorVecArray);
		
		System.out.println(" with " + String.valueOf(cnt) + " positions.");
		
		// A separate model built only for alpha, sized by the number of records and using the BAF
		// floor set by cutForAlpha.
		GraphicalModel model = new GraphicalModel(tVecArray.length, Param.minBAFAlphaTrained);
		model.setData(Param.readLength, Param.editDistanceAllowed, 0, (float)0.001, (float)0.00001);
		model.present(
				tVecArray, 
				tErrorVecArray,
				tMappingErrorVecArray,
				nVecArray, 
				nErrorVecArray,
				nMappingErrorVecArray);

		/* for DEBUG */
		if (Param.printLikelihoods) {
			// Debug mode prints the likelihoods and ends the process before any estimate.
			model.printLikelihoodsForDebug();
			System.exit(0);
		}

		// Estimation must run before getEstimatedAlpha returns a fitted value.
		model.estimate();
		
		String str_alpha = "alpha=" + String.valueOf(model.getEstimatedAlpha()) + ", estimated from " +
				String.valueOf(cnt) + " positions.";
		
		System.out.println(str_alpha);
		
		return model.getEstimatedAlpha();
	}
	
	/**
	 * Extracts high BAF-containing sequence records from prs 
	 * prs must be already sorted
	 * 
	 * @param prs
	 * @return the first Param.maxAlphaPoint records
	 */
	private static ArrayList<PairedRecord> cutForAlpha(ArrayList<PairedRecord> prs) {
		// Keeps the first Param.maxAlphaPoint records in the list's current order and returns them
		// in a new list.
		ArrayList<PairedRecord> cutPrs = new ArrayList();
		PairedRecord pr;
		double tumorBaf = -1;
		int cnt = 0;
		
		for (int i = 0; i < prs.size(); i++) {
			pr = prs.get(i);
			
			double currentBaf = pr.getTumorBAF();
			
			// With a limit of 0 nothing is kept, tumorBaf stays at -1, and that value becomes the
			// BAF floor.
			if (cnt >= Param.maxAlphaPoint)
				break;

			cutPrs.add(pr);
			cnt++;
			// Ends as the BAF of the last record kept; for example, with a limit of 3 and BAFs
			// 0.9, 0.8, 0.7, 0.6, it ends at 0.7.
			tumorBaf = currentBaf;
		}

		System.out.println(String.valueOf(tumorBaf) + " (" + String.valueOf(cutPrs.size()) + ")");
		// The floor is stored in Param for calculateAlpha to read.
		Param.minBAFAlphaTrained = tumorBaf; // minimal BAF = floor BAF
		
		return cutPrs;
	}
	
	/**
	 * Makes a guess of the read length of the input 
	 * from the mean length of its first reads
	 */
	private static void estimateReadLength() throws IOException {
		int readLengthEstimated;
		SamReader reader = null;
		
		SamReaderFactory srf = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT);
		
		// Opens the tumor file directly; the sampled BAMs are not used here.
		reader = srf.open(Param.tumorSampleFile);
		
		// Averages the lengths of at most the first 10000 records and truncates; for example,
		// lengths averaging 150.7 give 150. The file needs at least one record, because average()
		// of an empty stream has no value and getAsDouble then throws.
		readLengthEstimated = (int) reader.iterator()
				.stream()
				.limit(10000)
				.map(x -> x.getReadLength())
				.mapToDouble(x -> (double) x)
				.average()
					.getAsDouble();
		
		reader.close();
		
		Param.readLength = readLengthEstimated;				
	}
	
	/**
	 * Walks each contig of the tumor dictionary and keeps loci where both coverages fall inside
	 * the sampling band, the tumor BAF reaches Param.minBAFAlphaInit and the normal has at most
	 * one mismatch. Each kept locus adds a PairedRecord to prs. Unless ReuseSampled is set, the
	 * reads covering the locus are written to the two writers, which are closed at the end. With
	 * ReuseSampled set, the sampled BAMs are read instead of the full inputs.
	 */
	public static void SampleByDesignAndNormal(
			ArrayList<PairedRecord> prs, 
			SAMFileWriter tumorSamWriter, 
			SAMFileWriter normalSamWriter, 
			boolean ReuseSampled) throws Exception {

		IndexedFastaSequenceFile referenceSequence = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory.getReferenceSequenceFile(Param.referenceFile);

		SAMSequenceDictionary tumorDict = Param.tumorHeader.getSequenceDictionary();
		SAMSequenceDictionary normalDict = Param.normalHeader.getSequenceDictionary();				

		SamReaderFactory srf = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT);

		// Contigs are processed sequentially, so loci reach prs and the writers in dictionary
		// order.
		Stream<SAMSequenceRecord> srcStream = tumorDict.getSequences().stream().sequential();

		// Handles one contig; an early return skips to the next contig.
		Consumer<SAMSequenceRecord> chrProcessor = refSeqRecord -> {
			SamReader tumorSamReader = null;
			SamReader normalSamReader = null;

			if (ReuseSampled == false) {
				tumorSamReader = srf.open(Param.tumorSampleFile);
				normalSamReader = srf.open(Param.normalSampleFile);

			} else {
				System.out.println("using sampled files");
				tumorSamReader = srf.open(Param.SampledTumorBAM);
				normalSamReader = srf.open(Param.sampledNormalBAM);
			}
			
			String chr = refSeqRecord.getSequenceName();
			int chrLen = refSeqRecord.getSequenceLength();

			// Readers are closed before skipping a contig the normal lacks, as in the other
			// passes.
			if (normalDict.getSequenceIndex(chr) == -1) {
				System.out.println(
						"Warning: Normal sample does not have a contig " + chr);
				CloserUtil.close(tumorSamReader);
				CloserUtil.close(normalSamReader);
				return;
			}
			
			System.out.print(chr + ", ");
			
			byte[] bases = referenceSequence.getSequence(chr).getBases();
			
			IntervalList bedRange = new IntervalList(Param.tumorHeader);	//Contains target region on the chr
			
			if (Param.isTargetedRun == false) { // Whole-genome sequencing, utilizing all bases on chr
				Interval locus = new Interval(chr, 1, chrLen);
				System.out.println("using the whole chromosme ");
				bedRange.add(locus);
			}
			else {

				if ( Param.bedIntervals.containsKey(chr) ) {
					//Imports target region on the chromosome to IntervalList
					List<Interval> itvl = Param.bedIntervals.get(chr);
					itvl.stream().forEachOrdered(x -> bedRange.add(x));
					
				} else {
					System.out.println("contig " + chr + "does not exist in design file, skipping");
					CloserUtil.close(tumorSamReader);
					CloserUtil.close(normalSamReader);
					return;
				}
			}
			
			// setup iterators for the specified ranges
			SamLocusIterator tumorLocusIterator = new SamLocusIterator(
					tumorSamReader, bedRange, true);
			SamLocusIterator normalLocusIterator = new SamLocusIterator(
					normalSamReader, bedRange, true);

			tumorLocusIterator.setEmitUncoveredLoci(false);
			normalLocusIterator.setEmitUncoveredLoci(false);

			Iterator<LocusInfo> tumorLocusIteratorIterator = tumorLocusIterator
					.iterator();
			Iterator<LocusInfo> normalLocusIteratorIterator = normalLocusIterator
					.iterator();
			// A read covering several sampled loci is written once. The sets keep only the written
			// reads that still reach the current locus.
			Set<SAMRecord> tumorWritten = new HashSet<>();
			Set<SAMRecord> normalWritten = new HashSet<>();

			while (tumorLocusIteratorIterator.hasNext()
					&& normalLocusIteratorIterator.hasNext()) {

				boolean cancelFlag = false;

				LocusInfo tumorLocusInfo = tumorLocusIteratorIterator.next();
				LocusInfo normalLocusInfo = normalLocusIteratorIterator.next();

				// Skip when the tumor and the normal are not sampled at the
				// same locus
				int tumorCurrentRefPosition = tumorLocusInfo.getPosition();
				int normalCurrentRefPosition = normalLocusInfo.getPosition();

				// The same catch-up loop as in calling: the side that is behind steps forward
				// until the positions match or one side runs out.
				while (tumorCurrentRefPosition != normalCurrentRefPosition) {
					// synchronize loci in case there's a mismatch
					if (tumorCurrentRefPosition > normalCurrentRefPosition) {
						if (normalLocusIteratorIterator.hasNext())
							normalLocusInfo = normalLocusIteratorIterator
									.next();
						else {
							cancelFlag = true;
							break;
						}
						normalCurrentRefPosition = normalLocusInfo.getPosition();
					} else {
						if (tumorLocusIteratorIterator.hasNext())
							tumorLocusInfo = tumorLocusIteratorIterator.next();
						else {
							cancelFlag = true;
							break;
						}
						tumorCurrentRefPosition = tumorLocusInfo.getPosition();
					}
				}

				if (cancelFlag == true) {
					break;
				}

				List<RecordAndOffset> tumorPileup = tumorLocusInfo
						.getRecordAndOffsets();
				int tumorCoverage = tumorPileup.size();

				// A maximum of 0 (-v) is derived after sampling, by calculteDepth.
				if (tumorCoverage < Param.minimalCoverageForSampling
						|| (Param.maximalCoverageForSampling > 0 && tumorCoverage > Param.maximalCoverageForSampling)) {
					// Until calculteDepth derives a maximum, a maximum of 0 means there is no
					// upper limit, so only the minimum applies.
					continue;
				}

				List<RecordAndOffset> normalPileup = normalLocusInfo
						.getRecordAndOffsets();
				int normalCoverage = normalPileup.size();

				if (normalCoverage < Param.minimalCoverageForSampling
						|| (Param.maximalCoverageForSampling > 0 && normalCoverage > Param.maximalCoverageForSampling)) {
					// The normal pileup is read only after the tumor pileup has passed its
					// coverage check.
					continue;
				}

				char currentRefBase = Character.toUpperCase(StringUtil
						.byteToChar(bases[tumorCurrentRefPosition - 1]));
				
				int minA = 0;
				
				// A mismatch is any read base, after uppercasing, that differs from the reference
				// and is not N. The same predicate counts both pileups.
				Predicate<RecordAndOffset> mismatchFilter = x -> {
					char _baseRead = Character.toUpperCase( StringUtil
							.byteToChar(x.getReadBase()) ); 					
					
					return (currentRefBase != _baseRead) && (_baseRead != 'N');
				};
				
				minA = (int) tumorPileup.stream()
						.filter(mismatchFilter)
						.count();
				
				// Used in calculation
				float tumorBAF = (float) minA / tumorCoverage;
				
				// Sampling uses its own BAF threshold, Param.minBAFAlphaInit, separate from the
				// one used for calling.
				if(tumorBAF < Param.minBAFAlphaInit)
					continue;
				
				int min_normal = (int) normalPileup.stream()
						.filter(mismatchFilter)
						.count();

				// Together with the next check, the normal may have at most one mismatching read
				// and at most 1 percent mismatches. For example, 1 in 50 (2 percent) is dropped,
				// while 1 in 100 is kept.
				if ((float) min_normal / normalCoverage > 0.01F)
					continue;
				
				if (min_normal > 1)
					continue;
				
				// Float division by zero above does not throw, so an empty normal pileup reaches
				// this check and is skipped here.
				if (normalCoverage == 0)
					continue;
				
				StringBuilder tbases = new StringBuilder("");
				StringBuilder nbases = new StringBuilder("");
				
				StringBuilder tquals = new StringBuilder("");
				StringBuilder nquals = new StringBuilder("");
				
				// Per-read mapping error probabilities, one slot per pileup entry in iteration
				// order.
				float[] tErrorVector = new float[tumorPileup.size()];
				float[] nErrorVector = new float[normalPileup.size()];
				
				int sumQualScore = 0;
				
				int i = 0;
				for (RecordAndOffset rao : tumorPileup) {
					
					char baseCall = Character.toUpperCase(StringUtil
							.byteToChar(rao.getReadBase()));
					
					char qualScore = SAMUtils.phredToFastq(rao.getBaseQuality());
								
					// Converts mapping quality to an error probability as 10^(-MAPQ/10); for
					// example, MAPQ 30 gives 0.001 and MAPQ 0 gives 1.
					tErrorVector[i] = (float)Math.pow(10, -(float)rao.getRecord().getMappingQuality()/10);
					sumQualScore += (int) qualScore - 33;
					tbases.append(baseCall);
					tquals.append(qualScore);
					
					i++;
				}
								
				i = 0;
				for (RecordAndOffset rao : normalPileup) {
					char baseCall = Character.toUpperCase(StringUtil
							.byteToChar(rao.getReadBase()));
					char qualScore = SAMUtils.phredToFastq(rao.getBaseQuality());
								
					nErrorVector[i] = (float)Math.pow(10, -(float)rao.getRecord().getMappingQuality()/10);
					nbases.append(baseCall);
					nquals.append(qualScore);
					
					sumQualScore += (int) qualScore - 33;
					i++;
				}
								
				// Mean Phred base quality over both pileups, truncated by integer division.
				int meanBaseQ = sumQualScore / (tumorCoverage + normalCoverage);

				PairedRecord pr = new PairedRecord(
						tumorPileup,
						normalPileup,
						tbases.toString(), 
						nbases.toString(), 
						tquals.toString(), 
						nquals.toString(), 
						currentRefBase);

				pr.setContig(chr);
				pr.setPos(tumorCurrentRefPosition);
				
				boolean filter = true;

				if (filter == true){
					// The record kept in prs is rebuilt from the strings without the pileup lists,
					// and the BAF, mean quality and mapping error vectors are set on it. The
					// contig and position set on the first record are not carried over.
					pr = new PairedRecord(
							tbases.toString(), 
							nbases.toString(), 
							tquals.toString(), 
							nquals.toString(), 
							currentRefBase);
					pr.setTumorBAF(tumorBAF);
					pr.setMeanBaseQ(meanBaseQ);
					pr.settMappingErrorVector(tErrorVector);
					pr.setnMappingErrorVector(nErrorVector);
					
					// Every locus that passed the checks is added, whether or not reads are being
					// written.
					prs.add(pr);

					if (ReuseSampled == false) {						
						/*
						 * Draw a sampled read as a new sam record
						 */
						int sampledPosition = tumorCurrentRefPosition;
						// Loci advance within a contig, so a read that ends before the current
						// locus cannot cover any later one. Dropping such reads keeps the sets
						// small.
						tumorWritten.removeIf(sam -> sam.getAlignmentEnd() < sampledPosition);
						normalWritten.removeIf(sam -> sam.getAlignmentEnd() < sampledPosition);
						for (SamLocusIterator.RecordAndOffset rao : tumorPileup) {
							SAMRecord sam = rao.getRecord();
							// Set.add returns false for a read already written, so a read spanning
							// several sampled loci is written only once.
							if (tumorWritten.add(sam))
								tumorSamWriter.addAlignment(sam);
						}

						for (SamLocusIterator.RecordAndOffset rao : normalPileup) {
							SAMRecord sam = rao.getRecord();
							if (normalWritten.add(sam))
								normalSamWriter.addAlignment(sam);
						}
						
						// skip the next locus
						int j = 0;
						
						// After writing a locus, the next emitted locus of each iterator is
						// discarded. The two may not point to the same position, so the catch-up
						// loop realigns them on the next round.
						while (tumorLocusIteratorIterator.hasNext()
								&& normalLocusIteratorIterator.hasNext() 
								&& j < 1
								) {
							tumorLocusIteratorIterator.next();
							normalLocusIteratorIterator.next();
							j++;
						}	
					}
				}

			}

			// A failed close is only printed; the exception is rethrown and caught at once, so it
			// never leaves the lambda.
			try {
				tumorSamReader.close();
				normalSamReader.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				try {
					throw e1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		
		// forEach on the sequential stream processes all contigs before the writers are closed
		// below.
		srcStream.forEach(chrProcessor);

		// The writers exist only when reads were not reused; closing them finishes the sampled
		// BAMs and their indexes.
		if (ReuseSampled == false) {
			tumorSamWriter.close();
			normalSamWriter.close();
		}
	}

	/**
	 * Calculates average depth of read
	 * @param prs
	 */
	private static void calculteDepth(
			ArrayList<PairedRecord> prs) {
		// Records mean and standard deviation of coverage for the sampled loci in Param, and
		// derives the sampling band from them when none was given.
		Iterator<PairedRecord> itRec = prs.iterator();
		DescriptiveStatistics stats_t = new DescriptiveStatistics();
		DescriptiveStatistics stats_n = new DescriptiveStatistics();
		PairedRecord pr;

		while (itRec.hasNext()) {
			pr = itRec.next();		
			// The length of a record's base string equals its pileup depth, since one base was
			// appended per read.
			stats_t.addValue(pr.gettSeq().length());
			stats_n.addValue(pr.getnSeq().length());					
		}

		
		System.out.println("Coverage of tumor at sampled Loci : " 
				+ String.valueOf(stats_t.getMean()) + "+/-" + String.valueOf(stats_t.getStandardDeviation()));
		
		System.out.println("Coverage of normal at sampled Loci: " 
				+ String.valueOf(stats_n.getMean()) + "+/- " + String.valueOf(stats_n.getStandardDeviation()));

		Param.meanCoverageTumor = stats_t.getMean();
		Param.stdevCoverageTumor = stats_t.getStandardDeviation();
		Param.meanCoverageNormal = stats_n.getMean();
		Param.stdevCoverageNormal = stats_n.getStandardDeviation();
		
		/*
		 * Derives sampling coverage thresholds when none are given
		 */
		if (Param.minimalCoverageForSampling == 0 
				&& Param.maximalCoverageForSampling == 0) {			
			// Both limits come from tumor statistics and are truncated to int; for example, mean
			// 100, standard deviation 20 and a fold of 2 give 60 and 140. They are set only when
			// both limits were 0.
			Param.minimalCoverageForSampling = (int) (Param.meanCoverageTumor - Param.foldStandardDeviationForSampling
				* Param.stdevCoverageTumor);
			
			Param.maximalCoverageForSampling = (int) (Param.meanCoverageTumor + (Param.foldStandardDeviationForSampling)
					* Param.stdevCoverageTumor);
		}
	}
	
	/**
	 * Sorts the records in descending order.
	 * 
	 * @param prs
	 * @throws IOException
	 */
	private static void sortInitial(ArrayList<PairedRecord> prs) throws IOException {
		// Sorts in place into the reverse of PairedRecord's natural ordering; cutForAlpha takes
		// records from the front of this order.
		Collections.sort(prs, Collections.reverseOrder());
		
		int i = 1;
		
		for (PairedRecord pr : prs) {
			i++;
		}
	}
	
	/**
	 * Writes a 1-based index and the tumor BAF of each record from the iterator to a text file
	 * named after the tumor sample, one line per record. Write errors are printed, not thrown.
	 */
	private static void dump(Iterator i) {
		String fileName = Param.tumorSampleFile.getName();

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(
					"tempsorted." + fileName + ".txt"));

			int ii = 1;
			while (i.hasNext()) {
				PairedRecord ss = (PairedRecord) i.next();

				try {
					bw.write(String.valueOf(ii) + "\t" + 
							String.valueOf(ss.getTumorBAF()) + "\n");
				} catch (IOException e) {
					e.printStackTrace();
				}

				ii++;
			}
			bw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Passes the record's tumor and normal allele, base error and mapping error vectors to the
	 * model and returns its genotype matrix.
	 */
	private static float[][] callGenotype(GraphicalModel model, PairedRecord pr) {
		int paramMapqPhred = Param.minimalMappingQualityForSamplingPhred;
		int paramPhredScore = Param.minimalBaseCallQualityForSamplingPhred;
		
		return model.predictGenotype(
				pr.getTBooleanVector(), pr.getTErrorVector(), pr.getTMappingErrorVector(),
				pr.getNBooleanVector(), pr.getNErrorVector(), pr.getNMappingErrorVector());
	}

	/**
	 * Reads the model parameters from the matrix file and sets them to the model
	 */
	private static void loadGInitMatrix(GraphicalModel model, boolean initOnly) {

		// The model takes exactly 13 parameters, stored one per line.
		double[] transitionMatrix = new double[13];
		BufferedReader br;
		int i = 0;

		try {
			if (initOnly == true)
				br = new BufferedReader(new FileReader(Param.gInitMatrixFile));
			else
				br = new BufferedReader(new FileReader(Param.gMatrixFile));

			// Reads the init file in init mode and the trained matrix file otherwise, parsing one
			// double per line.
			for (i = 0; i < transitionMatrix.length; i++)
				transitionMatrix[i] = Double.parseDouble(br.readLine());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// An IOException part way through leaves i below 13, and the process then exits with
		// status -1.
		if (i != transitionMatrix.length) {
			System.out.println("Invalid gInitMatrix file.");
			System.exit(-1);
		}
		
		// Setting the parameters directly puts the model in the same state that estimation would.
		model.setEstimationParameters(transitionMatrix);
	}

	/**
	 * Stores the params for transition matrix of the Graphical Model
	 * in finalT to the matrix file
	 * 
	 * @param finalT
	 */
	private static void saveModel(
				   double[] finalT,
			boolean initOnly) {
		// Writes the values one per line to the init or the trained matrix file, the layout
		// loadGInitMatrix reads back. Errors are printed, and the writer is closed in finally.
		BufferedWriter FINALSEQFILE = null;

		try {
			if (initOnly == true)
				FINALSEQFILE = new BufferedWriter(new FileWriter(Param.gInitMatrixFile));
			else
				FINALSEQFILE = new BufferedWriter(new FileWriter(Param.gMatrixFile));

			// Values are written with String.valueOf, which Double.parseDouble reads back to the
			// same double.
			for (int i = 0; i < finalT.length; i++) {
				FINALSEQFILE.write(String.valueOf(finalT[i]));
				FINALSEQFILE.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (FINALSEQFILE != null)
					FINALSEQFILE.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return;
	}
}
