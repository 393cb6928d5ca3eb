/*
 * Same count and name shape as StatCityModel, kept as its own type.
 */
package com.belmelia.soln.cnzmcq.model;

public class StatCityNewModel {
    public long count;
    public String name;

}
