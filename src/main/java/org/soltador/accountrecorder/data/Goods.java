package org.soltador.accountrecorder.data;

/**
 * frequency is the usage count, and Entity maps it by name.
 */
public class Goods extends Entity {
    public int category;
    public String category_name;
    public String name;
    public int frequency; //number of times used, used for sort.
}
