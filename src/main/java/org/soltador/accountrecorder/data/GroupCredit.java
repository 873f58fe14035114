/*
 * Entity row for one person's share; toString joins contact, phone and price with commas, giving
 * the price two decimals.
 */
package org.soltador.accountrecorder.data;

import java.util.Locale;

public class GroupCredit extends Entity {
    public String contact;
    public String phone;
    public double price;
    public int credit_id;

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s,%s,%.2f", contact, phone, price);
    }
}
