/*
 * Plain entity with a public title and an integer type, and no behavior of its own.
 */
package org.soltador.accountrecorder.messagecenter;

import org.soltador.accountrecorder.data.Entity;

public class MessageTab extends Entity {
    public String title;
    public int type;
}
