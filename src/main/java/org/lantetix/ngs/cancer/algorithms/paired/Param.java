/*
 * Holds the paired tumor/normal caller's run settings as mutable static fields, filled from
 * command-line options or a JSON job file and then read globally. initParamsFromJobJson turns job
 * keys into option strings and passes them to initParamsFromArgs. That method checks the inputs
 * and ends the process on missing files or bad numbers. It then derives the intermediate and
 * output file paths, reads both BAM headers and opens the report writer. report and reportFile
 * print the effective settings, and outsideSamplingCoverage applies the sampling depth limits. The
 * fields have no synchronization, and report, reportFile and every derived File field depend on
 * initParamsFromArgs having run first.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.Interval;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.lantetix.ngs.cancer.algorithms.utils.ParameterKeys;

/**
 * Serialization writes no static fields, so an instance carries none of these settings; another
 * JVM sees them only if it runs the initialization itself.
 */
public class Param implements Serializable {
	private static final long serialVersionUID = 8682545377896986336L;
	/**
	 * Stays empty until initParamsFromArgs sets it. Both of its branches end the value with the
	 * file separator, because output paths below are built by plain string concatenation.
	 */
	public static String workingDirectory = "";
	public static final String local = "local";
	public static final String localFlink = "localFlink";
	public static final String Flink = "Flink";
	/**
	 * Holds one of the three constants above; an unrecognised -M value falls back to local.
	 */
	public static String runMode = local;
	public static String tempFolderName;

	public static String designBedName;
	public static File designBedFile;
	/**
	 * Becomes true only when -B names an existing file that can be read and yields at least one
	 * interval.
	 */
	public static boolean isTargetedRun=false;

	/**
	 * Keyed by sequence name, with each list holding that sequence's 1-based intervals; it is
	 * assigned only when a design file is read, so it stays null otherwise.
	 */
	public static ConcurrentMap<String, List<Interval>> bedIntervals;

	public static String tumorForSNPFileName;
	public static String normalForSNPFileName;
	/**
	 * When -L and -U are not both given and existing, these point at the sample BAM files instead.
	 */
	public static File tumorSNPFile;
	public static File normalSNPFile;

	public static String tumorSampleFileName;
	public static String normalSampleFileName;
	public static File tumorSampleFile;
	public static File normalSampleFile;
	public static String sampledTumorBAMName;
	public static File SampledTumorBAM;
	public static String SampledNormalBAMName;
	public static File sampledNormalBAM;
	// Reference file.
	public static String referenceFileName;
	public static File referenceFile;
	public static String reportFileName;
	public static File reportFile;

	// Mode of operation
	public static boolean falsenegativemode = false;
	public static boolean recalculate = false;
	public static boolean onlyAlpha = false;
	public static int maxGMSamplingPoint = 100000;
	public static int maxAlphaPoint = 2000;
	public static int readLength = -1;
	public static double meanCoverageTumor;
	public static double stdevCoverageTumor;
	public static double meanCoverageNormal;
	public static double stdevCoverageNormal;
	public static int editDistanceAllowed = 4;
	public static int minB = 2;

	// Empirical parameter which we don't let
	// user specify.
	public static float minBAFAlphaInit = (float) 0.02;
	public static double minBAFAlphaTrained = 0.00;
	public static float minBAFForCalling = (float) 0.02;

	// other parameter options
	public static int maxThreadNumber = 16;
	public static boolean printLikelihoods =  false;

	public static int beta_alpha = 1;
	public static int beta_beta = 700;
	public static boolean refnormal_only = true;
	public static boolean both_strands = false;
	public static boolean coding_only = false;
	public static boolean merge_rna = false;
	public static boolean rna_call = false;
	public static boolean pileup_info = true;
	public static double quality = 10.0;

	public static int expected_insert_size = 1500;
	public static int maximum_mismatches = 3;

	public static boolean enable_loh = false;
	public static boolean enable_structvar = false;
	public static boolean enable_metrics = false;
	public static boolean enable_debug = false;
	public static double p_mutation = 1e-4;
	public static boolean enable_allele_metrics = false;
	public static boolean require_clean_reads = false;
	/**
	 * Computed once at class load from the default quality, so it is 1 - 10^(-10/10) = 0.9, and
	 * later changes to quality do not update it.
	 */
	public static double min_event_p = new Double(1 - Math.pow(10, -quality / 10));

	/**
	 * The three genotype priors sum to one: 0.9985 + 0.0005 + 0.001 = 1.0.
	 */
	public final static double prior_hom = 0.9985;
	public final static double prior_homvar = 5e-4;
	public final static double prior_het = 1e-3;

	// Output files
	public static File SomaticCallResult;
	public static File LOHResult;
	public static File GermlineCallResult;
	public static File OtherCallResult;

	public static int numIterations = 1000;
	public static BufferedWriter report;
	public static int minimalMappingQualityForSamplingPhred = 17;
	/**
	 * Set only when -q is given, as 10^(-phred/10); for -q 20 it is 10^-2 = 0.01. Without -q it
	 * keeps the double default of 0.0 even though the Phred default is 17.
	 */
	public static double minimalMappingQualityForSampling;
	public static int minimalBaseCallQualityForSamplingPhred = 4;
	public static int minimalCoverageForSampling = 0;
	public static int maximalCoverageForSampling = 100000;
	public static int minimalCoverageForCalling = 4;
	public static int maximalCoverageForCalling = 100000;
	/**
	 * Used with -v, which zeroes both sampling coverage bounds so the limits are described as mean
	 * plus or minus this many standard deviations.
	 */
	public static float foldStandardDeviationForSampling = 6;
	/**
	 * Accepted only inside [0, 1] and read only together with -g.
	 */
	public static float minimalGMSScore = (float) 0;
	public static boolean useGMSForSampling = false;
	public static String GMSPath;

	public static SAMFileHeader tumorHeader;
	public static SAMFileHeader normalHeader;

	public static String gInitMatrixFileName;
	public static File gInitMatrixFile;
	public static String gMatrixFileName;
	public static File gMatrixFile;

	public static String initialCallFileName;
	public static String initialSomaticCallFileName;
	public static String initialSpaceFileName;
	public static File initialCallFile;
	public static File initialSomaticCallFile;
	public static File initialSpaceFile;
	public static File alphaSpaceFile;
	/**
	 * Scientific notation with up to three fraction digits; for example, 0.000123 formats as
	 * 1.23E-4.
	 */
	public static NumberFormat formatter = new DecimalFormat("0.###E0");
	// a boolean to indicate if it is in emitter iteration mode in training GM
	public static boolean alphaIterationMode = false;

	public static String ALLA = "AAAAAAAAAA";
	public static String ALLT = "TTTTTTTTTT";
	public static String ALLG = "GGGGGGGGGG";
	public static String ALLC = "CCCCCCCCCC";

	// minimum Normal coverage require to call somatic mutations
	public static int minNormalCoverage = 10;

	public static int getNumIterations() {
		return numIterations;
	}

	public static void setNumIterations(int numIterations) {
		Param.numIterations = numIterations;
	}

	/**
	 * Only prints; each caller chooses whether and how to exit afterwards.
	 */
	public static void usage() {
		System.out.println("");
		System.out.println("Required parameters: -D tumor bam file -N normal bam file ");
		System.out.println(" -R reference fasta file -w temp working directory ");
		System.out.println(" -M runmode [string] {local,localFlink, Flink}");
		System.out.println(" Please check arguments");
	}

	/**
	 * Reads the job file's keys (ParameterKeys) and hands them to initParamsFromArgs as the
	 * equivalent options; a missing key leaves its option out, so an unreadable file or a
	 * missing required key ends with the usage message.
	 */
	static void initParamsFromJobJson(String parametersJson) throws IOException {
		List<String> args = new ArrayList<>();
		try {
			JSONObject job = new JSONObject(new String(Files.readAllBytes(Paths.get(parametersJson))));
			// Each pair maps an option flag to its job key. The design key -B is optional, while a
			// missing sample or reference key later fails the required-option check.
			String[][] keys = { { "-D", ParameterKeys.SINGLESAMPLE }, { "-N", ParameterKeys.SINGLENORMAL },
					{ "-R", ParameterKeys.GENOMEREFERENCE }, { "-B", ParameterKeys.DESIGN } };
			for (String[] key : keys) {
				if (job.has(key[1])) {
					args.add(key[0]);
					args.add(job.getString(key[1]));
				}
			}
			args.add("-M");
			// -M is always appended, defaulting to local, because initParamsFromArgs demands an
			// argument for -M.
			args.add(job.optString(ParameterKeys.FLINKMode, local));
		} catch (IOException | JSONException e) {
			System.out.println("Error: can't read the job file " + parametersJson);
			// Clearing the list makes the parser see no options at all, so the required-option
			// check fails.
			args.clear();
		}
		initParamsFromArgs(args.toArray(new String[0]));
	}
	
	/**
	 * Parses the options and fills the static fields in a fixed order: run mode, design intervals,
	 * sample files, SNP inputs, working directory, reference, numeric settings, derived file
	 * names, BAM headers, report writer. Later steps read fields set by earlier ones, for example
	 * the tumor file name and the working directory. Any missing required file or unparsable
	 * number prints usage and calls System.exit, so the method returns only with the required
	 * input files present.
	 */
	protected static void initParamsFromArgs(String[] args) throws IOException {

		// get the input
		OptionParser parser = new OptionParser("xahfR:N:D:M:B:L:U:o:?c:C:G:w:g:p:q:r:e:v:t:");
		OptionSet options = parser.parse(args);
		// -D, -N and -R must be present, and -N, -R and -M must carry a value; otherwise the run
		// stops with exit status 0.
		if (options.has("?") || !(options.has("D")) || !(options.has("N")) || !(options.has("R"))
				|| !(options.hasArgument("N")) || !(options.hasArgument("R")) || !(options.hasArgument("M"))) {
			usage();
			System.exit(0);
		}

		// The cast cannot meet a missing value here because the check above already required an
		// argument for -M.
		String runMode = (String) options.valueOf("M");

		if (runMode.equals(Param.local)) {
			Param.runMode = Param.local;
		} else if (runMode.equals(Param.localFlink)) {
			Param.runMode = Param.localFlink;
		} else if (runMode.equals(Param.Flink)) {
			Param.runMode = Param.Flink;
		} else {
			System.out.println("Error: invalid run mode. Valid values are local, localFlink, Flink");
			System.out.println("Running in local mode");
			Param.runMode = Param.local;
		}
		
		if(options.has("B")){
			designBedName = (String)options.valueOf("B");
			designBedFile =  new File(designBedName);
			// A missing design file is reported but does not stop the run; calling falls back to
			// whole-genome partitioning.
			if(!designBedFile.exists()){
				System.out.println("Error: specified design file "+designBedName +" not found.");
				isTargetedRun =false;
			}
			else {
				isTargetedRun=true;
			}
		} else {
			isTargetedRun = false;
		}
		
		if(isTargetedRun){
		// try-with-resources closes the file's line stream even when reading fails.
		try (Stream<String> lines = Files.lines(designBedFile.toPath())) {
			Function<String,Interval> mapper = line -> {
				// Every line after the skipped ones needs the chromosome, start and end in its
				// first three tab fields. For example, chr1, 99, 200 becomes the interval
				// chr1:100-200.
				String[] p = line.split("\t");
				return new Interval(p[0], Integer.parseInt(p[1])+1, Integer.parseInt(p[2]));// convert the 0-based BED start to a 1-based position
			};
			
			// The first two lines are skipped as non-interval lines. Intervals are sorted by
			// Interval's natural order before being grouped by sequence name.
			bedIntervals = lines
					.skip(2)
					.sequential()
					.map(mapper)
					.sorted()
					.collect(Collectors.groupingByConcurrent(Interval::getSequence));
			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Error: could not read the design file, using the whole genome partitioning");
			isTargetedRun = false;
		}
		}
		
		// The isTargetedRun test comes first, so bedIntervals is not touched when it was never
		// assigned.
		if(isTargetedRun && bedIntervals.isEmpty()){
			System.out.println("Error:no valid intervals found,using the whole genome partitioning");
			isTargetedRun = false;
		}
		
		//file handling
		tumorSampleFileName = (String) options.valueOf("D");
		// Existence is checked before the file is opened with the SAM reader further down.
		tumorSampleFile = new File(tumorSampleFileName);
		if (!tumorSampleFile.exists()) {
			usage();
			System.out.println("Error: tumor file " + tumorSampleFileName + " not found.");
			System.exit(-1);
		}
		normalSampleFileName = (String) options.valueOf("N");
		normalSampleFile = new File(normalSampleFileName);
		if (!normalSampleFile.exists()) {
			usage();
			System.out.println("Error: normal sample " + normalSampleFileName + " not found.");
			System.exit(-1);
		}

		// Both -L and -U must be given and both files must exist; if any condition fails,
		// setLocateItsameAsBam replaces both SNP inputs, including a valid tumor one.
		if (!options.has("L")) {
			setLocateItsameAsBam();
		} else if (!options.has("U")) {
			setLocateItsameAsBam();
		} else {
			tumorForSNPFileName = (String) options.valueOf("L");
			tumorSNPFile = new File(tumorForSNPFileName);
			if (!tumorSNPFile.exists()) {
				setLocateItsameAsBam();
			} else {
				normalForSNPFileName = (String) options.valueOf("U");
				normalSNPFile = new File(normalForSNPFileName);
				if (!normalSNPFile.exists()) {
					setLocateItsameAsBam();
				}
			}
		}
		if (options.has("w") && options.hasArgument("w")) {
			// This local shadows the static field inside this block only, so later references to
			// workingDirectory read the static value assigned below.
			String workingDirectory = (String) options.valueOf("w");
			File fileAttempt = new File(workingDirectory);
			// Appending the separator lets output names be concatenated directly, as in /data/run/
			// plus t.bam..report.
			if (!workingDirectory.endsWith(File.separator)) {
				workingDirectory = (workingDirectory + File.separator);
			}
			// Existence is tested on the path as given, before the separator was added.
			if (!fileAttempt.exists()) {
				usage();
				System.out.println("Error: Working directory " + workingDirectory + " does not exist.");
				System.exit(0);
			}
			Param.workingDirectory = workingDirectory;
		} else {
			// Without -w, output goes beside the tumor BAM; for /data/run/t.bam this gives
			// /data/run/.
			Param.workingDirectory = tumorSampleFile.getAbsoluteFile().getParent() + File.separator;
		}

		referenceFileName = (String) options.valueOf("R");
		referenceFile = new File(referenceFileName);
		if (!referenceFile.exists()) {
			usage();
			System.out.println("Error: can't find the reference fasta file. " + referenceFileName);
			System.exit(-1);
		}

		recalculate = options.has("f");
		onlyAlpha = options.has("a");

		if (options.has("g") && options.hasArgument("g")) {
			String gmsPath = (String) options.valueOf("g");
			File fileAttempt = new File(gmsPath);
			// GMS paths always use a forward slash, unlike the working directory, which uses the
			// platform separator.
			if (!gmsPath.endsWith("/")) {
				gmsPath = gmsPath + "/";
			}
			if (!fileAttempt.exists()) {
				usage();
				System.out.println("Error: GMS folder " + gmsPath + " does not exist.");
				System.exit(0);
			}

			// -G counts only when -g is also given; a lone -G is ignored and the score stays 0.
			if (options.has("G") && options.hasArgument("G")) {
				String gms = (String) options.valueOf("G");
				try {
					minimalGMSScore = Float.parseFloat(gms);
					// Values outside [0, 1], such as 1.5, end the run after printing usage.
					if (minimalGMSScore < 0 || minimalGMSScore > 1) {
						usage();
						System.out.println("Error: invalid argument. the GMS score values should be between 0 and 1.");
						System.exit(0);
					}
				} catch (NumberFormatException e) {
					usage();
					System.out.println("Error: invalid argument. parameter -m [float]");
					System.exit(0);
				}
			}

			// GMS-based sampling is turned on whenever a GMS folder exists, even without -G.
			useGMSForSampling = true;
			GMSPath = gmsPath;
		}

		if (options.has("p") && options.hasArgument("p")) {
			String maxPoint = (String) options.valueOf("p");
			try {
				maxGMSamplingPoint = Integer.parseInt(maxPoint);
			} catch (NumberFormatException e) {
				usage();
				System.out.println("Error: invalid argument. parameter -p [int]");
				System.exit(0);
			}
		}
		if (options.has("q") && options.hasArgument("q")) {
			String minQ = (String) options.valueOf("q");
			try {
				minimalMappingQualityForSamplingPhred = Integer.parseInt(minQ);
				// Converts the Phred score to an error probability; -q 30 gives 10^-3 = 0.001.
				minimalMappingQualityForSampling = Math.pow(10,
						minimalMappingQualityForSamplingPhred / 10.0 * (-1));
			} catch (NumberFormatException e) {
				usage();
				System.out.println("Error: invalid argument. parameter -q [int]");
				System.exit(0);
			}
		}
		if (options.has("v") && options.hasArgument("v")) {
			// -v replaces the fixed bounds, so it cannot be combined with the fixed bounds set by
			// -c or -C.
			if (options.has("c") || options.has("C")) {
				usage();
				System.out.println("Error: invalid argument. -v can't be used with -c or -C");
				System.exit(0);
			}
			String vary = (String) options.valueOf("v");
			try {
				foldStandardDeviationForSampling = Float.parseFloat(vary);
				// 0 and 0 are the marker report() and reportFile() read as "mean ± fold stdev";
				// calculteDepth derives the band from the sampled loci.
				maximalCoverageForSampling = 0;
				minimalCoverageForSampling = 0;
			} catch (NumberFormatException e) {
				usage();
				System.out.println("Error: invalid argument. parameter -v [float]");
				System.exit(0);
			}
		}
		if (options.has("t") && options.hasArgument("t")) {
			String maxThreadnumber = (String) options.valueOf("t");
			try {
				// Any integer is stored as given, with no range check.
				maxThreadNumber = Integer.parseInt(maxThreadnumber);
			} catch (NumberFormatException e) {
				usage();
				System.out.println("Error: invalid argument. parameter -t [int]");
				System.exit(0);
			}
		}

		// -c and -C override the defaults of 0 and 100000. Because -v rejects them, these bounds
		// are never mixed with the -v marker values.
		if (options.has("c") && options.hasArgument("c")) {
			String minC = (String) options.valueOf("c");
			try {
				minimalCoverageForSampling = Integer.parseInt(minC);
			} catch (NumberFormatException e) {
				usage();
				System.out.println("Error: invalid argument. parameter -c  [int]");
				System.exit(0);
			}
		}
		if (options.has("C") && options.hasArgument("C")) {
			String maxC = (String) options.valueOf("C");
			try {
				maximalCoverageForSampling = Integer.parseInt(maxC);
			} catch (NumberFormatException e) {
				usage();
				System.out.println("Error: invalid argument. parameter -C[int]");
				System.exit(0);
			}
		}

		if (options.has("r") && options.hasArgument("r")) {
			String rl = (String) options.valueOf("r");
			try {
				readLength = Integer.parseInt(rl);
			} catch (NumberFormatException e) {
				usage();
				System.out.println("Error: invalid argument. parameter -r [int]");
				System.exit(0);
			}
		}

		if (options.has("e") && options.hasArgument("e")) {
			String dis = (String) options.valueOf("e");
			try {
				editDistanceAllowed = Integer.parseInt(dis);
			} catch (NumberFormatException e) {
				usage();
				System.out.println("Error: invalid argument. parameter -e [int]");
				System.exit(0);
			}
		}
		// -x only turns the flag on; without it, the field keeps its previous value.
		if (options.has("x")) {
			falsenegativemode = true;
		}

		// These intermediate files sit beside the tumor BAM, using its full given path rather than
		// the working directory; /data/t.bam gives /data/t.bam..init.vcf.
		initialCallFileName = tumorSampleFileName + "..init.vcf";
		initialSomaticCallFileName = tumorSampleFileName + "..init.som.vcf";
		initialSpaceFileName = tumorSampleFileName + "..sampling.interval";

		initialCallFile = new File(initialCallFileName);
		initialSomaticCallFile = new File(initialSomaticCallFileName);
		initialSpaceFile = new File(initialSpaceFileName);

		// This name also uses the tumor file's full path and therefore ignores the working
		// directory.
		alphaSpaceFile = new File(tumorSampleFileName + ".aspace");


		// set up sam record reader
		SamReaderFactory factory = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT);
		SamReader tumorReader = factory.open(tumorSampleFile);
		SamReader	normalReader = factory.open(normalSampleFile);
		SAMFileHeader tumorHeader = tumorReader.getFileHeader();
		SAMFileHeader normalHeader = normalReader.getFileHeader();
		// Headers are kept after the readers close, so later code can read sequence and read-group
		// metadata without reopening the files.
		Param.tumorHeader = tumorHeader;
		Param.normalHeader = normalHeader;
		tumorReader.close();
		normalReader.close();

		// Sampled bam file
		sampledTumorBAMName = workingDirectory + tumorSampleFile.getName() + "..sample.tumor.bam";
		// Sampled BAMs, call results and matrices go in the working directory under the tumor
		// file's base name; with /out/ and t.bam this gives /out/t.bam..sample.tumor.bam.
		SampledTumorBAM = new File(sampledTumorBAMName);
		SampledNormalBAMName = workingDirectory + tumorSampleFile.getName() + "..sample.normal.bam";
		sampledNormalBAM = new File(SampledNormalBAMName);

		// No file is opened here; these are only the paths where the calling stages write their
		// results.
		SomaticCallResult = new File(workingDirectory + tumorSampleFile.getName() + "..somatic");
		LOHResult = new File(workingDirectory + tumorSampleFile.getName() + "..loh");
		GermlineCallResult = new File(workingDirectory + tumorSampleFile.getName() + "..germ");

		// the initmatrix used to partial matchCompare to the trained gm
		gInitMatrixFileName = workingDirectory + tumorSampleFile.getName() + "..gminit";
		gInitMatrixFile = new File(gInitMatrixFileName);

		// the trained gm
		gMatrixFileName = workingDirectory + tumorSampleFile.getName() + "..gm";
		gMatrixFile = new File(gMatrixFileName);

		// report
		if (options.has("o") && options.hasArgument("o")) {
			try {
				// The -o value is a base name inside the working directory, so -o runA gives the
				// working directory plus runA..report.
				reportFileName = workingDirectory + (String) options.valueOf("o") + "..report";
				reportFile = new File(reportFileName);
				// FileWriter truncates an existing report. The writer stays open for reportFile
				// and later writers, and nothing in this class closes it.
				report = new BufferedWriter(new FileWriter(reportFile));
			} catch (IOException e) {
				// On failure only the stack trace is printed, and report keeps its previous value,
				// which is null on a first call.
				e.printStackTrace();
			}
		} else {
			try {
				reportFileName = workingDirectory + tumorSampleFile.getName() + "..report";
				reportFile = new File(reportFileName);
				report = new BufferedWriter(new FileWriter(reportFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// falls back to the sample bam files for both SNP inputs
	private static void setLocateItsameAsBam() {
		// Points the SNP inputs at the same paths and File objects as the sample BAMs.
		tumorForSNPFileName = tumorSampleFileName;
		tumorSNPFile = tumorSampleFile;
		normalForSNPFileName = normalSampleFileName;
		normalSNPFile = normalSampleFile;
	}
	
	/**
	 * Whether a sampled locus's tumor or normal depth lies outside the sampling limits.
	 */
	public static boolean outsideSamplingCoverage(PairedRecord pr) {
		// Depth is the length of the tumor or normal sequence string. With bounds 4 and 100, a
		// tumor depth of 3 or a normal depth of 101 returns true.
		return pr.gettSeq().length() < minimalCoverageForSampling || pr.gettSeq().length() > maximalCoverageForSampling
				|| pr.getnSeq().length() < minimalCoverageForSampling || pr.getnSeq().length() > maximalCoverageForSampling;
	}

	/**
	 * Prints the effective inputs and sampling settings to standard output; every File field it
	 * reads must already be set by initParamsFromArgs.
	 */
	public static void report() {
		System.out.println("# Parameters in this run.");
		System.out.println("Input Files:");
		System.out.println("\tDisease sample: " + tumorSampleFile.getName());
		System.out.println("\tNormal sample: " + normalSampleFile.getName());
		System.out.println("\tReference genome: " + referenceFile.getName());
		System.out.println("Input parameters:");
		System.out.println("\tRead Length: " + String.valueOf(readLength));

		System.out.print("\tMaximum coverage for sampling: ");
		// 0 for both means the limits are derived from mean coverage, not taken as fixed counts.
		if (minimalCoverageForSampling == 0 && maximalCoverageForSampling == 0) {
			System.out.println("Mean coverage + " + String.valueOf(foldStandardDeviationForSampling) + " stdev.");
		} else {
			System.out.println(String.valueOf(maximalCoverageForSampling));
		}

		System.out.print("\tMinimum coverage for sampling: ");
		if (minimalCoverageForSampling == 0 && maximalCoverageForSampling == 0) {
			System.out.println("Mean coverage - " + String.valueOf(foldStandardDeviationForSampling) + " stdev.");
		} else {
			System.out.println(String.valueOf(minimalCoverageForSampling));
		}

		System.out.print("\tMinimum mapping quality for sampling: ");
		// A Phred threshold of 0 is shown as no filtering instead of as a number.
		if (minimalMappingQualityForSamplingPhred == 0) {
			System.out.println("No filtering");
		} else {
			System.out.println(String.valueOf(minimalMappingQualityForSamplingPhred));
		}

		if (recalculate) {
			System.out.println("\tForce overwriting mode (-f) is used.");
		}

		System.out.println("Output parameters:");
		System.out.print("\tWorking directory: ");
		// The empty case shows the tumor file's path in place of a directory.
		if ("".equals(workingDirectory)) {
			System.out.println(tumorSampleFile.getPath());
		} else {
			System.out.println(workingDirectory);
		}
		System.out.println("\tReport file: " + reportFile.getName());
		System.out.println("");
	}

	/**
	 * Writes the same summary as report to the report writer, using absolute paths for the working
	 * directory fallback and the report file, then flushes.
	 */
	public static void reportFile() throws IOException {
		report.write("# Parameters in this run.\n");
		report.write("Input Files:\n");
		report.write("\tTumor sample: " + tumorSampleFile.getName() + "\n");
		report.write("\tNormal sample: " + normalSampleFile.getName() + "\n");
		report.write("\tReference genome: " + referenceFile.getName() + "\n");
		report.write("Input parameters:\n");
		report.write("\tRead Length: " + String.valueOf(readLength) + "\n");

		report.write("\tMaximum coverage for sampling: ");
		if (minimalCoverageForSampling == 0 && maximalCoverageForSampling == 0) {
			report.write("Mean coverage + " + String.valueOf(foldStandardDeviationForSampling) + " stdev.\n");
		} else {
			report.write(String.valueOf(maximalCoverageForSampling) + "\n");
		}

		report.write("\tMinimum coverage for sampling: ");
		if (minimalCoverageForSampling == 0 && maximalCoverageForSampling == 0) {
			report.write("Mean coverage - " + String.valueOf(foldStandardDeviationForSampling) + " stdev.\n");
		} else {
			report.write(String.valueOf(minimalCoverageForSampling) + "\n");
		}

		report.write("\tMinimum mapping quality for sampling: ");
		if (minimalMappingQualityForSamplingPhred == 0) {
			report.write("No filtering\n");
		} else {
			report.write(String.valueOf(minimalMappingQualityForSamplingPhred) + "\n");
		}

		if (recalculate) {
			report.write("\tForce overwriting mode (-f) is used.\n");
		}

		report.write("Output parameters:\n");
		report.write("\tWorking directory: ");
		String path = tumorSampleFile.getAbsolutePath();
		// Takes everything before the last '/', so /data/run/t.bam yields /data/run.
		String absPath = path.substring(0, path.lastIndexOf("/"));
		if ("".equals(workingDirectory)) {
			report.write(absPath + "\n");
		} else {
			report.write(workingDirectory + "\n");
		}
		report.write("\tReport file: " + reportFile.getAbsolutePath() + "\n");
		report.write("\n");
		// Flushing puts the summary on disk while leaving the writer open for later output.
		report.flush();
	}
}
