/*
 * Contract for anything that can report its name through getName.
 */
package org.lantetix.ngs.cancer.algorithms.models;

public interface Model {

    public String getName();
}
