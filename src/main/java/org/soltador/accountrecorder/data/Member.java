/*
 * Entity describing a person; sex defaults to MAN, and the contact strings start empty rather than
 * null.
 */
package org.soltador.accountrecorder.data;

public class Member extends Entity {
    public static final int MAN = 0;
    public static final int WOMEN = 1;
    public String name;
    public int sex = MAN;
    public String phone = "";
    public String qq = "";
    public String wx = "";
    public String email = "";
    public String memo = "";

}
