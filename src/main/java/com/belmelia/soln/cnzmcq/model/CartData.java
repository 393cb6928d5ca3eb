/*
 * Cart summary holding an item count, a list of CartItem lines and float totals.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.ArrayList;

public class CartData {
    public int items;
    public ArrayList<CartItem> cart;
    public float sub_total;
    public float discount;
    public float taxes;
    public float net_amt;

    /**
     * Starts cart as an empty list so callers can add lines without a null check, while the count
     * and totals start at zero.
     */
    public CartData() {
        cart = new ArrayList<>();
    }
}
