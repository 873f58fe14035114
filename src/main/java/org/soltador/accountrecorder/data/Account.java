package org.soltador.accountrecorder.data;

/**
 * type holds one of the TYPE_ values, 0 to 5. icon stays -1 unless a column or JSON key supplies a
 * value.
 */
public class Account extends Entity {
    public static final int TYPE_CASH = 0; // 现金
    public static final int TYPE_BANK_CARD = 1; // 银行卡
    public static final int TYPE_CREDIT_CARD = 2; // 信用卡
    public static final int TYPE_VIRTURL = 3; // 网络虚拟账户
    public static final int TYPE_TRAFFIC = 4; // 交通工具卡
    public static final int TYPE_OTHER = 5; // 其他
    public String name; // account name
    public int type;
    public int frequency; // number of times used, used for sort.
    public String number; // account number
    public int icon = -1; // icon
    public double max; // maximum money be born
    public String memo;
}
