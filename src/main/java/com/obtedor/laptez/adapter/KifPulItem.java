/*
 * Plain holder; amount and date stay strings until the adapter formats them.
 */
package com.obtedor.laptez.adapter;

/** One wallet entry: what it was for, its amount and its date. */
public class KifPulItem {
    public String title;
    public String amount;
    public String date;
}
