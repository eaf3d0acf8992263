/*
 * Utils holds no instance state and gathers static helpers for arithmetic, descriptive statistics,
 * DNA base handling, CIGAR editing, little-endian stream reads and string joining. The only shared
 * state is a set of lookup tables built once in the static initializer: a byte-to-base-index map,
 * cached log10 values and running log-factorials, and a Jacobian table. getApproxLogSum reads the
 * Jacobian table; the other log-space helpers (logNormalize, log10sumLog10, the phred conversions)
 * lean on maxElementIndex, and phredScaleLog10ErrorRate also uses a clamp constant set in that
 * initializer. The find, findIndices and findIndexFirst families test entries against thresholds
 * chosen by CompareCondition, and the two-threshold variants merge their two results with set
 * operations picked by JoinCondition. getDistribution sorts a copy of the data, sizes bins from
 * calcIQR, getPercentile and the median, and scales Histogram bin values into a density table,
 * which getLogRatioDist and getXYforPdf build on.
 */
package org.lantetix.ngs.cancer;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.sqrt;

import gnu.trove.list.TDoubleList;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.lantetix.ngs.cancer.algorithms.utils.ErrorFunction;
import org.lantetix.ngs.cancer.algorithms.utils.Histogram;
import org.lantetix.ngs.cancer.algorithms.utils.Percentile;

/**
 * All members are static, and class initialization runs the static block before any method can
 * touch the lookup tables, so callers need no setup call.
 */
public class Utils {

    /**
     * Equals -0.5·ln(2π), the constant term of the normal log density; dnorm and log_dnorm add
     * -ln(sigma) and -0.5·z² to it, so at z = 0 and sigma = 1 exp(NORM) is about 0.3989.
     */
    private static final double NORM =  -0.5 * Math.log(2.0 * Math.PI);
    /**
     * Floor for logNormalize: a normalized log10 value below it, or an infinite one, is replaced
     * by the entry's offset from the maximum.
     */
    public static final double LOG10_P_OF_ZERO = -1000000.0;
    /**
     * Indexed by byte value; the static block fills every entry with -1 and then sets the base
     * entries to 0..3, and simpleBaseToBaseIndex reads it.
     */
    private static final int[] baseIndexMap = new int[256];
    /**
     * ln(10), the factor phred2ln uses to turn a phred score into a natural-log probability.
     */
    private static final double M_LN10 = Math.log(10);
    private static final double M_LOG10E = Math.log10(Math.E);
    //these are cached log10 values for 1,...,LOG10_CACHE_SIZE-1
    public static final double[] storelogbaseTen = new double[200000];
    /**
     * Entry n holds log10(n!), built as a running sum of storelogbaseTen. Entry 0 keeps its
     * default 0, which is log10(0!); entry 3 is log10 1 + log10 2 + log10 3 = log10 6, about
     * 0.778.
     */
    public static final double[] log10FactorialCache;
    /**
     * Entry k holds log10(1 + 10^(-k·0.0001)), the correction added to the larger term when
     * summing two log10 values k steps apart; k = 0 gives log10 2, about 0.301.
     */
    private static final double[] jacobianLogTable;
    /**
     * Spacing of jacobianLogTable in log10 units, so index k stands for a difference of k ×
     * 0.0001.
     */
    private static final double JACOBIAN_LOG_TABLE_STEP = 0.0001D;
    /**
     * Reciprocal of the step, letting getApproxLogSum turn a difference into an index with one
     * multiply: 0.25 × 10000 = 2500.
     */
    private static final double JACOBIAN_LOG_TABLE_INV_STEP = 10000.0D;
    /**
     * At a difference of 8 the correction is log10(1 + 10^-8), about 4.3e-9, so getApproxLogSum
     * returns the larger term alone from there on.
     */
    private static final double MAX_JACOBIAN_TOLERANCE = 8.0D;
    /**
     * Equals 8.0 / 0.0001 + 1, so index 80000 stands for a difference of exactly 8 and every index
     * getApproxLogSum can form below the tolerance fits.
     */
    private static final int JACOBIAN_LOG_TABLE_SIZE = 80001;
    private static final int MAXN = 50000;
    private static final int LOG10_CACHE_SIZE = 200000;
    /**
     * Follows the four base indices 0..3; extendedBaseToBaseIndex returns it for a deletion
     * symbol.
     */
    public static final byte DELETION_INDEX = (byte) 4;
    public static final byte NO_CALL_INDEX = (byte) 5;

    /**
     * These four are set in the static block by looking bytes up in baseIndexMap, so they carry
     * whatever indices that table gives after it is filled.
     */
    public static final int aIndex;
    public static final int cIndex;
    public static final int gIndex;
    public static final int tIndex;
    public static final double SUM_GL_THRESH_NOCALL = -0.1D;
    /**
     * log10 of Double.MIN_VALUE, about -323.3; phredScaleLog10ErrorRate clamps to it, which caps a
     * phred score near 3233 even for an error rate of 0.
     */
    private static final double RAW_MIN_PHRED_SCALED_QUAL;
    /**
     * Case-insensitive complement: uppercase or lowercase A, C, G, T or U gives an uppercase
     * letter, while N, X and the ambiguity codes give lowercase ones, with M and K, R and Y, V and
     * B, H and D swapping and W and S mapping to themselves. Example: 'r' gives 'y'. Any other
     * character returns char code 64.
     */
    public static final char complement(char ch) {
        switch (ch) {
            case 'A':
            case 'a':
                return 'T';
            case 'C':
            case 'c':
                return 'G';
            case 'G':
            case 'g':
                return 'C';
            case 'T':
            case 'U':
            case 't':
            case 'u':
                return 'A';
            case 'N':
            case 'n':
                return 'n';
            case 'X':
            case 'x':
                return 'x';
            case 'M':
            case 'm':
                return 'k';
            case 'R':
            case 'r':
                return 'y';
            case 'W':
            case 'w':
                return 'w';
            case 'S':
            case 's':
                return 's';
            case 'Y':
            case 'y':
                return 'r';
            case 'K':
            case 'k':
                return 'm';
            case 'V':
            case 'v':
                return 'b';
            case 'H':
            case 'h':
                return 'd';
            case 'D':
            case 'd':
                return 'h';
            case 'B':
            case 'b':
                return 'v';
            default:
                return 64;
        }
    }
    /**
     * Complements each base in place order; nothing is reversed, so a reverse complement needs
     * reverse as well. Example: "ACg" gives "TGC".
     */
    public static final String complement(char[] bases) {
        StringBuilder rcBases = new StringBuilder();
        for (char base : bases) {
            rcBases.append(complement(base));
        }
        return rcBases.toString();
    }


    /**
     * Returns a two-entry list: the maximum and, as a double, the index of its first occurrence.
     * Example: {3, 7, 7} gives [7.0, 1.0]. The whole stream is boxed into a list first because a
     * stream can be read only once; an empty stream makes getAsDouble throw
     * NoSuchElementException.
     */
    public static TDoubleList max2(DoubleStream doubleStream) {
        List<Double> list = doubleStream.boxed().collect(Collectors.toList());
        TDoubleList ret = new TDoubleArrayList();
        ret.add(list.stream().mapToDouble(d -> d).max().getAsDouble());
        // indexOf boxes the maximum and uses Double.equals, so the first element equal to it is
        // found even when the maximum repeats.
        ret.add(list.indexOf(ret.get(0)));
        list = null;
        return ret;
    }

    /**
     * Same result shape for ints, [max, index of first max]; example {4, 9, 2, 9} gives [9, 1],
     * and an empty stream throws NoSuchElementException.
     */
    public static TIntList max2(IntStream intStream) {
        List<Integer> list = intStream.boxed().collect(Collectors.toList());
        TIntList ret = new TIntArrayList();
        ret.add(list.stream().mapToInt(d -> d).max().getAsInt());
        ret.add(list.indexOf(ret.get(0)));
        list = null;
        return ret;
    }

    /**
     * Returns floor(log2(val)) by halving the search range with shifts of 16, 8, 4 and 2 bits,
     * then adding the last bit. Example 1000: below 2^16; 1000 ≥ 256 so val = 3 and res = 8; 3 is
     * under 16 and 4; result 8 + (3 >>> 1) = 9. Both 0 and 1 return 0, and a negative val is read
     * as unsigned, so -1 returns 31.
     */
    public static int binlog( int val ){
        int res = 0;
        // The mask tests the top 16 bits, which also catches negative values because their sign
        // bit is set; >>> then shifts in zeros.
        if ( (val & 0xFFFF0000) != 0) {
            val >>>= 16;
            res = 16;
        }
        if( val>=256 ){
            val >>>= 8;
            res += 8;
        }
        if( val>=16 ){
            val >>>= 4;
            res += 4;
        }
        if( val >=4 ){
            val >>>= 2;
            res += 2;
        }
        return res + (val>>>1);
    }
    /**
     * Rounds to `digits` places after the decimal point, not to significant digits:
     * signif(3.14159, 2) = round(314.159) / 100 = 3.14. A negative digits rounds left of the
     * point, so signif(1234, -2) gives 1200.
     */
    public static double signif(double d, int digits) {
        double factor = Math.pow(10.0, digits);
        return Math.round(d * factor) / factor;
    }
    /**
     * This rounds a decimal string half-up to `length` fraction digits, working on the digits so
     * that binary rounding does not creep in. Example: "1.2346" with length 3 looks at the "6"
     * after the kept digits. Since 6 >= 5, the digits 2,3,4 are incremented to 2,3,5, giving
     * "+1.235". Any exponent part is split off and re-appended unchanged.
     */
    private static String truncateProcedure(String s, int length) {
        String result = s;
        String unsignedResult = s;
        // A single space stands for "no exponent" and is trimmed off the result at the end.
        String expVal = " ";
        String digit;
        String sign = "+";
        int doubleIndex = s.indexOf('E');
        int dotIndex = s.indexOf('.');
        int minusIndex = s.indexOf('-');
        // Only a minus at index 0 is a sign; in "1.0E-5" the first minus sits inside the exponent
        // and is left alone. The dot and E positions were measured on the signed string, so both
        // move back by one once the sign is stripped.
        if (minusIndex != -1 && minusIndex == 0) {
            unsignedResult = unsignedResult.substring(1);
            sign = "-";
            --dotIndex;
            --doubleIndex;
        }
        String leftSide;
        String rightSide;
        // The exponent text, for example "E-5" from "1.2345E-5", is set aside so only the mantissa
        // digits are rounded.
        if (doubleIndex > -1) {
            expVal = unsignedResult.substring(doubleIndex);
            unsignedResult = unsignedResult.substring(0, doubleIndex);
        }

        double temp;
        String truncStr;
        // A string with no dot is returned only trimmed; Double.toString and Float.toString always
        // print a dot, so the truncate methods always take this branch.
        if (dotIndex > -1) {
            leftSide = unsignedResult.substring(0, dotIndex);
            rightSide = unsignedResult.substring(dotIndex + 1);
            // When the fraction already has `length` digits or fewer nothing is dropped, but the
            // result is still rebuilt with an explicit sign: "2.5" with length 3 becomes "+2.5".
            if (length < rightSide.length()) {
                // truncStr holds the dropped digits, read as "d.rest"; at least 5 rounds up.
                // Example: dropped "49" gives 4.9, which rounds down.
                truncStr = rightSide.substring(length);
                digit = truncStr.substring(0, 1) + '.';
                if (truncStr.length() > 1) {
                    digit = digit + truncStr.substring(1);
                } else {
                    digit = digit + '0';
                }

                // Once the exponent is split off the fraction holds only decimal digits, so digit
                // always parses.
                temp = Double.parseDouble(digit);
                if (length > 0) {
                    if (temp >= 5.0D) {
                        // digits[0] holds the carry into the integer part
                        int[] digits = new int[length + 1];
                        digits[0] = 0;

                        for(int k = 0; k < length; ++k) {
                            digits[k + 1] = Integer.parseInt(rightSide.substring(k, k + 1));
                        }

                        // The carry starts at the last kept digit and ripples left: "0.996" with
                        // length 2 gives digits [0, 9, 9]; slot 2 turns 10 into 0, slot 1 turns 10
                        // into 0, slot 0 takes 1, and the result is "+1.00".
                        int carry = 1;
                        int m = length;

                        while(carry != 0) {
                            ++digits[m];
                            if (m > 0) {
                                if (digits[m] < 10) {
                                    carry = 0;
                                } else {
                                    digits[m] = 0;
                                    --m;
                                }
                            } else {
                                // At slot 0 the carry stops instead of wrapping, because that slot
                                // is added to the integer part, which may go up by one.
                                carry = 0;
                            }
                        }

                        // Double.toString and Float.toString switch to E notation at 10^7, so the
                        // integer part reaching here has at most seven digits and parseInt handles
                        // it.
                        int j = Integer.parseInt(leftSide) + digits[0];
                        String carriedLeftSide = (new Integer(j)).toString();
                        String carriedRightSide = "";

                        for(m = 1; m <= length; ++m) {
                            carriedRightSide = carriedRightSide + (new Integer(digits[m])).toString();
                        }

                        leftSide = carriedLeftSide;
                        rightSide = carriedRightSide;
                    } else {
                        rightSide = rightSide.substring(0, length);
                    }
                } else {
                    // With length 0 only the integer part survives. It gains 1 when the fraction
                    // is .5 or more, and the fraction is written as "0".
                    if (temp >= 5.0D) {
                        int whole = Integer.parseInt(leftSide);
                        ++whole;
                        leftSide = (new Integer(whole)).toString();
                    }

                    rightSide = "0";
                }
            }

            // The explicit "+" is accepted by Double.parseDouble and Float.parseFloat, which the
            // truncate methods use to read the text back.
            result = sign + leftSide.trim() + "." + rightSide.trim() + expVal;
        }

        // This trim drops the placeholder space when there was no exponent.
        result = result.trim();
        return result;
    }

    /**
     * NaN, infinities and zero return unchanged; any other value is rounded half-up to `to` places
     * from its decimal text. Double.toString prints 2.675 as "2.675", so truncate(2.675, 2) rounds
     * the dropped "5" up and gives 2.68.
     */
    public static double truncate(double value,int to) {
        double doubleValue = value;
        if(!(Double.isNaN(value)||Double.isInfinite(value))){
            if(doubleValue!=0.0D){
                doubleValue = Double.parseDouble(truncateProcedure((new Double(doubleValue)).toString().trim(),to));
            }
        }
        return doubleValue;
    }

    /**
     * Float counterpart of truncate: the value is printed with Float.toString, rounded as text and
     * read back with Float.parseFloat, so the digits rounded are those of the float's own shortest
     * text.
     */
    public static float truncate(float value, int digits) {
        float floatValue = value;
        if(!(Float.isNaN(value)||Float.isInfinite(value))){
            if(floatValue!=0){
                floatValue = Float.parseFloat(truncateProcedure((new Float(floatValue)).toString().trim(),digits));
            }
        }
        return floatValue;
    }

    /**
     * ln(i) / ln(10); zero gives negative infinity and a negative i gives NaN, as with Math.log.
     */
    public static double log10(double i){
        return log(i)/(log(10));
    }

    /**
     * 1 / cos(x), so values near an odd multiple of π/2 give very large magnitudes.
     */
    public static double sec(double x){
        return 1/cos(x);
    }

    /**
     * Built from two exponentials: sinh(1) = 0.5·(2.718 - 0.368), about 1.175.
     */
    public static double sinh(double x){
        return 0.5*(exp(x) - exp(-x));
    }

    public static double cosh(double x){
        return 0.5*(exp(x) + exp(-x));
    }

    /**
     * Ratio of the two helpers above; tanh(0) = 0 / 1 = 0.
     */
    public static double tanh(double x){
        return sinh(x)/cosh(x);
    }

    public static double sech(double x){
        return 1/cosh(x);
    }

    /**
     * Works on |x| and restores the sign, so the log argument x + sqrt(x² + 1) is at least 1.
     * Example: asinh(-1) = -ln(1 + √2), about -0.881.
     */
    public static double asinh(double x){
        int sign = 1;
        if(x < 0){
            sign = -1;
            x = -x;
        }
        return sign*log(x + sqrt(x*x + 1));
    }

    /**
     * Arguments below 1 throw because sqrt(x² - 1) would be NaN; acosh(1) = ln(1) = 0.
     */
    public static double acosh(double x){
        if(x < 1)
            throw new IllegalArgumentException("acosh real number argument ("+x+") must be >= 1");
        return log(x + sqrt(x*x - 1));
    }

    /**
     * Zero and NaN both give 1, since only a value strictly below 0 takes the first branch.
     */
    public static double sign(double x){
        if( x < 0)
            return -1;
        return  1;
    }

    public static double square(double d){
        return d*d;
    }

    /**
     * Element-by-element copy into a new array of the same length; a null source gives null.
     */
    public static int[] copy(int[] source){
        if(source == null)
            return null;
        int l = source.length;
        int[] target = new int[l];
        for(int i=0; i< l; i++) {
            target[i]=source[i];
        }
        return target;
    }

    /**
     * Each row gets its own array of that row's length, so ragged rows are kept and changing the
     * copy leaves the source alone; every row must be non-null.
     */
    public static double[][] copy(double[][] source){
        if(source == null)
            return null;
        int l1 = source.length;
        double[][] target = new double[l1][];
        for(int i=0; i< l1; i++) {
            int l2 = source[i].length;
            target[i] = new double[l2];
            for(int j=0; j < l2; j++){
                target[i][j]= source[i][j];
            }
        }
        return target;
    }

    /**
     * Same null rule and element copy as the int version, for doubles.
     */
    public static double[] copy(double[] source){
        if(source == null)
            return null;
        int l = source.length;
        double[] target = new double[l];
        for(int i=0; i< l; i++) {
            target[i]=source[i];
        }
        return target;
    }

    /**
     * Uses the odd symmetry to work on |x|; |x| above 1 throws, and ±1 gives ±infinity because
     * log(0) is negative infinity. Example: atanh(0.5) = 0.5·(ln 1.5 - ln 0.5) = 0.5·ln 3, about
     * 0.549.
     */
    public static double atanh(double x){
        int sign = 1;
        if(x < 0){
            sign = -1;
            x = -x;
        }
        if(x > 1)
            throw new IllegalArgumentException("atanh real number argument ("+sign*x+") must be >= -1 and <= 1");
        return 0.5*sign*(log(1 + x) - log(1 - x));
    }

    /**
     * Widens to double, uses the scaled form below, and narrows the result back to float.
     */
    public static float hypot(float x, float y) {
        return (float)hypot((double)x, (double)y);
    }

    /**
     * Factors out the larger magnitude so the square stays near 1: x = 3e200, y = 4e200 gives
     * quotient 0.75 and 4e200·sqrt(1.5625) = 5e200, while x² + y² would overflow. A zero on either
     * side returns the other magnitude directly, which also avoids dividing by zero.
     */
    public static double hypot(double x, double y) {
        double magnitude, quotient;

        x = Math.abs(x);
        y = Math.abs(y);

        if(x == 0.0)
            return y;

        if(y == 0.0)
            return x;

        if(x >= y) {
            quotient = y / x;
            magnitude = x * Math.sqrt(1.0 + (quotient * quotient));

        }
        else {
            quotient = x / y;
            magnitude = y * Math.sqrt(1.0 + (quotient * quotient));
        }

        return magnitude;
    }
    /**
     * Unboxes into a float array and uses calcMedianfloatArray; an empty list gives 0 and a null
     * element throws NullPointerException.
     */
    public static float calcMedian(ArrayList<Float> list){
        float [] floatarray=new float[list.size()];
        for(int i=0;i<floatarray.length;i++){
            floatarray[i]=list.get(i);
        }
        return calcMedianfloatArray(floatarray);
    }
    /**
     * Returns the indices whose magnitude is at or below |threshold|, that is the entries close to
     * zero. Example: {0.001, 2, -0.003} with threshold 0.01 gives [0, 2].
     */
    public static Integer[] whichnotzero(float[] l,float threshold){
        List<Integer> ret=new ArrayList();
        for(int i=0;i<l.length;i++){
            if(Math.abs(l[i])<=Math.abs(threshold))ret.add(i);
        }
        return ret.toArray(new Integer[0]);
    }
    /**
     * Returns a new array one longer with n at the end; null or empty input gives {n}. Each call
     * copies everything, so appending in a loop costs quadratic time.
     */
    public static int[] cint(int [] l, int n){
        if(l==null||l.length<1)return new int[]{n};
        int [] l2= new int[l.length+1];
        System.arraycopy(l,0,l2,0,l.length);
        l2[l.length]=n;
        return l2;

    }
    /**
     * Float version of cint, with the same null and empty handling.
     */
    public static float[] cint(float [] l, float n){
        if(l==null||l.length<1)return new float[]{n};
        float [] l2= new float[l.length+1];
        System.arraycopy(l,0,l2,0,l.length);
        l2[l.length]=n;
        return l2;

    }
    /**
     * Normal density computed through its log and one exp. Example: x = 1, mean 0, sigma 2 gives z
     * = 0.5 and exp(-0.919 - 0.693 - 0.125) = exp(-1.737), about 0.176.
     */
    public static double dnorm(double x, double mean, double sigma) {
        x = (x - mean) / sigma;
        return Math.exp(NORM - Math.log(sigma) - 0.5 * x * x);
    }

    /**
     * Applies the scalar density to each x with the same mean and sigma, writing into a new array.
     */
    public static double[] dnorm(double x[], double mean, double sigma) {
        int n=x.length;
        double [] y=new double[n];
        for(int i=0;i<n;i++)
            y[i]=dnorm(x[i], mean, sigma);
        return y;
    }

    /**
     * The log of dnorm without the final exp, which keeps very small densities from underflowing
     * to 0.
     */
    public static double log_dnorm(double x, double mean, double sigma) {
        x = (x - mean) / sigma;
        return NORM - Math.log(sigma) - 0.5 * x * x;
    }

    /**
     * A null delim falls back to a comma. StringTokenizer treats each character of delim as a
     * separator and skips empty tokens, so "a,,b" gives [a, b]. A null st gives an empty array.
     */
    public static String[] convertStringToArray (String st, String delim) {
        if(delim==null) delim=",";
        List<String> results=new ArrayList<>();
        if(st!=null){
            StringTokenizer sTokenizer = new StringTokenizer(st,delim);
            do{
                results.add(sTokenizer.nextToken());
            }while(sTokenizer.hasMoreTokens());
        }
        return (results.toArray(new String[0]));
    }

    /**
     * Joins with commas and no quoting, so a comma inside an element cannot be told apart from a
     * separator.
     */
    public static String convertArrayToCSVString(String [] array){
        String ret="";
        String delim=",";
        for(int i=0;i<array.length-1;i++){
            ret=ret+array[i]+delim;
        }
        ret=ret+array[array.length-1];
        return ret;
    }


    /**
     * Deletes children first and then the folder, because File.delete does not remove a directory
     * that still has entries; the boolean results of delete are not checked.
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if(files!=null) { //null if folder is not a directory or cannot be read
            for(File f: files) {
                if(f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }

    /**
     * Rounds half away from zero by adding ±0.5 and letting the int cast truncate toward zero: 2.5
     * gives 3, -2.5 gives -3, -2.4 gives (int)(-2.9) = -2. Values past the int range clamp to its
     * limits through the cast.
     */
    public static int fastRound(double d) {
        return d > 0.0D ? (int)(d + 0.5D) : (int)(d - 0.5D);
    }

    /**
     * Approximates log10(10^s1 + 10^s2) as max + log10(1 + 10^-(max - min)) with the correction
     * read from jacobianLogTable. Example: s1 = -2, s2 = -1 gives difference 1, index 10000 and
     * correction log10(1.1), about 0.0414, so the result is about -0.959.
     */
    public static double getApproxLogSum(double s1, double s2){
        if (s1 > s2) {
            double temp = s1;
            s1 = s2;
            s2 = temp;
        }

        // If either input is negative infinity the sum is just the other term; after the swap s2
        // is the larger, so returning it covers both cases.
        if (s1 != Double.NEGATIVE_INFINITY && s2 != Double.NEGATIVE_INFINITY) {
            double diff = s2 - s1;
            if (diff >= MAX_JACOBIAN_TOLERANCE) {
                return s2;
            } else {
                // Because diff is below 8 here, diff × 10000 is below 80000, and the rounded index
                // is at most 80000, the last slot of the table.
                int ind = fastRound(diff * JACOBIAN_LOG_TABLE_INV_STEP);
                return s2 + jacobianLogTable[ind];
            }
        } else {
            return s2;
        }
    }

    /**
     * With takeLog false it returns a new array of probabilities that sum to 1, or their log10
     * when inLogSpace is set. Example: {-1, -2} scales to {1, 0.1}, sums to 1.1, and gives {0.909,
     * 0.0909}, or {-0.0414, -1.0414} in log space. With takeLog true it only subtracts the maximum
     * from a in place and returns that same array.
     */
    public static double[] logNormalize(double[] a, boolean inLogSpace, boolean takeLog) {
        double maxValue = arrayMax(a);
        double inverseSum = 0.0;
        int i;
        if(!takeLog) {
            double[] ret1 = new double[a.length];

            for(i = 0; i < a.length; ++i) {
                // Subtracting the maximum first makes the largest term exactly 1, so 10^x cannot
                // overflow and at least one term stays nonzero.
                ret1[i] = Math.pow(10.0D, a[i] - maxValue);
            }

            inverseSum = 0.0D;

            for(i = 0; i < a.length; ++i) {
                inverseSum += ret1[i];
            }

            for(i = 0; i < a.length; ++i) {
                double e = ret1[i] / inverseSum;
                if(inLogSpace) {
                    e = Math.log10(e);
                    if(e < LOG10_P_OF_ZERO || Double.isInfinite(e)) {
                        e = a[i] - maxValue;
                    }
                }
                ret1[i] = e;
            }
            return ret1;
        }
        for(i = 0; i < a.length; ++i) {
            a[i] -= maxValue;
        }
        return a;
    }


    /**
     * Appends postCigar to preCigar, dropping the first post element when it equals the last pre
     * element in both length and operator. Example: 10M followed by 10M5S gives 10M5S, while 10M
     * followed by 5M gives 10M5M. Both cigars need at least one element, since the edge elements
     * are read by index.
     */
    public static Cigar mergeCigar(final Cigar preCigar,  final Cigar postCigar){
        final List<CigarElement> preElements = preCigar.getCigarElements();
        // The copy lets remove(0) run without touching postCigar's own element list.
        final List<CigarElement> postElements = new ArrayList<>(postCigar.getCigarElements());
        final List<CigarElement> atomCigarElements = new LinkedList<>();
        final CigarElement first = preElements.get(preElements.size() - 1);
        final CigarElement second = postElements.get(0);
        if (first.equals(second)) {
            // Keep only one of the duplicate elements
            postElements.remove(0);
        }
        atomCigarElements.addAll(preElements);
        atomCigarElements.addAll(postElements);
        return new Cigar(atomCigarElements);
    }


    /**
     * Merges neighbouring elements that share an operator by summing their lengths: 3M2M1I4M
     * becomes 5M1I4M. An empty cigar is returned as the same object; otherwise a new Cigar is
     * built.
     */
    public static Cigar resolveCigar( final Cigar cigar ) {
        if ( cigar == null )
            throw new IllegalArgumentException("Cigar cannot be null");

        if ( cigar.isEmpty() )
            return cigar;

        final Cigar result = new Cigar(); // result to be produced
        int len = 0;

        for ( int i = 0 ; i < cigar.numCigarElements() ; i++ ) {
            len += cigar.getCigarElement(i).getLength();
            // A run ends at the last element or where the next operator differs; only then is the
            // summed length written out and reset.
            if ( i == cigar.numCigarElements() - 1 || ! cigar.getCigarElement(i).getOperator().equals(cigar.getCigarElement(i+1).getOperator()) ) {
                result.add(new CigarElement(len, cigar.getCigarElement(i).getOperator()));
                len = 0;
            }
        }
        return result;
    }
    /**
     * True as soon as any element uses the N operator, the skipped-region operator of the SAM
     * format.
     */
    public static boolean pathIsTooDivergentFromReference( final Cigar cigar ) {
        for(CigarElement element: cigar.getCigarElements()){
            if(element.getOperator().equals(CigarOperator.N)){
                return true;
            }
        }
        return false;
    }


    /**
     * Inclusive test |d1 - d2| ≤ |limit|, so a negative limit acts like its magnitude and equal
     * values pass with limit 0.
     */
    public static boolean isEqualWithinLimits(double d1, double d2, double limit) {
        boolean bRet = false;
        if(Math.abs(d1 - d2) <= Math.abs((limit))) {
            bRet = true;
        }
        return bRet;
    }
    /**
     * Checks that the result is a well-formed log probability
     * @param result  a supposedly well-formed log probability value
     * @param allowZero should negative infinity (a probability of 0.0) be considered valid or not
     * @return true if the result is a valid log probability value
     */
    public static boolean isProbabilityValid(double result, boolean allowZero) {
        return result <= 0.0 && result != Double.POSITIVE_INFINITY && ( allowZero || result != Double.NEGATIVE_INFINITY) && !Double.isNaN(result);
    }



    /**
     * This reads 4 bytes, least significant first. Example: bytes 01 00 00 00 → 1. A stream that
     * ends before all 4 bytes arrive throws EOFException.
     */
    public static int readInt(InputStream is) throws IOException {
        // readFully blocks until all four bytes arrive. DataInputStream adds no buffer, so no byte
        // past the four is taken from is, and the wrapper is not closed, which leaves is open.
        byte [] array=new byte[4];
        new DataInputStream(is).readFully(array);
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Reads the byte as unsigned: (byte) -1 gives 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xff;
    }

    /**
     * Returns true iff b is an ACGT (or acgt) byte, or the wildcard *.
     *
     * @param b the base
     * @return true if b maps to a base index
     */
    public static boolean isRegularBase(final byte b) {
        return simpleBaseToBaseIndex(b) != -1;
    }

    /**
     * Stops at the first base that maps to -1; an empty array returns true.
     */
    public static boolean isAllRegularBases(final byte[] bases) {
        for (final byte base : bases) {
            if (!isRegularBase(base))
                return false;
        }
        return true;
    }

    /**
     * Case-insensitive N test; simpleBaseToBaseIndex maps N to -1, while extendedBaseToBaseIndex
     * gives it NO_CALL_INDEX.
     */
    public static boolean isNBase(byte base) {
        return base == 'N' || base == 'n';
    }

    /**
     *
     * <p/>
     * Note that the result of this function is not isomorphic:
     * simpleBaseToBaseIndex(byte) == -1
     * means
     * b not in {A,a,C,c,G,g,T,t}
     * because we allow the wildcard base * to map to A as well
     *
     * @param base [AaCcGgTt*]
     * @return 0, 1, 2, 3, or -1 depending on the base
     */
    public static int simpleBaseToBaseIndex(final byte base) {
        // A Java byte runs from -128 to 127, so only negative bytes take the exception branch;
        // every other byte reads its slot in baseIndexMap.
        if(base >= 0 && base < 256) {
            return baseIndexMap[base];
        } else {
            throw new IllegalArgumentException("Non-standard bases were encountered in either the input reference or BAM file(s)");
        }
    }
    @Deprecated
    public static int simpleBaseToBaseIndex(final char base) {
        return baseIndexMap[base];
    }

    /**
     * @param base one of ACGTDN
     * @return index 0-5
     */
    public static int extendedBaseToBaseIndex(byte base) {
        // Deletion and no-call symbols are checked first, so N gives 5 here even though
        // simpleBaseToBaseIndex would give -1.
        switch(base) {
            case 'D':
            case 'd':
                return DELETION_INDEX;
            case 'N':
            case 'n':
                return NO_CALL_INDEX;
            default:
                return simpleBaseToBaseIndex(base);
        }
    }

    /**
     * reverse a base string.
     * This function also works with extended alphabets.
     * @param str any string
     * @return the reversed string
     */
    public static String reverse(String str) {
        // Reverses the bytes of the string in the platform default charset and decodes them the
        // same way; for single-byte characters this matches character reversal.
        return new String(reverse(str.getBytes()));
    }

    /**
     * reverse a byte array of bases. See {@link #reverse(String)}
     * @param arrayToReverse the byte array to reverse
     * @return a byte array with the reversed bases
     */
    public static byte[] reverse(byte[] arrayToReverse) {
        // Fills a new array from the far end; the input is left unchanged.
        byte [] reversedArray=new byte[arrayToReverse.length];
        for(int i=0;i<arrayToReverse.length;i++){
            reversedArray[i]=arrayToReverse[arrayToReverse.length-i-1];
        }
        return reversedArray;
    }

    /**
     * Little-endian float read from the next four bytes of is.
     */
    public static float readFloat(InputStream is) throws IOException {
        byte [] array=new byte[4];
        is.read(array);
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Little-endian long read from the next eight bytes of is, least significant byte first.
     */
    public static long readLong(InputStream is) throws IOException {
        byte [] array=new byte[8];
        is.read(array);
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Value at maxElementIndex, so it throws the same IllegalArgumentException for null or empty
     * arrays.
     */
    public static double arrayMax(double[] array) {
        return array[maxElementIndex(array)];
    }

    public static int maxElementIndex(final double[] array) {
        return maxElementIndex(array, array.length);
    }

    /**
     * Scans indices 0..endIndex-1 and keeps the first of equal maxima, because only a strictly
     * larger value moves maxI. A NaN never wins unless it sits at index 0, since comparisons with
     * NaN are false. An endIndex beyond the array length throws ArrayIndexOutOfBoundsException.
     */
    public static int maxElementIndex(final double[] array, final int endIndex) {
        if (array == null || array.length == 0)
            throw new IllegalArgumentException("Array cannot be null!");

        int maxI = 0;
        for ( int i = 1; i < endIndex; i++) {
            if ( array[i] > array[maxI] )
                maxI = i;
        }

        return maxI;
    }


    /**
     * Counts exact char matches; the test is case-sensitive.
     */
    public static int countOccurrences(String array,char query){
        int count=0;
        for(int i=0;i<array.length();i++){
            if(array.charAt(i)==query){
                count++;
            }
        }
        return count;
    }


    static {
        // Every byte starts as "not a base"; the nine assignments below then give three bytes
        // index 0 and two bytes each of indices 1, 2 and 3.
        Arrays.fill(baseIndexMap, -1);
        baseIndexMap[65] = 0;
        baseIndexMap[97] = 0;
        baseIndexMap[42] = 0;
        baseIndexMap[67] = 1;
        baseIndexMap[99] = 1;
        baseIndexMap[71] = 2;
        baseIndexMap[103] = 2;
        baseIndexMap[84] = 3;
        baseIndexMap[116] = 3;

        log10FactorialCache = new double[LOG10_CACHE_SIZE];
        jacobianLogTable = new double[JACOBIAN_LOG_TABLE_SIZE];
        // log10(0) is negative infinity. log10FactorialCache[0] is left at its default 0, which is
        // log10(0!), the seed of the running sum.
        storelogbaseTen[0] = Double.NEGATIVE_INFINITY;
        // Both caches fill in one ascending pass; entry i of the factorial cache needs entry i - 1
        // and storelogbaseTen[i], so the loop order cannot be reversed.
        for(int i =1;i<LOG10_CACHE_SIZE;i++){
            storelogbaseTen[i]=Math.log10(i);
            log10FactorialCache[i] = log10FactorialCache[i - 1] + storelogbaseTen[i];
        }

        // Entry k covers a difference of k × 0.0001; the last entry, k = 80000, covers a
        // difference of 8.
        for (int k = 0; k < JACOBIAN_LOG_TABLE_SIZE; k++)
            jacobianLogTable[k] = Math.log10(1.0 + Math.pow(10.0, -((double)k) * JACOBIAN_LOG_TABLE_STEP));

        // These lookups read baseIndexMap after it is filled above; moved earlier they would read
        // unfilled zero entries.
        aIndex = simpleBaseToBaseIndex((byte) 65);
        cIndex = simpleBaseToBaseIndex((byte) 67);
        gIndex = simpleBaseToBaseIndex((byte) 71);
        tIndex = simpleBaseToBaseIndex((byte) 84);
        RAW_MIN_PHRED_SCALED_QUAL = Math.log10(Double.MIN_VALUE);
    }

    /**
     * Natural log of the error probability for phred score qual, -qual·ln(10) / 10. Example: qual
     * 20 gives -4.605 = ln(0.01).
     */
    public static double phred2ln(int qual){
        return M_LN10 * qual * -0.1;
    }

    /**
     * Performs index sorting of the data array: returns the permutation array perm, such as data[perm[0]]<=data[perm[1]]<=...
     * @param data  Data Array
     * @return      Permutation array
     */
    public static List<Integer> treeSortIndices(float[] data){
        // Groups indices by value in a TreeMap, so values come out ascending and equal values keep
        // their indices in rising order. Example: {3, 1, 3, 2} gives [1, 3, 0, 2]. Float keys
        // follow Float.compareTo, so -0.0 sorts before 0.0 and NaN after all numbers.
        TreeMap<Float, List<Integer>> map = new TreeMap<>();
        for (int i = 0; i < data.length; i++){
            List<Integer> ind = map.get(data[i]);
            if (ind==null){
                ind = new ArrayList<>();
                map.put(data[i],ind);
            }
            ind.add(i);
        }
        List<Integer> l = new ArrayList<>();
        for (List<Integer> e: map.values()){
            l.addAll(e);
        }
        return l;
    }
    /**
     * Returns sorted indices for a list
     * @param data  Data Array
     * @return      Permutation array
     */
    public static <E> List<Integer> sortIndices( List<E> data){
        // Same grouping sort for any list whose elements compare with each other; an element that
        // is not Comparable makes the TreeMap throw ClassCastException, and a null element throws
        // NullPointerException.
        TreeMap<E , List<Integer>> map = new TreeMap<>();
        for (int i = 0; i < data.size(); i++){
            List<Integer> ind = map.get(data.get(i));
            if (ind==null){
                ind = new ArrayList<>();
                map.put(data.get(i),ind);
            }
            ind.add(i);
        }
        List<Integer> l = new ArrayList<>();
        for (List<Integer> e: map.values()){
            l.addAll(e);
        }
        return l;
    }
    public static List<Integer> treeSortIndices(List<Integer> data){
        // Integer version of the grouping sort: [5, 2, 5] gives [1, 0, 2].
        TreeMap<Integer, List<Integer>> map = new TreeMap<>();
        for (int i = 0; i < data.size(); i++){
            List<Integer> ind = map.get(data.get(i));
            if (ind==null){
                ind = new ArrayList<>();
                map.put(data.get(i),ind);
            }
            ind.add(i);
        }
        List<Integer> l = new ArrayList<>();
        for (List<Integer> e: map.values()){
            l.addAll(e);
        }
        return l;
    }
    /**
     * returns the maximum of a list of objects of a class that implements the comparable interface.
     * @param List the values
     * @return the largest value
     */
    public static <E extends Comparable<E>>E Max(List<E> List){
        // Starts from element 0 and replaces it only with a strictly larger element, so the first
        // of equal maxima is returned; an empty list throws IndexOutOfBoundsException.
        E max=List.get(0);
        for(int i=0;i<List.size();i++){
            if(List.get(i).compareTo(max)>0){
                max=List.get(i);
            }
        }
        return max;
    }
    /**
     * given a list of type that implements comparable interface and a threshold find the entries that satisfy the comparison.
     * It is the list entry that is compared against the threshold.
     * @param data Array List
     * @param thresh threshold value
     * @param op comparison operator
     * @return List of entries that satisfy criterion.
     */
    public static <E extends Comparable<E>,E1 extends Comparable<E1>>List<E> find(List<E> data,E1 thresh,CompareCondition op) throws Exception{

        // Null or empty data is returned as it came rather than as a new list.
        if(data==null||data.size()==0)return data;
        E1 l3=thresh;
        E l1=null;
        // The test comparison on the first element turns a type mismatch into the checked
        // "incompatible types" exception before any filtering starts.
        try{
            l1=data.get(0);
            ((Comparable) l1).compareTo(l3);
        }catch(Exception e){
            throw new Exception("incompatible  types for two lists");
        }
        // Each branch keeps the elements whose compareTo against thresh satisfies op, in list
        // order. Example: [1, 5, 3] with threshold 3 and Greater gives [5].
        List<E> result=new ArrayList<E>();
        try{
            switch (op) {
                case Greater:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(l3)>0){
                            result.add(l);
                        }
                    }
                    break;
                case Lesser:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(l3)<0){
                            result.add(l);
                        }
                    }
                    break;
                case LesserEqualTo:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(l3)<=0){
                            result.add(l);
                        }
                    }
                    break;
                case GreaterEqualTo:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(l3)>=0){
                            result.add(l);
                        }
                    }
                    break;
                case Equal:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(l3)==0){
                            result.add(l);
                        }
                    }
                    break;
                case NotEqual:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(l3)!=0){
                            result.add(l);
                        }
                    }
                    break;
                default:
                    // All six CompareCondition values have branches, so this default runs only for
                    // a value outside them; it hands back data itself, not a copy.
                    result = data;
                    break;
            }

            return result;
        }catch(Exception e){
            throw new Exception("invalid Entity");
        }

    }

    /**
     * calculates lagged differences between list elements.
     *
     * @param values the values
     * @param lagval the lag
     * @return the lagged differences, or values itself if the list is too short
     */
    public static List<Integer> diff(List<Integer> values,int lagval){
        // Returns values[i] - values[i - lagval] for each i from lagval on. When the list holds at
        // most 2·lagval elements, the same input list is returned unchanged. Example: [1, 4, 9,
        // 16] with lag 1 gives [3, 5, 7], while [5, 7] with lag 1 comes back as [5, 7].
        List<Integer> lagdiff=new ArrayList<Integer>();
        int endval=values.size()-lagval;
        if(endval<=lagval)return values;
        for(int i=lagval;i<values.size();i++){
            lagdiff.add(values.get(i)-values.get(i-lagval));
        }
        return lagdiff;
    }
    /**
     * The noise scale is estimated from first differences. Differences of independent normal
     * values have sigma*sqrt(2). Their IQR is 2*sqrt(2)*erfinv(0.5) times that, i.e.
     * 4*erfinv(0.5)*sigma, about 1.908 sigma, so dividing by k = 4*erfinv(0.5) gives sigma.
     */
    public static float noise(double[] x){
        double [] dx=diff(x,1);
        float k=4.0F*(float)ErrorFunction.errorFunctionInverse(0.5);
        return calcIQR(dx,25)/(k);
    }
    /**
     * Same robust noise estimate as noise(double[]), returned as double, with NaN for an empty
     * array. Because diff returns inputs of two or fewer elements unchanged, such short arrays
     * have the IQR of their raw values divided by k.
     */
    public static double dlrs(double[] x){
        if(x.length==0)return Double.NaN;
        double [] dx=diff(x,1);
        float k=4.0F*(float)ErrorFunction.errorFunctionInverse(0.5);
        return calcIQR(dx,25)/(k);
    }
    /**
     * Float counterpart of noise(double[]): first differences, 25-75 spread, and division by k =
     * 4·erfinv(0.5).
     */
    public static float noise(float[] x){
        float [] dx=diff(x,1);
        float k=4.0F*(float)ErrorFunction.errorFunctionInverse(0.5);
        return calcIQR(dx,25)/(k);
    }

    /**
     * ans is a polynomial-in-t approximation of erfc(|x|); for negative x, erfc(x) = 2 - erfc(|x|).
     */
    public static double erfcc(double x) {
        double z=abs(x);
        double t=1.0/(1.0+0.5*z);
        double ans=t*exp(-z*z-1.26551223+t*(1.00002368+t*(0.37409196+
                t*(0.09678418+t*(-0.18628806+t*(0.27886807+t*(-1.13520398+
                        t*(1.48851587+t*(-0.82215223+t*(0.17087277)))))))))
        );

        if (x >= 0.) return ans;
        else return 2.0 - ans;
    }



    /**
     * computes the distribution of the data, with the minimum bin count derived from its spread
     * @param datafull data values
     * @return a list holding the distribution, or null on failure
     */
    public static ArrayList<float[][]> getLogRatioDist(float[] datafull) {
        // Any exception thrown while building the distribution is printed and the method returns
        // null instead of throwing.
        try {
            ArrayList<float[][]> distAndSmoothedPDF=new ArrayList<>();
            int length=datafull.length;
            float[] data=new float[length];
            System.arraycopy(datafull, 0, data, 0, length);

            Arrays.sort(data);
            // The IQR is divided by 2·√2·erfinv(0.5), about 1.349, to estimate sigma, and binmin
            // becomes max(8, 2 / sigma). Example: IQR 0.1349 gives sigma 0.1, 2 / 0.1 = 20, and
            // binmin 20. An IQR of 0 gives infinity here.
            float binmin=Math.max(8, 2/(float)(calcIQR(data,25)/(2*Math.sqrt(2)*ErrorFunction.errorFunctionInverse(0.5))));
            // min(12, binmin) cast to int puts the minbin handed on between 8 and 12, with
            // infinity becoming 12. The unsorted input is passed on, since getDistribution sorts
            // its own copy.
            distAndSmoothedPDF.add(getDistribution(datafull, (int) Math.min(12, binmin)));
            return distAndSmoothedPDF;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Converts each Number with intValue, so 2.9 becomes 2; null or empty input gives an empty
     * array and a null element throws NullPointerException.
     */
    public static int[] arrayListToIntArray(Collection<? extends Number> arlist){
        if(arlist==null||arlist.size()==0)return new int[0];
        int index=0;
        int [] retval=new int[arlist.size()];
        for(Number num: arlist){
            retval[index++] = num.intValue();
        }
        return retval;
    }
    /**
     * Removes duplicates by equals and hashCode through a HashSet, so the order of the result is
     * not the input order and is not sorted.
     */
    public static <E extends Comparable<E>> List<E> unique(List<E> items){

        Set<E> uniqueitems = new HashSet<E>(items);
        List<E> unqlist =new ArrayList<E>();
        for (E item : uniqueitems) {
            unqlist.add(item);
        }
        return unqlist;
    }



    /**
     * given a Map of items, returns the keys that map to more than one item
     * @param items the map
     * @return keys with more than one item
     */
    public static <E extends Comparable<E>> List<E> OneMany(HashMap<E,List<E>> items){
        // A key whose mapped list is null makes size() throw NullPointerException; the order of
        // the keys follows HashMap iteration.
        List<E> list =new ArrayList<E>();
        for(E item: items.keySet()){
            if(items.get(item).size()>1){
                list.add(item);
            }
        }
        return list;
    }
    /**
     * Sorts a copy and takes the middle value, or the mean of the two middle values for an even
     * count: [4, 1, 3, 2] sorts to 1, 2, 3, 4 and gives (2 + 3) / 2 = 2.5. An empty list gives 0.
     */
    public static float calcMedian(List< Integer > list){
        float median = 0;
        if(list.size() > 0){
            Integer[] l = list.toArray(new Integer[0]);
            Integer[] data = new Integer[l.length];
            System.arraycopy(l, 0, data, 0, l.length);
            Arrays.sort(data);
            if((data.length & 0x01) == 0){
                int index = (data.length >> 1);
                median = (data[index]+data[index-1])/2f;
            }else{
                int index = (data.length >> 1);
                median = data[index];
            }
        }
        return median;
    }
    /**
     * Median of an int list by the same copy, sort and middle rule; an empty list gives 0.
     */
    public static float calcMedian(TIntList list){
        float median = 0;
        if(list.size() > 0){
            int[] l = list.toArray();
            int[] data = new int[l.length];
            System.arraycopy(l, 0, data, 0, l.length);
            Arrays.sort(data);
            if((data.length & 0x01) == 0){
                int index = (data.length >> 1);
                median = (data[index]+data[index-1])/2f;
            }else{
                int index = (data.length >> 1);
                median = data[index];
            }
        }
        return median;
    }
    /**
     * Median of a boxed Float array on a sorted copy, so the caller's array keeps its order; a
     * null element throws during the sort.
     */
    public static float calcMedian(Float[] l){
        float median = 0;

        if(l.length > 0){

            Float[] data = new Float[l.length];
            System.arraycopy(l, 0, data, 0, l.length);
            Arrays.sort(data);
            if((data.length & 0x01) == 0){
                int index = (data.length >> 1);
                median = (data[index]+data[index-1])/2f;
            }else{
                int index = (data.length >> 1);
                median = data[index];
            }
        }
        return median;
    }



    /**
     * Sample variance as (n·Σx² - (Σx)²) / (n·(n - 1)). Example: [1, 2, 3] gives 3·14 - 36 = 6,
     * divided by 6 is 1. The sums are kept in float, and Math.abs keeps a result that cancellation
     * pushes just below zero non-negative.
     */
    public static double calcVar(List< Integer > list){
        float var = 0;
        int size = list.size();
        float sum = 0,sqr =0;
        Iterator<Integer> it = list.iterator();
        while(it.hasNext()){
            Integer num = it.next();
            sum += num;
            sqr += num * num;
        }
        var = (size * sqr) - (sum * sum);
        var /= size * (size -1);
        return Math.abs(var);
    }

    /**
     * Same sample-variance formula over an int list, accumulated in float and returned as its
     * absolute value.
     */
    public static double calcVar(TIntList list){
        float var = 0;
        int size = list.size();
        float sum = 0,sqr =0;

        for(int i=0;i<list.size();i++){
            int k= list.get(i);
            sum += k;
            sqr += k * k;
        }
        var = (size * sqr) - (sum * sum);
        var /= size * (size -1);
        return Math.abs(var);
    }
    /**
     * Same formula for Float values, but the result is returned without Math.abs, so calcStd
     * applies the absolute value itself before the square root.
     */
    public static double calcVar(Float [] list){
        float var = 0;
        int size = list.length;
        float sum = 0,sqr =0;
        for(float a:list){
            sum +=a;
            sqr+=a*a;
        }
        var = (size * sqr) - (sum * sum);
        var /= size * (size -1);
        return var;
    }

    /**
     * Square root of |calcVar|, so the standard deviation of [1, 2, 3] is 1.
     */
    public static float calcStd(Float [] list){

        return (float)Math.sqrt(Math.abs(calcVar(list)));
    }
    /**
     * convert value to its base 2 log. returns the log2 of float values as a float.
     *
     * *
     * @param value
     * @return the log2 of float values as a float.
     */
    public static float log2 (double value) {
        return (float) (Math.log(value) / Math.log(2.0));
    }
    /**
     * Log base 2 of each element through ln(x) / ln(2), so [8, 0.5] gives [3, -1]; zero gives
     * negative infinity and negatives give NaN.
     */
    public static float [] log2(List<Float> vals){
        float  [] logred = new float[vals.size()];
        for(int k=0;k<vals.size();k++){
            logred[k]=(float) (Math.log(vals.get(k))/Math.log(2));
        }
        return logred;
    }


    /**
     * Returns null for null or empty input, not an empty list. Unlike findIndices(float[]...),
     * this version counts NaN entries as matching under every condition.
     */
    public static List<Integer> findIndicesFloat(List<Float>  data,float threshold,CompareCondition op) throws Exception{
        if(data==null||data.size()==0)return null;
        List<Integer> result=new ArrayList<Integer>();
        switch (op) {
            case Greater:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    // The NaN test comes first, so [1, NaN, 3] with Greater 2 returns [1, 2].
                    if(Float.isNaN(l)||l>threshold){
                        result.add(i);
                    }
                }
                break;
            case Lesser:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l<threshold){
                        result.add(i);
                    }
                }
                break;
            case LesserEqualTo:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l<=threshold){
                        result.add(i);
                    }
                }
                break;
            case GreaterEqualTo:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l>=threshold){
                        result.add(i);
                    }
                }
                break;
            case Equal:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l==threshold){
                        result.add(i);
                    }
                }
                break;
            case NotEqual:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l!=threshold){
                        result.add(i);
                    }
                }
                break;
            default:
                for(int i=0;i<data.size();i++){
                    result.add(i);
                }
                break;
        }

        return result;
    }


    /**
     * given a float array and a threshold find the indices in the original data
     * array that satisfy the comparison as defined by the enum compareCondition.
     *Example find entries greater than 0.95 : 	entry<0.95 ? the condition is not satisfied and the index is ignored.
     * @param data the values
     * @param threshold threshold value
     * @param op comparison operator
     * @return List of indices from the original data entry that match criterion thresh.
     */
    public static List<Integer> findIndices(float[]  data,float threshold,CompareCondition op){
        // Null or empty data gives null rather than an empty list.
        if(data==null||data.length==0)return null;
        List<Integer> result=new ArrayList<Integer>();
        switch (op) {
            case Greater:
                for(int i=0;i<data.length;i++){
                    // Boxing to Float and comparing with a float unboxes again, so each test is
                    // numeric, and a NaN entry matches only NotEqual.
                    Float l=data[i];
                    if(l>threshold){
                        result.add(i);
                    }
                }
                break;
            case Lesser:
                for(int i=0;i<data.length;i++){
                    Float l=data[i];
                    if(l<threshold){
                        result.add(i);
                    }
                }
                break;
            case LesserEqualTo:
                for(int i=0;i<data.length;i++){
                    Float l=data[i];
                    if(l<=threshold){
                        result.add(i);
                    }
                }
                break;
            case GreaterEqualTo:
                for(int i=0;i<data.length;i++){
                    Float l=data[i];
                    if(l>=threshold){
                        result.add(i);
                    }
                }
                break;
            case Equal:
                for(int i=0;i<data.length;i++){
                    Float l=data[i];
                    if(l==threshold){
                        result.add(i);
                    }
                }
                break;
            case NotEqual:
                for(int i=0;i<data.length;i++){
                    Float l=data[i];
                    if(l!=threshold){
                        result.add(i);
                    }
                }
                break;
            default:
                for(int i=0;i<data.length;i++){
                    result.add(i);
                }
                break;
        }

        return result;
    }





    /**
     * Returns a new array of each value minus val; null or empty input gives null, and a null
     * element or null val throws NullPointerException on unboxing.
     */
    public static float[] scalarSubtract(List<Float> list,Float val){
        if(list==null||list.size()==0)return null;
        float []result=new float[list.size()];
        for(int i=0;i<list.size();i++){
            result[i]=list.get(i)-val;
        }
        return result;
    }

    /**
     * An empty array is returned as the same object rather than a copy; a non-empty one gives a
     * new array.
     */
    public static float[] scalarSubtract(float[] list,float val){
        if(list==null||list.length==0)return list;
        float []result=new float[list.length];
        for(int i=0;i<list.length;i++){
            result[i]=list[i]-val;
        }
        return result;
    }
    /**
     * A zero divisor throws ArithmeticException, and a null element throws NullPointerException on
     * unboxing.
     */
    public static List<Float> scalarDivide(Float[] list,float val){
        if(list==null) return null;
        else if(val==0) throw new ArithmeticException("Division by Zero");
        else{
            List<Float> result=new ArrayList<Float>();
            for(int i=0;i<list.length;i++){
                result.add(list[i]/val);
            }
            return result;
        }
    }


    /**
     * Divides each element into a new boxed list; null input gives null and a zero divisor throws
     * ArithmeticException.
     */
    public static List<Float> scalarDivide(float[] list, float val){
        if(list==null) return null;
        else if(val==0) throw new ArithmeticException("Division by Zero");
        else{
            List<Float> result=new ArrayList<Float>();
            for(int i=0;i<list.length;i++){
                result.add(list[i]/val);
            }
            return result;
        }
    }
    /**
     * converts log2 ratios to ratios (2 to the power of each value)
     * @return the ratios
     */
    public static float[] getRatios(Float [] logratios){
        // Example: log2 ratios {-1, 0, 1} give {0.5, 1, 2}.
        float [] cnvals = new float[logratios.length];
        for(int i=0; i<logratios.length; i++){
            cnvals[i] = (float) Math.pow(2.0, logratios[i]);
        }
        return cnvals;
    }

    /**
     * Computes x / 2 - 1 for each value: 4 gives 1 and 2 gives 0. The values pass through a boxed
     * list and are copied into a fresh array.
     */
    public static float [] cn_by_2_minus1(Float [] logdata) {
        float [] result2 = scalarSubtract(scalarDivide(logdata,2),1.f);
        float [] result=new float[result2.length];
        for(int i=0;i<result.length;i++){
            result[i]=result2[i];
        }
        return result;
    }
    /**
     * Primitive-array version of the same x / 2 - 1 transform, through the same boxed divide and
     * subtract.
     */
    public static float [] cn_by_2_minus1(float [] logdata) {
        float [] result2 = scalarSubtract(scalarDivide(logdata,2),1.f);
        float [] result=new float[result2.length];
        for(int i=0;i<result.length;i++){
            result[i]=result2[i];
        }
        return result;
    }
    /**
     * Median of a sorted copy; an empty array gives 0, and an even count averages the two middle
     * values: {5, 1, 3, 9} gives (3 + 5) / 2 = 4.
     */
    public static float calcMedianfloatArray(float[] l){
        float median = 0;
        if(l.length > 0){

            float[] data = new float[l.length];
            System.arraycopy(l, 0, data, 0, l.length);
            Arrays.sort(data);
            if((data.length & 0x01) == 0){
                int index = (data.length >> 1);
                median = (data[index]+data[index-1])/2f;
            }else{
                int index = (data.length >> 1);
                median = data[index];
            }
        }
        return median;
    }
    /**
     * With minval above 0, only values whose magnitude is strictly greater than minval count
     * toward the median. Example: {0.05, -0.2, 0.3, 0.01} with minval 0.1 keeps {-0.2, 0.3} and
     * gives 0.05. If nothing survives the filter the result is 0.
     */
    public static float calcMedianfloatArray(float[] l,float minval){
        float median = 0;
        if(l.length > 0){
            if(minval<=0){
                return calcMedianfloatArray(l);
            }
            else{
                List<Float> out=new ArrayList<Float>();
                for(float val:l){
                    if(Math.abs(val)> minval){
                        out.add(val);
                    }
                }
                l=arrayListToFloatArray(out);
                if(l.length==0)return median;
            }
            float[] data = new float[l.length];
            System.arraycopy(l, 0, data, 0, l.length);
            Arrays.sort(data);
            if((data.length & 0x01) == 0){
                int index = (data.length >> 1);
                median = (data[index]+data[index-1])/2f;
            }else{
                int index = (data.length >> 1);
                median = data[index];
            }
        }
        return median;
    }

    /**
     * Raises val to each listed power: pow(2, [1, 3]) gives [2, 8]; null or empty input gives
     * null.
     */
    public static float[] pow(float val, List<Float> list){
        if(list==null||list.size()<=0) return null;
        float[] result=new float[list.size()];
        for(int i=0;i<list.size();i++){
            result[i]=(float) Math.pow(val,list.get(i));
        }
        return result;
    }

    /**
     * Drops the first three characters and maps the rest: X to 23, Y to 24, M to 25, anything else
     * through parseInt, so "chr7" gives 7 and "chrX" gives 23. Input shorter than three characters
     * throws StringIndexOutOfBoundsException and a non-numeric rest throws NumberFormatException.
     */
    public static int ChrAsInt(String Chr){
        String str=Chr.substring(3,Chr.length());
        if(str.equalsIgnoreCase("X")){
            return 23;
        }
        if (str.equalsIgnoreCase("Y")){
            return 24;
        }
        if(str.equalsIgnoreCase("M")){
            return 25;
        }
        return Integer.parseInt(str);
    }

    /**
     * Compares data[i] with thresh[i] position by position; an empty thresh returns data
     * unchanged. A thresh shorter than data fails on get inside the try and is reported as
     * "invalid Entity".
     */
    public static <E extends Comparable<E>,E1 extends Comparable<E1>>List<E> find(List<E> data,List<E1> thresh,CompareCondition op) throws Exception{
        if(data==null||data.size()==0)return data;
        if(thresh==null||thresh.size()==0)return data;
        E1 l3=thresh.get(0);
        E l1=null;
        try{
            l1=data.get(0);
            ((Comparable) l3).compareTo(l1);
        }catch(Exception e){
            throw new Exception("incompatible  types for two lists");
        }
        List<E> result=new ArrayList<E>();
        try{
            switch (op) {
                case Greater:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(thresh.get(i))>0){
                            result.add(l);
                        }
                    }
                    break;
                case Lesser:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(thresh.get(i))<0){
                            result.add(l);
                        }
                    }
                    break;
                case LesserEqualTo:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(thresh.get(i))<=0){
                            result.add(l);
                        }
                    }
                    break;
                case GreaterEqualTo:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(thresh.get(i))>=0){
                            result.add(l);
                        }
                    }
                    break;
                case Equal:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(thresh.get(i))==0){
                            result.add(l);
                        }
                    }
                    break;
                case NotEqual:
                    for(int i=0;i<data.size();i++){
                        E l=data.get(i);
                        if(((Comparable) l).compareTo(thresh.get(i))!=0){
                            result.add(l);
                        }
                    }
                    break;
                default:
                    result = data;
                    break;
            }

            return result;
        }catch(Exception e){
            throw new Exception("invalid Entity");
        }
    }
    /**
     * Boxes the array and calls find(List<Float>, float, CompareCondition); that non-generic
     * overload is chosen because it needs no boxing of thresh. Null or empty input gives a new
     * empty list.
     */
    public static List<Float> find(float[] data,float thresh,CompareCondition op){
        List<Float> geneInformation=new ArrayList<Float>();
        if(data==null||data.length==0)return geneInformation;
        for(int i=0;i<data.length;i++){
            geneInformation.add(data[i]);
        }
        return find(geneInformation,thresh,op);
    }
    /**
     * Works on values, not positions, so the two match lists are merged as sets: duplicates
     * collapse and the order of the result is that of the HashSet. Example: {1, 1, 2} with Greater
     * 0 AND Lesser 3 gives the values 1 and 2 once each.
     */
    public static List<Float> find(float[] data,float thresh1,CompareCondition op1,float thresh2,CompareCondition op2,JoinCondition cond){
        List<Float> geneInformation=new ArrayList<Float>();
        if(data==null||data.length==0)return geneInformation;
        for(int i=0;i<data.length;i++){
            geneInformation.add(data[i]);
        }
        List<Float> matches1=Utils.find(data, thresh1, op1);
        List<Float> matches2=Utils.find(data, thresh2, op2);
        Set<Float> set1=new HashSet<Float>(matches1);
        Set<Float> set2=new HashSet<Float>(matches2);
        Set<Float> finalset=new HashSet<Float>(set1);
        switch (cond) {
            case AND:
                finalset.retainAll(set2);
                break;
            case OR:
                finalset.addAll(set2);
                break;
            case NOT:
                finalset.removeAll(set2);
                
            default:
                break;
        }
        List<Float> rval=new ArrayList<Float>();
        for(Float item:finalset){
            rval.add(item);
        }
        return rval;
    }
    /**
     * Unlike the array versions, a zero divisor returns the input list itself instead of throwing.
     */
    public static List<Float> scalarDivide(List<Float> list, float val){
        if(list==null) return list;
        else if(val==0) return list;
        else{
            List<Float> result=new ArrayList<Float>();
            for(int i=0;i<list.size();i++){
                result.add(list.get(i)/val);
            }
            return result;
        }
    }
    /**
     * Each element is cast to Float, so any other element type fails; a zero factor, a null list
     * or a failed cast all surface as the checked "invalid types" exception.
     */
    public static<E> List<Float> scalarMultiply(E[] list, Float val) throws Exception{
        try{
            if(list==null) throw new IllegalArgumentException();
            else if(val==0) throw new ArithmeticException("Division by Zero");
            else{
                List<Float> result=new ArrayList<Float>();
                for(int i=0;i<list.length;i++){
                    result.add(((Float)list[i])*val);
                }
                return result;
            }
        }catch(Exception e){
            throw new Exception("invalid types");
        }
    }
    /**
     * Multiplies into a new array; a null list or a zero factor is caught and rethrown as "invalid
     * types".
     */
    public static float[] scalarMultiply(float[] list, float val) throws Exception{
        try{
            if(list==null) throw new IllegalArgumentException();
            else if(val==0) throw new ArithmeticException("Division by Zero");
            else{

                float [] result=new float[list.length];
                for(int i=0;i<list.length;i++){
                    result[i]=list[i]*val;
                }
                return result;
            }
        }catch(Exception e){
            throw new Exception("invalid types");
        }
    }
    /**
     * The float factor widens to double before each multiply, and the result is a new double
     * array.
     */
    public static double[] scalarMultiply(double[] list, float val) throws Exception{
        try{
            if(list==null) throw new IllegalArgumentException();
            else if(val==0) throw new ArithmeticException("Division by Zero");
            else{

                double [] result=new double[list.length];
                for(int i=0;i<list.length;i++){
                    result[i]=list[i]*val;
                }
                return result;
            }
        }catch(Exception e){
            throw new Exception("invalid types");
        }
    }
    /**
     * List version with the same Float cast on each element and the same checked "invalid types"
     * exception for every failure.
     */
    public static <E> List<Float> scalarMultiply(List<E> list, Float val) throws Exception{
        try{
            if(list==null) throw new IllegalArgumentException();
            else if(val==0) throw new ArithmeticException("Division by Zero");
            else{
                List<Float> result=new ArrayList<Float>();
                for(int i=0;i<list.size();i++){
                    result.add(((Float)list.get(i))*val);
                }
                return result;
            }
        }catch(Exception e){
            throw new Exception("invalid types");
        }
    }
    /**
     * Null or empty data is returned as given, and the default branch also returns data itself. A
     * NaN element matches only NotEqual, since the other comparisons with NaN are false.
     */
    public static List<Float> find(List<Float> data,float thresh,CompareCondition op){
        if(data==null||data.size()==0)return data;
        List<Float> result=new ArrayList<Float>();
        switch (op) {
            case Greater:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(l>thresh){
                        result.add(l);
                    }
                }
                break;
            case Lesser:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(l<thresh){
                        result.add(l);
                    }
                }
                break;
            case LesserEqualTo:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(l<=thresh){
                        result.add(l);
                    }
                }
                break;
            case GreaterEqualTo:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(l>=thresh){
                        result.add(l);
                    }
                }
                break;
            case Equal:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(l==thresh){
                        result.add(l);
                    }
                }
                break;
            case NotEqual:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(l!=thresh){
                        result.add(l);
                    }
                }
                break;
            default:
                result = data;
                break;
        }

        return result;
    }
    /**
     * Null input returns null; otherwise each element becomes val raised to it, computed in double
     * and narrowed to float.
     */
    public static float[] pow(float val, float[] list){
        if(list==null) return list;
        else{
            float[] result=new float[list.length];

            for(int i=0;i<list.length;i++){
                result[i]=(float) Math.pow(val,list[i]);
            }
            return result;
        }
    }
    /**
     * Both conditions test the same list, so the join works on index sets: with [1, 5, 9], Greater
     * 2 AND Lesser 8 gives [1]. Empty input throws here instead of returning null. The calls with
     * Integer thresholds reach the generic findIndices, which casts each element to Integer.
     */
    public static List<Integer> findIndices(List<Integer> data, int thresh1, CompareCondition op1, int thresh2, CompareCondition op2, JoinCondition cond) throws Exception {
        List<Integer> geneInformation=new ArrayList<Integer>();
        if(data==null||data.size()==0)throw new Exception("invalid array");
        for(int i=0;i<data.size();i++){
            geneInformation.add(data.get(i));
        }
        List<Integer> matches1=findIndices(geneInformation,Integer.valueOf(thresh1),op1);
        List<Integer> matches2=findIndices(geneInformation,Integer.valueOf(thresh2),op2);
        Set<Integer> set1=new HashSet<Integer>(matches1);
        Set<Integer> set2=new HashSet<Integer>(matches2);
        Set<Integer> finalset=new HashSet<Integer>(set1);
        switch (cond) {
            case AND:
                finalset.retainAll(set2);
                break;
            case OR:
                finalset.addAll(set2);
                break;
            case NOT:
                finalset.removeAll(set2);
                break;
            default:
                break;
        }
        List<Integer> rval=new ArrayList<Integer>();
        for(Integer item:finalset){
            rval.add(item);
        }
        return rval;
    }
    /**
     * Sorts every given array in place by the values of the first, so parallel arrays stay
     * aligned. Each array must be at least as long as the first. Arrays.sort on Integer objects is
     * stable, so equal keys keep their original order.
     */
    public static void order(final float[]... valArrays) {
        float[] sortArray = valArrays[0];
        Integer[] t = ascendingIntegerArray(sortArray.length);

        Arrays.sort(t, new Comparator<Integer> () {
            @Override
            public int compare(Integer o1, Integer o2) {
                return Float.compare(sortArray[o1], sortArray[o2]);
            }
        });

        // t[i] names the original slot whose value belongs at i. Example with {3, 1, 2}: t = [1,
        // 2, 0]; i = 0 swaps slots 0 and 1 and rewrites t[2] from 0 to 1; i = 1 swaps slots 1 and
        // 2 and rewrites t[2] to 2; the result is {1, 2, 3}.
        for ( int i = 0; i < t.length; i++ ) {
            int v = t[i];
            for (float[] temp : valArrays) {
                swap(temp, i, v);
            }

            // now that you've swapped temp[i] and temp[v]
            // we need to find out where that temp[i] went.
            for ( int j = i+1; j < t.length; j++ ) {
                if (t[j] == i) {
                    t[j] = v;
                    break;
                }
            }

        }
    }

    /**
     * Returns boxed indices 0..size-1, the form Arrays.sort needs to take a Comparator.
     */
    public static Integer[] ascendingIntegerArray(int size) {
        Integer[] t = new Integer[size];
        for ( int i = 0; i < t.length; i++ ) {
            t[i] = i;
        }
        return t;
    }

    /**
     * Exchanges two slots in place; equal indices leave the array unchanged.
     */
    public static <T> void swap(T[] array, int indexA, int indexB) {
        T tempA = array[indexA];
        array[indexA] = array[indexB];
        array[indexB] = tempA;
    }

    public static void swap(float[] array, int indexA, int indexB) {
        float tempA = array[indexA];
        array[indexA] = array[indexB];
        array[indexB] = tempA;
    }
    /**
     * Returns rows of [left bin edge, density] for the data, sized from the spread and the point
     * count. Fewer than 5 points throws before any work is done.
     */
    public static float[][] getDistribution(float[] datafull,int minbin) throws Exception{
        if(datafull.length<5){
            throw new Exception("can not get distribution for pts <5");
        }
        float [][] distandSmoothed =null;
        try {
            float[][] pdf=null;
            int length=datafull.length;

            float[] data=new float[length];
            System.arraycopy(datafull, 0, data, 0, length);
            Arrays.sort(data);

            //compute the histogram
            Percentile perc=new Percentile();
            double b=Math.sqrt(length);
            int maxBins=200;
            // maxBins starts as floor(sqrt(n)) held between 5 and 200: 400 points give 20, and 9
            // points give 5.
            maxBins=Math.min(maxBins, Math.max(5, new Double(b).intValue()));
            // A narrow spread asks for more bins: an IQR of 0.27 gives 1.35 / 0.27 = 5, raised to
            // minbin when that is larger.
            float binmin=Math.max(minbin, 1.35f/calcIQR(data,25));
            float sigma=(float)((perc.calculatePercentileSorted(data, 95)-perc.calculatePercentile(data, 5))/(2*Math.sqrt(2)*ErrorFunction.errorFunctionInverse(0.9)));
            // maxBins / 5 is integer division, so 10 bins cap binmin at 2 and 200 bins at 40.
            binmin=Math.min(binmin, maxBins/5);
            float center=calcMedianfloatArray(data);
            // The range is the data range clipped to center ± binmin * sigma. Sigma comes from
            // the 5th and 95th percentiles: for a normal distribution that span is
            // 2*sqrt(2)*erfinv(0.9)*sigma, about 3.29 sigma.
            double rmin=Math.max(min( data), center-binmin*sigma);
            double rmax=Math.min(max(data), center+binmin*sigma);
            // At most one bin per 10 points, but never fewer than 5: 60 points give sqrt 7, which
            // is above 6, so maxBins becomes max(5, 6) = 6.
            if(maxBins>length/10){
                maxBins=Math.max(5, (int)Math.floor(length/10));
            }
            // The default width splits the clipped range evenly: a range of 3 over 6 bins gives
            // 0.5; the discrete branch below may replace it.
            double binSize=(rmax-rmin)/maxBins;

            // The distinct values are sorted because the HashSet from unique has no order, and
            // both the gap computation and the rmin scan need ascending values.
            Float[] realValues=unique(data);
            Arrays.sort(realValues);
            // This branch handles discrete data: fewer than 10% of the points are distinct values
            // and fewer than 20% as many distinct gaps between them as distinct values.
            // rmin is moved onto an observed value, and the bin width becomes the most common gap
            // between distinct values times an integer factor of at least 1. Each bin then covers
            // whole value steps.
            if(realValues.length<0.1*length){
                Float[] values=diff(realValues,1);
                Float[] deltavalues=unique(values);
                if(deltavalues.length<0.2*realValues.length){
                    double newrmin=realValues.length-1;
                    // This scans the ascending distinct values down from the largest until one is
                    // at or below rmin; rmin is at least the smallest, so the scan stops there.
                    while(realValues[(int)newrmin].floatValue()>rmin)
                        newrmin--;
                    rmin=realValues[(int)newrmin].floatValue();
                    float freqDelta=mode(deltavalues);
                    double freq=Math.max(1, Math.floor((rmax-rmin)/maxBins));
                    binSize=freqDelta* freq;
                }
            }

            // The histogram is built on the sorted copy with the chosen width and range, and its
            // bin count sets how many rows pdf gets.
            Histogram hist=new Histogram(binSize, rmin, rmax, data, true);
            int numBins=hist.numBins();

            //now get the distribution
            pdf=new float[numBins][];
            float binvalueforgraph;
            int count=0;
            // Edges step by binSize from rmin; the loop ends after numBins rows or once the edge
            // passes rmax, whichever comes first.
            for( binvalueforgraph=(float)rmin;count<numBins&&binvalueforgraph<=rmax;binvalueforgraph+=binSize,count++){
                pdf[count]=new float[2];
                pdf[count][0]=binvalueforgraph;
                // Dividing by length × binSize turns a bin count into a density: 20 of 100 points
                // in a 0.5-wide bin gives 20 / 50 = 0.4.
                pdf[count][1]= (float) hist.getValueOfBin(count) / (float)(length*binSize);
            }
            distandSmoothed= pdf;

        } catch (Exception e) {
            // The stack trace is printed and the same exception is rethrown, so the caller still
            // sees the failure.
            e.printStackTrace();
            throw e;
        }

        return distandSmoothed;
    }
    /**
     * Takes a raw List, so each element is cast to Number at run time; a non-number throws
     * ClassCastException, and null or empty input gives an empty array.
     */
    public static float[] arrayListToFloatArray(List arlist){
        if(arlist==null||arlist.size()==0)return new float[0];
        float[] retval=new float[arlist.size()];
        for(int i=0;i<retval.length;i++){
            retval[i]=((Number) arlist.get(i)).floatValue();
        }
        return retval;
    }
    /**
     * Returns the minimum widened to double; an empty array throws ArrayIndexOutOfBoundsException,
     * and NaN is never picked unless it is the first element.
     */
    public static double min(float[] x){
        double minval=x[0];
        for(int i=1;i<x.length;i++){
            if(x[i]<minval){
                minval=x[i];
            }
        }
        return minval;
    }
    /**
     * Minimum of an Integer list starting from element 0; an empty list throws
     * IndexOutOfBoundsException.
     */
    public static int  min(List<Integer> x){
        int minval=x.get(0);
        for(int i=1;i<x.size();i++){
            if(x.get(i)<minval){
                minval=x.get(i);
            }
        }
        return minval;
    }
    /**
     * Spread between the (50 - percent) and (50 + percent) percentiles, so percent 25 is the usual
     * IQR. An empty array gives 0.01, while constant data gives 0.
     */
    public static float calcIQR(float[] values, float percent){
        float median = 50;
        float low = median-percent;
        float high = median+percent;
        float  [] y = getPercentile(values, new float  []{low,high});
        if(y.length==0)return 0.01f;
        return y[1]-y[0];
    }

    /**
     * Double-input version; the percentiles come back as floats, so the spread is computed in
     * float.
     */
    public static float calcIQR(double[] values, float percent){
        float median = 50;
        float low = median-percent;
        float high = median+percent;
        float  [] y = getPercentile(values, new float  []{low,high});
        if(y.length==0)return 0.01f;
        return y[1]-y[0];
    }

    /**
     * Sorts a copy and gives each sorted value a plotting position x_i = (i + 0.5)·100 / n. A
     * percentile landing between two positions is interpolated linearly, and one outside them
     * takes the nearest end value.
     */
    public static float[] getPercentile(float values[], float percentiles[]) {
        if (values.length == 0)
            return new float[0];
        float[] sortedValues=new float[values.length];
        System.arraycopy(values, 0, sortedValues, 0, sortedValues.length);
        int size = values.length;

        Arrays.sort(sortedValues);
        float[] x = new float[size];
        for (int i = 0; i < size; i++) {
            // With 4 values {10, 20, 30, 40} the positions are 12.5, 37.5, 62.5 and 87.5; p = 25
            // lies between the first two and gives 10 + 10·(12.5 / 25) = 15, and p = 75 gives 35,
            // so the IQR is 20.
            x[i] = (float) (i + .5) * 100.f / size;
        }

        int noOfPercentiles = percentiles.length;
        float[] result = new float[noOfPercentiles];
        for (int i = 0; i < noOfPercentiles; i++) {
            final float p = percentiles[i];
            int index = Arrays.binarySearch(x, p);
            if (index >= 0) {
                result[i] = sortedValues[index];
            } else {
                // binarySearch encodes a miss as -(insertion point) - 1, so this recovers the
                // index of the first position above p.
                int insertPoint = -(index + 1);
                if (insertPoint == 0)
                    result[i] = sortedValues[0];
                else if (insertPoint == size)
                    result[i] = sortedValues[size - 1];
                else {
                    float lower = sortedValues[insertPoint - 1];
                    float upper = sortedValues[insertPoint];
                    float xLower = x[insertPoint - 1];
                    result[i] = lower + (upper - lower) * ((p - xLower) / (x[insertPoint] - xLower));
                }
            }
        }
        return result;
    }

    /**
     * Same plotting-position method for double input, with the interpolation done in float after
     * each neighbour is narrowed.
     */
    public static float[] getPercentile(double values[], float percentiles[]) {
        if (values.length == 0)
            return new float[0];
        double[] sortedValues=new double[values.length];
        System.arraycopy(values, 0, sortedValues, 0, sortedValues.length);
        int size = values.length;

        Arrays.sort(sortedValues);
        float[] x = new float[size];
        for (int i = 0; i < size; i++) {
            x[i] = (float) (i + .5) * 100.f / size;
        }

        int noOfPercentiles = percentiles.length;
        float[] result = new float[noOfPercentiles];
        for (int i = 0; i < noOfPercentiles; i++){
            final float p = percentiles[i];
            int index = Arrays.binarySearch(x, p);
            if (index >= 0){
                result[i] = (float) sortedValues[index];
            }else{
                int insertPoint = -(index + 1);
                if (insertPoint == 0)
                    result[i] = (float) sortedValues[0];
                else if (insertPoint == size)
                    result[i] = (float) sortedValues[size - 1];
                else {
                    float lower = (float) sortedValues[insertPoint - 1];
                    float upper = (float) sortedValues[insertPoint];
                    float xLower = x[insertPoint - 1];
                    result[i] = lower + (upper - lower) * ((p - xLower) / (x[insertPoint] - xLower));
                }
            }
        }
        return result;
    }

    /**
     * Skips leading NaN entries and ignores any later NaN, so [NaN, 2, NaN, 5] gives 5. An empty
     * list or an all-NaN list gives 0.
     */
    public static float max(List<Float> x){
        if(x!=null&&x.size()==0)return 0;
        float maxval=x.get(0);
        int notNan=0;
        while(notNan<x.size()&&Float.isNaN(x.get(notNan)))notNan++;
        if(notNan>x.size()-1) return 0;
        maxval=x.get(notNan);
        for(int i=0;i<x.size();i++){
            if(!Float.isNaN(x.get(i)) && x.get(i)>maxval){
                maxval=x.get(i);
            }
        }
        if(Float.isNaN(maxval)){
            System.out.println("NaN");
        }
        return maxval;
    }
    /**
     * Array version with the same NaN skipping: empty or all-NaN input gives 0, otherwise the
     * largest non-NaN value.
     */
    public static float max(float[] x){
        if(x!=null&&x.length==0)return 0;
        float maxval=x[0];
        int notNan=0;
        while(notNan<x.length&&Float.isNaN((x[notNan])))notNan++;
        if(notNan>x.length-1) return 0;
        maxval=x[notNan];
        for(int i=0;i<x.length;i++){
            if(!Float.isNaN(x[i]) && x[i]>maxval){
                maxval=x[i];
            }
        }
        if(Float.isNaN(maxval)){
            System.out.println("NaN");
        }
        return maxval;
    }

    /**
     * HashSet removes duplicates by Float.equals, so all NaNs collapse into one while -0.0 and 0.0
     * stay separate; the result is unordered.
     */
    public static Float[] unique(float[] items){
        if(items==null) return null;
        Set<Float> uniqueitems = new HashSet<Float>();
        for(float j:items)
            uniqueitems.add(j);
        Float[] retval= uniqueitems.toArray(new Float[0]);
        return retval;
    }
    /**
     * Returns the distinct values sorted ascending: {3, 1, 3} gives {1, 3}. Null input gives null.
     */
    public static int[] unique(int[] items){
        if(items==null) return null;
        Set<Integer> uniqueitems = new HashSet<Integer>();
        for(int j:items)
            uniqueitems.add(j);
        return uniqueitems.stream().mapToInt(o->o).sorted().toArray();
    }
    /**
     * Forward differences values[i + lag] - values[i]. The input array itself is returned when it
     * has at most 2·lag elements: {1, 4, 9, 16} with lag 1 gives {3, 5, 7}, but {2, 5} comes back
     * as {2, 5}.
     */
    public static float[] diff(float[] values,int lagval){
        float[] lagdiff;
        if(values.length<=lagval)return values;
        lagdiff=new float[values.length-lagval];
        if(lagdiff.length<=lagval)return values;
        for(int i=0;i<lagdiff.length;i++){
            lagdiff[i]=values[i+lagval]-values[i];
        }
        return lagdiff;
    }
    /**
     * Double version with the same rule: inputs of at most 2·lag elements come back as the same
     * array.
     */
    public static double[] diff(double[] values,int lagval){
        double[] lagdiff;
        if(values.length<=lagval)return values;
        lagdiff=new double[values.length-lagval];
        if(lagdiff.length<=lagval)return values;
        for(int i=0;i<lagdiff.length;i++){
            lagdiff[i]=values[i+lagval]-values[i];
        }
        return lagdiff;
    }
    /**
     * Boxed version; each difference unboxes both operands, so a null entry throws
     * NullPointerException.
     */
    public static Float[] diff(Float[] values,int lagval){
        Float[] lagdiff=new Float[values.length-lagval];
        if(lagdiff.length<=lagval)return values;
        for(int i=0;i<lagdiff.length;i++){
            lagdiff[i]=values[i+lagval]-values[i];
        }
        return lagdiff;
    }

    /**
     * Distinct values by Float.equals in HashSet order, which is not sorted.
     */
    public static Float[] unique(Float[] items){

        Float[] retval=new HashSet<Float>(Arrays.asList(items)).toArray(new Float[0]);
        return retval;
    }


    /**
     * Counts each item against every item, quadratic in the length; a later value replaces the
     * mode only with a strictly higher count, so ties keep the earliest. Objects.equals lets null
     * entries be counted. An empty array throws.
     */
    public static Float mode(Float[] items){
        Float mode = items[0];
        int maxCount = 0;
        for (int i = 0; i < items.length; i++) {
            int count = 0;
            for (int j = 0; j < items.length; j++) {
                if (Objects.equals(items[j], items[i])) {
                    count++;
                }
            }
            if (count > maxCount) {
                maxCount = count;
                mode = items[i];
            }
        }
        return mode;
    }
    /**
     * Returns [bin edges, smoothed densities] from getDistribution, writing files as a side
     * effect.
     */
    public static List<float []> getXYforPdf(float[]x,int minBins,boolean writeRaw,String writeFileName,String writeFileName2) throws Exception{
        List<float[]> retval = new ArrayList<float []>();
        try{
            // With writeRaw set, each input value is written on its own line to a file whose name
            // ends in writeFileName2, inside a fixed directory.
            if(writeRaw) {
                File fl=new File("C:\\Users\\sampleuser\\temp\\kosh"+writeFileName2);
                FileWriter fo=new FileWriter(fl);
                for(int i=0;i<x.length;i++) {
                    fo.write(x[i]+"\n");
                }
                fo.close();
            }
            float[][] distT=getDistribution(x,minBins);
            // The distribution file receives n tab-separated x, y rows of raw density followed by
            // n rows of smoothed density, so ReadDistribution on it returns 2n rows.
            File fl=new File("C:\\Users\\sampleuser\\temp\\josh"+writeFileName);
            String tab="\t";
            String newline="\n";
            FileWriter fo=new FileWriter(fl);

            float[] xval=new float[distT.length];
            float[] yval=new float[distT.length];
            for(int t=0;t<distT.length;t++) {
                xval[t] = distT[t][0];
                yval[t] = distT[t][1];
                fo.write(xval[t]+tab+yval[t]+newline);
            }
            yval=SmoothData(yval);
            for(int t=0;t<distT.length;t++) {
                fo.write(xval[t]+tab+yval[t]+newline);
            }

            retval.add(xval);
            retval.add(yval);
            fo.close();
            return retval;
        }catch(Exception e){
            throw e;
        }
    }

    /**
     * This is a 3-point moving average over indices 1..n-2. It reads from the unsmoothed input, so
     * earlier updates do not feed later ones. Indices 0 and n-1 are unchanged.
     */
    public static float[] SmoothData(float[] yval) {
        // Arrays shorter than 3 come back as unchanged copies, because the loop starts at index 2.
        float[] yevaled= new float[yval.length];
        System.arraycopy(yval, 0, yevaled, 0, yevaled.length);
        float divisor=1f/(float)3;
        for( int i=2;i<yevaled.length;i++) {
            yevaled[i-1]=(yval[i-2]+yval[i-1]+yval[i])*divisor;
        }
        return yevaled;
    }
    /**
     * A Float threshold routes to findIndicesFloat, which also matches NaN entries. Otherwise each
     * element and the threshold are cast to Integer, so other Number types throw
     * ClassCastException; null or empty data gives null.
     */
    public static <E extends Number> List<Integer> findIndices(List<E> data, E thresh,CompareCondition op) throws Exception{
        if(thresh instanceof Float){
            return findIndicesFloat((List<Float>) (List) data,(Float) thresh,op);
        }
        if(data==null||data.size()==0)return null;
        List<Integer> result=new ArrayList<Integer>();
        switch (op) {
            case Greater:
                for(int i=0;i<data.size();i++){
                    Integer l=(Integer) data.get(i);
                    if(l.intValue() > ((Integer) thresh).intValue()){
                        result.add(i);
                    }
                }
                break;
            case Lesser:
                for(int i=0;i<data.size();i++){
                    Integer l=(Integer) data.get(i);
                    if(l.intValue()<((Integer) thresh).intValue()){
                        result.add(i);
                    }
                }
                break;
            case LesserEqualTo:
                for(int i=0;i<data.size();i++){
                    Integer l=(Integer) data.get(i);
                    if(l.intValue()<=((Integer) thresh).intValue()){
                        result.add(i);
                    }
                }
                break;
            case GreaterEqualTo:
                for(int i=0;i<data.size();i++){
                    Integer l=(Integer) data.get(i);
                    if(l.intValue()>=((Integer) thresh).intValue()){
                        result.add(i);
                    }
                }
                break;
            case Equal:
                for(int i=0;i<data.size();i++){
                    Integer l=(Integer) data.get(i);
                    if(l.intValue()==((Integer) thresh).intValue()){
                        result.add(new Integer(i));
                    }
                }
                break;
            case NotEqual:
                for(int i=0;i<data.size();i++){
                    Integer l=(Integer) data.get(i);
                    if(l.intValue()!=((Integer) thresh).intValue()){
                        result.add(i);
                    }
                }
                break;
            default:
                for(int i=0;i<data.size();i++){
                    result.add(i);
                }
                break;
        }

        return result;
    }
    /**
     * returns the entries of data at the given indices.
     * @param data the values
     * @param indices positions to read
     * @return the values at the given indices
     */
    public static <E> List<E> getValueAtIndices(List<E> data,List<Integer> indices) throws Exception{
        // Indices may repeat and come in any order, and the output follows them: data [a, b, c]
        // with indices [2, 0, 2] gives [c, a, c]. Empty indices give an empty list before data is
        // checked.
        if(indices==null || indices.size()==0) return new ArrayList<E>();
        if(data==null||data.size()==0)throw new Exception(" invalid List");
        int idmax=Integer.MIN_VALUE;
        for(Integer idx:indices){
            if(idx>idmax) idmax=idx;
        }
        if(idmax > data.size())throw new Exception(" invalid indices");
        List<E> values=new ArrayList<E>();
        for(int i=0;i<indices.size();i++){
            values.add(data.get(indices.get(i)));
        }
        return values;
    }
    /**
     * Array form of the same lookup; the result follows the order of indices, repeats included.
     */
    public static <E extends Number> List<E> getValueAtIndices(E[] data,List<Integer> indices) throws Exception{
        if(indices==null || indices.size()==0) return new ArrayList<E>();
        if(data==null||data.length==0)throw new Exception(" invalid List");
        int idmax=Integer.MIN_VALUE;
        for(Integer idx:indices){
            if(idx>idmax) idmax=idx;
        }
        if(idmax > data.length)throw new Exception(" invalid indices");
        List<E> values=new ArrayList<E>();
        for(int i=0;i<indices.size();i++){
            values.add(data[indices.get(i)]);
        }
        return values;
    }
    /**
     * Indices at or past the end are skipped, so the result can be shorter than indices; a
     * negative index throws ArrayIndexOutOfBoundsException.
     */
    public static List<Float> getValueAtIndices(float[] data,List<Integer> indices) throws Exception{
        if(indices==null || indices.size()==0) return new ArrayList<Float>();
        if(data==null||data.length==0)throw new Exception(" invalid List");
        List<Float> values=new ArrayList<Float>();
        for(int i=0;i<indices.size();i++){
            if(indices.get(i)<data.length)
                values.add(data[indices.get(i)]);
        }
        return values;
    }


    /**
     * Tests only the listed positions and keeps them in the order given: data {4, 8, 1} with
     * indices [2, 1] and Greater 3 gives [1]. An index at or past the array length throws before
     * any test.
     */
    public static <E extends Comparable> List<Integer> findIndices(E[] data,E entry,List<Integer> indices,CompareCondition op) throws Exception{

        if(indices==null || indices.size()==0) return new ArrayList<Integer>();
        if(data==null||data.length==0)throw new Exception(" invalid array");
        if(maxInt(indices)>=data.length)throw new Exception(" invalid indices");
        List<Integer> result=new ArrayList<Integer>();
        switch (op) {
            case Greater:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)].compareTo(entry)>0){
                        result.add(indices.get(i));
                    }
                }
                break;
            case Lesser:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)].compareTo(entry)<0){
                        result.add(indices.get(i));
                    }
                }
                break;
            case LesserEqualTo:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)].compareTo(entry)<=0){
                        result.add(indices.get(i));
                    }
                }
                break;
            case GreaterEqualTo:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)].compareTo(entry)>=0){
                        result.add(indices.get(i));
                    }
                }
                break;
            case Equal:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)].compareTo(entry)==0){
                        result.add(indices.get(i));
                    }
                }
                break;
            case NotEqual:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)].compareTo(entry)!=0){
                        result.add(indices.get(i));
                    }
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Float version of the position-restricted search; a NaN at a listed position matches only
     * NotEqual.
     */
    public static List<Integer> findIndices(float[] data,float entry,List<Integer> indices,CompareCondition op) throws Exception{

        if(indices==null || indices.size()==0) return new ArrayList<Integer>();
        if(data==null||data.length==0)throw new Exception(" invalid array");
        if(maxInt(indices)>=data.length)throw new Exception(" invalid indices");
        List<Integer> result=new ArrayList<Integer>();
        switch (op) {
            case Greater:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)]>entry){
                        result.add(indices.get(i));
                    }
                }
                break;
            case Lesser:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)]<entry){
                        result.add(indices.get(i));
                    }
                }
                break;
            case LesserEqualTo:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)]<=entry){
                        result.add(indices.get(i));
                    }
                }
                break;
            case GreaterEqualTo:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)]>=entry){
                        result.add(indices.get(i));
                    }
                }
                break;
            case Equal:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)]==entry){
                        result.add(indices.get(i));
                    }
                }
                break;
            case NotEqual:
                for(int i=0;i<indices.size();i++){
                    if(data[indices.get(i)]!=entry){
                        result.add(indices.get(i));
                    }
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Float sum of all elements; an empty array gives 0.
     */
    public static float sum(float[] a){
        float sum=0;
        for(float val:a)sum+=val;
        return sum;
    }
    public static double sum(double[] a){
        double sum=0;
        for(double val:a)sum+=val;
        return sum;
    }
    /**
     * Accumulates in a long, so the total of many ints does not wrap the way an int total would.
     */
    public static long sum(int[] a){
        long sum=0;
        for(int val:a)sum+=val;
        return sum;
    }

    /**
     * Unboxes each element; a null entry throws NullPointerException.
     */
    public static float sum(List<Float> a){
        float sum=0;
        for(float val:a)sum+=val;
        return sum;
    }
    /**
     * returns the first index where the condition is satisfied, or 0 if it never is.
     * @param data the values
     * @param thresh threshold value
     * @param op comparison operator
     * @return the first matching index, or 0
     */
    public static int findIndexFirst(List<Float> data,float thresh,CompareCondition op) throws Exception{
        // A match at index 0 and no match both return 0, so callers cannot tell them apart from
        // the result alone.
        if(data==null||data.size()==0)throw new Exception("empty list");
        int result=0;
        switch (op) {
            case Greater:
                for(int i=0;i<data.size();i++){
                    if(data.get(i)>thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case Lesser:
                for(int i=0;i<data.size();i++){
                    if(data.get(i)<thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case LesserEqualTo:
                for(int i=0;i<data.size();i++){
                    if(data.get(i)<=thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case GreaterEqualTo:
                for(int i=0;i<data.size();i++){
                    if(data.get(i)>=thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case Equal:
                for(int i=0;i<data.size();i++){
                    if(data.get(i)==thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case NotEqual:
                for(int i=0;i<data.size();i++){
                    if(data.get(i)!=thresh){
                        result=i;
                        break;
                    }
                }
                break;
            default:
                result=0;
                break;
        }

        return result;
    }
    /**
     * Array version: stops at the first index meeting the condition and returns 0 when none does;
     * a NaN entry matches only NotEqual.
     */
    public static int findIndexFirst(float[] data,float thresh,CompareCondition op) throws Exception{
        if(data==null||data.length==0)throw new Exception("empty list");
        int result=0;
        switch (op) {
            case Greater:
                for(int i=0;i<data.length;i++){
                    if(data[i]>thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case Lesser:
                for(int i=0;i<data.length;i++){
                    if(data[i]<thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case LesserEqualTo:
                for(int i=0;i<data.length;i++){
                    if(data[i]<=thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case GreaterEqualTo:
                for(int i=0;i<data.length;i++){
                    if(data[i]>=thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case Equal:
                for(int i=0;i<data.length;i++){
                    if(data[i]==thresh){
                        result=i;
                        break;
                    }
                }
                break;
            case NotEqual:
                for(int i=0;i<data.length;i++){
                    if(data[i]!=thresh){
                        result=i;
                        break;
                    }
                }
                break;
            default:
                result=0;
                break;
        }

        return result;
    }
    /**
     * The list is pre-sized to the array length, so adding does not resize it.
     */
    public static List<Float> floatarrayToArrayList(float [] n){
        List<Float> result = new ArrayList<Float>(n.length);
        for(float num : n){
            result.add(num);
        }
        return result;
    }

    /**
     * Adds in float and truncates toward zero: 3 + 0.7 gives 3, and -3 + 0.5 = -2.5 gives -2. Null
     * or empty input is returned unchanged.
     */
    public static List<Integer> scalarAddInt(List<Integer> list, Float val){
        if(list==null||list.size()==0)return list;
        List<Integer> result = new ArrayList<Integer>();
        for(int i=0;i<list.size();i++){
            result.add((int) (list.get(i)+val));
        }
        return result;
    }

    /**
     * given a list of floats and two thresholds find the indices in the original data
     * array that satisfy the comparisons as defined by the enum compareCondition, joined by cond.
     *Example find entries greater than 0.95 and less than 1.0 where Greater than 0.95 is join condition AND.
     * @param data
     * @param thresh1 first threshold value
     * @param op1 first comparison operator
     * @param thresh2 second threshold value
     * @param op2 second comparison operator
     * @param cond an enum JoinCondition that specifies the operation between the two comparison op1 and op2.
     * @return List of indices from the original data entry that match criterion thresh.
     */
    public static List<Integer> findIndices(List<Float> data, float thresh1, CompareCondition op1, float thresh2, CompareCondition op2, JoinCondition cond) throws Exception {
        List<Float> geneInformation=new ArrayList<Float>();
        if(data==null||data.size()==0)throw new Exception("invalid array");
        for(int i=0;i<data.size();i++){
            geneInformation.add(data.get(i));
        }
        // Float thresholds send these calls through findIndicesFloat, so NaN entries land in both
        // sets: they survive AND and OR but drop out under NOT.
        List<Integer> matches1=findIndices(geneInformation,new Float(thresh1),op1);
        List<Integer> matches2=findIndices(geneInformation,new Float(thresh2),op2);
        Set<Integer> set1=new HashSet<Integer>(matches1);
        Set<Integer> set2=new HashSet<Integer>(matches2);
        Set<Integer> finalset=new HashSet<Integer>(set1);
        switch (cond) {
            case AND:
                finalset.retainAll(set2);
                break;
            case OR:
                finalset.addAll(set2);
                break;
            case NOT:
                finalset.removeAll(set2);

            default:
                break;
        }
        List<Integer> rval=new ArrayList<Integer>();
        // The indices come out in HashSet iteration order, which is not guaranteed to be
        // ascending.
        for(Integer item:finalset){
            rval.add(item);
        }
        return rval;
    }
    /**
     * given a float array and two thresholds find the indices in the original data
     * array that satisfy the comparisons as defined by the enum compareCondition, joined by cond.
     *Example find entries greater than 0.95 and less than 1.0 where Greater than 0.95 is join condition AND.
     * @param data
     * @param thresh1 first threshold value
     * @param op1 first comparison operator
     * @param thresh2 second threshold value
     * @param op2 second comparison operator
     * @param cond an enum JoinCondition that specifies the operation between the two comparison op1 and op2.
     * @return List of indices from the original data entry that match criterion thresh.
     */
    public static List<Integer> findIndices(float[] data,float thresh1,CompareCondition op1,float thresh2,CompareCondition op2,JoinCondition cond) throws Exception{
        List<Float> geneInformation=new ArrayList<Float>();
        if(data==null||data.length==0)throw new Exception("invalid array");
        for(int i=0;i<data.length;i++){
            geneInformation.add(data[i]);
        }
        // Boxing the array sends both tests through findIndicesFloat as in the list version, so
        // NaN entries match both conditions.
        List<Integer> matches1=findIndices(geneInformation,new Float(thresh1),op1);
        List<Integer> matches2=findIndices(geneInformation,new Float(thresh2),op2);
        Set<Integer> set1=new HashSet<Integer>(matches1);
        Set<Integer> set2=new HashSet<Integer>(matches2);
        Set<Integer> finalset=new HashSet<Integer>(set1);
        switch (cond) {
            case AND:
                finalset.retainAll(set2);
                break;
            case OR:
                finalset.addAll(set2);
                break;
            case NOT:
                finalset.removeAll(set2);

            default:
                break;
        }
        List<Integer> rval=new ArrayList<Integer>();
        for(Integer item:finalset){
            rval.add(item);
        }
        return rval;
    }
    /**
     * data1 is tested with the first condition and data2 with the second, over the same index
     * space; the arrays must be the same length.
     */
    public static List<Integer> findIndices(float[] data1,float[] data2,float thresh1,CompareCondition op1,float thresh2,CompareCondition op2,JoinCondition cond) throws Exception{
        if(data1==null||data1.length==0)throw new Exception("invalid array");
        if(data1.length != data2.length) throw new Exception("different sizes ");
        List<Float> list1=new ArrayList<Float>();
        List<Float> list2=new ArrayList<Float>();
        for(int i=0;i<data1.length;i++){
            list1.add(data1[i]);
            list2.add(data2[i]);
        }
        return findIndices(list1,list2,thresh1,op1,thresh2,op2,cond);
    }

    public static List<Integer> findIndices(List<Float> data1,List<Float> data2,float thresh1,CompareCondition op1,float thresh2,CompareCondition op2,JoinCondition cond) throws Exception{
        List<Float> geneInformation=new ArrayList<Float>();
        List<Float> geneInformation2=new ArrayList<Float>();
        if(data1==null||data1.size()==0)throw new Exception("invalid array");
        if(data1.size() != data2.size()) throw new Exception("different sizes ");
        for(int i=0;i<data1.size();i++){
            geneInformation.add(data1.get(i));
            geneInformation2.add(data2.get(i));
        }
        // Each list is tested against its own threshold, and the shared index positions let the
        // two result sets be intersected, joined or subtracted.
        List<Integer> matches1=findIndices(geneInformation,new Float(thresh1),op1);
        List<Integer> matches2=findIndices(geneInformation2,new Float(thresh2),op2);
        Set<Integer> set1=new HashSet<Integer>(matches1);
        Set<Integer> set2=new HashSet<Integer>(matches2);
        Set<Integer> finalset=new HashSet<Integer>(set1);
        switch (cond) {
            case AND:
                finalset.retainAll(set2);
                break;
            case OR:
                finalset.addAll(set2);
                break;
            case NOT:
                finalset.removeAll(set2);

            default:
                break;
        }
        List<Integer> rval=new ArrayList<Integer>();
        for(Integer item:finalset){
            rval.add(item);
        }
        return rval;
    }

    /**
     * Only a strictly larger value moves the result, so the first of equal maxima is returned; an
     * empty list throws.
     */
    public static int indexOfMax(List<Float> x){
        float maxval=x.get(0);
        int minmaxvalue=0;
        for(int i=0;i<x.size();i++){
            if(x.get(i)>maxval){
                maxval=x.get(i);
                minmaxvalue=i;
            }
        }
        return minmaxvalue;
    }
    /**
     * Mirror of indexOfMax: ties keep the earliest index, and an empty list throws.
     */
    public static int indexOfMin(List<Float> x){
        float minval=x.get(0);
        int minminvalue=0;
        for(int i=0;i<x.size();i++){
            if(x.get(i)<minval){
                minval=x.get(i);
                minminvalue=i;
            }
        }
        return minminvalue;
    }
    /**
     * Unlike getValueAtIndices, empty indices throw here instead of giving an empty list.
     */
    public static List<Integer> getIntValueAtIndices(List<Integer> data,List<Integer> indices ) throws Exception{
        if(indices==null || indices.size()==0) throw new Exception(" invalid indices");
        if(data==null||data.size()==0)throw new Exception(" invalid List");
        if(maxInt(indices)>data.size())throw new Exception(" invalid indices");
        List<Integer> values=new ArrayList<Integer>();
        for(int i=0;i<indices.size();i++){
            values.add(data.get(indices.get(i)));
        }
        return values;
    }

    /**
     * An empty array gives 0; otherwise the largest element is returned.
     */
    public static int max(int[] x){
        if(x!=null&&x.length==0)return 0;
        int maxval=x[0];
        int notNan=0;
        while(notNan<x.length&&Float.isNaN((x[notNan])))notNan++;
        if(notNan>x.length-1) return 0;
        maxval=x[notNan];
        for(int i=0;i<x.length;i++){
            if(!Float.isNaN(x[i]) && x[i]>maxval){
                maxval=x[i];
            }
        }
        if(Float.isNaN(maxval)){
            System.out.println("NaN");
        }
        return maxval;
    }
    /**
     * Largest element of a non-empty list; an empty list throws IndexOutOfBoundsException.
     */
    public static Integer maxInt(List<Integer> values){
        Integer max=values.get(0);
        for(int i=0;i<values.size();i++){
            if(values.get(i)>max){
                max=values.get(i);
            }
        }
        return max;
    }
    /**
     * A read that fails is printed and skipped, so the returned array can be shorter than indices.
     */
    public static float[] getfloatArrayAtIndices(float[] data,List<Integer> indices ) throws Exception{
        if(indices==null || indices.size()==0) throw new Exception(" invalid indices");
        if(data==null||data.length==0)throw new Exception(" invalid array");
        int maxval=maxInt(indices);
        if(maxval>data.length) {System.out.println(maxval);throw new Exception(" invalid indices");}
        List<Float> values=new ArrayList<Float>();
        for(int i=0;i<indices.size();i++){
            try {
                values.add(data[indices.get(i)]);
            } catch(Exception e){
                e.printStackTrace();
                System.out.println(indices.get(i));
            }
        }
        return arrayListToFloatArray(values);
    }


    /**
     * Reads two tab-separated columns per line into [x values, y values]; extra columns are
     * ignored and a line with fewer than two fields throws ArrayIndexOutOfBoundsException. An
     * empty file gives two empty arrays.
     */
    public static List<float []> ReadDistribution(String distfile) throws IOException{
        List<float[]> distdata=new ArrayList();
        List<String> temp = new ArrayList<String>();
        List<String> XY = new ArrayList<String>();
        BufferedReader input=new BufferedReader(new FileReader(new File(distfile)));
        String line;
        line = input.readLine();
        float [] pdfx;
        float [] pdfy;
        while(line!=null){
            String [] toks=line.split("\t");
            temp.add(toks[0]);
            XY.add(toks[1]);
            line=input.readLine();
        }
        input.close();

        pdfx = new float[temp.size()];
        pdfy = new float[temp.size()];
        for(int t=0;t<pdfx.length;t++) {
            pdfx[t] = Float.parseFloat(temp.get(t));
            pdfy[t] = Float.parseFloat(XY.get(t));
        }
        distdata.add(pdfx);
        distdata.add(pdfy);
        return distdata;
    }
    public static List<Integer> findIndices(List<Float> data,float thresh,CompareCondition op,boolean delnan) throws Exception{
        // With delnan false the call reaches findIndicesFloat through the generic overload, and
        // that path also counts NaN entries as matches.
        if(!delnan) return findIndices(data,Float.valueOf(thresh),op);
        if(data==null||data.size()==0)return null;
        List<Integer> result=new ArrayList<Integer>();
        switch (op) {
            case Greater:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l>thresh){
                        result.add(i);
                    }
                }
                break;
            case Lesser:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l<thresh){
                        result.add(i);
                    }
                }
                break;
            case LesserEqualTo:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l<=thresh){
                        result.add(i);
                    }
                }
                break;
            case GreaterEqualTo:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l>=thresh){
                        result.add(i);
                    }
                }
                break;
            case Equal:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l==thresh){
                        result.add(i);
                    }
                }
                break;
            case NotEqual:
                for(int i=0;i<data.size();i++){
                    Float l=data.get(i);
                    if(Float.isNaN(l)||l!=thresh){
                        result.add(i);
                    }
                }
                break;
            default:
                for(int i=0;i<data.size();i++){
                    result.add(i);
                }
                break;
        }

        return result;
    }

    /**
     * Joins every string; an empty array gives "".
     */
    public static String join(String separator, String[] strings) {
        return join(separator, strings, 0, strings.length);
    }

    /**
     * Joins strings[start] up to but not including strings[end]; start == end gives "".
     */
    public static String join(String separator, String[] strings, int start, int end) {
        if((end - start) == 0) return "";
        StringBuilder ret = new StringBuilder(strings[start]);
        for(int i = start + 1; i < end; i++) {
            ret.append(separator);
            ret.append(strings[i]);
        }
        return ret.toString();
    }

    /**
     * Empty or null input gives ""; otherwise numbers are separated by separator with none at the
     * ends.
     */
    public static String join(String separator, int[] ints) {
        if(ints==null||ints.length==0) return "";
        StringBuilder ret = new StringBuilder();
        ret.append(ints[0]);
        for(int i = 1; i < ints.length; i++) {
            ret.append(separator);
            ret.append(ints[i]);
        }
        return ret.toString();
    }

    /**
     * Builds a new LinkedList of list followed by items; the input list is not modified.
     */
    public static <T> List<T> append(List<T> list, T... items) {
        List<T> result = new LinkedList<T>(list);
        result.addAll(Arrays.asList(items));
        return result;
    }

    /**
     * Doubles are appended with StringBuilder's default text, so 1.0 prints as "1.0".
     */
    public static String join(String separator, double[] doubles) {
        if(doubles==null||doubles.length==0) return "";
        StringBuilder ret = new StringBuilder();
        ret.append(doubles[0]);
        for(int i = 1; i < doubles.length; i++) {
            ret.append(separator);
            ret.append(doubles[i]);
        }
        return ret.toString();
    }

    /**
     * A single element is returned through its own toString without building a StringBuilder; a
     * null element throws NullPointerException.
     */
    public static <T> String join(String separator, Collection<T> objects) {
        if(objects.isEmpty()) return "";
        Iterator<T> it = objects.iterator();
        T first = it.next();
        if(!it.hasNext()) return first.toString();
        StringBuilder ret = new StringBuilder(first.toString());
        while(it.hasNext()) {
            ret.append(separator);
            ret.append(it.next().toString());
        }
        return ret.toString();
    }

    /**
     * Varargs wrapper over the Collection version; a String array argument picks the String[]
     * overload instead, since that one is more specific.
     */
    public static <T> String join(String separator, T... objects) {
        return join(separator, Arrays.asList(objects));
    }

    /**
     * Every entry must be a valid log10 probability with negative infinity allowed; with
     * shouldSumToOne the real-space sum must be within 1e-4 of 1.
     */
    public static boolean goodLog10ProbVector(double[] vector, int expectedSize, boolean shouldSumToOne) {
        if(vector.length != expectedSize) return false;
        for(double pr : vector) {
            if(!goodLog10Probability(pr)) return false;
        }
        if(shouldSumToOne && compareDoubles(sumLog10(vector), 1.0, 0.0001) != 0) return false;
        return true;
    }

    /**
     * Accepts negative infinity, which stands for probability 0, alongside every finite value at
     * or below 0.
     */
    public static boolean goodLog10Probability(double result) {
        return isProbabilityValid(result, true);
    }

    /**
     * Uses a tolerance of 1e-6.
     */
    public static byte compareDoubles(double a, double b) {
        return compareDoubles(a, b, 1e-06);
    }

    // returns 0 if a and b are within epsilon, -1 if a is larger, 1 otherwise
    public static byte compareDoubles(double a, double b, double epsilon) {
        if(Math.abs(a - b) < epsilon) return 0;
        if(a > b) return -1;
        return 1;
    }

    /**
     * Converts back from log10: {-1, -1} gives 0.1 + 0.1 = 0.2.
     */
    public static double sumLog10(double[] log10values) {
        return Math.pow(10.0, log10sumLog10(log10values));
    }

    public static double log10sumLog10(double[] log10values) {
        return log10sumLog10(log10values, 0);
    }

    public static double log10sumLog10(double[] log10values, int start) {
        return log10sumLog10(log10values, start, log10values.length);
    }

    /**
     * This is log10 of Σ10^v, computed as max + log10(Σ10^(v - max)) so the powers stay in range.
     * Example: {-1, -1} → -1 + log10(2) = -0.699. The max is taken over indices start..finish-1. An
     * all -infinity input returns -infinity directly, because -inf minus -inf would give NaN.
     */
    public static double log10sumLog10(double[] log10values, int start, int finish) {
        double sum = 0.0;
        // copyOfRange throws when start is past finish or outside the array; start == finish gives
        // an empty copy, which maxElementIndex rejects with IllegalArgumentException.
        double maxValue = arrayMax(Arrays.copyOfRange(log10values, start, finish), finish - start);
        if(maxValue == Double.NEGATIVE_INFINITY) return maxValue;
        for(int i = start; i < finish; i++) {
            sum += Math.pow(10.0, log10values[i] - maxValue);
        }
        return Math.log10(sum) + maxValue;
    }

    /**
     * Value at maxElementIndex(array, endIndex), looking only at the first endIndex entries.
     */
    public static double arrayMax(double[] array, int endIndex) {
        return array[maxElementIndex(array, endIndex)];
    }

    /**
     * True only for finite values in [0, 1]; NaN and infinities fail.
     */
    public static boolean goodProbability(double result) {
        return result >= 0.0 && result <= 1.0 && !Double.isInfinite(result) && !Double.isNaN(result);
    }

    /**
     * Example: an error rate of 0.001 gives 30, while a rate of 0 gives log10 of negative
     * infinity, which the clamp turns into about 3233.
     */
    public static double phredScaleErrorRate(double errorRate) {
        return phredScaleLog10ErrorRate(Math.log10(errorRate));
    }

    public static double phredScaleLog10ErrorRate(double errorRateLog10) {
        if(!goodLog10Probability(errorRateLog10))
            throw new IllegalArgumentException("errorRateLog10 must be good probability but got " + errorRateLog10);
        // Math.abs turns -10·0.0 = -0.0 into 0.0 for a zero log10 error rate; a positive log10
        // rate, meaning a rate above 1, fails the check above and throws.
        return Math.abs(-10.0 * Math.max(errorRateLog10, RAW_MIN_PHRED_SCALED_QUAL));
    }

    /**
     * Square root of |calcVar| on doubles.
     */
    public static double calcStd(double[] list){
        return Math.sqrt(Math.abs(calcVar(list)));
    }

    /**
     * This uses the same formula as the integer version, with the double inputs summed in double.
     */
    public static double calcVar(double[] list){
        double var = 0;
        int size = list.length;
        double sum = 0,sqr =0;
        for(double a:list){
            sum +=a;
            sqr+=a*a;
        }
        var = (size * sqr) - (sum * sum);
        var /= size * (size -1);
        return Math.abs(var);
    }

    /**
     * Four named constants with no fields or methods.
     */
    public static enum GenotypeMergeType {
        UNIQUIFY,
        PRIORITIZE,
        UNSORTED,
        REQUIRE_UNIQUE;

        private GenotypeMergeType() {
        }
    }

    public static enum FilteredRecordMergeType {
        KEEP_IF_ANY_UNFILTERED,
        KEEP_IF_ALL_UNFILTERED,
        KEEP_UNCONDITIONAL;

        private FilteredRecordMergeType() {
        }
    }

    public static enum MultipleAllelesMergeType {
        BY_TYPE,
        MIX_TYPES;

        private MultipleAllelesMergeType() {
        }
    }

    /**
     * Mutable holder for one public int starting at 0, so the value can be shared by reference and
     * updated in place.
     */
    public static class DummyInt {
        public int val = 0;

        public DummyInt() {
        }
    }
    /**
     * Set operation used by the two-threshold find and findIndices methods: AND keeps matches of
     * both conditions, OR keeps matches of either, and NOT keeps first-condition matches that fail
     * the second.
     */
    public static enum JoinCondition {
        AND,OR,NOT
    }

    /**
     * Each find and findIndices switch puts the entry on the left and the threshold on the right,
     * so Greater keeps entries strictly above the threshold.
     */
    public static enum CompareCondition{
        Greater,Lesser,GreaterEqualTo,LesserEqualTo,Equal,NotEqual
    }

}
