/*
 * A long count paired with a name, with no logic.
 */
package com.belmelia.soln.cnzmcq.model;

public class StatCityModel {
    public long count;
    public String name;
}
