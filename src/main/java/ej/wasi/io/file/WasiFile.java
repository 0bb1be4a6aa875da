/*
 * Declares a file handle that can be read, written, positioned, resized, renamed and deleted, and
 * that reports its length and modification time. SET, CUR and END are whence constants for seek.
 */
package ej.wasi.io.file;

import ej.wasi.WasiConstants;
import ej.wasi.io.ReadableIO;
import ej.wasi.io.WritableIO;

import java.io.IOException;

public interface WasiFile extends ReadableIO, WritableIO, WasiConstants {
	public static final int SET = 0;
	public static final int CUR = 1;
	public static final int END = 2;

	long seek(long offset, int whence) throws IOException;

	long tell() throws IOException;

	void wasiSetLength(long size) throws IOException;

	long lastModified();
	
	long length();
	
	String getCanonicalPath() throws IOException;
	
	void renameTo(WasiFile newFile) throws IOException;
	
	void delete() throws IOException;

}
