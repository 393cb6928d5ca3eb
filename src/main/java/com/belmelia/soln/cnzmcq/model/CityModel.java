/*
 * Same id and name shape as CityAutoModel, kept as a separate type.
 */
package com.belmelia.soln.cnzmcq.model;

public class CityModel {
    public long id;
    public String name;
}
