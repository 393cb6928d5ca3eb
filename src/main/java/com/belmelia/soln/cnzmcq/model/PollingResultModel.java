/*
 * Serializable set of five floats that share their names with PollingModel's option fields.
 */
package com.belmelia.soln.cnzmcq.model;

import java.io.Serializable;

public class PollingResultModel implements Serializable {
    public float op_1;
    public float op_2;
    public float op_3;
    public float op_4;
    public float op_5;
}
