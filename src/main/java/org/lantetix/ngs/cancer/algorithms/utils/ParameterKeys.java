/*
 * Declares the string keys that name algorithm input parameters; the class holds only constants,
 * so instances carry no state.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

import java.io.Serializable;

public class ParameterKeys implements Serializable {

    /**
     * A fixed serial version keeps serialized forms compatible across builds.
     */
    private static final long serialVersionUID = 8306153937949796969L;

    //ALGORITHM PARAMETER KEYS AND VALUES;
    public static final String SINGLESAMPLE = "Sample";
    public static final String SINGLENORMAL = "Normal";
    public static final String GENOMEREFERENCE = "Genome";
    public static final String DESIGN = "DesignBed";
    public static final String CYTOBAND = "CytoBandFile";

    public static final String FLINKMode = "FLINKMODE";

}
