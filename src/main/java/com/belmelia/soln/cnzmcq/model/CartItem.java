/*
 * One cart line with string id, series and subject plus four float amounts, none of which is
 * computed from the others.
 */
package com.belmelia.soln.cnzmcq.model;

public class CartItem {
    public String id;
    public String series;
    public String subject;
    public float sub_total;
    public float discount;
    public float taxes;
    public float net_amt;


}
