/*
 * Computes read-depth statistics for target intervals from aligned reads, and builds those
 * intervals from a BED file. parseBed takes the sequence dictionary from the BAM header, turns
 * each BED line into a 1-based closed interval, optionally splits it with adaptiveIntervalSizing,
 * and sorts the list. The static methods work on Coverage objects in stages. generateCoverage
 * counts per-base depth over a Coverage's span and records fragment starts,
 * computeNormalizedReadDepth scales depths by the autosomal mean, and computeGCcorrectReadDepths
 * bins fragment starts by reference GC count to build a corrected depth. The GC step reads the
 * insert starts that the three-argument generateCoverage stores.
 */
package org.lantetix.ngs.cancer.algorithms;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CoordMath;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.lantetix.ngs.cancer.algorithms.paired.Param;

public class CoverageAnalysis implements Serializable
{
    private static final long serialVersionUID = -4831848718959345750L;

    //BAMfile path
    private String bamfile = "";
    private String bedfile = "";
    private String sampleType = "";
    private String sampleId = "";

    private IntervalList intervals = null;
    private int region_padding = 0;

    /**
     * Bounds used by adaptiveIntervalSizing: their two quotients set how many pieces a target is
     * cut into, and subIntvLenMax also decides when the remaining tail becomes the last piece.
     */
    private int subIntvLenMin = 100;
    private int subIntvLenMax = 150;

    /**
     * When true, parseBed replaces each BED interval with the sub-intervals from
     * adaptiveIntervalSizing instead of adding it whole.
     */
    boolean useAdaptiveIntervals = false;

    protected CoverageAnalysis()
    {
    }

    /**
     * Returns true only when both paths are non-empty strings; it does not check that either file
     * exists.
     */
    public boolean PreProcess()
    {
        if(bamfile.isEmpty() || bedfile.isEmpty())
            return false;

        return true;
    }

    /**
     * Fills coverage through addBase from every record, then returns total coverage divided by
     * interval length. Any exception is printed and the result is 0.0.
     */
    public static double computeAverageReadDepths(Coverage coverage, Stream<SAMRecord> recordList)
    {
        try
        {
            generateCoverage(coverage,recordList);
            return (double) coverage.getTotalCoverage()/(double)coverage.getCoverageIntervalLength();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0.0;
    }

    /**
     * Returns the average stored by the per-sample generateCoverage: the sampleIndex slot for a
     * PooledCoverage, otherwise the single average depth.
     */
    public static double computeAverageReadDepths(Coverage coverage, Stream<SAMRecord> recordList, int sampleIndex)
    {
        try
        {
            generateCoverage(coverage,recordList, sampleIndex);
            return (coverage instanceof PooledCoverage)? ((PooledCoverage) coverage).getAverageReadDepths()[sampleIndex]: coverage.getAvgReadDepth();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0.0;
    }

    /**
     * A null stream leaves coverage untouched. Every record raises the total read count, whether
     * or not any of its bases fall inside the span.
     */
    private static void generateCoverage(Coverage coverage, Stream<SAMRecord> recordList)
    {
        if(recordList == null)
            return;

        final int intvStart = coverage.getChromStart();
        final int intvEnd = coverage.getChromEnd();

        // The iterator hands records to this loop one at a time, so each addBase call is made from
        // this loop.
        for (Iterator<SAMRecord> iter = recordList.parallel().iterator(); iter.hasNext(); )
        {
            final SAMRecord rec = iter.next();
            coverage.incremenTotalReadCnt();
            final List<AlignmentBlock> blocks = rec.getAlignmentBlocks();
            for (final AlignmentBlock block : blocks)
            {
                // CoordMath.getEnd returns the inclusive last base of the block, so the loop
                // includes blockEnd.
                final int blockEnd = CoordMath.getEnd(block.getReferenceStart(), block.getLength());
                for (int i=block.getReferenceStart(); i<=blockEnd; i++)
                {
                    // Only reference positions inside chromStart..chromEnd are counted, and
                    // addBase receives a 0-based offset. For example, chromStart 1000 and base
                    // 1003 give offset 3.
                    if(i < intvStart || i > intvEnd)
                        continue;
                    coverage.addBase(i-intvStart);
                }
            }
        }

        coverage.getTotal();
    }

    /**
     * Counts depth into a local array instead of calling addBase, then stores the average depth
     * and the fragment data for the sample chosen by sampleIndex.
     */
    private static void generateCoverage(Coverage coverage, Stream<SAMRecord> recordList, int sampleIndex)
    {
        if(recordList == null)
            return;

        int intvStart = coverage.getChromStart();
        int intvEnd = coverage.getChromEnd();
        int sum = 0;

        // One slot per base of the closed span, so a span of 1000..1099 gets 100 slots.
        int[] coverageArray = new int[intvEnd - intvStart + 1];

        Iterator<SAMRecord> iter = recordList.iterator();
        IntStream.Builder fragStartBuilder = IntStream.builder();
        IntStream.Builder insertSizeBuilder = IntStream.builder();

        while(iter.hasNext())
        {
            SAMRecord rec = iter.next();

            //Fragment start and insert size are taken from the first read of each pair
            if(rec.getFirstOfPairFlag())
            {
                fragStartBuilder.add(rec.getAlignmentStart());
                insertSizeBuilder.add(rec.getInferredInsertSize());
            }

            final List<AlignmentBlock> blocks = rec.getAlignmentBlocks();
            for (final AlignmentBlock block : blocks)
            {
                final int blockEnd = CoordMath.getEnd(block.getReferenceStart(), block.getLength());
                for (int i = block.getReferenceStart(); i <= blockEnd; i++)
                {
                    if (i < intvStart || i > intvEnd)
                        continue;

                    int loc = i - intvStart;
                    if (loc > 0 && loc < coverageArray.length)
                        coverageArray[loc]++;
                }
            }
        }

        for (int k = 0; k < coverageArray.length; k++)
        {
            sum += coverageArray[k];
        }

        // The divisor is end minus start, one less than the slot count. A span of 1000..1099 with
        // 4950 counted bases gives 4950 / 99 = 50.0.
        double actualLength = intvEnd - intvStart;
        double avgReadDepth = sum / actualLength;

        if(coverage instanceof PooledCoverage)
            ((PooledCoverage) coverage).setAverageReadDepths(avgReadDepth,sampleIndex);
        else
            coverage.setAvgReadDepth(avgReadDepth);

        // Index 0 stores the fragment data as the primary sample's; any other index stores it in
        // the reference-sample fields.
        if(sampleIndex == 0)
        {
            coverage.setInsertStarts(fragStartBuilder.build());
            coverage.setInsertSizes(insertSizeBuilder.build());
        }
        else
        {
            coverage.setInsertStartsRef(fragStartBuilder.build());
            coverage.setInsertSizesRef(insertSizeBuilder.build());
        }
    }

    /**
     * Makes two passes. The first sums coverage and length over coverages outside chrX and chrY,
     * which are also dropped from the result. The second sets each kept coverage's normalized
     * depth to its average depth divided by that mean. For example, 5000 total over 100 bases
     * gives a mean of 50, and an average of 75 becomes 1.5.
     */
    public static Stream<Coverage> computeNormalizedReadDepth(Stream<Coverage> covList)
    {
        long totCvg = 0;
        long totLen = 0;
        Stream.Builder<Coverage> filteredBuilder = Stream.builder();

        for (Iterator<Coverage> i = covList.iterator(); i.hasNext(); )
        {
            Coverage cvg = i.next();
            if (!cvg.getChromosome().equals("chrX") && !cvg.getChromosome().equals("chrY"))
            {
                totCvg += cvg.getTotalCoverage();
                totLen += cvg.getCoverageIntervalLength();
                filteredBuilder.accept(cvg);
            }
        }

        Stream<Coverage> filteredList = filteredBuilder.build();
        // If every coverage is on chrX or chrY, this is 0/0 and NaN, but the returned stream is
        // then empty.
        double meanDepth = 1.0 * totCvg / totLen;

        Stream.Builder<Coverage> covListBuilder = Stream.builder();
        for (Iterator<Coverage> i = filteredList.iterator(); i.hasNext(); )
        {
            Coverage cvg = i.next();

            cvg.setNormReadDepth(cvg.getAvgReadDepth() / meanDepth);
            covListBuilder.accept(cvg);
        }

        return covListBuilder.build();
    }

    public static Stream<Coverage> computeGCcorrectReadDepths(Stream<Coverage> sampleList)
    {
        // The samples are collected into a list because they are traversed twice: once to tally GC
        // bins across all samples, then once to compute each corrected depth.
        ArrayList<Coverage> sampleArrayList = (ArrayList) sampleList.collect(Collectors.toList());

        // The same shift is applied to the reference window and to the key stored in the
        // start-to-GC map.
        int offset = 5; //shift applied to fragment starts when reading the reference sequence

        IntPredicate charpredicate;
        charpredicate = (ch) -> ch == 'C' || ch == 'G';

        ReferenceSequence referenceSequence;
        referenceSequence = new ReferenceSequence(Param.referenceFile);

        // Bins are indexed by the G/C base count of a fragment window. Row 0 counts distinct
        // starts per bin, and row 1 counts fragments, each start weighted by how often it occurs.
        // The Ref arrays hold the same tallies for the reference sample of a pool.
        int numBins = 400;
        int[][] gcFragCountTotals = new int[2][numBins];
        int[][] gcFragCountTotalsRef = new int[2][numBins];
        double[] gcRates = new double[numBins];
        double[] gcRatesRef = new double[numBins];

        for (Coverage c : sampleArrayList)
        {
            // The mean fragment size sets the window read from the reference, from start+offset to
            // start+size+offset, for every start in this coverage.
            int inferredSize = c.getMeanFragmentSize();

            Map<Integer, Integer> startCounts = new HashMap<Integer, Integer>();
            Map<Integer, Integer> readStartGC = new HashMap<Integer, Integer>();

            IntStream frags = c.getInsertStarts();

            if(c.toString().indexOf("chr2:29445041-29445610") > -1)
                System.out.println("sample: ");

            //count how often each insert start occurs
            frags.filter(n -> n > 0)
                 .forEach(n -> startCounts.merge(n, 1, Integer::sum) );

            // Starts of zero or below were filtered out above. Sorting makes the reference reads
            // walk forward along the chromosome.
            int[] uniqueStarts = startCounts.keySet().stream().mapToInt(i -> i).toArray();
            Arrays.sort(uniqueStarts);

            try
            {
                int[] gcContent = new int[uniqueStarts.length];

                for (int i = 0; i < uniqueStarts.length; i++)
                {
                    byte[] data = referenceSequence.getSequenceUpperCase(c.getChromosome(),
                                  uniqueStarts[i]+offset, uniqueStarts[i]+inferredSize+offset);

                    // Counts G and C in the upper-cased window, so "ACGGT" gives 3. That count is
                    // the bin index, so a window must hold fewer than 400 G/C bases.
                    gcContent[i] = (int) new String(data)
                            .chars()
                            .filter(charpredicate)
                            .count();

                    // sum up some relevant numbers
                    int frequency = startCounts.get(uniqueStarts[i]);
                    // Two distinct starts with 12 G/C bases, one seen 3 times and one seen once,
                    // give [0][12] = 2 and [1][12] = 4.
                    gcFragCountTotals[0][gcContent[i]]++;
                    gcFragCountTotals[1][gcContent[i]] += frequency;
                    readStartGC.put(uniqueStarts[i] + offset, gcContent[i]);
                }

                // The stored map is keyed by shifted start and is read back in the second pass
                // below.
                c.setFragStartGC(readStartGC);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            //GC content of fragment starts for the reference sample within a sample pool
            if((c instanceof PooledCoverage) && (((PooledCoverage) c).getCurrentNumSamples() == 2))
            {
                Map<Integer, Integer> startCountsRef = new HashMap<Integer, Integer>();
                Map<Integer, Integer> readStartRefGC = new HashMap<Integer, Integer>();

                IntStream framentStarts = c.getInsertStartsRef();

                //count how often each insert start occurs
                framentStarts.filter(n -> n > 0)
                        .forEach(n -> startCountsRef.merge(n, 1, Integer::sum) );

                int[] uniqueStartsRef = startCountsRef.keySet().stream().mapToInt(i -> i).toArray();
                Arrays.sort(uniqueStartsRef);

                try
                {
                    int[] gcContentRef = new int[uniqueStartsRef.length];

                    for (int i = 0; i < uniqueStartsRef.length; i++)
                    {
                        byte[] data = referenceSequence.getSequenceUpperCase(c.getChromosome(),
                                uniqueStartsRef[i]+offset, uniqueStartsRef[i]+inferredSize+offset);

                        gcContentRef[i] = (int) new String(data)
                                                .chars()
                                                .filter(charpredicate)
                                                .count();

                        // sum up some relevant numbers
                        int frequencyRef = startCountsRef.get(uniqueStartsRef[i]);
                        gcFragCountTotalsRef[0][gcContentRef[i]]++;
                        gcFragCountTotalsRef[1][gcContentRef[i]] += frequencyRef;
                        readStartRefGC.put(uniqueStartsRef[i] + offset, gcContentRef[i]);
                    }

                    c.setFragStartGCRef(readStartRefGC);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Rates are computed only after every coverage has been tallied, so each bin pools
        // fragments from the whole list.
        computeRates(gcFragCountTotals, gcRates, numBins);
        computeRates(gcFragCountTotalsRef, gcRatesRef, numBins);

        // Each distinct shifted start adds the rate of its GC bin once, whatever its frequency.
        // Three starts in bins with rates 0.8, 1.0 and 1.2 give a corrected depth of 3.0.
        for (Coverage c : sampleArrayList) {
            double correctedReadDepth = 0;
            Map<Integer, Integer> frags = c.getFragStartGC();
            int uniquePositions[] = frags.keySet().stream().mapToInt(i -> i).toArray();

            for (int i : uniquePositions)
            {
                correctedReadDepth += gcRates[frags.get(i)];
            }

            double correctedReadDepthRef = 0;

            Map<Integer, Integer> fragsRef = c.getFragStartGCRef();
            // A coverage with no reference map gets a reference depth of 0.
            int uniquePositionsRef[] = fragsRef == null ? new int[0] : fragsRef.keySet().stream().mapToInt(i -> i).toArray();
            for (int i : uniquePositionsRef)
            {
                correctedReadDepthRef += gcRatesRef[fragsRef.get(i)];
            }

            // A PooledCoverage gets the sample depth in slot 0 and the reference depth in slot 1.
            // Any other coverage keeps only the sample depth.
            if(c instanceof PooledCoverage){
                ((PooledCoverage) c).setGCNormReadDepth(correctedReadDepth,0);
                ((PooledCoverage) c).setGCNormReadDepth(correctedReadDepthRef,1);
            }
            else
            {
                c.setGcNormReadDepth(correctedReadDepth);
            }
        }

        return sampleArrayList.stream();
    }

    /**
     * Each bin's rate is its fragments per distinct start, divided by the same ratio taken over
     * all bins. Bins with no starts or no fragments get 0. For example, 30 fragments over 10
     * starts gives 3.0, and with an overall 2.0 it becomes 1.5. If every bin is empty, the average
     * is 0/0 and every rate becomes NaN.
     */
    private static void computeRates(int[][] gcFragCountTotals, double[] gcRates, int numBins)
    {
        int totalFragments = 0;
        int totalFrequencyCount = 0;
        for (int i = 0; i < numBins; i ++)
        {
            if (gcFragCountTotals[0][i] == 0 || gcFragCountTotals[1][i] == 0)
                gcRates[i] = 0.0;
            else
            {
                double numerator = gcFragCountTotals[1][i] * 1.0;
                double denominator = gcFragCountTotals[0][i];
                gcRates[i] = numerator / denominator;
            }

            totalFragments += gcFragCountTotals[1][i];
            totalFrequencyCount += gcFragCountTotals[0][i];
        }

        double averageFragments = totalFragments * 1.0 / totalFrequencyCount;
        for (int i = 0; i < numBins; i ++)
            gcRates[i] /= averageFragments;
    }

    /**
     * The header is read first so that the IntervalList carries the BAM's sequence dictionary. The
     * BED lines are then added to it.
     */
    public void parseBed()
    {
        File samFile = new File(bamfile);
        final SamReader in1 = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(samFile);

        //Read SAM header from bam file
        try
        {
            SAMFileHeader header = in1.getFileHeader();
            intervals = new IntervalList(header);
            in1.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //Target bed file is first instantiated as intervallist for further processing!
        try (LineNumberReader reader = new LineNumberReader(new FileReader(bedfile)))
        {
            String nextLine;
            while ((nextLine = reader.readLine()) != null)
            {
                if (nextLine.trim().length() == 0) // ignore empty line
                    continue;

                // Lines not beginning with "chr" are skipped, so track or browser lines and any
                // contig named without that prefix are dropped.
                if (!nextLine.startsWith("chr")) // ignore header
                    continue;

                // A line with fewer than three fields, or a non-numeric coordinate, throws. The
                // exception is caught outside the loop, which stops reading the remaining lines
                // and skips the sort.
                String[] fields = nextLine.split("\t");
                // The 0-based, half-open BED start and end become the 1-based, closed interval
                // start+1..end. The name is taken from the fourth column only when the line has
                // exactly four fields; otherwise it is empty.
                Interval intv = new Interval(fields[0], Integer.parseInt(fields[1]) + 1, Integer.parseInt(fields[2]),
                        false, (fields.length == 4) ? fields[3] : "");

                if (useAdaptiveIntervals)
                {
                    Interval[] adaptiveIntervals = adaptiveIntervalSizing(intv);

                    for (int i = 0; i < adaptiveIntervals.length; i++)
                    {
                        intervals.add(adaptiveIntervals[i]);
                    }
                }
                else
                {
                    intervals.add(intv);
                }
            }

            // sorted returns a new list in coordinate order, which replaces the unsorted one.
            intervals = intervals.sorted();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Picks a piece count by rounding the mean of span/subIntvLenMin and span/subIntvLenMax, then
     * cuts the target into pieces of about span/count bases. For start 1001 and end 1500, the span
     * is 499 and the count is round((4.99 + 3.33) / 2) = 4, so the chunk is 125. That yields
     * 1001-1126, 1127-1252, 1253-1378 and 1379-1500.
     */
    private Interval[] adaptiveIntervalSizing(Interval intv)
    {
        int start = intv.getStart();
        int end = intv.getEnd();

        int chunkSize = (end-start);

        int round1 = (int) Math.round(((chunkSize*1.0)/subIntvLenMin + (chunkSize*1.0)/subIntvLenMax)/2);
        //adjust dynamic interval based on capture target's average length: Ex:1st starts at 0 and last ends at target size
        chunkSize = (int) Math.round(((chunkSize*1.0)/round1));

        List<Interval> result = new ArrayList<Interval>();
        // Each piece spans chunkSize+1 bases inclusive, so the next piece starts one past the
        // previous end.
        for (int i = start; i < end; i += chunkSize+1)
        {
            // Once fewer than subIntvLenMax bases remain after i, the last piece is stretched to
            // the target end and the loop stops.
            if ((i + subIntvLenMax) > end) {
                result.add(new Interval(intv.getSequence(), i, end, false, intv.getName()));
                break;
            }

            result.add(new Interval(intv.getSequence(), i, i + chunkSize, false, intv.getName()));
        }

        return result.toArray(new Interval[result.size()]);
    }

    public String getBamfile()
    {
        return bamfile;
    }

    public boolean isUseAdaptiveIntervals() {
        return useAdaptiveIntervals;
    }

    public void setUseAdaptiveIntervals(boolean useAdaptiveIntervals) {
        this.useAdaptiveIntervals = useAdaptiveIntervals;
    }

    public IntervalList getIntervals()
    {
        return intervals;
    }

    public void setIntervals(IntervalList intervals)
    {
        this.intervals = intervals;
    }

    public int getRegion_padding() {
        return region_padding;
    }

    public void setRegion_padding(int region_padding) {
        this.region_padding = region_padding;
    }

    public String getBedfile() {
        return bedfile;
    }

    public void setBedfile(String bedfile) {
        this.bedfile = bedfile;
    }

    public void setBamfile(String bamfile)
    {
        this.bamfile = bamfile;
    }

    /**
     * Builds an instance and sets its paths and padding, but starts no parsing or coverage
     * computation.
     */
    public static void main(String[] args)
    {
        CoverageAnalysis app = new CoverageAnalysis();
        app.setBamfile("C:/AgilentProjects/SureCall/Data/CNV/Cardiac/CardiacE_Sorted_24Oct2013_14_29_55_412.bam");
        app.setBedfile("C:/AgilentProjects/SureCall/BedFiles/662-1322126769l.covered.bed");
        app.setRegion_padding(50);
    }
}
