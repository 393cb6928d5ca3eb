/*
 * Product entry with an id, name, avtar, price, and in-cart and purchased flags.
 */
package com.belmelia.soln.cnzmcq.model;

public class SeriesProductsModel {
    public String id;
    public String name;
    public String avtar;
    public float price;
    public boolean in_cart;
    public boolean purchased;
}
