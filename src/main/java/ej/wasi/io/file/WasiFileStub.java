/*
 * Supplies a WasiFile with nothing behind it; getType, lastModified and length are the only
 * methods that return normally.
 */
package ej.wasi.io.file;

import ej.wasi.FileType;
import ej.wasi.WasiIOException;

import java.io.IOException;

/**
 * Placeholder file. Every I/O call throws IOException, and path operations throw
 * WasiIOException(ERRNO_IO). Metadata reports 0, and the type is still REGULAR_FILE.
 */
public class WasiFileStub implements WasiFile {

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException();
    }

    @Override
    public int available() throws IOException {
        throw new IOException();
    }

    @Override
    public void setNonBlocking(boolean on) throws IOException {
        // Even switching the blocking mode fails, so code that sets a mode before doing any I/O
        // gets its IOException at that point.
        throw new IOException();
    }

    @Override
    public FileType getType() {
        // The type is reported as a regular file even though no file backs it.
        return FileType.REGULAR_FILE;
    }

    @Override
    public void close() throws IOException {
        // close throws as well, so code that closes every descriptor it holds must tolerate a
        // failure here.
        throw new IOException();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException();
    }

    @Override
    public long seek(long offset, int whence) throws IOException {
        throw new IOException();
    }

    @Override
    public long tell() throws IOException {
        throw new IOException();
    }

    @Override
    public void wasiSetLength(long length) throws IOException {
        throw new IOException();
    }

    @Override
    public long lastModified() {
        // Both the timestamp here and the size below are reported as 0.
        return 0;
    }

    @Override
    public long length() {
        return 0;
    }

    @Override
    public String getCanonicalPath() throws WasiIOException {
        // Path queries fail with the WASI errno rather than a plain IOException.
        throw new WasiIOException(ERRNO_IO);
    }

    @Override
    public void renameTo(WasiFile newFile) throws WasiIOException {
        throw new WasiIOException(ERRNO_IO);
    }

    @Override
    public void delete() throws WasiIOException {
        throw new WasiIOException(ERRNO_IO);
    }
    
}
