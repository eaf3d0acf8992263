package org.lantetix.ngs.core.entities;

/**
 * Distribution of a variable: Gaussian for the attributes, multinomial for a hidden variable.
 */
public enum DistributionTypeEnum {
    /**
     * Model treats MULTINOMIAL variables as hidden and NORMAL ones as attributes.
     */
    NORMAL, MULTINOMIAL
}
