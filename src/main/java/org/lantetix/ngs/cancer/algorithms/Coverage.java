/*
 * Collects coverage for one interval of one chromosome: per-base read depth, read and base
 * counters, fragment-size data and counts of bases that differ from the reference. Interval
 * offsets (position minus chromStart) index both the depths array and the alleleCounts map. The
 * pileup path is UpdatePileup, then getBase, then incrementCounts, and these fill both structures.
 * The BAF methods then divide each stored allele count by the depth at the same offset and keep
 * the ratios that pass a window and a read minimum. Depths, fragment streams and GC maps are
 * transient, so they are not serialized; objects sort by chromosome, then start, then end.
 */
package org.lantetix.ngs.cancer.algorithms;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Coverage container class.
 */
public class Coverage implements Serializable, Comparable<Coverage> {

    private static final long serialVersionUID = -7949587385511499661L;

    /**
     * getBase returns this marker for positions under a D cigar operator. Such positions still add
     * depth in UpdatePileup, but incrementCounts ignores non-M/EQ operators, so they never become
     * allele counts.
     */
    public static final byte DELETION_BASE = 'D';
    public static final byte DELETION_QUAL = 0x10;

    /**
     * The interval is half-open: chromStart is included, chromEnd is not, as the depths length and
     * getChromEnd show.
     */
    protected String chromosome;
    protected int chromStart;
    protected int chromEnd;
    /**
     * Entry i holds the depth at chromosome position chromStart + i. Being transient, it is null
     * after deserialization.
     */
    transient int[] depths;

    private int numTotalReads = 0;
    private int totalCoverage = 0;
    private int multiplyMappedReads = 0;
    private int paddedMappedReads = 0;
    private int numQualityReads = 0;
    private int numQualityBases = 0;
    private int numOnIntervalBases = 0;
    private double normReadDepth = 0.0;
    private double avgReadDepth = 0.0;
    /**
     * Stays NaN until setLogratio is called.
     */
    private double logratio = Double.NaN;
    /**
     * Set true by the constructors that take no reads and false only by the one that reads a
     * SAMRecord stream; isBad exposes it.
     */
    protected boolean isFiltered = false;
    private int minBaseQual = 0;
    private int minMapQual = 0;
    private boolean onTarget = true;

    /**
     * An IntStream supports only one terminal operation, so each stored stream can be read through
     * toArray or computeMedianFragSize once per set call.
     */
    private transient IntStream insertStarts;
    private transient IntStream insertSizes;
    private transient IntStream insertStartsRef = null;
    private transient IntStream insertSizesRef = null;
    private int meanFragmentSize = 0;

    private transient Map<Integer,Integer> fragStartGC;
    private transient Map<Integer,Integer> fragStartGCRef;
    private double gcNormReadDepth;

    /**
     * The outer key is the interval offset and the inner key is the read base byte widened to int,
     * mapped to its count. Only bases that differ from the reference byte are recorded.
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Integer>> alleleCounts = new ConcurrentHashMap<>();
    /**
     * Highest base quality seen on a read base equal to the reference; it is stored through a byte
     * cast.
     */
    private int refQuality = 0;

    /**
     * Rebuilt on each computeMedianBAF call.
     */
    private DescriptiveStatistics dsAF = null;
    private double medianBAF = Double.NaN;
    private double[] afArray = null;

    /**
     * Fragment calculator lambda used as placeholder for a function that can be set on the class.
     */
    public static Function<Coverage, Coverage> fragmentCalculator = (coverage) -> {
        // The default calculator mutates the given object and returns the same instance. The field
        // is public and static, so assigning a new function changes it for every user of the
        // class.
        coverage.computeMedianFragSize();
        return coverage;
    };

    // --- getters & setters ---
    public int getMinBaseQual() {
        return minBaseQual;
    }
    public void setMinBaseQual(int minBaseQual) {
        this.minBaseQual = minBaseQual;
    }
    public int getMinMapQual() {
        return minMapQual;
    }
    public void setMinMapQual(int minMapQual) {
        this.minMapQual = minMapQual;
    }
    public double[] getAfArray() {
        return afArray;
    }
    public void setAfArray(double[] afArray) {
        this.afArray = afArray;
    }
    public double getMedianBAF() {
        return medianBAF;
    }
    public void setMedianBAF(double medianBAF) {
        this.medianBAF = medianBAF;
    }

    /**
     * Constructor
     */
    public Coverage() {
        // depths stays null here, so any method that reads depths needs one of the allocating
        // constructors or a later setup.
        isFiltered = true;
    }

    /**
     * Constructor
     *
     * @param targetChrom
     * @param start
     * @param end
     */
    public Coverage(String targetChrom, int start, int end) {
        chromosome = targetChrom;
        chromStart = start;
        chromEnd = end;
        // Gives one slot per base; for example, start 100 and end 150 gives 50 slots. An end below
        // the start makes the array size negative.
        depths = new int[chromEnd-chromStart];
        isFiltered = true;
    }

    /**
     * Constructor
     *
     * @param ins
     * @param targetChrom
     * @param start
     * @param end
     */
    public Coverage(Stream<SAMRecord> ins, String targetChrom, int start, int end) {
        chromosome = targetChrom;
        chromStart = start;
        chromEnd = end;
        depths = new int[chromEnd - chromStart];
        // depths must be allocated before this call, because the call receives this object
        // together with the read stream; its return value becomes avgReadDepth.
        avgReadDepth = CoverageAnalysis.computeAverageReadDepths(this, ins);
        isFiltered = false;
    }

    /**
     * toString to show location of coverage object.
     *
     * @return a string listing entry chromosome, start and end positions
     */
    @Override
    public String toString() {
        // Prints the stored exclusive chromEnd, not the inclusive value that getChromEnd returns.
        return chromosome + ":" + chromStart + "-" + chromEnd;
    }

    /**
     * getFragmentStarts
     *
     * @return array of all fragment start positions
     */
    public int[] getFragmentStarts() {
        // Consumes insertStarts, so a second call on the same stream throws IllegalStateException.
        return insertStarts.toArray();
    }

    /**
     * getFragmentLengths
     *
     * @return array of all fragment lengths
     */
    public int[] getFragmentLengths() {
        return insertSizes.toArray();
    }

    /**
     * Add coverage base.
     *
     * @param position position that the read is aligned to
     */
    public void addBase(int position)
    {
        // position is an interval offset, not a chromosome coordinate; out-of-range offsets are
        // ignored silently.
        if(position < 0 || position >= depths.length)
            return;
        
        depths[position]++;
    }

    /**
     * Add coverage base
     *
     * @param position
     * @param reads
     * @param refs
     * @param readPos
     */
    public void addBase(int position, byte[] reads, byte[] refs, int readPos) {
        if(position < 0 || position >= depths.length)
            return;

        depths[position]++;

        // refs is indexed by the same offset as depths, so it must begin at chromStart, while
        // reads is indexed by readPos. For example, ref 'A' and read 'G' at offset 5 raise
        // alleleCounts[5]['G'] by one.
        if (reads[readPos] != refs[position]) {
            byte read = reads[readPos];

            ConcurrentHashMap<Integer, Integer> tempRead = new ConcurrentHashMap<>();
            if (alleleCounts.containsKey(position)) {
                tempRead = alleleCounts.get(position);
                if (tempRead.containsKey((int) read)) {
                    Integer readStats = tempRead.get((int) read);
                    readStats = readStats + 1;
                    tempRead.put((int) read, readStats);
                    alleleCounts.put(position, tempRead);
                } else {
                    tempRead.put((int) read, 1);
                    alleleCounts.put(position, tempRead);
                }
            } else {
                tempRead.put((int) read, 1);
                alleleCounts.put(position, tempRead);
            }
        }
    }

    /**
     * Calculate median fragment size.
     */
    public void computeMedianFragSize() {
        // Consumes insertSizes. Sizes are taken as absolute values, so signed sizes pool together;
        // for -300, 250 and 280 the median is 280. An empty stream gives a NaN percentile, which
        // the int cast turns into 0. The result is stored in meanFragmentSize.
        int [] frags = insertSizes.toArray();
        DescriptiveStatistics ds = new DescriptiveStatistics();
        for (int iSize : frags) ds.addValue(Math.abs(iSize));
        setMeanFragmentSize((int) ds.getPercentile(50.0));
    }

    /**
     * hasCoverage
     *
     * @return true if any base position in this coverage object has coverage depth >1, false otherwise
     */
    public boolean hasCoverage() {
        for (int cover : depths) {
            // Strictly greater than 1, so a base covered by one read does not count.
            if (cover > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * isAnyBaseBelowThreshold
     *
     * @return true if the coverage depth of any base position is below the input value.
     */
    public boolean isAnyBaseBelowThreshold(int cutoff) {
        // Returns false for an empty depths array whatever the cutoff.
        for (int cover : depths) {
            if (cover < cutoff) {
                return true;
            }
        }
        return false;
    }

    /**
     * getDepths
     *
     * @return the depth of coverage at each base position, this array will be the same length as the bed entry.
     */
    public int[] getDepths() { return depths; }

    /**
     * incremenTotalReadCnt
     */
    public void incremenTotalReadCnt() {
        numTotalReads++;
    }

    /**
     * incremenTotalReadCnt
     *
     * @param incr
     */
    public void incremenTotalReadCnt(int incr) {
        numTotalReads+=incr;
    }

    /**
     * incrementMultReadCnt
     */
    public void incrementMultReadCnt() {
        multiplyMappedReads++;
    }

    /**
     * incrementPaddedReadCnt
     */
    public void incrementPaddedReadCnt() {
        paddedMappedReads++;
    }

    /**
     * incrementReadCnt
     */
    public void incrementReadCnt() {
        numQualityReads++;
    }

    /**
     * incrementBaseCnt
     *
     * @param incr
     */
    public void incrementBaseCnt(int incr) {
        numQualityBases += incr;
    }

    /**
     * incrementTargetBaseCnt
     *
     * @param incr
     */
    public void incrementTargetBaseCnt(int incr) {
        numOnIntervalBases += incr;
    }

    /**
     * getTotal
     */
    public void getTotal() {
        // Adds the depth sum onto the current totalCoverage instead of replacing it, so repeated
        // calls keep adding; setTotalCoverage can reset it.
        for (int i = 0; i < depths.length; i++) {
            totalCoverage += depths[i];
        }
    }

    /**
     * getBadLocations
     *
     * @return a list of chromosome positions with coverage below threshold passed to this method.
     */
    public List<Integer> getBadLocations(int threshold) {
        List<Integer> bad = new ArrayList<>();
        for (int i = 0; i < depths.length; i++) {
            if (depths[i] < threshold) {
                // Converts the offset back to a chromosome coordinate; for example, start 1000 and
                // i = 3 gives 1003.
                bad.add(chromStart + i);
            }
        }
        return bad;
    }

    public double getNormReadDepth() {
        return normReadDepth;
    }

    public void setNormReadDepth(double normReadDepth) {
        this.normReadDepth = normReadDepth;
    }

    public void setAvgReadDepth(double avgReadDepth) {
        this.avgReadDepth = avgReadDepth;
    }

    public double getAvgReadDepth() {
        return avgReadDepth;
    }

    public int getTotalReadCnt() {
        return numTotalReads;
    }

    public int getMultiplyMappedReads() {
        return multiplyMappedReads;
    }

    public int getPaddedMappedReads() {
        return paddedMappedReads;
    }

    public int getNumQualityReads() {
        return numQualityReads;
    }

    public int getNumQualityBases() {
        return numQualityBases;
    }

    public int getNumOnIntervalBases() {
        return numOnIntervalBases;
    }

    public boolean isOnTarget() {
        return onTarget;
    }

    public void setOnTarget(boolean target) {
        onTarget = target;
    }

    public String getChromosome() {
        return chromosome;
    }

    public int getChrInt() { return ChromosomeArmSequenceRecord.ChrAsInt(chromosome); }

    public void setChromosome(String chromosome) {
        this.chromosome = chromosome;
    }

    public int getChromStart() {
        return chromStart;
    }

    public void setChromStart(int chromStart) {
        this.chromStart = chromStart;
    }

    public int getChromEnd() {
        // chromEnd is stored exclusive but returned inclusive; a stored 150 returns 149.
        return chromEnd-1;
    }

    public void setChromEnd(int chromEnd) {
        this.chromEnd = chromEnd;
    }

    /**
     * Equals the depths length for objects built by the allocating constructors.
     */
    public int getCoverageIntervalLength() { return (chromEnd-chromStart); }

    public int getTotalCoverage() {
        return totalCoverage;
    }

    public void setTotalCoverage(int totalCoverage) {
        this.totalCoverage = totalCoverage;
    }

    public int compareTo(Coverage other) {
        // A null argument sorts after this object.
        if (other == null) {
            return -1;
        }
        // Plain String order, so "chr10" sorts before "chr2".
        int ret = this.getChromosome().compareTo(other.getChromosome());
        if (ret == 0) {
            if (this.getChromStart() == other.getChromStart()) {
                // Both ends are shifted by one, so the difference matches the raw chromEnd
                // difference.
                ret = (this.getChromEnd() - other.getChromEnd());
            } else {
                ret = this.getChromStart() - other.getChromStart();
            }
        }

        return ret;
    }

    public boolean isBad() {
        return isFiltered;
    }

    public void setInsertStarts(IntStream frags) {
        // Stores the stream reference as given; the getters return that same stream.
        insertStarts = frags;
    }

    public void setInsertSizes(IntStream frags) {
        insertSizes = frags;
    }

    public IntStream getInsertStarts() {
        return insertStarts;
    }

    public IntStream getInsertSizes() {
        return insertSizes;
    }

    public IntStream getInsertStartsRef() {
        return insertStartsRef;
    }

    public void setInsertStartsRef(IntStream insertStartsRef) {
        this.insertStartsRef = insertStartsRef;
    }

    public IntStream getInsertSizesRef() {
        return insertSizesRef;
    }

    public void setInsertSizesRef(IntStream insertSizesRef) {
        this.insertSizesRef = insertSizesRef;
    }

    public int getMeanFragmentSize() {
        return this.meanFragmentSize;
    }

    public void setMeanFragmentSize(int meanFragmentSize) {
        this.meanFragmentSize = meanFragmentSize;
    }

    public Map<Integer,Integer> getFragStartGC() {
        return fragStartGC;
    }

    public void setFragStartGC(Map<Integer,Integer> fragStartGC) {
        this.fragStartGC = fragStartGC;
    }

    public Map<Integer,Integer> getFragStartGCRef() {
        return fragStartGCRef;
    }

    public void setFragStartGCRef(Map<Integer,Integer> fragStartGCRef) {
        this.fragStartGCRef = fragStartGCRef;
    }

    public double getGcNormReadDepth() {
        return gcNormReadDepth;
    }

    public void setGcNormReadDepth(double gcNormReadDepth) {
        this.gcNormReadDepth = gcNormReadDepth;
    }

    public double getLogratio() {
        return logratio;
    }

    public void setLogratio(double logratio) {
        this.logratio = logratio;
    }

    /**
     * For each recorded allele, baf = count / depth at that offset. It is kept when lowerBound <=
     * baf < upperBound and count is strictly above inputMinimumReads, and stored as its distance
     * from 0.5. For example, count 12 and depth 40 give 0.3, stored as 0.2. The median of the
     * stored values is saved in medianBAF and returned, and the values themselves in afArray.
     */
    public double computeMedianBAF(double lowerBound, double upperBound, int inputMinimumReads ) {
        Stream.Builder<Double> afBuffer = Stream.builder();
        // The raw ConcurrentHashMap type makes values Objects, so each value is cast to int by
        // unboxing.
        BiConsumer<Integer, ConcurrentHashMap> alleles = (position, bases) -> {
            if (!bases.isEmpty()) {
                bases.values().stream().mapToInt(i -> (int) i).forEach(count ->
                {
                    int depth = depths[position];
                    // A zero depth at the offset skips the allele and so avoids dividing by zero.
                    if (depth > 0) {
                        double baf = (double) count / (double) depth;
                        if (baf >= lowerBound && baf < upperBound && count > inputMinimumReads) {
                            afBuffer.add(Math.abs(baf - 0.5));
                        }
                    }
                });

            }
        };

        alleleCounts.forEach(alleles);

        dsAF = new DescriptiveStatistics();

        // toArray always returns an array; when nothing passed, dsAF stays empty and its 50th
        // percentile is NaN.
        afArray = afBuffer.build().mapToDouble(i -> i).toArray();
        if(afArray != null) {
            Arrays.stream(afArray).sorted().forEachOrdered(a -> dsAF.addValue(a));
            medianBAF = dsAF.getPercentile(50);
        }

        return medianBAF;
    }

    public List <String> getBAFMax(double lowerBound, double upperBound, int inputMinimumReads ) {
        Stream.Builder<String> afRegions = Stream.builder();

        // Unlike getBAFAll, only the largest allele count at each position is tested, so a
        // position yields at most one line.
        BiConsumer<Integer, ConcurrentHashMap> alleles = (position, bases) -> {
            if (!bases.isEmpty()) {
                bases.values().stream().mapToInt(i -> (int) i).max().ifPresent(count ->
                {
                    int depth = depths[position];
                    if (depth > 0) {
                        String strPosBuild = chromosome + "\t";
                        // Reports chromStart + offset + 1; offset 4 with chromStart 1000 gives
                        // 1005.
                        strPosBuild += ((chromStart + position) + 1) + "\t";

                        double baf = (double) count / (double) depth;
                        if (baf >= lowerBound && baf < upperBound && count > inputMinimumReads) {
                            // The prefix already ends in a tab, so each line reads chromosome,
                            // position, an empty field, baf, then the distance from 0.5.
                            afRegions.add(strPosBuild + "\t" + baf + "\t" + Math.abs(baf-0.5) + "\n");
                        }
                    }
                });
            }
        };

        alleleCounts.forEach(alleles);

        List <String> afRegionList = afRegions.build().collect(Collectors.toList());

        return afRegionList;
    }

    public List <String> getBAFAll(double lowerBound, double upperBound, int inputMinimumReads) {
        Stream.Builder<String> afRegions = Stream.builder();

        BiConsumer<Integer, ConcurrentHashMap> alleles = (position, bases) -> {
            if (!bases.isEmpty()) {
                // Tests every allele at the position, so one position can yield several lines.
                bases.values().stream().mapToInt(i -> (int) i).forEach(count ->
                {
                    int depth = depths[position];
                    if (depth > 0) {
                        String strPosBuild = chromosome + "\t";
                        strPosBuild += ((chromStart + position) + 1) + "\t";

                        double baf = (double) count / (double) depth;
                        if (baf >= lowerBound && baf < upperBound && count > inputMinimumReads) {
                            afRegions.add(strPosBuild + "\t" + baf + "\t" +  Math.abs(baf-0.5) + "\n");
                        }
                    }
                });

            }
        };

        alleleCounts.forEach(alleles);

        List <String> afRegionList = afRegions.build().collect(Collectors.toList());

        return afRegionList;
    }

    /**
     * Update the pileup (depth and alleles).
     *
     * @param positionInRegionOfInterest
     * @param read
     * @param minBaseQual
     * @param minMapQual
     * @param cigarType
     * @param quals
     * @param offset
     * @param ref
     */
    public void UpdatePileup(int positionInRegionOfInterest, SAMRecord read, int minBaseQual, int minMapQual, CigarOperator cigarType, byte[] quals, int offset, byte[] ref) {

        // Index of the base within the read. For example, chromStart 1000, offset 10, alignment
        // start 1005 and offset argument 0 give 6. This overload adds 1, and the other overload
        // does not.
        int iRead = chromStart + positionInRegionOfInterest - read.getAlignmentStart() - offset + 1;
        if (iRead >= read.getReadLength() || iRead < 0)
            return;

        byte cRead = quals[iRead];

        // ref is indexed by the interval offset, so it must begin at chromStart.
        if (positionInRegionOfInterest > (ref.length - 1))
            return;

        byte cRef = ref[positionInRegionOfInterest];

        // Both thresholds are inclusive; a read below either one changes nothing.
        if ((cRead >= minBaseQual) && (read.getMappingQuality() >= minMapQual)) {
            byte base = 'N';    // just need a placeholder, it is overwritten in all non-exception paths.
            int readflag = read.getFlags();
            boolean isPaired = read.getReadPairedFlag();
            boolean f = read.getReadNegativeStrandFlag();
            boolean r;

            // r ends up equal to f except when flags are zero, where both are false. The
            // getFirstOfPairFlag result is not used, and both the exception path and the normal
            // path assign r the same way.
            try {
                if (readflag == 0) {
                    f = false;
                    r = false;
                } else if (isPaired) {
                    read.getFirstOfPairFlag();
                    r = f;
                } else {
                    r = f;
                }
            } catch (Exception e) {
                // likely this was an unpaired entry
                r = f;
            }

            // getBase already updates alleleCounts through incrementCounts, so allele counting
            // happens before the depth and reference checks below.
            base = getBase(positionInRegionOfInterest, cigarType, iRead, read, f, r, cRef);

            // only increment the coverage if it's not an insertion relative to the reference or a soft clipping
            if (cigarType != CigarOperator.I && cigarType != CigarOperator.S)
                this.depths[positionInRegionOfInterest]++;

            // Of the remaining cases, only a base equal to the reference changes state, by raising
            // refQuality.
            if (base == 'N')
                return;
            else if (base == Coverage.DELETION_BASE)
                return;
            else if (cigarType == CigarOperator.I)
                return;
            else if ((base == cRef))
            {
                // need to look for ref bases that are masked by insertion bases...
                refQuality = (byte) (Math.max(refQuality, cRead));
            }
            else
            {
                return;
            }
        } else
            return;
    }

    /**
     * Update the pileup (depth and alleles).
     *
     * @param positionInRegionOfInterest
     * @param read
     * @param minBaseQuality
     * @param minMapQual
     * @param cigar
     * @param quals
     * @param softClipOffset
     * @param windowOffset
     * @param ref
     */
    public void UpdatePileup(int positionInRegionOfInterest, SAMRecord read, int minBaseQuality, int minMapQual, CigarOperator cigar,
                             byte[] quals, int softClipOffset, int windowOffset, byte[] ref) {
        // Chromosome coordinate of the current offset.
        int iRef = chromStart + positionInRegionOfInterest;
        // Unlike the first overload, the reference byte comes from offset + 1, capped at the last
        // index; with ref length 50 and offset 49 it reads index 49.
        byte cRef = ref[Math.min(positionInRegionOfInterest+1, ref.length-1)];
        if (getChromosome().equalsIgnoreCase("chr11") && getChromStart() <= 118373069 && getChromEnd() > 118373069) {
            if (positionInRegionOfInterest > 100 && positionInRegionOfInterest < 120) {
                // Only prints; it changes no state.
                System.out.println("debug");
            }
        }

        //iRead is position in the read where the base of interest occurs
        int iRead = iRef - read.getAlignmentStart() - softClipOffset;

        if (iRead >= read.getReadLength() || iRead < 0)
            return;

        byte cRead = quals[iRead];

        // As in the other overload, bases below minBaseQuality or reads below minMapQual change
        // nothing, and neither insertions nor soft-clipped bases count in depth.
        if (cRead < minBaseQuality || read.getMappingQuality() < minMapQual)
            return;
        // Depth is raised before getBase runs, so a base that later turns out to be 'N' or a
        // deletion still counts in depth.
        if (cigar != CigarOperator.I && cigar != CigarOperator.S)
            this.depths[positionInRegionOfInterest]++;

        byte base = 'N';
        int readflag = read.getFlags();
        boolean isPaired = read.getReadPairedFlag();
        boolean f = read.getReadNegativeStrandFlag();
        boolean r;
        boolean isFirstPair = isPaired && read.getFirstOfPairFlag();

        // Zero flags force both values false; otherwise r copies f, with or without pairing.
        if (readflag == 0) {
            f = false;
            r = false;
        } else if (isPaired) {
            try {
                isFirstPair = read.getFirstOfPairFlag();
                r = f;
            } catch (Exception e) {
                // unpaired entry
                r = f;
            }
        } else {
            r = f;
        }

        // Records the allele count as a side effect, as in the first overload.
        base = getBase(positionInRegionOfInterest, cigar, iRead, read, f, r, cRef);

        if (base == 'N')
            return;
        else if (base == Coverage.DELETION_BASE)
            return;
        else if (cigar == CigarOperator.I) {
            if ((base == cRef)) {
                refQuality = (byte) (Math.max(refQuality, cRead));
            }
            return;
        }
    }

    /**
     * getBase
     *
     * @param positionInRegionOfInterest
     * @param cigar
     * @param iRead
     * @param read
     * @param f
     * @param r
     * @param cRef
     * @return
     */
    protected byte getBase(int positionInRegionOfInterest, CigarOperator cigar, int iRead, SAMRecord read, boolean f, boolean r, byte cRef) {
        // The base is read before the cigar checks, so iRead must be inside the read bases even
        // for D. Both callers reject iRead at or beyond the read length first.
        byte base = read.getReadBases()[iRead];

        if (cigar == CigarOperator.D) {
            // The deletion marker still goes to incrementCounts, which ignores it because the
            // operator is D.
            base = DELETION_BASE;
        } else if (cigar == CigarOperator.I) {
            return 'N';
        }
        // should not append soft clipped base, not part of read (see max query length and read length in SAM)
        else if (cigar == CigarOperator.S) {
            return 'N';
        }

        if (iRead >= read.getReadLength())
            return 'N';

        // The allele count is recorded against the base and the reference byte passed in by the
        // caller.
        incrementCounts(positionInRegionOfInterest, base, cigar, f, r, cRef);

        return base;
    }

    /**
     * Update a map of allele counts
     *
     * @param positionInRegionOfInterest
     * @param read
     * @param cigar
     * @param f
     * @param r
     * @param cRef
     */
    private void incrementCounts(int positionInRegionOfInterest, byte read, CigarOperator cigar, boolean f, boolean r, byte cRef) {

        byte base = read;
        // Only aligned M and EQ operators are counted, so X, D, I, S, N, H and P all return here.
        if (cigar != CigarOperator.EQ && cigar != CigarOperator.M)
            return;

        // Both branches make the same update to alleleCounts, and only this one prints large
        // offsets.
        if (f) {
            if (base != cRef) {
                if (alleleCounts.containsKey(positionInRegionOfInterest)) {
                    ConcurrentHashMap<Integer, Integer> baseCounts = alleleCounts.get(positionInRegionOfInterest);
                    if (baseCounts.containsKey((int) base)) {
                        int count = baseCounts.get((int) base);
                        // Pre-increment stores the raised value; a count of 3 becomes 4.
                        baseCounts.put((int) base, ++count);
                    } else {
                        baseCounts.put((int) base, 1);
                    }
                    alleleCounts.put(positionInRegionOfInterest, baseCounts);
                    if (positionInRegionOfInterest > 2000000000) // report implausibly large positions
                        System.out.println(chromosome + "\t" + positionInRegionOfInterest);
                } else {
                    ConcurrentHashMap<Integer, Integer> baseCounts = new ConcurrentHashMap<>();
                    baseCounts.put((int) base, 1);
                    alleleCounts.put(positionInRegionOfInterest, baseCounts);
                }
            }
        }
        else {
            if (base != cRef) {
                if (alleleCounts.containsKey(positionInRegionOfInterest)) {
                    ConcurrentHashMap<Integer, Integer> baseCounts = alleleCounts.get(positionInRegionOfInterest);
                    if (baseCounts.containsKey((int) base)) {
                        int count = baseCounts.get((int) base);
                        baseCounts.put((int) base, ++count);
                    } else {
                        baseCounts.put((int) base, 1);
                    }
                    alleleCounts.put(positionInRegionOfInterest, baseCounts);
                } else {
                    ConcurrentHashMap<Integer, Integer> baseCounts = new ConcurrentHashMap<>();
                    baseCounts.put((int) base, 1);
                    alleleCounts.put(positionInRegionOfInterest, baseCounts);
                }
            }
        }
        return;
    }

    /**
     * Returns the uppercase complement for upper- or lowercase A, C, G and T; any other byte, such
     * as 'N' or DELETION_BASE, is returned unchanged.
     */
    public static byte complement(byte c) {
        byte baseComp;
        switch (c) {
            case 'a':
            case 'A':
                baseComp = 'T';
                break;
            case 'c':
            case 'C':
                baseComp = 'G';
                break;
            case 'g':
            case 'G':
                baseComp = 'C';
                break;
            case 't':
            case 'T':
                baseComp = 'A';
                break;
            default:
                baseComp = c;
                break;
        }
        return baseComp;
    }
}
