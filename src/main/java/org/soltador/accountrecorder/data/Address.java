/*
 * Entity holding coordinates as long values plus address text.
 */
package org.soltador.accountrecorder.data;

public class Address extends Entity {
    public long latitude;
    public long longitude;
    public String address;
}
