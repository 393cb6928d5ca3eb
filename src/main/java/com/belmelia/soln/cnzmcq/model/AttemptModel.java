/*
 * Minimal record of a long id and a name, with no behavior.
 */
package com.belmelia.soln.cnzmcq.model;

public class AttemptModel {

    public long id;
    public String name;
}
