/*
 * Runs the same k-means scheme on a single series of values and turns the result into per-cluster
 * variances and mixture weights. init sets each starting centre to a random data value plus normal
 * jitter, and it must run before kmeansIteration, which reads muCluster. kmeansIteration assigns
 * each value to its nearest centre and recomputes centres as member means. It stops when the
 * relative change in the mean objective falls below thresh, or after maxIter passes. It then
 * stores each cluster's sample variance in sigma and its share of points in mixWeights, which
 * getSigma3D repackages in a k x 1 x 1 layout.
 */
package org.lantetix.ngs.cancer.algorithms.models;

import cern.colt.list.tdouble.DoubleArrayList;
import cern.colt.list.tint.IntArrayList;
import cern.colt.matrix.AbstractMatrix;
import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix3D;
import cern.jet.math.tdouble.DoubleFunctions;
import cern.jet.random.tdouble.DoubleUniform;
import cern.jet.stat.tdouble.DoubleDescriptive;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.lantetix.ngs.cancer.algorithms.utils.DataFileReader;

public class KMeansFit1D {

	 private int maxIter = 100;
   private double thresh = 0.001;

   private DoubleMatrix1D muCluster;
   private int numClusters = 2;
   private DoubleMatrix1D data;

   private DenseDoubleMatrix1D sigma;
   private DenseDoubleMatrix1D mixWeights;
   /**
    * Per-cluster point counts from the latest assignment pass, later used as unnormalised mixture
    * weights.
    */
   private double []numXc;

	public KMeansFit1D(DoubleMatrix1D data, int numClusters){
		this.data = data;
		this.numClusters = numClusters;
	}


   /*
    * want Data, initial guess for cluster allocations
    */
   public void init() {

     	// Only a dense vector is handled; for any other DoubleMatrix1D, muCluster is left as it
     	// was.
     	if (data instanceof DenseDoubleMatrix1D) {
     		// As in KMeansFit, the starting jitter has 0.01 times the sample variance of the whole series.
     		double sampleVariance = DoubleDescriptive.sampleVariance(new DoubleArrayList(((DenseDoubleMatrix1D)data).toArray()), DoubleDescriptive.mean(new DoubleArrayList(((DenseDoubleMatrix1D)data).toArray())));
	   		NormalDistribution mvn = new NormalDistribution(0.0d, Math.sqrt(0.01 * sampleVariance));

	   		double[] munew =  new double[numClusters];

	   		int n = (int) data.size();

	   		// Uniform integer index in [0, n-1].
	   		DoubleUniform um = new DoubleUniform(0, n-1, 0);

	   		for (int ii = 0; ii < numClusters; ii++) {
	     		double err = mvn.sample();
	     		// The uniform generator has the fixed seed 0, so for a given n the chosen indices
	     		// repeat from run to run.
	     		int jj = um.nextInt();
	     		munew[ii] = ((DenseDoubleMatrix1D)data).get(jj) + err;
	   		}
	   		this.muCluster = new DenseDoubleMatrix1D(munew);
	   	}

   }

   public void  kmeansIteration() {
     DenseDoubleAlgebra alg = new DenseDoubleAlgebra();

     // obj is reset each pass and holds that pass's mean distance.
     double obj=0, objp=Double.POSITIVE_INFINITY;
     int n = (int) data.size();
     double [] munew = muCluster.toArray();

     double [][] clusterMatrix = new double[n][numClusters];

     boolean converged = false;
     int iter = 0;
     while (!converged && iter<maxIter) {
       obj = 0;

       /*
        * distance to the mu's
        */


   	   DoubleMatrix1D muSq = muCluster.copy().assign(DoubleFunctions.square);

   	   DoubleMatrix1D xSq = data.copy().assign(DoubleFunctions.square);

   		 DenseDoubleMatrix2D sqGrid = new DenseDoubleMatrix2D(n, numClusters);

       for (int ii = 0; ii < n; ii++) {
       	for (int jj = 0; jj < numClusters; jj++) {
      			sqGrid.setQuick(ii, jj, xSq.get(ii)+muSq.get(jj));
       	}
   		}

   		// multOuter gives data times (-2 mu) as an n by k matrix, so adding it yields (x - mu)^2,
   		// e.g. x = 5, mu = 2: 25 + 4 - 20 = 9. This assign scales muCluster itself by -2, so muSq
   		// must be taken first; the real centres return only when munew is assigned below.
   		DoubleMatrix2D dotProd = sqGrid.assign(alg.multOuter(data, muCluster.assign(DoubleFunctions.mult(-2)), null), DoubleFunctions.plus);

       double [] muXc = new double[numClusters];
       numXc = new double[numClusters];
       clusterMatrix = new double[n][numClusters];

       for (int ii=0; ii<n; ++ii) {
       	// Nearest centre for each value; clusterMatrix records it as a 0/1 indicator, while muXc
       	// and numXc gather the sums and counts.
       	int xcIndex = (int) dotProd.viewRow(ii).getMinLocation()[1]; // index of minimum value in row
       	double smallk = data.get(ii);

       	muXc[xcIndex]+=smallk;
       	numXc[xcIndex]+=1;
       	clusterMatrix[ii][xcIndex] = 1;

       }

       /*
        * update the cluster means
        */
       for (int ii = 0; ii < numClusters; ++ii) {
       	// A cluster left empty keeps its centre.
       	if (numXc[ii] > 0)
       		munew[ii]=muXc[ii]*1D/numXc[ii];

       }

       ((DenseDoubleMatrix1D)muCluster).assign(munew);

       // As in KMeansFit, row ii of this k by k product holds the summed squared distances from
       // cluster ii's members to every centre, measured against the pre-update centres; each row's
       // minimum is summed and divided by n.
       DoubleMatrix2D objMat = alg.mult(alg.transpose(new DenseDoubleMatrix2D(clusterMatrix))
               , dotProd);

       for (int ii=0; ii<numClusters; ii++) {
		       obj += objMat.viewRow(ii).getMinLocation()[0];
       }
       obj/=n;

       if(iter>0) {
         // Relative change against the mean size of the two objectives, where 1e-20 avoids
         // dividing by zero; objp=10, obj=9.995 gives 0.0005, below 0.001. On the second pass objp
         // is still infinity, so this test yields NaN and fails, and the earliest stop comes after
         // the third pass.
         if(Math.abs(objp-obj)/((Math.abs(obj)+Math.abs(objp)+1e-20)/2d)<thresh) {
           converged=true;
         }
         objp=obj;
       }
       iter++;
     }

     DenseDoubleMatrix2D clusterMat = new DenseDoubleMatrix2D(clusterMatrix);
     this.sigma = new DenseDoubleMatrix1D(numClusters);
     this.mixWeights = new DenseDoubleMatrix1D(numClusters);

     for (int ii = 0; ii < numClusters; ii++) {

       DoubleMatrix1D ci = clusterMat.viewColumn(ii);
       IntArrayList nonZeroIndexClust = new IntArrayList();
       ci.getNonZeros(nonZeroIndexClust, new DoubleArrayList());

       // viewSelection picks cluster ii's members by index; their sample variance, divided by
       // count - 1, becomes that cluster's sigma.
       DoubleMatrix1D subm = data.viewSelection(
            nonZeroIndexClust.partFromTo(0, nonZeroIndexClust.size()-1).elements());
       double sampleVariance = DoubleDescriptive.sampleVariance(new DoubleArrayList(subm.toArray()), DoubleDescriptive.mean(new DoubleArrayList(subm.toArray())));
       this.sigma.setQuick(ii, sampleVariance);
       this.mixWeights.set(ii, this.numXc[ii]);
     }

     // Scales the counts so the weights sum to one, e.g. 30 and 70 become 0.3 and 0.7.
     mixWeights.normalize();
   }

   public AbstractMatrix getMuCluster() {
		return muCluster;
	}


	public void setMuCluster(DoubleMatrix1D muCluster) {
		this.muCluster = muCluster;

	}


	public int getNumClusters() {
		return numClusters;
	}


	public void setNumClusters(int numClusters) {
		this.numClusters = numClusters;
	}


	/**
	 * Copies the variances into a new k x 1 x 1 matrix on each call, matching the per-cluster
	 * covariance layout of KMeansFit's sigma.
	 */
	public DenseDoubleMatrix3D getSigma3D() {
		DenseDoubleMatrix3D sigma3D = new DenseDoubleMatrix3D(numClusters,1, 1);
		for (int ii=0; ii<numClusters; ++ii) {
			sigma3D.setQuick(ii, 0, 0, this.sigma.get(ii));
		}
		return sigma3D;
	}


	public void setSigma(DenseDoubleMatrix1D sigma) {
		this.sigma = sigma;
	}


	public DoubleMatrix1D getNumXc() {
		return new DenseDoubleMatrix1D(numXc);
	}


	public void setNumXc(double[] numXc) {
		this.numXc = numXc;
	}


	/**
	 * Reads the first column of the file named by args[0], fits six clusters and prints the
	 * centres; init has to come before kmeansIteration.
	 */
	public static void main(String[] args) {

   	DataFileReader dfr = new DataFileReader(args[0]);
		double[] data = dfr.read1ColData(0);
		DenseDoubleMatrix1D d = new DenseDoubleMatrix1D(data);
		KMeansFit1D ckm = new KMeansFit1D(d, 6);
   	ckm.init();

   	ckm.kmeansIteration();

   	System.out.println(ckm.getMuCluster());
   }

}
