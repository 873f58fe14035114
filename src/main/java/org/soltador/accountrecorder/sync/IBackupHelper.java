/*
 * Contract for a named helper that can be bound, unbound and queried.
 */
package org.soltador.accountrecorder.sync;

public interface IBackupHelper {
    public void bind();

    public void unBind();

    public boolean isBind();

    public String getName();
}
