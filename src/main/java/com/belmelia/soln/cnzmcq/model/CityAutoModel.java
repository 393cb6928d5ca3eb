/*
 * Id and name pair for a city, with public fields and no logic.
 */
package com.belmelia.soln.cnzmcq.model;

public class CityAutoModel {
    public long id;
    public String name;
}
