/*
 * Plain holder for one statistics entry: category, amount, date and type.
 */
package org.soltador.accountrecorder.provider;

/**
 * 统计系列化子项
 *
 */
public class StatisticsItem {
    /**
     * 统计分类
     */
    public String category;
    
    /**
     * 金额
     */
    public double price;
    
    /**
     * 日期
     */
    public String date;
    
    public int type;
}
