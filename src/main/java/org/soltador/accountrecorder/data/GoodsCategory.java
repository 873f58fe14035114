package org.soltador.accountrecorder.data;

/**
 * name, type and frequency map by field name through Entity.
 */
public class GoodsCategory extends Entity {
    public String name;
    public int type;
    public int frequency; //number of times used, used for sort.
}
