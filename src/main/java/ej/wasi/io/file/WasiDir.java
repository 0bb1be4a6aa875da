/*
 * Declares a directory handle. It offers plain Java calls that open files, subdirectories or
 * either by path and manage the directory itself. Alongside them are wasi-prefixed calls that take
 * pointers into a WASM memory array and return an int status.
 */
package ej.wasi.io.file;

import ej.wasi.WasiConstants;
import ej.wasi.WasiIORegistry;
import ej.wasi.io.WasiIO;

import java.io.IOException;

public interface WasiDir extends WasiIO, WasiConstants{

	long lastModified();
	
	String getCanonicalPath() throws IOException;
	
	WasiFile openFile(String filename) throws IOException;

	WasiDir openDir(String path) throws IOException;

	WasiIO openFileOrDir(String path) throws IOException;
	
	String getDirname();


	/**
	 * In WasiDirImpl, the cookie is the index to resume the listing from.
	 */
	int wasiReadDir(int bufPtr, int bufLen, long cookie, int resPtr, byte[] memory);

	int wasiGetPathFileStat(int flags, int pathPtr, int pathLen, int filestatPtr, byte[] memory);

	int wasiFilestatsSetTimes(int flags, int pathPtr, int pathLen, long accessTime, long modifiedTime, int fstFlags, byte[] memory);
	
	int wasiOpenPath(WasiIORegistry registry, int dirflags, int pathPtr, int pathLen, int oflags, int fdPtr, byte[] memory);

	int wasiCreateDirectory(int pathPtr, int pathLen, byte[] memory);
	
	void delete() throws IOException;
	
	void renameTo(WasiDir newDir) throws IOException;
 
}
