/*
 * Contract that turns a stream of interval coverages into normalized ones.
 */
package org.lantetix.ngs.cancer.algorithms;

import java.util.stream.Stream;

public interface Normalizer {
	public Stream<Coverage> Normalize(Stream<Coverage> in);
	
}
