/*
 * Hands the tumour and normal vectors of one paired record to a graphical model in a single
 * presentSingle call.
 */
package org.lantetix.ngs.cancer.algorithms.paired.model;

import org.lantetix.ngs.cancer.algorithms.models.GraphicalModel;
import org.lantetix.ngs.cancer.algorithms.paired.PairedRecord;

public class ModelRunner {

	
	
	private GraphicalModel m;
	private PairedRecord lr;
	
	public ModelRunner(GraphicalModel m, PairedRecord lr){
		this.m = m;
		this.lr = lr;
	}
	
	/**
	 * Static, so it works only on its two arguments and not on the fields set by the constructor.
	 */
	public static void run(GraphicalModel m, PairedRecord lr){
		
		// The three tumour vectors (boolean, error, mapping error) come first, then the three
		// normal ones in the same order.
		m.presentSingle(      lr.getTBooleanVector(), 
				                  lr.getTErrorVector(), 
				          lr.getTMappingErrorVector(),
				                  lr.getNBooleanVector(), 
				                  lr.getNErrorVector(), 
				          lr.getNMappingErrorVector());

		
	}
	
}
