/*
 * Plain mutable holder. price stays a string, and count is filled in for cart rows.
 */
package com.obtedor.laptez.Util;

/** A product of the backend, or a cart row with its count. */
public class Product {
    public String id;
    public String name;
    public String price;
    public String sellerId;
    public String seller;
    public int count;
}
