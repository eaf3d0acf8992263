/*
 * Builds the model objects a caller asks for by tag. Local tags give HMM, k-means or graphical
 * models. A graphical model is trained before it is returned. Training either loads saved
 * parameters from Param.gMatrixFile or walks the tumor and normal alignments locus by locus: loci
 * that pass the coverage and allele-fraction filters become PairedRecords, which are fed to
 * ModelRunner, and the estimated parameters are then saved. Flink tags give models built on the
 * current execution environment, which carries the parsed arguments. Most settings come from
 * static Param and Params fields, which must be filled before these methods run.
 */
package org.lantetix.ngs.cancer.algorithms.models;

import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMUtils;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequenceFileFactory;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.SamLocusIterator;
import htsjdk.samtools.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.utils.ParameterTool;
import org.lantetix.ngs.cancer.algorithms.models.flinkmodels.KMeansAIO;
import org.lantetix.ngs.cancer.algorithms.models.flinkmodels.MixGaussVarBayes;
import org.lantetix.ngs.cancer.algorithms.models.flinkmodels.StreamGMM;
import org.lantetix.ngs.cancer.algorithms.paired.Filter;
import org.lantetix.ngs.cancer.algorithms.paired.PairedRecord;
import org.lantetix.ngs.cancer.algorithms.paired.Param;
import org.lantetix.ngs.cancer.algorithms.paired.model.ModelRunner;
import org.lantetix.ngs.cancer.algorithms.xtended.Params;

public class ModelFactory {
    /**
     * Unknown tags fall through to the default graphical model. A training IOException is only
     * printed, so the model is returned either way.
     */
    public static Model getModel(String modelTag) {


        switch (modelTag) {
            case "PG":
                GraphicalModel model = new GraphicalModel(Params.maxGMSamplingPoint,
                        Params.getAlpha(), Params.minBAFForCalling);
                model.setData(Param.readLength, Param.editDistanceAllowed, 0.008f, 0.001f, 0.00001f);
                // Only the "PG" branch sets the iteration count; the default branch leaves it as
                // constructed.
                model.setNumIterations(Params.getNumIterations());
                try {
                    train(model, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return model;
            case "EM":
                return new HMMfitEM();
            case "EMMap":
                return new HMMmap();
            case "KMFit":
                return new KMeansFit();
            case "pg":
            case "gaussianBMM":
            default:
                GraphicalModel mod = new GraphicalModel(Params.maxGMSamplingPoint,
                        Params.getAlpha(), Params.minBAFForCalling);
                mod.setData(Param.readLength, Param.editDistanceAllowed, 0.008f, 0.001f, 0.00001f);
                try {
                    train(mod, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return mod;
        }

    }


    /**
     * The parsed args are registered as global job parameters so Flink operators can read them.
     * Unrecognised tags give a StreamGMM.
     */
    public static Model getFlinkModel(String modelTag, String args[]) {
        ParameterTool params = ParameterTool.fromArgs(args);
        final ExecutionEnvironment env;

        // set up execution environment
        env = ExecutionEnvironment.getExecutionEnvironment();
        env.getConfig().setGlobalJobParameters(params);
        switch (modelTag){
            case "KMAIO":
                return new KMeansAIO(env,params);
            case "VarBayes":
                return new MixGaussVarBayes(env,params);
            case "GMMStream":
                return new StreamGMM(env,params);
            default:
                return new StreamGMM(env,params);
        }

    }

    /**
     * Loads saved parameters when the model file exists and recalculation is off. Otherwise it
     * samples up to Param.maxGMSamplingPoint loci across all contigs, estimates, and writes the
     * parameters back. The estimateGInitMatrix flag selects the init-matrix file and forces
     * sampling even when the model file exists.
     */
    private static void train(GraphicalModel model, boolean estimateGInitMatrix) throws IOException {
        if (Param.gMatrixFile.exists() && !estimateGInitMatrix) {
            System.out.println("found a pre-calculated model file (" + Param.gMatrixFile.getName() + ")");
            if (!Param.recalculate) {
                System.out.println("");
                // estimateGInitMatrix is always false on this path, so this reads
                // Param.gMatrixFile.
                loadGInitMatrix(model, estimateGInitMatrix);
                return;
            } else {
                System.out.println(", but overwritten... ");
            }
        }


        IndexedFastaSequenceFile wholeRef = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory.getReferenceSequenceFile(Param.referenceFile);
        SAMSequenceDictionary tumorDict = Param.tumorHeader.getSequenceDictionary();
        SAMSequenceDictionary normalDict = Param.normalHeader.getSequenceDictionary();

        // Counted across all contigs and never reset per contig, so reaching the cap stops
        // sampling for the rest of the genome.
        int nSamplingPoints = 0;

        System.out.print("Processing contig ");

        SamReaderFactory samfactory = SamReaderFactory.makeDefault().
                enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS).
                validationStringency(ValidationStringency.SILENT);


        for (SAMSequenceRecord tumorSequence : tumorDict.getSequences()) {

            // Both readers are reopened for each contig and closed at the end of the loop body, or
            // before a contig is skipped.
            SamReader tumorSam = samfactory.open(Param.tumorSampleFile);
            SamReader normalSam = samfactory.open(Param.normalSampleFile);

            String contig = tumorSequence.getSequenceName();
            int seqLength = tumorSequence.getSequenceLength();
            // A value of -1 means the normal header has no contig with this name, so no paired
            // loci can exist on it.
            int normalContigIndex = normalDict.getSequenceIndex(contig);

            if (normalContigIndex == -1) {
                System.out.println("Warning: Normal sample does not has a contig " + contig);
                tumorSam.close();
                normalSam.close();
                continue;
            }

            System.out.print(contig + ", ");
            byte[] refSeq = wholeRef.getSequence(contig).getBases();



            /*
            We use either the whole chromosome or the list of intervals provided for this contig.
             */

            IntervalList bedLikeIntervals = new IntervalList(Param.tumorHeader);

            if (Param.isTargetedRun) {
                if (!Param.bedIntervals.containsKey(contig)) {
                    tumorSam.close();
                    normalSam.close();
                    continue;
                }

                // Targeted runs sample only this contig's BED intervals; contigs with none were
                // skipped just above.
                Param.bedIntervals.get(contig).stream().forEachOrdered(p -> bedLikeIntervals.add(p));

            } else {
                Interval wholeRangeInterval = new Interval(contig, 1, seqLength - 1);
                System.out.println("using the whole chromosme ");
                bedLikeIntervals.add(wholeRangeInterval);
            }

            SamLocusIterator tumorLi = new SamLocusIterator(tumorSam, bedLikeIntervals, true);
            SamLocusIterator normalLi = new SamLocusIterator(normalSam, bedLikeIntervals, true);

            // Only covered loci are emitted, so the two samples can report different position
            // sequences and must be aligned below.
            tumorLi.setEmitUncoveredLoci(false);
            normalLi.setEmitUncoveredLoci(false);
            // Reads below the mapping-quality cutoff and bases below the base-quality cutoff are
            // left out of each locus, so depth counts only usable bases.
            tumorLi.setMappingQualityScoreCutoff(Param.minimalMappingQualityForSamplingPhred);
            normalLi.setMappingQualityScoreCutoff(Param.minimalMappingQualityForSamplingPhred);
            tumorLi.setQualityScoreCutoff(Param.minimalBaseCallQualityForSamplingPhred);
            normalLi.setQualityScoreCutoff(Param.minimalBaseCallQualityForSamplingPhred);


            Iterator<SamLocusIterator.LocusInfo> tumorIterator = tumorLi.iterator();
            Iterator<SamLocusIterator.LocusInfo> normalIterator = normalLi.iterator();

            while (tumorIterator.hasNext() && normalIterator.hasNext() && nSamplingPoints < Param.maxGMSamplingPoint) {

                SamLocusIterator.LocusInfo tumorLocus = tumorIterator.next();
                SamLocusIterator.LocusInfo normalLocus = normalIterator.next();
                int tumorPosition = tumorLocus.getPosition();
                int normalPosition = normalLocus.getPosition();

                /* synchronize */
                boolean normalEnd = false, tumorEnd = false;
                // Advances whichever sample is behind until both sit on the same position. For
                // example, with tumor at 1050 and normal at 1047, the normal iterator steps
                // forward until it reaches or passes 1050; if it passes, the tumor side catches
                // up.
                while (tumorPosition != normalPosition) {
                    if (tumorPosition > normalPosition) {
                        if (normalIterator.hasNext()) {
                            normalLocus = normalIterator.next();
                            normalPosition = normalLocus.getPosition();
                        } else {
                            normalEnd = true;
                            break;
                        }
                    } else {
                        if (tumorIterator.hasNext()) {
                            tumorLocus = tumorIterator.next();
                            tumorPosition = tumorLocus.getPosition();
                        } else {
                            tumorEnd = true;
                            break;
                        }
                    }
                }
                // One sample is exhausted, so no further shared loci exist; this leaves the
                // contig.
                if (normalEnd || tumorEnd) {
                    break;
                }


                List<SamLocusIterator.RecordAndOffset> tRecords = tumorLocus.getRecordAndPositions();
                List<SamLocusIterator.RecordAndOffset> nRecords = normalLocus.getRecordAndPositions();

                /* region specific coverage filtering */
                int tdepth = tRecords.size();
                int ndepth = nRecords.size();
                // Loci outside the coverage window in either sample are skipped and do not count
                // toward the sampling cap.
                if ((tdepth < Param.minimalCoverageForCalling || ndepth < Param.minimalCoverageForCalling ||
                        tdepth > Param.maximalCoverageForCalling || ndepth > Param.maximalCoverageForCalling
                )) continue;

                /* basic SNV criteria */
                char refBase = Character.toUpperCase(StringUtil.byteToChar(refSeq[tumorPosition - 1]));
                int altCount = 0;

                // refSeq is 0-based while locus positions are 1-based, hence position - 1 above.
                // Alt counts tumor bases that differ from the reference, ignoring N.
                for (SamLocusIterator.RecordAndOffset recordAndOffset : tRecords) {
                    char base = Character.toUpperCase(StringUtil.byteToChar(recordAndOffset.getReadBase()));
                    if (refBase != base && base != 'N') {
                        ++altCount;
                    }
                }

                // Tumor alt fraction: for example, 3 alt bases out of 20 reads gives 0.15, and the
                // locus is kept only if that is at least Param.minBAFForCalling.
                if ((float) altCount / tRecords.size() < Param.minBAFForCalling) {
                    continue;
                }

                StringBuilder normalReadBase = new StringBuilder("");
                StringBuilder tumorReadBase = new StringBuilder("");
                StringBuilder normalBaseQ = new StringBuilder("");
                StringBuilder tumorBaseQ = new StringBuilder("");
                StringBuilder normalMapQ = new StringBuilder("");
                StringBuilder tumorMapQ = new StringBuilder("");

                int meanBaseQ = 0;

                for (SamLocusIterator.RecordAndOffset recordAndOffset : tRecords) {
                    char base = Character.toUpperCase(StringUtil.byteToChar(recordAndOffset.getReadBase()));
                    // phredToFastq adds the ASCII offset 33, so subtracting 33 below recovers the
                    // Phred score; the character form is what PairedRecord receives.
                    char quality = SAMUtils.phredToFastq(recordAndOffset.getBaseQuality());


                    meanBaseQ += (((int) quality) - 33);
                    tumorReadBase.append(base);
                    tumorBaseQ.append(quality);

                }
                for (SamLocusIterator.RecordAndOffset recordAndOffset : nRecords) {
                    char base = Character.toUpperCase(StringUtil.byteToChar(recordAndOffset.getReadBase()));
                    char quality = SAMUtils.phredToFastq(recordAndOffset.getBaseQuality());

                    normalReadBase.append(base);
                    normalBaseQ.append(quality);

                    meanBaseQ += (((int) quality) - 33);
                }

                // Integer mean over tumor and normal bases together; for example, qualities 30 and
                // 31 sum to 61 and give 30.
                meanBaseQ /= (tRecords.size() + nRecords.size());

                PairedRecord pr = new PairedRecord(tRecords, nRecords,
                        tumorReadBase.toString(), normalReadBase.toString(),
                        tumorBaseQ.toString(), normalBaseQ.toString(), refBase);

                pr.setMeanBaseQ(meanBaseQ);
                Filter.FilterResult callResult = Filter.passCallingFilter(pr);
                if (callResult.pass) {
                }

                // Hands the paired locus to the model through ModelRunner and counts it toward
                // Param.maxGMSamplingPoint.
                ModelRunner.run(model, pr);
                ++nSamplingPoints;


                // Prints a progress mark every 100000 sampled loci.
                if (nSamplingPoints % 100000 == 0) {
                    System.out.print(".");
                }

            }
            tumorSam.close();
            normalSam.close();
        }
        wholeRef.close();

        System.out.println("Running... please wait");
        // Estimation runs once, after all contigs are sampled, and its results are what saveModel
        // writes.
        model.estimate();

        double[] para = model.getEstimationResults();


        saveModel(para, estimateGInitMatrix);
    }

    /**
     * Reads exactly 13 values, one per line. An IOException partway through leaves index below 13,
     * which ends the process with code -1. The flag selects the init-matrix file instead of the
     * model file.
     */
    private static void loadGInitMatrix(GraphicalModel model, boolean isSavingGMatrix) {
        double[] para = new double[13];

        BufferedReader br;
        int index = 0;
        try {
            if (isSavingGMatrix) {
                br = new BufferedReader(new FileReader(Param.gInitMatrixFile));
            } else {
                br = new BufferedReader(new FileReader(Param.gMatrixFile));
            }
            for (index = 0; index < 13; ++index) {
                para[index] = Double.parseDouble(br.readLine());
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (index != 13) {

            System.out.println("Invalid gInitMatrix file.");

            System.exit(-1);
        }
        model.setEstimationParameters(para);
    }


    /**
     * Writes one value per line, the layout loadGInitMatrix reads back. The writer is closed in
     * finally even when a write fails.
     */
    private static void saveModel(double[] para, boolean saveGInitMatrix) {
        BufferedWriter bw = null;
        try {
            if (saveGInitMatrix) {
                bw = new BufferedWriter(new FileWriter(Param.gInitMatrixFile));
            } else {
                bw = new BufferedWriter(new FileWriter(Param.gMatrixFile));
            }
            for (int i = 0; i < para.length; ++i) {
                bw.write(String.valueOf(para[i]));
                bw.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
