/*
 * Credit entry saved for reuse, adding a name and a use count for sorting.
 */
package org.soltador.accountrecorder.data;

/**
 * template data.
 */
public class Template extends Credit {
    public String name;
    public int frequency;  //the times be used, used for sort

    public Template() {

    }

    /**
     * Copies every Credit field, _id included, so the template starts with the source entry's id;
     * name and frequency stay unset.
     */
    public Template(Credit credit) {
        _id = credit._id;
        type = credit.type;
        price = credit.price;
        goods = credit.goods;
        category = credit.category;
        date = credit.date;
        credit_timestamp = credit.credit_timestamp;
        timestamp = credit.timestamp;
        address = credit.address;
        memo = credit.memo;
        ac_type = credit.ac_type;
    }
}
