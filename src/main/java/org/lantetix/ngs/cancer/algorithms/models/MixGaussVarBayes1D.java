/*
 * Fits a one-dimensional Gaussian mixture by variational Bayes and reports how strongly each data
 * point belongs to each cluster. The data come from a vector or from column 0 of a file, and
 * init() must run first to build the fixed prior parameters. runVarBayesIteration() then seeds the
 * posterior through MStep using k-means counts, means and variances. Each pass runs
 * mixGaussBayesInfer (log responsibilities), computeEss (weighted counts, means and variances),
 * lowerBound (convergence test) and MStep (posterior update), in that order. priorParams and
 * postParams are ModelParams objects whose derived expectations are recomputed by updateFunctions
 * after every parameter change.
 */
package org.lantetix.ngs.cancer.algorithms.models;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.DoubleMatrix3D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix3D;
import cern.jet.math.tdouble.DoubleFunctions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.math3.special.Gamma;
import org.lantetix.ngs.cancer.algorithms.utils.DataFileReader;
import org.lantetix.ngs.cancer.algorithms.utils.GammaLnFunction;

/**
 *
 * var Bayes for Gaussian mixture model with one-dimensional data
 *
 */
public class MixGaussVarBayes1D {

    /**
     * One value per point; its size N sets the row count of every responsibility matrix and of the
     * logsumexp result.
     */
    private DoubleMatrix1D data; // data to be clustered
    private int numClusters; // number of clusters desired

    /**
     * Convergence is declared when the relative change of the lower bound between two passes falls
     * below this value.
     */
    private double thresh = 1e-5; // convergence parameter
    private int maxIter = 1000; // maximum iterations allowed

    /**
     * Used by ModelParams.updateFunctions to take the determinant of each 1x1 W slice.
     */
    private DenseDoubleAlgebra algD = new DenseDoubleAlgebra();

    /**
     * priorParams is built by init() and only read afterwards; postParams is created by the first
     * MStep and replaced on every later MStep.
     */
    private ModelParams priorParams = null;
    private ModelParams postParams = null;

    /**
     * N x K responsibilities (probabilities, not logs) from the last pass; it stays null until
     * runVarBayesIteration has finished, and the print methods and getClusterAssignment read it.
     */
    private DoubleMatrix2D finalDataExpectVal = null;

    /**
     * Stays null when built from a vector, which sends all print output to standard output instead
     * of a file.
     */
    private String dataFile = null;

    public MixGaussVarBayes1D(DoubleMatrix1D data, int numClusters) {
        this.data = data;
        this.numClusters = numClusters;
    }

    public MixGaussVarBayes1D(String dataFile, int numClusters) {
        this.dataFile = dataFile;

        this.numClusters = numClusters;
        // read data from the data file
        double[] dat = new DataFileReader(dataFile).read1ColData(0);
        this.data = new DenseDoubleMatrix1D(dat);
    }

    /**
     * Must be called before runVarBayesIteration, because MStep reads priorParams; updateFunctions
     * fills the prior's derived terms, which lowerBound needs.
     */
    public void init() {
        priorParams = new ModelParams();
        priorParams.init((int) data.size(), 1, numClusters); // N data size, D- dimension K-clusters
        priorParams.updateFunctions();
    }

    public void runVarBayesIteration() {
        /*initialize mean, weight and covariance for each cluster
         using the kmeans algorithm*/
        KMeansFit1D kFit = new KMeansFit1D(data, numClusters);
        kFit.init();
        kFit.kmeansIteration();
        //the kmeans output is then used for MStep below
        MStep(kFit.getNumXc(), (DoubleMatrix1D) kFit.getMuCluster(), kFit.getSigma3D());

        int iter = 0;
        // prevLowerBound is only updated inside the iter > 0 branch, so at iter 1 the ratio is
        // formed from infinite terms, comes out NaN and fails the test; real comparisons start at
        // iter 2.
        double prevLowerBound = Double.NEGATIVE_INFINITY;

        DoubleMatrix1D nk = null;
        DoubleMatrix1D muNew = null;
        DoubleMatrix3D sigmaNew = null;
        DoubleMatrix2D dataExpectVal = null;
        DoubleMatrix2D logDataExpectVal = null;

        double lowerBound;
        boolean converged = false;

        // The loop stops on maxIter, on convergence, or on a NaN bound.
        while (iter < maxIter && converged == false) {
            // Rows of the exponentiated matrix sum to 1, because the log values were normalised
            // per row.
            logDataExpectVal = mixGaussBayesInfer();
            dataExpectVal = logDataExpectVal.copy();
            dataExpectVal.assign(DoubleFunctions.exp);

            // compute zero, first and second order statistics for clustering
            nk = new DenseDoubleMatrix1D(numClusters);
            muNew = new DenseDoubleMatrix1D(numClusters);
            sigmaNew = new DenseDoubleMatrix3D(numClusters, 1, 1); // for 1D, 1 by 1 matrix
            // computeEss may add 1e-10 to an almost empty column of dataExpectVal in place;
            // lowerBound below then sees that adjusted matrix.
            computeEss(data.copy(), dataExpectVal, nk, muNew, sigmaNew);

            lowerBound = lowerBound(nk, muNew, sigmaNew, dataExpectVal, logDataExpectVal); // note logX
            // On a NaN bound the loop exits before MStep, but this pass's responsibilities are
            // still kept as the final ones.
            if(new Double(lowerBound).isNaN()) {
                System.out.println("underflow, iter = " + iter);
                break;
            }
            // Example: prev = -1000 and current = -999.995 give 0.005 / 999.9975 ≈ 5e-6, which is
            // below 1e-5, so the fit has converged.
            if (iter > 0) {
                // check for convergence
                double ratio = Math.abs(prevLowerBound - lowerBound)
                        / ((Math.abs(lowerBound) + Math.abs(prevLowerBound) + 1e-20) / 2);
                if (ratio < thresh)
                    converged = true;
                // MStep still runs on the converging pass, so postParams always reflect the last
                // sufficient statistics.
                prevLowerBound = lowerBound;
            }
            // update the cluster parameters
            MStep(nk, muNew, sigmaNew);

            iter++;
            System.out.println("Iter = " + iter + " LogL = " + lowerBound);
        }
        System.out.println("Iteration: " + iter);

        // clustering after the convergence
        finalDataExpectVal = new DenseDoubleMatrix2D(dataExpectVal.rows(), dataExpectVal.columns());
        finalDataExpectVal = dataExpectVal.copy();

        // print output: mean and weight of each cluster
        DoubleMatrix1D clusterWeights = postParams.alpha;
        // m holds the posterior cluster means and alpha the posterior Dirichlet counts, which are
        // nk + 0.001 for clusters that are not empty.
        DoubleMatrix1D clusterMeans = postParams.m.copy();
        // Weights are alpha_k divided by the sum of alpha, so they add up to 1.
        DoubleMatrix1D clusterWt = clusterWeights.copy();
        // cluster weights normalization
        clusterWt.normalize();

        System.out.println(" Cluster Means ");
        System.out.println(clusterMeans);
        System.out.println("Cluster weights " + clusterWt);

        printDataClusterWeightedInfo();
    }

    /** The input name with "_cluster.txt" in place of a ".txt" ending, or appended. */
    private static String clusterFileName(String fName) {
        // Example: "sample.txt" becomes "sample_cluster.txt", while "sample.csv" becomes
        // "sample.csv_cluster.txt".
        return (fName.endsWith(".txt") ? fName.substring(0, fName.length() - 4) : fName) + "_cluster.txt";
    }

    /**
     * Writes each value with the label given for it; all three print methods write the same file
     * name, so each call overwrites the previous output.
     */
    public void printDataClusterInfo(DoubleMatrix1D dataCluster) {
        if (dataFile != null) {
            // For a bare file name the parent is null, and File(null, name) then resolves the
            // output relative to the working directory.
            File parentDir = new File(dataFile).getParentFile();
            try {
                String fName = new File(dataFile).getName();
                File pFile = new File(parentDir, clusterFileName(fName));
                PrintWriter clFile = new PrintWriter(pFile);

                for (int n = 0; n < data.size(); n++) {
                    clFile.println("" + data.get(n) + "\t" + dataCluster.get(n));
                }
                clFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            for (int n = 0; n < data.size(); n++) {
                System.out.println("" + data.get(n) + "\t" + dataCluster.get(n));
            }
        }
    }

    /**
     * getMaxLocation returns {max value, index}, so each line holds the value, its top
     * responsibility and the 0-based cluster index.
     */
    public void printDataClusterInfo() {
        if (dataFile != null) {
            File parentDir = new File(dataFile).getParentFile();
            try {
                String fName = new File(dataFile).getName();
                File pFile = new File(parentDir, clusterFileName(fName));
                PrintWriter clFile = new PrintWriter(pFile);
                for (int n = 0; n < data.size(); n++) {
                    double[] maxVal = finalDataExpectVal.viewRow(n).getMaxLocation();
                    clFile.println("" + data.get(n) + "\t" + maxVal[0] + "\t" + maxVal[1]);
                }
                clFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            for (int n = 0; n < data.size(); n++) {
                double[] maxVal = finalDataExpectVal.viewRow(n).getMaxLocation();
                System.out.println("" + data.get(n) + "\t" + maxVal[0] + "\t" + maxVal[1]);
            }
        }
    }

    /**
     * Each line holds the value, the responsibility-weighted 1-based cluster index and the 0-based
     * argmax; for resp = [0.2, 0.8] that gives 0.2*1 + 0.8*2 = 1.8 and index 1.
     */
    public void printDataClusterWeightedInfo() {
        if (dataFile != null) {
            File parentDir = new File(dataFile).getParentFile();
            try {
                String fName = new File(dataFile).getName();
                File pFile = new File(parentDir, clusterFileName(fName));
                PrintWriter clFile = new PrintWriter(pFile);
                for (int n = 0; n < data.size(); n++) {
                    double[] resp = finalDataExpectVal.viewRow(n).toArray();
                    double wdClaIdx = 0;
                    for (int k = 0; k < resp.length; k++) {
                        wdClaIdx += (k + 1) * resp[k];
                    }
                    double[] maxLoc = finalDataExpectVal.viewRow(n).getMaxLocation();
                    clFile.println("" + data.get(n) + "\t" + wdClaIdx + "\t" + maxLoc[1]);
                }
                clFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            for (int n = 0; n < data.size(); n++) {
                double[] resp = finalDataExpectVal.viewRow(n).toArray();
                double wdClaIdx = 0;
                for (int k = 0; k < resp.length; k++) {
                    wdClaIdx += (k + 1) * resp[k];
                }
                double[] maxLoc = finalDataExpectVal.viewRow(n).getMaxLocation();
                System.out.println("" + data.get(n) + "\t" + wdClaIdx + "\t" +maxLoc[1]);
            }
        }
    }

    public double[] getClusterMeans() {
        return postParams.m.toArray();
    }

    /**
     * Hard assignment: the 0-based argmax of each responsibility row, stored as a double.
     */
    public DoubleMatrix1D getClusterAssignment() {
        DoubleMatrix1D clusterAssignment = new DenseDoubleMatrix1D(finalDataExpectVal.rows());
        for (int i = 0; i < finalDataExpectVal.rows(); i++) {
            clusterAssignment.set(i, finalDataExpectVal.viewRow(i).getMaxLocation()[1]);
        }
        return clusterAssignment;
    }


    /**
     * Variational lower bound: expected log joint terms from the posterior minus the log-density
     * terms of the q factors; xBar and sigmaXBar are the per-cluster weighted mean and variance
     * from computeEss.
     */
    public double lowerBound(DoubleMatrix1D nk, DoubleMatrix1D xBar, DoubleMatrix3D sigmaXBar,
                                            DoubleMatrix2D dataExpect, DoubleMatrix2D logDataExpect) {
        int D = 1; // 1-dimensional data
        DoubleMatrix1D E1 = new DenseDoubleMatrix1D(numClusters);
        // Difference between each cluster's weighted data mean and its posterior mean.
        DoubleMatrix1D mean_k_m0 = xBar.copy().assign(postParams.m, DoubleFunctions.minus);
        for (int k = 0; k < numClusters; k++) {
            // Expected log likelihood of cluster k's data, scaled by nk: it combines
            // logLambdaTilde, the 1/beta uncertainty of the mean, the spread term v*W*S and the
            // squared mean offset.
            E1.set(k, 0.5 * nk.get(k) * (postParams.logLambdaTilde.get(k) - D / postParams.beta.get(k) -
                    sigmaXBar.getQuick(k, 0,0) * postParams.W.getQuick(k, 0, 0) * postParams.v.get(k) -
                    D * Math.log(2 * Math.PI) -
                    postParams.v.get(k) * postParams.W.getQuick(k, 0, 0) * mean_k_m0.get(k) * mean_k_m0.get(k)));
        }
        double E_zMusigma= E1.zSum();
        // Expected log mixing weights: the sum over clusters of nk * logPiTilde.
        double E_Pipz = nk.copy().zDotProduct(postParams.logPiTilde);
        // Expected log of the Dirichlet prior: the prior normaliser plus (alpha0 - 1)·logPiTilde.
        double lnPi = priorParams.logDirConst + priorParams.alpha.copy().assign(DoubleFunctions.minus(1)).
                                                                        zDotProduct(postParams.logPiTilde);

        DoubleMatrix1D E2 = new DenseDoubleMatrix1D(numClusters);
        // Offset of the posterior means from the prior means, used in the prior Gaussian term.
        DoubleMatrix1D w_k_w0 = postParams.m.copy().assign(priorParams.m, DoubleFunctions.minus);
        for (int k = 0; k < numClusters; k++) {
            // Per-cluster expectation of the Gaussian-Wishart prior: the Gaussian part on the mean
            // plus the Wishart log normaliser, the logLambdaTilde term and the trace term invW0 *
            // W.
            E2.set(k, 0.5 * (postParams.D * Math.log(priorParams.beta.get(k) / (2 * Math.PI)) + postParams.logLambdaTilde.get(k)
                            - D * priorParams.beta.get(k) / postParams.beta.get(k) -
                            priorParams.beta.get(k) * postParams.v.get(k) * postParams.W.get(k, 0, 0) * w_k_w0.get(k) * w_k_w0.get(k))
                            + priorParams.logWishartConst.get(k) + 0.5 * (priorParams.v.get(k) - D - 1) * postParams.logLambdaTilde.get(k) -
                            0.5 * postParams.v.get(k) * priorParams.invW.get(k, 0, 0)* postParams.W.get(k, 0, 0));
        }
        double lnPGammaZMun = E2.zSum();
        // Elementwise r * log r summed over all points and clusters gives the expected log q(Z).
        DoubleMatrix2D dataLogExpect = dataExpect.copy();
        dataLogExpect.assign(logDataExpect, DoubleFunctions.mult);
        double lnQZ = dataLogExpect.zSum();
        // Expected log of the posterior Dirichlet, built the same way as lnPi but from postParams.
        double lnQPi = postParams.alpha.copy().assign(DoubleFunctions.minus(1)).
                    zDotProduct(postParams.logPiTilde) + postParams.logDirConst;

        // Per cluster: 0.5 * logLambdaTilde + (D/2) * log(beta/2π) - D/2 - Wishart entropy; temp
        // is a copy, so postParams.beta is left unchanged.
        DoubleMatrix1D lnQGamma0 = postParams.logLambdaTilde.copy();
        DoubleMatrix1D temp = postParams.beta.copy();
        lnQGamma0 = lnQGamma0.assign(DoubleFunctions.mult(0.5)).assign(temp.assign(
                DoubleFunctions.div(2 * Math.PI)).assign(DoubleFunctions.log).assign(
                DoubleFunctions.mult(D *1.0/2)), DoubleFunctions.plus).assign(
                DoubleFunctions.minus(D * 1.0/2)).assign(postParams.entropy, DoubleFunctions.minus);
        double lnQGamma = lnQGamma0.zSum();

        return E_zMusigma + E_Pipz + lnPi + lnPGammaZMun - lnQZ - lnQPi - lnQGamma;
    }


    /**
     * Fills nk, muCData and sigma3DData in place from responsibilities resp, which are
     * probabilities rather than logs. Columns are assumed to be numClusters wide.
     */
    public void computeEss(DoubleMatrix1D dat, DoubleMatrix2D resp, DoubleMatrix1D nk, DoubleMatrix1D muCData,
                           DoubleMatrix3D sigma3DData) {

        // Example: x = [1, 3] with r = [0.5, 0.5] gives nk = 1, mean = 2 and variance (0.5*1 +
        // 0.5*1)/1 = 1.
        for (int k = 0; k < numClusters; k++) {
            // to avoid zero number of data points in a cluster
            if (resp.viewColumn(k).zSum() < 1.0E-10)
                resp.viewColumn(k).assign(DoubleFunctions.plus(1.0E-10));  // every cluster must have at least one datapoint
            DoubleMatrix1D mu_k = dat.copy();
            nk.set(k, resp.viewColumn(k).zSum());
            mu_k.assign(resp.viewColumn(k), DoubleFunctions.mult);
            muCData.set(k, mu_k.zSum() / nk.get(k));
            // compute cluster variance
            // 1-D
            DoubleMatrix1D xmean = dat.copy();
            xmean.assign(DoubleFunctions.minus(muCData.get(k)));  // xmean for k th cluster
            DoubleMatrix1D xmean2 = xmean.copy();
            xmean.assign(resp.viewColumn(k), DoubleFunctions.mult);
            sigma3DData.setQuick(k, 0,0, xmean.zDotProduct(xmean2) / nk.get(k));
        }
        // The shift happens after the means and variances are formed, so it only affects what
        // MStep and lowerBound see.
        nk.assign(DoubleFunctions.plus(1.0E-10));
    }

    /**
     * Conjugate update with alpha = nk + alpha0, beta = nk + beta0, m = (beta0 m0 + nk xbar)/beta,
     * v = v0 + nk and invW = invW0 + nk S + beta0 nk/(beta0 + nk)(xbar - m0)^2.
     */
    public void MStep(DoubleMatrix1D nk, DoubleMatrix1D muCData, DoubleMatrix3D sigma3DData) {

        int K = priorParams.K;
        int D = 1;
        // alphaNew = nk + alpha
        DenseDoubleMatrix1D alphaNew = new DenseDoubleMatrix1D(nk.toArray());
        alphaNew.assign(priorParams.alpha, DoubleFunctions.plus);

        // betaNew = nk + beta
        DenseDoubleMatrix1D betaNew = new DenseDoubleMatrix1D(nk.toArray());
        betaNew.assign(priorParams.beta, DoubleFunctions.plus);

        DenseDoubleMatrix1D mNew = new DenseDoubleMatrix1D(K);
        DenseDoubleMatrix1D vNew = new DenseDoubleMatrix1D(K);
        DenseDoubleMatrix3D invWNew = new DenseDoubleMatrix3D(K, D, D);
        // WNew is left all zero, so updateW in ModelParams fills it as 1/invW.
        DenseDoubleMatrix3D WNew = new DenseDoubleMatrix3D(K, D, D);
        for (int k = 0; k < K; k++) {
            // Below 1e-3 the prior m, invW and v are kept, but alpha and beta still receive nk.
            if (nk.get(k) < 1e-3) {     // nearly empty cluster: keep the prior parameters
                mNew.setQuick(k, priorParams.m.get(k));
                mNew.setQuick(k, priorParams.m.get(k));
                invWNew.viewSlice(k).assign(priorParams.invW.viewSlice(k));
                vNew.set(k , priorParams.v.get(k));
            } else {
                // mNew = (beta*m + nk*xbar)/betaNew
                mNew.setQuick(k, (priorParams.beta.get(k) * priorParams.m.get(k) + nk.get(k)* muCData.get(k)) / betaNew.get(k));
                // vNew = priorV + nk
                vNew.setQuick(k, priorParams.v.get(k) + nk.get(k));

                double scatter = sigma3DData.get(k, 0, 0) * nk.get(k);
                double scatterTerm2 = muCData.get(k) - priorParams.m.get(k);
                double scatterTerm3 = priorParams.beta.get(k) * nk.get(k) / (priorParams.beta.get(k) + nk.get(k));
                // Example: beta0 = 1, m0 = 0, nk = 4, xbar = 2, variance 1 gives m = 8/5 = 1.6, v
                // = 24, invW = 4 + 4*0.8 + 0.005 = 7.205 and W ≈ 0.139.
                invWNew.setQuick(k, 0, 0, (scatter + scatterTerm2 * scatterTerm2 * scatterTerm3 + priorParams.invW.get(k, 0, 0)));
            }
        }

        // update the parameters of the distribution
        if (postParams == null) {
            postParams = new ModelParams();
            postParams.init((int) muCData.size(), D, K); // N, D, K
        }

        // updateParams keeps references to the new vectors, updates W and recomputes the derived
        // terms; the two calls after it find W and invW already filled and recompute the same
        // values.
        postParams.updateParams(alphaNew, betaNew, mNew, vNew, WNew, invWNew);
        postParams.updateW(D);
        postParams.updateFunctions();
    }

    /**
     * Log responsibilities: log rho_nk = logPiTilde_k + 0.5 * logLambdaTilde_k - 0.5 * (v W (x -
     * m)^2 + 1/beta), then each row is normalised so that its exponent sums to 1.
     */
    public DoubleMatrix2D mixGaussBayesInfer() {
        // data log likelihood
        DoubleMatrix2D algt = new DenseDoubleMatrix2D((int) data.size(), numClusters);
        DoubleMatrix2D dataLogLik = new DenseDoubleMatrix2D((int) data.size(), numClusters);
        DoubleMatrix1D m = postParams.m.copy();
        for (int k = 0; k < numClusters; k++) {
            DoubleMatrix1D data_mk = data.copy();
            data_mk.assign(DoubleFunctions.minus(m.get(k)));
            // Example: x = 3, m = 1, W = 0.5, v = 10, beta = 5 gives 2*0.5*2*10 + 0.2 = 20.2.
            DoubleMatrix1D algt1 = data_mk.copy().assign(DoubleFunctions.mult(postParams.W.get(k, 0, 0)));
            algt1.assign(data_mk, DoubleFunctions.mult).assign(DoubleFunctions.mult(postParams.v.get(k))).assign(
                    DoubleFunctions.plus(1/ postParams.beta.get(k)));
            // set the elements vector into a matrix column
            for (int i = 0; i < data.size(); i++) {
                algt.setQuick(i, k, algt1.get(i));
            }
            double logPiLambda = postParams.logPiTilde.get(k) + 0.5 * postParams.logLambdaTilde.get(k);
            // column k = logPiTilde + 0.5 * logLambdaTilde - 0.5 * algt
            dataLogLik.viewColumn(k).assign(logPiLambda).assign(
                    algt.viewColumn(k).assign(DoubleFunctions.mult(0.5)), DoubleFunctions.minus);
        }
        //two-step E step here
        DoubleMatrix1D logRespPreNorm = logsumexp(dataLogLik.copy(), 2);
        for (int k = 0; k < numClusters; k++) {
            dataLogLik.viewColumn(k).assign(logRespPreNorm, DoubleFunctions.minus); // this is not exp
        }
        // log responsibilities, also used for the lower bound computation
        return dataLogLik;

    }

    // logsumexp over each row (data point), computed only for axis = 2
    public DoubleMatrix1D logsumexp(DoubleMatrix2D inputLogArray, int axis) {
        // Both outputs are sized from data, so the input must have one row per data point; any
        // axis other than 2 returns all zeros.
        DenseDoubleMatrix1D inputMaxArray = new DenseDoubleMatrix1D((int)data.size());
        DenseDoubleMatrix1D normFactorArray = new DenseDoubleMatrix1D((int)data.size());
        if(axis ==2) {
            for (int n = 0; n < data.size(); n++) {
                // Subtracting the row maximum keeps exp from underflowing: the row [-1000, -1001]
                // becomes [1, e^-1] with a sum of 1.368, giving -1000 + 0.313 = -999.687.
                double[] inputRow = inputLogArray.viewRow(n).getMaxLocation(); // row is by data-points
                inputMaxArray.set(n, inputRow[0]);
                // exp(x-max(x))
                inputLogArray.viewRow(n).assign(DoubleFunctions.minus(inputMaxArray.get(n))).assign(DoubleFunctions.exp);
                double sumRowItems = inputLogArray.viewRow(n).zSum();
                // log(sum(exp(x-max(x))))
                normFactorArray.set(n, inputMaxArray.get(n) + Math.log(sumRowItems));
            }
        }
        return normFactorArray;
    }


    public DoubleMatrix1D getData() {
        return data;
    }

    public void setData(DoubleMatrix1D data) {
        this.data = data;
    }

    public int getNumClusters() {
        return numClusters;
    }

    /**
     * priorParams keeps the cluster count it had when init() ran.
     */
    public void setNumClusters(int numClusters) {
        this.numClusters = numClusters;
    }

    /**
     * Fits six clusters to column 0 of the file named by args[0].
     */
    public static void main(String[] args) {

        String datFile = args[0];
        new DataFileReader(datFile).read1ColData(0);

        MixGaussVarBayes1D varBayesFit = new MixGaussVarBayes1D(datFile, 6);
        varBayesFit.init();
        varBayesFit.runVarBayesIteration();

    }

    /**
     * Per-cluster Dirichlet and Gaussian-Wishart parameters (alpha, beta, m, W, invW, v) together
     * with the expectations derived from them, which updateFunctions recomputes.
     */
    class ModelParams {
        DoubleMatrix1D alpha; // decided in init()
        DoubleMatrix1D beta;  // decided in init()
        DoubleMatrix1D m;
        DoubleMatrix3D W;    // Wishart distribution DxD
        DoubleMatrix3D invW;
        DoubleMatrix1D v;

        int K;
        /**
         * logPiTilde_k = digamma(alpha_k) - digamma(sum alpha); with alpha = [1, 1] each entry is
         * -1.
         */
        DoubleMatrix1D logPiTilde; // obtained from alpha
        int N;
        int D; // number of dimensions/features
        DoubleMatrix1D lnDetW;
        /**
         * logLambdaTilde_k = sum_i digamma((v - i)/2) + D ln 2 + ln det W_k; for D = 1 this is
         * digamma(v/2) + ln 2 + ln W.
         */
        DoubleMatrix1D logLambdaTilde;
        DoubleMatrix1D logWishartConst;
        DoubleMatrix1D entropy;  // dimension 0 ~ K-1
        /**
         * Log normaliser of the Dirichlet: logGamma(sum alpha) minus the elementwise
         * GammaLnFunction values of alpha.
         */
        double logDirConst = 0;

        public ModelParams() {
        }

        public void init(int N, int D, int K) {

            this.K = K;
            this.D = D;
            this.N = N; // set from number of data points and clusters when created

            // Prior defaults: a weak Dirichlet (0.001), beta = 1, zero means, W = 200 on the
            // diagonal with invW = 1/200, and v = 20.
            this.alpha = new DenseDoubleMatrix1D(K).assign(.001);
            this.beta = new DenseDoubleMatrix1D(K).assign(1.0);
            this.m = new DenseDoubleMatrix1D(K);    // cluster centres, zero initialized
            this.W = new DenseDoubleMatrix3D(K, D, D); // {200 * eye(DxD)} covarianceMatrix^{-1}
            this.invW = new DenseDoubleMatrix3D(K, D, D);
            for (int i = 0; i < K; i++) {
                for (int j = 0; j < D; j++) {
                    for (int k = 0; k < D; k++) {
                        if (j == k) {
                            this.W.setQuick(i, j, k, 200);
                            this.invW.setQuick(i, j, k, 1/200d);
                        }
                    }
                }
            }


            this.v = new DenseDoubleMatrix1D(K).assign(20); // {20} number_of_samples_per_cluster

            this.logPiTilde = new DenseDoubleMatrix1D(K);
            this.entropy = new DenseDoubleMatrix1D(K);
            this.logWishartConst = new DenseDoubleMatrix1D(K);
            this.logLambdaTilde = new DenseDoubleMatrix1D(K);
            this.lnDetW = new DenseDoubleMatrix1D(K);
        }

        public void updateParams(DoubleMatrix1D alphaNew, DoubleMatrix1D betaNew, DoubleMatrix1D mNew, DoubleMatrix1D vNew, DoubleMatrix3D WNew, DoubleMatrix3D invWNew) {
            this.alpha = alphaNew;
            this.beta = betaNew;
            this.m = mNew;
            this.v = vNew;
            this.invW = invWNew;
            this.W = WNew;
            updateW(1);
            updateFunctions();
        }

        /**
         * Must follow any change to alpha, v or W, since logPiTilde, logLambdaTilde, the
         * normalisers and the entropy are all derived from them.
         */
        public void updateFunctions() {
            double digammaAlphaSum = Gamma.digamma(this.alpha.zSum());
            DoubleMatrix1D logAlphaSum = this.alpha.copy();
            this.logDirConst = Gamma.logGamma(this.alpha.zSum()) - logAlphaSum.assign(new GammaLnFunction()).zSum();

            // update the functions
            for (int k = 0; k < K; k++) {
                DoubleMatrix2D algt1 = this.W.viewSlice(k);
                this.logPiTilde.set(k, Gamma.digamma(this.alpha.get(k)) - digammaAlphaSum);
                double ldetWi = Math.log(algD.det(algt1));
                this.lnDetW.setQuick(k, ldetWi);

                DenseDoubleMatrix1D digamVal = new DenseDoubleMatrix1D(this.D);
                DenseDoubleMatrix1D tempA = new DenseDoubleMatrix1D(this.D);
                for (int i = 0; i < this.D; i++) {
                    digamVal.set(i, Gamma.digamma(0.5 * (this.v.get(k) - i)));
                    tempA.set(i, this.v.get(k)/2 - 0.5 * i);
                }
                tempA.assign(new GammaLnFunction());
                double tempB = digamVal.zSum() + this.D * Math.log(2) + ldetWi;
                this.logLambdaTilde.set(k, tempB);
                // Wishart log normaliser: -(v/2) ln det W - (vD/2) ln 2 - D(D-1)/4 ln π minus the
                // summed GammaLnFunction values of v/2 - i/2.
                double tempC = -(this.v.get(k) / 2) * ldetWi - this.v.get(k) * this.D / 2 * Math.log(2) - (this.D * (this.D - 1) / 4.0) * Math.log(Math.PI) - tempA.zSum();
                this.logWishartConst.set(k, tempC);
                // Wishart entropy: -logB - (v - D - 1)/2 * logLambdaTilde + vD/2.
                double tempD = -tempC - (this.v.get(k) - this.D - 1) / 2 * this.logLambdaTilde.get(k) + this.v.get(k) * this.D / 2;
                this.entropy.set(k, tempD);
            }
        }

        /**
         * Fills the all-zero side of the W/invW pair with the reciprocal of the other, only at
         * entry [k][0][0]; scheme is not read.
         */
        public void updateW(int scheme) {
            if (W.zSum() == 0) {
                for (int k = 0; k < K; k++) {
                    double invWTemp = this.invW.get(k, 0, 0);
                    this.W.setQuick(k, 0, 0, 1 / invWTemp); // scheme = 1, assuming independence btw variables
                }
            } else {
                if (this.invW.zSum() == 0) {
                    for (int k = 0; k < K; k++) {
                        double WTemp = this.W.get(k, 0, 0);
                        this.invW.setQuick(k, 0, 0, 1 / WTemp);
                    }
                }
            }
        }
    }
}
