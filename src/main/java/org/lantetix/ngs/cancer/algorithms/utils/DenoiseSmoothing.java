package org.lantetix.ngs.cancer.algorithms.utils;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Signal smoothing using 1D total variation denoising and SIC for parameter estimation.
 *
 */
public class DenoiseSmoothing {
    /** Number of iterations. **/
    private int numIter;
    /** Regularization parameter. **/
    private double lambda;

    /** Signal to denoise. **/
    private ArrayRealVector rawSignal;

    /** Length of the signal. **/
    private int signalLen;
    /** Objective function values, min_x ||x - rawSignal||_2^2 + lambda * ||D*x||_1 **/
    private double[] objFuncVal;
    /** Number of estimated intervals of signal level. **/
    private int numIntvs = 0;

    public DenoiseSmoothing(double[] inputSignal, double inputLambda, int inputNumIter) {

        this.rawSignal = new ArrayRealVector(inputSignal);
        this.setRegParam(inputLambda);
        this.setNumIter(inputNumIter);
        this.signalLen = inputSignal.length;
    }

    public void PreProcess() {

        // Must run before generateDenoised, which writes one objective value per iteration into
        // this array.
        this.objFuncVal = new double[this.numIter];
    }

    /**
     * Runs the SIC model selection over the regularization parameters.
     */
    public void Process() {

        this.SICcriterion();
    }

    /**
     * Find signal y (denoised version of signal) that minimize || x -y || + lambda*||y||_tv
     * where ||y||_tv = sum_i=1..n |y_i - y_i-1| and x is the raw signal
     */
    public double[] generateDenoised(double lambda) {

        // The signal needs at least two samples, since the dual vector below has length N-1 and
        // its first and last elements are read.
        int N = this.rawSignal.getDimension();

        ArrayRealVector ehx = new ArrayRealVector(N, 0);
        ArrayRealVector dfval = new ArrayRealVector(N - 1, 0);
        // The clipping operators confine every dual value to [-lambda/2, lambda/2], which is the
        // constraint set of the TV dual problem.
        VectorMax maxN = new VectorMax(-lambda / 2);
        VectorMin minN = new VectorMin(lambda / 2);

        // Iteration starts
        for (int i = 0; i < this.numIter; i++) {

            // Vector D^t*dfval, N length vector
            ArrayRealVector ehx1 = new ArrayRealVector(N);

            // First element is the negated first element of vector dfval
            ehx1.setSubVector(0, dfval.getSubVector(0, 1).mapMultiplyToSelf(-1));

            // Subsequent elements are negated differences of subsequent elements of vector dfval
            ehx1.setSubVector(1, diffVec(dfval).mapMultiplyToSelf(-1));

            // Last element of vector is last element of vector dfval
            ehx1.setSubVector(ehx1.getDimension() - 1, dfval.getSubVector(dfval.getDimension() - 1, 1));

            // The primal estimate is the raw signal minus D^t applied to the dual variables; it is
            // recomputed from scratch each iteration.
            ehx = this.rawSignal.subtract(ehx1);

            // Records the objective at the current iterate for this lambda only; each call to
            // generateDenoised overwrites the same array.
            this.objFuncVal[i] = Math.pow((this.rawSignal.subtract(ehx)).getNorm(), 2) + lambda * diffVec(ehx).getL1Norm();

            // D*(hx) is vector X of length N-1
            ArrayRealVector dEhx = diffVec(ehx);

            // Gradient is dEhx * (0.25)
            dfval = dfval.add(dEhx.mapMultiply(0.25));

            // The upper clip must come before or after the lower one, the result is the same
            // because lambda/2 is non-negative; a negative lambda would make the bounds cross.
            try {
                // Clip from above at lambda/2
                dfval = dfval.mapToSelf(minN);

                // Clip from below at -lambda/2
                dfval = dfval.mapToSelf(maxN);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return ehx.toArray();
    }

    /**
     * Model selection given SIC criterion. It approximates degrees of freedom by number of estimated
     * intervals, or equivalently, number of corners in TV signal.
     * Loops over regularization parameters from 0.01*lambda to lambda.
     * 
     * @return Best estimated regularization parameter lambda
     */
    public double SICcriterion() {

        int numOfLambdas = 100;
        double[] SIC = new double[numOfLambdas];
        double[] regParam = new double[numOfLambdas];

        // Lambda is scanned in 100 equal steps, so with lambda = 10 the values run from 0.1 up to
        // 10.
        double lambdaStep = (this.lambda * 1.0) / numOfLambdas;
        double tempLambda = lambdaStep;

        double[] SURE_df = new double[numOfLambdas - 1];

        // Start loop
        double bestLambda = 0;
        for (int i = 0; i < numOfLambdas; i++) {

            double[] ehx = this.generateDenoised(tempLambda);
            regParam[i] = tempLambda;
            tempLambda += lambdaStep;

            // Compute xhat based on detection edges
            ArrayRealVector xhat = this.computeXhat(ehx);

            // The residual variance scales the fit term; a residual with zero variance would
            // divide by zero and give an infinite or NaN SIC.
            double variance = StatUtils.variance((this.rawSignal.subtract(new ArrayRealVector(ehx))).toArray());

            // numIntvs is set as a side effect of computeXhat just above, so the call order
            // matters.
            SIC[i] = this.numIntvs * Math.log(this.signalLen) + StatUtils.sumSq((this.rawSignal.subtract(xhat)).toArray()) / variance;

            // SIC
            if (i > 0) {
                // SURE_df[k] holds the change in SIC between lambdas k and k+1, so its length is
                // one less than the number of lambdas.
                SURE_df[i - 1] = SIC[i] - SIC[i - 1];

                if (i > 1) {
                    // Stop at the first sign change of the SIC differences
                    if (SURE_df[i - 1] < 0) {
                        if (SURE_df[i - 2] > 0) {
                            // Returns 0 if no sign change occurs in the scan; a difference of
                            // exactly zero counts as non-negative here.
                            bestLambda = regParam[i - 1];
                            break;
                        }
                    } else {
                        if (SURE_df[i - 2] < 0) {
                            bestLambda = regParam[i - 1];
                            break;
                        }
                    }

                }
            }
        }

        System.out.println("lambda " + bestLambda + "\n\n");

        return bestLambda;
    }

    // Compute xhat based on detected edges
    private ArrayRealVector computeXhat(double[] ehx) {

        // Adjacent denoised values closer than this count as one flat interval; larger jumps start
        // a new interval.
        float tol = (float) 0.0005;

        ArrayRealVector xhat = new ArrayRealVector(ehx.length, 0);
        int flag = 0;
        int j = 1;
        int tempIndex = 0;
        // Reset here because SICcriterion reads the count after each call.
        this.numIntvs = 0;

        while (j < ehx.length) {
            if (Math.abs(ehx[j] - ehx[j - 1]) < tol) {
                // Do nothing
            } else {
                // The interval runs from flag up to, but not including, j; for flag = 0 and j = 5
                // it covers five samples.
                tempIndex = j - flag;
                double mean = StatUtils.mean(this.rawSignal.getSubVector(flag, tempIndex).toArray());
                xhat.setSubVector(flag, new ArrayRealVector(tempIndex, mean));
                flag = j;
                this.numIntvs += 1;
            }

            j += 1;
        }

        // The last interval is always closed here, so numIntvs is at least 1 even when no edge is
        // found.
        tempIndex = ehx.length - flag;
        double mean = StatUtils.mean(this.rawSignal.getSubVector(flag, tempIndex).toArray());
        xhat.setSubVector(flag, new ArrayRealVector(tempIndex, mean));
        this.numIntvs += 1;

        return xhat;
    }

    /**
     * Calculate the differences of subsequent elements of the input vector.
     * D is used to denote the operator that down-samples the difference array of input vector
     * 
     * @param input
     * @return the result vector (each element derived by difference)
     */
    private ArrayRealVector diffVec(ArrayRealVector input) {

        // For a vector of length n this returns n-1 forward differences; input of length 1 gives
        // an empty vector, and length 0 fails.
        return ((ArrayRealVector) (input.getSubVector(1, input.getDimension() - 1))).subtract(input.getSubVector(0,
                input.getDimension() - 1));

    }

    public int getNumIter() {

        return this.numIter;
    }

    public void setNumIter(int numIter) {

        this.numIter = numIter;
    }

    public double getRegParam() {

        return this.lambda;
    }

    public void setRegParam(double regParam) {

        this.lambda = regParam;
    }

    public static void main(String[] args) {

        // This is rawSignal
        double[] rawSignal = new double[] { -0.083565524, 0.04587422, 0.021696378, 0.143220654, -0.051356732, 0.008508505, -0.317327504, 0.043353876, 0.046989721,
                -0.040881945, -0.04228133, 0.013158127, -0.008250351, 0.186639, -0.033352628, -0.292355578, -0.129832799, 0.131833416, -0.180731118,
                -0.004682746, 0.68543497, 0.019264865, -0.096212921, -0.117073953, 0.02980907, -0.072154996, -0.061386312, -0.101305962, 0.061859162, 0.000289087,
                0.006457184, 0.002047005, -0.092806495, -0.058996979, 0.074214182, -0.005497763, 0.026002316, 0.032241228, -0.077159906, 0.165603589,
                -0.003642027, 0.001025414, 0.019558915, 0.137056273, -0.084598699, 0.004588825, -0.168358828, 0.075190493, 0.003685921, -0.10171632,
                0.053929568, -0.070610742, -0.086075188, -0.03176966, 0.003807216, -0.10476868, -0.167587376, 0.006642515, 0.092239752, -0.070944207,
                -0.141178449, -0.254562273, 0.024661719, -0.028491303, -0.085190975, -0.074262552, 0.253422673, -0.062239308, -0.041150446, -0.055762946,
                -0.051869248, 0.101162096, -0.325870992, -0.053846459, -0.05614743, -0.385185912, 0.230484217, -0.024458175, -0.042228344, 0.062570953,
                -0.133011052, -0.086091408, -0.146633018, 0.016288663, -0.090382153, 0.027574873, -0.006045226, 0.054362909, 0.036642137, -0.216260745,
                -0.018856119, -0.10655537, 0.219519075, 0.106884119, -0.034783922, -0.04274854, -0.090616876, -0.062745568, 0.073236122, -0.015663695,
                -0.037821529, -0.006451452, -0.087330309, -0.040242703, 0.111889581, -0.026395322, 0.00166084, -0.103808776, 0.032414754, 0.0115524, 0.03466805,
                -0.166164272, -0.062585028, -0.155779301, -0.037887954, -0.058434292, -0.077007832, 0.033328627, 0.07718074, -0.179511675, -0.052045384,
                -0.168904579, 0.103088757, -0.081557454, 0.040296852, -0.087235544, 0.011697757, 0.126099295, 0.021169014, -0.103248207, 0.013380902, 0.111479356,
                0.097657552, 0.059088117, 0.056270073, 0.020705182, 0.083727727, 0.139697484, 0.036911023, 0.025908895, 0.204336856, -0.087087496, -0.06754064,
                -0.0760564, 0.026404072, 0.030123332, 0.076151056, -0.012901146, 0.064968866, -0.03100536, 0.1295954, 0.105973816, 0.192819146, 0.094135943,
                0.149459675, 0.019795799, -0.097151604, -0.054433655, -0.08653748, 0.022730025, 0.164874617, 0.00766621, 0.051448502, -0.094302313, 0.023406235,
                -0.068255765, -0.095961401, 0.016301048, 0.071921798, -0.011812603, 0.013205174, 0.04390218, 0.024148598, 0.048677489, 0.068796022, 0.159559215,
                0.082759814, 0.115159073, -0.099999582, 0.016842844, 0.015696825, 0.022462524, 0.088478474, 0.021591644, 0.048714486, 0.105994369, 0.058478508,
                0.17313406, 0.088290551, 0.044434612, -0.040148121, 0.099765208, 0.074118098, -0.059628222, 0.162127816, -0.159445456, 0.041409304, 0.051067967,
                -0.033203175, 0.023560289, 0.277266301, -0.027386638, 0.039215895, -0.288083875, 0.047860116, -0.001642308, 0.077523122, -0.095219552, 0.011389919,
                0.051833494, 0.027068944, 0.130600665, 0.099144525, -0.056492991, -0.016302572, 0.101306374, -0.132520254, -0.024289596, -0.204567469, -0.047922761,
                -0.036195793, -0.049500087, 0.184985263, -0.008073936, -0.007743753, 0.054597598, 0.064880442, 0.043213768, 0.097318603, -0.228491896, 0.060309129,
                -0.041960828, 0.658372686, 0.05707055, 0.058492374, -0.009413682, 0.01360064, 0.037580801, -0.049568046, 0.101382388, -0.014941051, 0.069382685,
                0.010515614, 0.050936621, 0.081116855, -0.03110226, 0.030976705, -0.048260675, -0.007590272, -0.060736644, 0.037008427, 0.128244421, 0.040440441,
                0.046836467, 0.016783083, -0.044774425, 0.217918976, 0.108825853, 0.010962389, 0.00874746, 0.121703732, -0.051255015, 0.080409153, -0.017920482,
                0.167753611, -0.084613834, 0.068182897, 0.007909917, 0.018475609, -0.000427344, 0.086281757, 0.011995428, 0.023809031, -0.362728355, -0.006760673,
                -0.285691863, 0.25773835, 0.144860516, -0.084522578, 0.002116951, -0.067216848, 0.017424297, -0.02387159, -0.240606148, -0.070658737, -0.104236809,
                -0.184549201, 0.108980915, 0.22743078, 0.049022109, -0.0507229, 0.008426884, 0.237919345, 0.046544472, -0.08951874, -0.030126085, 0.001312312,
                -0.033452483, 0.020454627, -0.001631387, 0.0762638, -0.047215789, -0.12390457, 0.10524946, -0.049137259, -0.090616469, 0.037429582, -0.065663154,
                -0.018496827, -0.119918531, -0.047599409, 0.072193807, 0.097487056, 0.02576452, 0.059189028, 0.29635511, -0.069350082, -0.202533209, -0.165718257,
                -0.016079914, 0.328177991, -0.076138143, -0.077723336, -0.337532705, -0.149396032, -0.095605728, -0.116322027, -0.097494238, -0.279305681, -0.061225853,
                0.016005969, -0.08172247, -0.086024714, -0.097708966, -0.04715426, -0.036975661, -0.173356778, -0.057683992, -0.214477356, -0.080034189, -0.101822947,
                0.003310709, -0.254385223, -0.185925708, 0.082208101, -0.1036891, -0.06712168, -0.139783281, -0.114192384, -0.032520793, -0.020392393, -0.146228341,
                0.127749889, -0.078489456, -0.326399759, -0.063473373, -0.095561006, -0.041032138, -0.155580252, -0.227837046, 0.082855903, -0.134672566, -0.228282988,
                -0.138195136, -0.082494693, 0.037396425, 0.196769798, -0.13273676, -1.154494431, -0.04832349, 0.047222877, 0.059495434, 0.051084758, 0.045049924,
                -0.03813324, -0.017331012, 0.142589803, -0.255951014 };

        // Lambda 10 with 10000 iterations per lambda, repeated for up to 100 lambdas.
        DenoiseSmoothing denoise = new DenoiseSmoothing(rawSignal, 10, 10000);

        /* Pre-process: allocate the objective function values */
        denoise.PreProcess();

        /* Process the given input data (i.e., rawSignal) */
        denoise.Process();
    }

}
