/*
 * Entity row linking a typed reminder to ref_id over a time span.
 */
package org.soltador.accountrecorder.data;

public class Event extends Entity {
    public int type;
    public long ref_id;
    public long start_time;
    public long end_time;
    public long interval; // reminder interval
}
