/*
 * Computes the error function, its complement and the scaled complement exp(x²)·erfc(x) through
 * one routine whose mode argument picks the output, using rational approximations over three
 * ranges of |x|. The inverse error function rescales its argument and hands it to an inverse
 * normal distribution routine. That routine refines its first estimate with normal(), which in
 * turn calls erf or erfc, so the inverse depends on the forward functions. All state is static
 * coefficient and bound data; nothing is kept between calls.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

public class ErrorFunction {

   /**
     * Returns the error function for the specified parameter: <pre>
     *
     *                      z
     *                      _
     *               2     | |          -t**2
     *     erf(z) = ----   |    e    dt
     *                    | |
     *               (pi)   -
     *                      0
     *
     * </pre>
     * <b>Note:</b> <ul>
     * <li>Erf(+INF) --> 1.0 </li>
     * <li>Erf(-INF) --> -1.0 </li>
     * </ul>
     *<p>
     * If x is NAN, a NAN is returned.
     * </p>
     */
    public static double errorFunction(double x) {
        return calcErrorFunction(x,0);
    }

    /**
     * Range bounds for |x|: below XSMALL the square is treated as zero, at or above XBIG erfc is
     * taken as 0 for modes 0 and 1, from XHUGE the scaled mode uses 1/(√π·y), and at or above XMAX
     * that mode also gives 0.
     */
    private static double XSMALL = 1.11e-16;
    private static double XBIG = 26.543;
    private static double XHUGE = 6.71e7;
    private static double XMAX = 2.53e307;
    private static double SIXTEEN = 16.;
    
    // 1/sqrt(pi)
    private static double rt_pi_inv = 0.5641895835477563;
    
    

    //the mode variable controls the kind of function calculated
    //mode=0: erf
    //mode=1: erfc
    //mode=2: scaled erfc, exp(x^2)*erfc(x)
    private static double calcErrorFunction(double x, int mode) {

        // /* Coefficients for approximation to  erf  in first interval */
        double[] a = {3.16112374387056560E00, 1.13864154151050156E02,
                3.77485237685302021E02, 3.20937758913846947E03, 1.85777706184603153E-1};
        double[] b = {2.36012909523441209E01, 2.44024637934444173E02,
                1.28261652607737228E03, 2.84423683343917062E03};

        // /* Coefficients for approximation to  erfc  in second interval */
        double[] c = {5.64188496988670089E-1, 8.88314979438837594E00,
                6.61191906371416295E01, 2.98635138197400131E02, 8.81952221241769090E02,
                1.71204761263407058E03, 2.05107837782607147E03, 1.23033935479799725E03,
                2.15311535474403846E-8};

        double[] d = {1.57449261107098347E01, 1.17693950891312499E02,
                5.37181101862009858E02, 1.62138957456669019E03, 3.29079923573345963E03,
                4.36261909014324716E03, 3.43936767414372164E03, 1.23033935480374942E03};

        // /* Coefficients for approximation to  erfc  in third interval */
        double[] p = {3.05326634961232344E-1, 3.60344899949804439E-1,
                1.25781726111229246E-1, 1.60837851487422766E-2, 6.58749161529837803E-4, 1.63153871373020978E-2};

        double[] q = {2.56852019228982242E00, 1.87295284992346047E00,
                5.27905102951428412E-1, 6.05183413124413191E-2, 2.33520497626869185E-3};

        double y, ysq, xnum, xden, del;
        int i;
        
        double result;

        // NaN is returned unchanged before any range test, so it never reaches the polynomials.
        if ( Double.isNaN(x) )
            return x;
        y = Math.abs(x);
        if ( y <= 0.46875 ) {
            ysq = 0.;
            // For tiny |x| ysq stays 0, so result reduces to x·a[3]/b[3]; for x = 0 every mode's
            // value follows from 0 here.
            if ( y > XSMALL )
                ysq = y * y;
                
            xnum = a[4] * ysq;
            xden = ysq;
            
            // Evaluates numerator and denominator polynomials in x² Horner-style; multiplying by x
            // keeps erf odd, so negative inputs need no later sign fix.
            for ( i = 0; i < 3; ++i ) {
                xnum = (xnum + a[i]) * ysq;
                xden = (xden + b[i]) * ysq;
            }
            result = x * (xnum + a[3]) / (xden + b[3]);
            // This interval returns early, so the sign handling at the end applies only when |x| >
            // 0.46875.
            if ( mode != 0 )
                result = 1D - result;
            if ( mode == 2 )
                result *= Math.exp(ysq);
            return result;
        }
        // For 0.46875 < |x| ≤ 4 the ratio approximates exp(y²)·erfc(y) directly, which is already
        // the mode 2 answer.
        if ( y <= 4. ) {
            xnum = c[8] * y;
            xden = y;
            for ( i = 0; i < 7; ++i ) {
                xnum = (xnum + c[i]) * y;
                xden = (xden + d[i]) * y;
            }
            result = (xnum + c[7]) / (xden + d[7]);
            // Multiplies by exp(-ysq²)·exp(-del), and since del = y² − ysq² the product equals
            // exp(-y²), turning the scaled value into erfc(y).
            if ( mode != 2 ) {
                ysq = y * SIXTEEN / SIXTEEN;
                del = (y - ysq) * (y + ysq);
                result = Math.exp( -(ysq * ysq) ) * Math.exp( -del ) * result;
            }
        } else if ( mode == 2 && y >= XHUGE && y < XMAX )
            result = rt_pi_inv / y;
        else if ( y < XBIG || (mode == 2 && y < XMAX) ) {
            ysq = 1. / (y * y);
            xnum = p[5] * ysq;
            xden = ysq;
            for ( i = 0; i < 4; ++i ) {
                xnum = (xnum + p[i]) * ysq;
                xden = (xden + q[i]) * ysq;
            }
            result = ysq * (xnum + p[4]) / (xden + q[4]);
            result = (rt_pi_inv - result) / y;
            if ( mode != 2 ) {
                ysq = y * SIXTEEN / SIXTEEN;
                del = (y - ysq) * (y + ysq);
                result = Math.exp( -(ysq * ysq) ) * Math.exp( -del ) * result;
            }
        } else {
            // Reached when |x| ≥ XBIG for modes 0 and 1, or |x| ≥ XMAX for mode 2; erfc
            // underflows, so mode 0 then yields ±1.
            result = 0.;
        }
        // Up to here result holds erfc(|x|) or its scaled form; mode 0 converts to erf with 1 −
        // erfc and restores the sign because erf is odd.
        if ( mode == 0 ) {
            result = 1.0 - result;
            if ( x < 0 )
                result = -result;
        } else if ( mode == 1 ) {
            // Uses erfc(−y) = 2 − erfc(y).
            if ( x < 0 )
                result = 2.0 - result;
        } else {
            if ( x < 0 ) {
                // For the scaled form at negative x the value is 2·exp(x²) − result; below −26.628
                // exp(x²) would overflow a double, so infinity is returned directly.
                if (x < -26.628)
                    result =  Double.POSITIVE_INFINITY;    
                else {
                    ysq = x * SIXTEEN / SIXTEEN;
                    del = (x - ysq) * (x + ysq);
                    y = Math.exp( ysq * ysq ) * Math.exp( del );
                    result = (y + y) - result;
                }
            }
        }
        return result;      
    }
    
    public static double errorFunctionComplement(double x) {
        return calcErrorFunction(x,1);
    }

    
    /**
     * Inverse of the error function. Return the value x s.t. error(x) = z.
     * @param z the invariable of error function.
     * @return the value x s.t. error(x) = z
     */
    public static double errorFunctionInverse(double z) {        
        // erf⁻¹(z) = Φ⁻¹((z+1)/2)/√2. For example z = 0 gives p = 0.5 and returns 0, z = 1 gives
        // +∞, and |z| > 1 throws from normalInverse.
        return normalInverse(0.5*z+0.5)/Math.sqrt(2);
    }
    
    /**
     * Inverse normal cumulative distribution function.
     * Returns x such that normal(x) = p.
     */
    private static double normalInverse(double p) throws IllegalArgumentException {
        // extreme cases    
        if (p > 1.0) throw new IllegalArgumentException("p>1");
            if (p < 0.0) throw new IllegalArgumentException("p<0");
        // The end points return infinities before any logarithm is taken, so log(0) is never
        // evaluated below.
        if (p == 1.0) return Double.POSITIVE_INFINITY;
        if (p == 0.0) return Double.NEGATIVE_INFINITY;
        
        double x;    
        int i;    
        final double[] a = {3.3871328727963665,    
                133.14166789178438,    
                1971.5909503065513,    
                13731.693765509461    
                , 45921.953931549871    
                , 67265.770927008700    
                , 33430.575583588128    
                , 2509.0809287301227    
        };    
        final double[] b = {1.0,    
                42.313330701600911,    
                687.18700749205790,   
                5394.1960214247511,    
                21213.794301586596    
                , 39307.895800092710    
                , 28729.085735721942    
                , 5226.4952788528546    
        };    
        final double[] c = {1.4234371107496835,    
                4.6303378461565452,    
                5.7694972214606914,    
                3.6478483247632045,    
                1.2704582524523684,    
                0.24178072517745061,    
                0.022723844989269184,    
                0.00077454501427834149    
      };    
        final double[] d = {1.0,    
                2.0531916266377585,    
                1.6763848301838038,    
                0.68976733498510000,    
                0.14810397642748008,    
                0.015198666563616457,    
                0.00054759380849953450,    
                1.0507500716444169E-9    
        };    
        final double[] e = {6.6579046435011029,    
                5.4637849111641144,    
                1.7848265399172913,    
                0.29656057182850489,    
                0.026532189526576124,    
                0.0012426609473880784,    
                0.000027115555687434876,    
                2.0103343992922881E-7    
        };    
        final double[] f = {1.0,   
                0.59983220655588793,   
                0.13692988092273580,   
                0.014875361290850615,   
                0.00078686913114561329,   
                0.000018463183175100546,   
                1.4215117583164459E-7,   
                2.0442631033899397E-15   
        };    

        double q = p-0.5;    
        double r, numerator, denominator, step;    
    
        // Central region: 0.180625 is 0.425², so r stays non-negative and the polynomial ratio in
        // r scaled by q gives x.
        if (Math.abs(q) <= 0.425) {    
            r = 0.180625 - q*q;    
            numerator = eval(a, r);    
            denominator = eval(b, r);    
            x = q*numerator/denominator;    
        } else {    
            // Tail region uses the smaller of p and 1−p, and r = √(−ln r). For example p = 0.975
            // gives r = √(−ln 0.025) ≈ 1.92, which is ≤ 5, so the c/d ratio is evaluated at 0.32.
            r = (q < 0.0 ? p : 1.0 - p);    
            r = Math.sqrt(-Math.log(r));    
            if (r <= 5.0) {    
                r -= 1.6;    
                numerator = eval(c, r);    
                denominator = eval(d, r);    
                x = numerator/denominator;    
            } else {    
                r -= 5.0;    
                numerator = eval(e, r);    
                denominator = eval(f, r);    
                x = numerator/denominator;    
            }    
            // The tail formulas give a positive value, so the lower tail is mirrored.
            if (q < 0) x = -x;    
        }    
        int MAXITER = 2;    
            
        // refinement steps; 0.15915494309189535 is 1/(2*pi)
        for (i=0; i<MAXITER; i++) {    
            // step is (p − Φ(x)) divided by the standard normal density at x, where
            // √(1/(2π))·exp(−x²/2) is that density.
            step = (p-normal(x))/(Math.sqrt(0.15915494309189535)*Math.exp(-(x*x)/2.0));    
            // Adds step·(1 + x·step/2 + (2x²+1)·step²/6), a series correction of higher order than
            // a plain Newton step; two passes are done.
            x += (((2.0*(x*x)+1.0)*step/3.0+x)*step/2.0+1.0)*step;    
        }    
        return x;    
        }    
    
    
    /**
     * Standard normal cumulative distribution Φ(z); NaN passes through unchanged.
     */
    public static double normal(double z) {
        double argument;
        double result;
        double sqrt = Math.sqrt(2);
        
        if ( Double.isNaN(z) )
            return z;
      
        // For z ≥ 0, Φ(z) = (1 + erf(z/√2))/2; z = 0 gives 0.5.
        if(z>=0){
            argument = z / sqrt;
            result   = (1+errorFunction(argument))/2;
        }
        else{
            // For negative z, erfc(−z/√2)/2 is used instead of 1 + erf, which would cancel toward
            // zero and lose precision in the lower tail.
            argument = -z / sqrt;
            result   = errorFunctionComplement(argument)/2;
        }
      
        return result;
        
    }
    
    
    /**
     * Evaluates the polynomial Σ c[i]·x^i by Horner's rule, so c[0] is the constant term; an empty
     * array yields 0.
     */
    public static double eval(double[] c, double x) {
        double sum = 0.;

        for ( int i = c.length - 1; i >= 0; --i )
            sum = (sum * x) + c[i];
        return sum;    
    }
}
