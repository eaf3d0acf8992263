/*
 * Entry point that turns the command-line arguments into Params, asks a ParallelizationFactory for
 * the "ABStream" parallelization set up with those params and Params.designBedName, and runs it.
 */
package org.lantetix.ngs.cancer.algorithms.xtended;

import java.io.IOException;

import lombok.NonNull;

import org.lantetix.parallelization.Parallelization;
import org.lantetix.parallelization.ParallelizationFactory;

public class Aahbleza {

	private Parallelization[] parallizations;

	@NonNull
	private Params params;

	public Aahbleza(Params param, Parallelization... parallelizations) {
		parallizations = parallelizations;
		params = param;
	}

	/**
	 * Element zero runs only when the array holds exactly one entry, and an empty array makes that
	 * index throw ArrayIndexOutOfBoundsException.
	 */
	public void Run() {
			// only a single parallelization is run; several are ignored
			if (parallizations.length > 1)
				;
			else
				parallizations[0].Run();
	}

	public static void main(String[] args) throws IOException {
		Params params = new Params(args);
		ParallelizationFactory factory = new ParallelizationFactory("ABStream", Params.designBedName);
		factory.setParams(params);
		new Aahbleza(params, factory.getParallelization("ABStream")).Run();
	}

}
