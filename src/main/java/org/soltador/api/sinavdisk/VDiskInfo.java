package org.soltador.api.sinavdisk;

/**
 * Lets listDir callers tell files from directories before casting.
 */
public abstract class VDiskInfo {

    public abstract boolean isDir();


}
