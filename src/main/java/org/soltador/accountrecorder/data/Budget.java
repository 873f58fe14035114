package org.soltador.accountrecorder.data;

/**
 * category_name stays "" when no column or key supplies it.
 */
public class Budget extends Entity {
    public int category; // category id
    public String category_name = ""; // category name
    public int ac_type; // account type
    public double amount; // amount
    public int frequency;
}
