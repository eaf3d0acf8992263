/*
 * Fits a mixture model: the states of the hidden multinomial variable are components, and the
 * attribute variables are jointly Gaussian within each state. updateModel loads every instance
 * into rows, seeds responsibilities from far-apart rows, then alternates M- and E-steps until the
 * log-likelihood gain is negligible, keeping weights, means and covariances. getModel and
 * getPosteriorDistribution read those fields, so they need a prior updateModel.
 */
package org.lantetix.ngs.models.dynamic.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.lantetix.ngs.core.entities.DistributionTypeEnum;
import org.lantetix.ngs.core.entities.variables.Variable;
import org.lantetix.ngs.core.entities.variables.Variables;
import org.lantetix.ngs.core.models.DAG;
import org.lantetix.ngs.core.streams.Attributes;
import org.lantetix.ngs.core.streams.DataStream;
import org.lantetix.ngs.core.streams.Instance;

/**
 * A model of the attributes with one hidden multinomial variable, learned by EM. The DAG is built
 * by the subclass's buildDAG on first use, after the subclass fields are set; resetModel drops it
 * and the learned parameters. Attributes linked to each other in the DAG get a full covariance per
 * state, otherwise a variance per attribute and state.
 */
public abstract class Model {
    private final Attributes attributes;
    private final DistributionTypeEnum distType;
    protected Variables variables;
    protected DAG dynamicDAG;
    private List<Variable> atts;
    private Variable hidden;
    private double[] weights;
    private double[][] means;
    private RealMatrix[] covs;
    /**
     * True when any attribute has another attribute as a parent; then each state gets a full
     * covariance matrix, otherwise only the diagonal is filled.
     */
    private boolean full;

    public Model(Attributes attributes) {
        this(attributes, DistributionTypeEnum.NORMAL);
    }

    public Model(Attributes attributes, DistributionTypeEnum distType) {
        this.attributes = attributes;
        this.distType = distType;
    }

    protected abstract void buildDAG();

    protected void resetModel() {
        dynamicDAG = null;
        weights = null;
    }

    public DAG getDAG() {
        // The lazy build lets buildDAG run after subclass constructors set their fields; each
        // rebuild makes new Variable objects, so ones from an earlier DAG no longer match it.
        if (dynamicDAG == null) {
            variables = new Variables(attributes, distType);
            buildDAG();
        }
        return dynamicDAG;
    }

    public void updateModel(DataStream data) {
        DAG dag = getDAG();
        atts = new ArrayList<>();
        for (Variable var : variables.getListOfVariables()) {
            if (var.getDistributionType() == DistributionTypeEnum.MULTINOMIAL)
                hidden = var;
            else
                atts.add(var);
        }
        // getParentSet matches by identity, which holds here because atts come from the same
        // variables list the DAG was built from.
        full = atts.stream().anyMatch(v -> dag.getParentSet(v).getParents().stream().anyMatch(atts::contains));
        List<double[]> rows = new ArrayList<>();
        for (Instance inst : data) {
            double[] x = new double[atts.size()];
            for (int d = 0; d < x.length; d++)
                x[d] = inst.getValue(atts.get(d).getAttribute());
            rows.add(x);
        }
        // With no instances rows.get(0) below throws; hidden must have been found in the variable
        // list or this line throws.
        int n = rows.size(), k = hidden.getNumberOfStates(), dim = atts.size();

        // Start from the nearest of k far-apart rows: the first row, then each time the row
        // farthest from those already chosen.
        double[][] resp = new double[n][k];
        List<double[]> centres = new ArrayList<>(List.of(rows.get(0)));
        // Example with k = 2 and rows (0,0), (1,0), (5,5): the first centre is (0,0), squared
        // distances to it are 0, 1 and 50, so (5,5) becomes the second centre.
        while (centres.size() < k)
            centres.add(rows.stream().max((a, b) -> Double.compare(nearest(a, centres)[1], nearest(b, centres)[1])).get());
        for (int i = 0; i < n; i++)
            resp[i][(int) nearest(rows.get(i), centres)[0]] = 1;

        double last = Double.NEGATIVE_INFINITY;
        for (int iter = 0; iter < 500; iter++) {
            // M-step: weights, means and covariances from the responsibilities.
            weights = new double[k];
            means = new double[k][dim];
            covs = new RealMatrix[k];
            for (int s = 0; s < k; s++) {
                double nk = 0;
                for (int i = 0; i < n; i++) {
                    nk += resp[i][s];
                    for (int d = 0; d < dim; d++)
                        means[s][d] += resp[i][s] * rows.get(i)[d];
                }
                weights[s] = nk / n;
                for (int d = 0; d < dim; d++)
                    means[s][d] /= nk;
                covs[s] = MatrixUtils.createRealMatrix(dim, dim);
                for (int i = 0; i < n; i++)
                    for (int d = 0; d < dim; d++)
                        for (int e = 0; e < dim; e++)
                            if (full || d == e)
                                covs[s].addToEntry(d, e, resp[i][s] * (rows.get(i)[d] - means[s][d]) * (rows.get(i)[e] - means[s][e]) / nk);
                // The 1e-6 ridge keeps each matrix invertible when a state covers one row or a
                // constant attribute, so the LU inverse below can be taken.
                for (int d = 0; d < dim; d++)
                    covs[s].addToEntry(d, d, 1e-6);
            }
            // E-step: responsibilities from the log densities, and the log likelihood.
            RealMatrix[] inv = new RealMatrix[k];
            double[] logNorm = new double[k];
            for (int s = 0; s < k; s++) {
                // One LU decomposition per state gives both the inverse for the quadratic form and
                // the determinant for the normalising term.
                LUDecomposition lu = new LUDecomposition(covs[s]);
                inv[s] = lu.getSolver().getInverse();
                logNorm[s] = Math.log(weights[s]) - 0.5 * (dim * Math.log(2 * Math.PI) + Math.log(lu.getDeterminant()));
            }
            double ll = 0;
            for (int i = 0; i < n; i++) {
                double max = Double.NEGATIVE_INFINITY, sum = 0;
                for (int s = 0; s < k; s++) {
                    double[] diff = new double[dim];
                    for (int d = 0; d < dim; d++)
                        diff[d] = rows.get(i)[d] - means[s][d];
                    resp[i][s] = logNorm[s] - 0.5 * MatrixUtils.createRealVector(diff).dotProduct(inv[s].operate(MatrixUtils.createRealVector(diff)));
                    max = Math.max(max, resp[i][s]);
                }
                // Subtracting the largest log term avoids underflow: logs -1000 and -1001 give
                // weights 1 and 0.368, responsibilities 0.731 and 0.269, and the row adds -1000 +
                // log 1.368 ≈ -999.687 to ll.
                for (int s = 0; s < k; s++)
                    sum += Math.exp(resp[i][s] - max);
                for (int s = 0; s < k; s++)
                    resp[i][s] = Math.exp(resp[i][s] - max) / sum;
                ll += max + Math.log(sum);
            }
            // Stops on a gain below 1e-9 of |ll| or after 500 rounds; the kept parameters are
            // those of the last M-step.
            if (ll - last < 1e-9 * Math.abs(ll))
                break;
            last = ll;
        }
    }

    /** Index of the centre nearest to x and the squared distance to it. */
    private static double[] nearest(double[] x, List<double[]> centres) {
        double[] best = {0, Double.POSITIVE_INFINITY};
        for (int c = 0; c < centres.size(); c++) {
            double dist = 0;
            for (int d = 0; d < x.length; d++)
                dist += (x[d] - centres.get(c)[d]) * (x[d] - centres.get(c)[d]);
            if (dist < best[1])
                best = new double[]{c, dist};
        }
        return best;
    }

    /** The learned weight, means and (co)variances of each state of the hidden variable. */
    public String getModel() {
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < weights.length; s++) {
            sb.append(String.format(Locale.ROOT, "%s = %d: weight %.4f%n", hidden.getName(), s, weights[s]));
            for (int d = 0; d < atts.size(); d++)
                sb.append(String.format(Locale.ROOT, "  %s: mean %.4f, variance %.4f%n", atts.get(d).getName(), means[s][d], covs[s].getEntry(d, d)));
            for (int d = 0; full && d < atts.size(); d++)
                for (int e = d + 1; e < atts.size(); e++)
                    sb.append(String.format(Locale.ROOT, "  covariance %s %s: %.4f%n", atts.get(d).getName(), atts.get(e).getName(), covs[s].getEntry(d, e)));
        }
        return sb.toString();
    }

    /** The learned state weights of the hidden variable of that name. */
    public String getPosteriorDistribution(String varName) {
        if (!hidden.getName().equals(varName))
            throw new IllegalArgumentException("No hidden variable " + varName);
        // Weights are rounded to four decimals, so 0.123456 prints as 0.1235.
        return "Multinomial " + Arrays.toString(Arrays.stream(weights).map(w -> Math.round(w * 1e4) / 1e4).toArray());
    }
}
