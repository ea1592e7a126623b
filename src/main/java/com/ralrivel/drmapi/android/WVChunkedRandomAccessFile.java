/*
 * Random-access byte source that WVPlayback.play hands to a LocalMediaServer in place of a file
 * path.
 */
package com.ralrivel.drmapi.android;

public interface WVChunkedRandomAccessFile {
    long length();
    int read(byte[] buf);
    void seek(long pos);
}
