/*
 * Scores a candidate variant site from the tumor and normal reads held in a PairedRecord and
 * decides whether it passes artifact filters. Each filter method walks the tumor reads once. It
 * splits them into reads that match the reference base and reads that carry another base, and
 * feeds per-read values (mapping quality, base quality, distance to the read end, nearby indels,
 * the NM tag, clipping) into Commons Math DescriptiveStatistics. Normal reads only add to a low
 * mapping quality count. The summaries are compared with fixed thresholds and recorded in a
 * FilterResult; callers then call getFilterString to build the filter and info text, and may
 * afterwards call updateWithAlleleCount to add an allele count check.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.SamLocusIterator;
import htsjdk.samtools.util.StringUtil;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/*
 * Filtration
 */
public class Filter {

    /**
     * Carries which filters failed plus the statistic behind each failure; the flags and values
     * are set by passCallingFilter or passGermlineFilter, and the strings are built by
     * getFilterString.
     */
    public static class FilterResult {
        public boolean MQ = false; //mapping quality
        public boolean OFF = false; //variant offset
        public boolean PRX = false; //indel proximity
        public boolean TRI = false; //multi-allelic frequency
        public boolean BQ = false; //base quality
        public boolean NM = false; //mutation number and softclip
        /**
         * Stays true unless a filter method sets a flag, and every flag set there also clears
         * this.
         */
        public boolean pass = true; //pass for all filter
        //stat for each filter
        public double matchqualmean, misqualmean, mq30ratio; //MQ
        public double offsetmean, misoffsetmean; //OFF
        public double proximitymean, misproximitymean; //PRX
        public double majorallelefrequency; //TRI
        public double misbasequalmean; //BQ
        public double meannmcount, clipratio; //NM

        /**
         * Both strings stay empty until getFilterString runs; updateWithAlleleCount then extends
         * them, so it expects getFilterString to have been called first.
         */
        public String filterString = "";
        public String infoString = "";

        /**
         * Returns PASS when no filter failed, otherwise the failed flag names joined by semicolons
         * in fixed order (MQ, OFF, PRX, TRI, BQ, NM), and as a side effect fills infoString with
         * the matching statistics; e.g. MQ and BQ failing gives MQ;BQ and an info string starting
         * ;mq=.
         */
        public String getFilterString(){
            if (pass) {
                filterString = "PASS";
            } else {
                StringBuilder filters = new StringBuilder("");
                StringBuilder info = new StringBuilder("");
                // #.# keeps at most one decimal and drops a trailing zero, so 42.0 prints as 42
                // and 7.25 becomes 7.2 under DecimalFormat's default half-even rounding.
                DecimalFormat df = new DecimalFormat("#.#");
                if (MQ) {
                    filters.append(";MQ");
                    info.append(";mq=").append(df.format(matchqualmean))
                            .append(";mqmis=").append(df.format(misqualmean));
                    info.append(";mq30=").append(df.format(mq30ratio));
                }
                if (OFF) {
                    filters.append(";OFF");
                    info.append(";off=").append(df.format(offsetmean))
                            .append(";offmis=").append(df.format(misoffsetmean));
                }
                if (PRX) {
                    filters.append(";PRX");
                    info.append(";prx=").append(df.format(proximitymean))
                            .append(";prxmis=").append(df.format(misproximitymean));
                }
                if (TRI) {
                    filters.append(";TRI");
                    info.append(";majorAF=").append(df.format(majorallelefrequency));
                }
                if (BQ) {
                    filters.append(";BQ");
                    info.append(";bqmis=").append(df.format(misbasequalmean));
                }
                if (NM) {
                    filters.append(";NM");
                    info.append(";nm=").append(df.format(meannmcount))
                            .append(";clip=").append(df.format(clipratio));
                }

                // Each name was appended with a leading semicolon, so dropping the first character
                // removes the extra separator; this needs at least one flag set whenever pass is
                // false, since substring(1) on an empty builder throws.
                filterString = filters.substring(1);
                // The info text keeps its leading semicolon, so later appends can add fields the
                // same way.
                infoString = info.toString();
            }
            return filterString;
        }

        /**
         * Adds an AC failure when the allele counts look weak in the tumor or too present in the
         * normal: fewer than 4 tumor alt reads, a normal fraction above a tenth of the tumor
         * fraction or above 0.1, or more than 3 normal alt reads with fewer than ten times as many
         * tumor alt reads. Example: normal 2 of 100 (0.02) and tumor 10 of 50 (0.2) passes, since
         * 0.02 is not above 0.02; 4 normal and 10 tumor alt reads fails because 10 < 40.
         */
        public void updateWithAlleleCount(int ndepth, int nac, int tdepth, int tac){
            // Float division: a zero depth gives Infinity or NaN instead of an exception, and a
            // NaN fraction makes its comparisons false, leaving the count tests to decide.
            float naf = (float) nac / ndepth;
            float taf = (float) tac / tdepth;

            if (tac < 4 || naf > taf / 10f || naf > 0.1f || (nac > 3 && tac < nac * 10)) {
                DecimalFormat df = new DecimalFormat("#.##");
                // If getFilterString produced PASS, AC replaces it; otherwise it follows the
                // existing filter names.
                if (filterString.equals("PASS")) {
                    filterString = "AC";
                } else {
                    filterString += ";AC";
                }
                StringBuilder info = new StringBuilder(infoString);
                // Fractions are written with up to two decimals here, unlike the one-decimal
                // statistics from getFilterString.
                info.append(";naf=").append(df.format(naf)).append(";taf=").append(df.format(taf));
                infoString = info.toString();
            }
        }
    }

    /*
     * Quick screening for SNVs.
     */
    public static boolean passAlphaFilter(PairedRecord pair){
        // A quick screen that looks only at tumor reads and rejects a site when those reads are
        // poorly mapped.
        List<SamLocusIterator.RecordAndOffset> tread = pair.gettRecord();
        List<SamLocusIterator.RecordAndOffset> nread = pair.getnRecord();

        DescriptiveStatistics mappingQualityStats = new DescriptiveStatistics();
        DescriptiveStatistics indelStats = new DescriptiveStatistics();
        DescriptiveStatistics mismatchIndelStats = new DescriptiveStatistics();
        DescriptiveStatistics mismatchNmStats = new DescriptiveStatistics();

        int lowMapPhred = 0;

        for(SamLocusIterator.RecordAndOffset re : tread){
            int offset = re.getOffset();
            char refBase = pair.getRefChar();
            SAMRecord record = re.getRecord();
            int mapPhred = record.getMappingQuality();
            // Read bases are upper-cased before comparing, so the character from getRefChar must
            // be upper case for a match to count.
            boolean RefBase = refBase == Character.toUpperCase( StringUtil.byteToChar(re.getReadBase()) );
            List<CigarElement> cigarElementList = record.getCigar().getCigarElements();

            //indel within 10 read bases of the offset
            int pos = 0;
            // pos counts read bases consumed before the current CIGAR element, so an indel is
            // flagged when its start lies after offset-10 and not after offset+10; e.g. offset 50
            // with 45M2I55M: at the I, pos is 45, above 40 and not above 60, so indelBase becomes
            // 1, while with 40M2I60M pos is 40 and nothing is flagged.
            boolean nearOffset = false;
            int indelBase = 0;
            for (CigarElement ce : cigarElementList) {
                if (pos > offset - 10) nearOffset = true;
                // pos only grows, so once it passes offset+10 the flag stays off for the rest of
                // the read.
                if (pos > offset + 10) nearOffset = false;
                int length = ce.getLength();
                CigarOperator co = ce.getOperator();
                if (nearOffset && (co == CigarOperator.D || co == CigarOperator.I)) {
                    indelBase = 1;
                    // The first nearby indel is enough, so the scan stops early.
                    break;
                }
                // Deletions and other elements that consume no read bases leave pos unchanged.
                if (co.consumesReadBases()) {
                    pos += length;
                }
            }

            // Reads disagreeing with the reference feed the mismatch-only statistics; an absent NM
            // tag is skipped, and one that does not parse as an integer throws
            // NumberFormatException.
            if (!RefBase){
                mismatchIndelStats.addValue( indelBase!=0 ? 1 : 0 );
                Object nm = re.getRecord().getAttribute("NM");
                if (nm!=null) mismatchNmStats.addValue( Integer.parseInt(String.valueOf(nm)) );
            }

            mappingQualityStats.addValue(mapPhred);
            if (mapPhred <= 10) {
                lowMapPhred++;
            }
            indelStats.addValue( indelBase!=0 ? 1 : 0 );

        }

        double meanMapPhred = mappingQualityStats.getMean();
        // Double division: with no tumor reads this is NaN, as is the mean, and every comparison
        // in f1 is then false, so an empty pileup returns true.
        double lowMapPhredRatio = (double) lowMapPhred / tread.size();
        double indelReadFraction = indelStats.getMean();
        double indelStdev = indelStats.getStandardDeviation();
        double fractionMismatchWithIndel = mismatchIndelStats.getMean();

        double meanmiNMCount = mismatchNmStats.getMean();

        // Fails when mean tumor mapping quality is under 20 or more than 10% of tumor reads sit at
        // quality 10 or below; e.g. 20 reads with 3 at 10 or below gives 0.15 and fails.
        boolean f1 = meanMapPhred < 20 || lowMapPhredRatio > 0.1;
        boolean f3 = indelReadFraction > 0.5
                || fractionMismatchWithIndel > 0.25
                || fractionMismatchWithIndel > (indelReadFraction+3D*indelStdev);
        boolean f2 = meanmiNMCount > 2;

        //only the mapping quality criterion decides the result
        if (f1){
            //fail
            return false;
        }else{
            return true;
        }
    }



    /*
     * Filtration using tumor/normal paired mode
     */
    public static FilterResult passCallingFilter(PairedRecord pair) {
        // Normal reads only contribute to the count of reads at mapping quality 30 or below; every
        // other statistic comes from tumor reads, split into reference-matching reads and
        // mismatching reads whose bases are collected in altBase.
        List<SamLocusIterator.RecordAndOffset> tread = pair.gettRecord();
        List<SamLocusIterator.RecordAndOffset> nread = pair.getnRecord();

        DescriptiveStatistics tMappingQualityStats = new DescriptiveStatistics();
        DescriptiveStatistics tMismatchMappingQualityStats = new DescriptiveStatistics();
        DescriptiveStatistics tReadGroupStats = new DescriptiveStatistics();
        DescriptiveStatistics tMatchMappingQualityStats = new DescriptiveStatistics();
        DescriptiveStatistics tMismatchOffsetStats = new DescriptiveStatistics();
        DescriptiveStatistics tOffsetStats = new DescriptiveStatistics();
        DescriptiveStatistics tIndelStats = new DescriptiveStatistics();
        DescriptiveStatistics tMismatchIndelStats = new DescriptiveStatistics();
        DescriptiveStatistics tMismatchBaseQualityStats = new DescriptiveStatistics();
        DescriptiveStatistics tMismatchNmStats = new DescriptiveStatistics();

        // Holds one character per mismatching tumor read, so its length is the alt read count used
        // as the denominator for the clipping ratio and the major allele fraction.
        StringBuilder altBase = new StringBuilder("");

        int lowMapPhred = 0;
        int totalReadCount = 0;
        //for SC filter
        int SCRead=0;
        int SCBaseCount=0;

        //normal mapping quality
        for(SamLocusIterator.RecordAndOffset re : nread){
            // Low mapping quality is counted over both samples, so tlowMapPhredRatio is the share
            // of all reads at quality 30 or below.
            int mapPhred = re.getRecord().getMappingQuality();
            if (mapPhred <= 30) lowMapPhred++;
            totalReadCount++;
        }

        for (SamLocusIterator.RecordAndOffset re : tread) {
            int offset = re.getOffset();
            char refBase = pair.getRefChar();
            SAMRecord record = re.getRecord();
            int mapPhred = record.getMappingQuality();
            if (mapPhred <= 30) lowMapPhred++;
            totalReadCount++;

            boolean isNegativeStrand = record.getReadNegativeStrandFlag();
            char base = Character.toUpperCase( StringUtil.byteToChar(re.getReadBase()) );
            // The quality byte becomes a char and then a double in the statistics, so its numeric
            // value is what gets averaged.
            char baseQuality = StringUtil.byteToChar(re.getBaseQuality());
            int readLength = record.getReadLength();

            boolean RefBase = refBase == base;

            //get indel base and clipping base
            List<CigarElement> cigarElementList = record.getCigar().getCigarElements();
            // Here the scan runs over the whole CIGAR, because clipped lengths from both ends must
            // be summed; IndelBase uses the same window as the quick screen.
            int IndelBase=0;
            boolean nearOffset=false;
            int ClipBase=0;
            int pos=0;
            for (CigarElement ce : cigarElementList) {
                if (pos > offset - 10) nearOffset = true;
                if (pos > offset + 10) nearOffset = false;
                int length = ce.getLength();
                CigarOperator co = ce.getOperator();
                //indel within 10 read bases of the offset
                if (nearOffset && (co==CigarOperator.D || co==CigarOperator.I)) IndelBase = 1;
                //softclip
                if (co==CigarOperator.S || co==CigarOperator.H) ClipBase+=length;
                // Soft clips consume read bases and move pos; hard clips, deletions and skips do
                // not.
                if (co.consumesReadBases()){
                    pos += length;
                }
            }

            if (!RefBase) {
                altBase.append(base);
                tMismatchMappingQualityStats.addValue(mapPhred);
                tMismatchBaseQualityStats.addValue(baseQuality);
                // Distance from the base to the nearer read end: offset 95 in a 100-base read
                // gives 5, offset 30 gives 30.
                tMismatchOffsetStats.addValue(Math.abs(Math.min(offset, readLength - offset)));
                tMismatchIndelStats.addValue(IndelBase!=0 ? 1 : 0);
                Object nm = re.getRecord().getAttribute("NM");
                if (nm!=null) tMismatchNmStats.addValue( Integer.parseInt(String.valueOf(nm)) );

                // Softclipping filter
                if(ClipBase> Param.readLength*0.3){
                    // A mismatching read counts as heavily clipped when its clipped length exceeds
                    // 30% of Param.readLength, e.g. more than 30 bases when that is 100.
                    SCRead++;
                    SCBaseCount+=ClipBase;
                }

            } else {
                tMatchMappingQualityStats.addValue(mapPhred);
            }
            tMappingQualityStats.addValue(mapPhred);
            tReadGroupStats.addValue(isNegativeStrand ? 1 : 0);
            tOffsetStats.addValue(Math.abs(Math.min(offset, readLength - offset)));
            tIndelStats.addValue(IndelBase!=0 ? 1 : 0);

        }

        double tmeanMatchMapPhred = tMatchMappingQualityStats.getMean();
        double tmeanMismatchMapPhred = tMismatchMappingQualityStats.getMean();
        double tlowMapPhredRatio = (double) lowMapPhred / totalReadCount;
        // Both ratios divide by the alt read count in double arithmetic; with no mismatching reads
        // they are NaN, so the clipping clause of f6 cannot fire.
        double tSCRatio = (double) SCRead / altBase.length();
        double tSCBaseRatio = (double) SCBaseCount / altBase.length();
        // Distances to the nearer read end run from 0 to about half the read, so under an even
        // spread their expected mean is a quarter of the read length.
        double tmeanoffset = Param.readLength/4;
        double halfReadLength = Param.readLength/2-1;
        // Standard error of that mean over n mismatch reads, taking an even spread of width
        // halfReadLength (variance width²/12, divided by n). With Param.readLength 100 and 4
        // mismatch reads: sqrt(49²/48) ≈ 7.07, so f2 needs a mismatch offset mean below 25 − 21.2
        // ≈ 3.8 as well as below 10.
        double tstdoffset = Math.sqrt(1D/12/tMismatchOffsetStats.getN()*(halfReadLength*halfReadLength));
        double tmeanmismatchoffset = tMismatchOffsetStats.getMean();
        double tmeanindel = tIndelStats.getMean();
        double tstdindel = tIndelStats.getStandardDeviation();
        double tmeanmismatchIndel = tMismatchIndelStats.getMean();
        double tmeanbasequal = tMismatchBaseQualityStats.getMean();
        double tmeanNMcount = tMismatchNmStats.getMean();

        // iAF is the share of alt reads given by the count PairedRecord returns for the collected
        // alt bases; it is NaN when there are no alt reads, which keeps f4 false.
        int majorAltCount = pair.getMajorAltCount(altBase.toString());
        double iAF = majorAltCount / (double) altBase.length();

        FilterResult result = new FilterResult();
        // MQ: mismatching reads map more than 10 below matching ones on average, or more than half
        // of all reads are at quality 30 or below and the gap exceeds 5; e.g. means 60 and 45 give
        // a gap of 15 and fail.
        boolean f1 = tmeanMatchMapPhred - tmeanMismatchMapPhred > 10
                || (tlowMapPhredRatio > 0.5 && tmeanMatchMapPhred - tmeanMismatchMapPhred > 5);
        boolean f2 = tmeanmismatchoffset < (tmeanoffset - 3D * tstdoffset) && tmeanmismatchoffset < 10;
        // PRX: over half of tumor reads have an indel in the window, more than a quarter of
        // mismatching reads do, or the mismatching fraction lies over three standard deviations
        // above the all-read fraction.
        boolean f3 = tmeanindel > 0.5
                || tmeanmismatchIndel > 0.25
                || tmeanmismatchIndel > (tmeanindel + 3D * tstdindel);
        // TRI: 10 alt reads with 7 of the major base gives 0.7 and 3 others, so it fails; 8 of 10
        // leaves only 2 others and passes.
        boolean f4 = iAF < 0.9 && (altBase.length() - majorAltCount)>2;
        // BQ: the raw quality values of the mismatching bases average under 20.
        boolean f5 = tmeanbasequal < 20;
        // NM: mismatching reads average more than 3 NM edits, or at least 60% of alt reads are
        // heavily clipped.
        boolean f6 = tmeanNMcount > 3 || tSCRatio >= 0.6;

        // Each failing criterion sets its own flag and statistic independently, so several filters
        // can be reported together.
        if (f1 || f2 || f3 || f4 || f5 || f6) {
            //fail
            if (f1){
                result.MQ = true;
                result.pass = false;
                result.matchqualmean = tmeanMatchMapPhred;
                result.misqualmean = tmeanMismatchMapPhred;
                result.mq30ratio = tlowMapPhredRatio;
            }
            if (f2){
                result.OFF = true;
                result.pass = false;
                result.offsetmean = tmeanoffset;
                result.misoffsetmean = tmeanmismatchoffset;
            }
            if (f3){
                result.PRX = true;
                result.pass = false;
                result.proximitymean = tmeanindel;
                result.misproximitymean = tmeanmismatchIndel;
            }
            if (f4){ //Multiallelic
                result.TRI = true;
                result.pass = false;
                result.majorallelefrequency = iAF;
            }
            if (f5){
                result.BQ = true;
                result.pass = false;
                result.misbasequalmean = tmeanbasequal;
            }
            if (f6){
                result.NM = true;
                result.pass = false;
                result.meannmcount = tmeanNMcount;
                result.clipratio = tSCRatio;
            }
        }
        return result;

    }


    /*
     * Germline filtration, same criteria as passCallingFilter
     */
    public static FilterResult passGermlineFilter(PairedRecord pair) {
        // Runs the same per-read pass and the same thresholds as passCallingFilter, so for a given
        // PairedRecord both return equal flags and statistics; a change to the criteria in one
        // method is not picked up by the other.
        List<SamLocusIterator.RecordAndOffset> tread = pair.gettRecord();
        List<SamLocusIterator.RecordAndOffset> nread = pair.getnRecord();

        //Quality - related
        DescriptiveStatistics tMappingQualityStats = new DescriptiveStatistics();
        DescriptiveStatistics tMatchMappingQualityStats = new DescriptiveStatistics();
        DescriptiveStatistics tMismatchMappingQualityStats = new DescriptiveStatistics();

        //Strand
        DescriptiveStatistics tReadGroupStats = new DescriptiveStatistics();

        //Position - related
        DescriptiveStatistics tOffsetStats = new DescriptiveStatistics();
        DescriptiveStatistics tMismatchOffsetStats = new DescriptiveStatistics();
        DescriptiveStatistics tIndelStats = new DescriptiveStatistics();
        DescriptiveStatistics tMismatchIndelStats = new DescriptiveStatistics();

        //baseQ
        DescriptiveStatistics tMismatchBaseQualityStats = new DescriptiveStatistics();
        //nm
        DescriptiveStatistics tMismatchNmStats = new DescriptiveStatistics();

        StringBuilder altBase = new StringBuilder("");

        int lowMapPhred = 0;
        int totalReadCount = 0;
        //for SC filter
        int SCRead=0;
        int SCBaseCount=0;
        //normal mapping quality
        for(SamLocusIterator.RecordAndOffset re : nread){
            int mapPhred = re.getRecord().getMappingQuality();
            // As in the paired filter, normal reads only add to the low mapping quality count.
            if (mapPhred <= 30) lowMapPhred++;
            totalReadCount++;
        }

        for (SamLocusIterator.RecordAndOffset re : tread) {
            int offset = re.getOffset();
            char refBase = pair.getRefChar();
            SAMRecord record = re.getRecord();
            int mapPhred = record.getMappingQuality();
            if (mapPhred <= 30) lowMapPhred++;
            totalReadCount++;

            boolean isNegativeStrand = record.getReadNegativeStrandFlag();
            char base = Character.toUpperCase( StringUtil.byteToChar(re.getReadBase()) );
            char baseQuality = StringUtil.byteToChar(re.getBaseQuality());
            int readLength = record.getReadLength();

            boolean RefBase = refBase == base;

            //get indel base and clipping base
            List<CigarElement> cigarElementList = record.getCigar().getCigarElements();
            int IndelBase=0;
            boolean nearOffset=false;
            int ClipBase=0;
            int pos=0;
            for (CigarElement ce : cigarElementList) {
                // An indel counts when its starting read position lies after offset-10 and not
                // after offset+10.
                if (pos > offset - 10) nearOffset = true;
                if (pos > offset + 10) nearOffset = false;
                int length = ce.getLength();
                CigarOperator co = ce.getOperator();
                //indel within 10 read bases of the offset
                if (nearOffset && (co==CigarOperator.D || co==CigarOperator.I)) IndelBase = 1;
                //softclip
                if (co==CigarOperator.S || co==CigarOperator.H) ClipBase+=length;
                if (co.consumesReadBases()){
                    pos += length;
                }
            }

            if (!RefBase) {
                altBase.append(base);
                tMismatchMappingQualityStats.addValue(mapPhred);
                tMismatchBaseQualityStats.addValue(baseQuality);
                tMismatchOffsetStats.addValue(Math.abs(Math.min(offset, readLength - offset)));
                tMismatchIndelStats.addValue(IndelBase!=0 ? 1 : 0);
                Object nm = re.getRecord().getAttribute("NM");
                if (nm!=null) tMismatchNmStats.addValue( Integer.parseInt(String.valueOf(nm)) );

                // Softclipping filter
                if(ClipBase> Param.readLength*0.3){
                    // The clipping threshold uses Param.readLength, not this read's own length.
                    SCRead++;
                    SCBaseCount+=ClipBase;
                }
            } else {
                tMatchMappingQualityStats.addValue(mapPhred);
            }
            tMappingQualityStats.addValue(mapPhred);
            tReadGroupStats.addValue(isNegativeStrand ? 1 : 0);
            tOffsetStats.addValue(Math.abs(Math.min(offset, readLength - offset)));
            tIndelStats.addValue(IndelBase!=0 ? 1 : 0);
        }

        double tmeanMatchMapPhred = tMatchMappingQualityStats.getMean();
        double tmeanMismatchMapPhred = tMismatchMappingQualityStats.getMean();
        // The denominator counts tumor plus normal reads.
        double tlowMapPhredRatio = (double) lowMapPhred / totalReadCount;
        double tSCRatio = (double) SCRead / altBase.length();
        double tSCBaseRatio = (double) SCBaseCount / altBase.length();
        double tmeanoffset = Param.readLength/4;
        double halfReadLength = Param.readLength/2-1;
        // This shrinks as mismatch reads grow; with none, n is zero, the value is not finite and
        // the offset test stays false.
        double tstdoffset = Math.sqrt(1D/12/tMismatchOffsetStats.getN()*(halfReadLength*halfReadLength));
        double tmeanmismatchoffset = tMismatchOffsetStats.getMean();
        double tmeanindel = tIndelStats.getMean();
        double tstdindel = tIndelStats.getStandardDeviation();
        double tmeanmismatchIndel = tMismatchIndelStats.getMean();
        double tmeanbasequal = tMismatchBaseQualityStats.getMean();
        double tmeanNMcount = tMismatchNmStats.getMean();

        int majorAltCount = pair.getMajorAltCount(altBase.toString());
        double iAF = majorAltCount / (double) altBase.length();

        FilterResult result = new FilterResult();
        boolean f1 = tmeanMatchMapPhred - tmeanMismatchMapPhred > 10
                || (tlowMapPhredRatio > 0.5 && tmeanMatchMapPhred - tmeanMismatchMapPhred > 5);
        boolean f2 = tmeanmismatchoffset < (tmeanoffset - 3D * tstdoffset) && tmeanmismatchoffset < 10;
        boolean f3 = tmeanindel > 0.5
                || tmeanmismatchIndel > 0.25
                || tmeanmismatchIndel > (tmeanindel + 3D * tstdindel);
        boolean f4 = iAF < 0.9 && (altBase.length() - majorAltCount)>2;
        boolean f5 = tmeanbasequal < 20;
        boolean f6 = tmeanNMcount > 3 || tSCRatio >= 0.6;

        // Only failures change the result; a passing site returns the default FilterResult with
        // pass true and zero statistics.
        if (f1 || f2 || f3 || f4 || f5 || f6) {
            //fail
            if (f1){
                result.MQ = true;
                result.pass = false;
                result.matchqualmean = tmeanMatchMapPhred;
                result.misqualmean = tmeanMismatchMapPhred;
                result.mq30ratio = tlowMapPhredRatio;
            }
            if (f2){
                result.OFF = true;
                result.pass = false;
                result.offsetmean = tmeanoffset;
                result.misoffsetmean = tmeanmismatchoffset;
            }
            if (f3){
                result.PRX = true;
                result.pass = false;
                result.proximitymean = tmeanindel;
                result.misproximitymean = tmeanmismatchIndel;
            }
            if (f4){ //Multiallelic
                result.TRI = true;
                result.pass = false;
                result.majorallelefrequency = iAF;
            }
            if (f5){
                result.BQ = true;
                result.pass = false;
                result.misbasequalmean = tmeanbasequal;
            }
            if (f6){
                result.NM = true;
                result.pass = false;
                result.meannmcount = tmeanNMcount;
                result.clipratio = tSCRatio;
            }
        }
        return result;
    }

}
