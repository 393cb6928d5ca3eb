/*
 * Serializable child row of a name with a given test count and a percentage.
 */
package com.belmelia.soln.cnzmcq.model;

import java.io.Serializable;

public class StatSubjectsChlModel implements Serializable {
    public float  percentage;
    public long    given_test;
    public String  name;
}
