/*
 * Entity row for one bookkeeping entry; ac_type starts at 1, so rows without that column keep 1.
 */
package org.soltador.accountrecorder.data;

public class Credit extends Entity {
    public int type;
    public double price;
    public String goods;
    public String category;
    public String date;
    public long credit_timestamp;
    public long timestamp;
    public String address;
    public String memo;
    public int ac_type = 1; // account type
}
