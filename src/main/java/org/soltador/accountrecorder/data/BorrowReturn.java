/*
 * Entity row for a borrow or return record, mapped to columns by field name.
 */
package org.soltador.accountrecorder.data;

public class BorrowReturn extends Entity {
    public long calId;
    public long credit_id;
    public long eventId;
    public String contact;
    public double price;
    public int type;
    public long timestamp;
    public long wakeuptime;
    public long return_date;
}
