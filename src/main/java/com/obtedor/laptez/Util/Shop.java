/*
 * Plain holder of one seller's id, name, featured flag, and like and product counts.
 */
package com.obtedor.laptez.Util;

/** A seller of the marketplace; featured is 1 for a featured seller, else 0. */
public class Shop {
    public String id;
    public String name;
    public int featured;
    public int likes;
    public int products;
}
