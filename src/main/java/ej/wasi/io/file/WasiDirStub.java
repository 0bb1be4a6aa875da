/*
 * Implements WasiDir as a directory that only remembers its name. getDirname returns that name,
 * getType reports a directory and lastModified gives 0. Every wasi call returns ERRNO_IO. The
 * remaining operations, close included, throw an IOException; for delete, openFileOrDir and
 * renameTo it is a WasiIOException carrying ERRNO_IO.
 */
package ej.wasi.io.file;

import ej.wasi.FileType;
import ej.wasi.WasiIOException;
import ej.wasi.WasiIORegistry;
import ej.wasi.io.WasiIO;

import java.io.IOException;

public class WasiDirStub implements WasiDir {

	private final String dir;

	/**
	 * Nothing on disk is checked, so any name is accepted despite the declared IOException.
	 */
	public WasiDirStub(String dir) throws IOException {
		this.dir = dir;
	}

	@Override
	public void close() throws IOException {
		// Closing fails as well, so a close of this handle always surfaces an exception.
		throw new IOException();
	}
	@Override
	public long lastModified() {
		return 0;
	}
	@Override
	public String getCanonicalPath() throws IOException{
		throw new IOException();
	}

	@Override
	public WasiFile openFile(String filename) throws IOException {
		throw new IOException();
	}

	@Override
	public FileType getType() {
		return FileType.DITECTORY;
	}

	@Override
	public String getDirname() {
		return this.dir;
	}

	@Override
	public int wasiReadDir(int bufPtr, int bufLen, long cookie, int resPtr, byte[] memory) {
		return ERRNO_IO;
	}

	@Override
	public int wasiGetPathFileStat(int flags, int pathPtr, int pathLen, int filestatPtr, byte[] memory) {
		return ERRNO_IO;
	}

	@Override
	public int wasiFilestatsSetTimes(int flags, int pathPtr, int pathLen, long accessTime, long modifiedTime,
					  int fstFlags, byte[] memory) {
		return ERRNO_IO;
	}

	@Override
	public int wasiOpenPath(WasiIORegistry registry, int dirflags, int pathPtr, int pathLen, int oflags, int fdPtr, byte[] memory) {
		return ERRNO_IO;
	}

	@Override
	public int wasiCreateDirectory(int pathPtr, int pathLen, byte[] memory) {
		return ERRNO_IO;
	}

	@Override
	public WasiDir openDir(String path) throws IOException {
		throw new IOException();
	}

	@Override
	public void delete() throws WasiIOException {
		throw new WasiIOException(ERRNO_IO);
	}

	@Override
	public WasiIO openFileOrDir(String path) throws IOException {
		throw new WasiIOException(ERRNO_IO);
	}

	@Override
	public void renameTo(WasiDir wasiDir) throws IOException {
		throw new WasiIOException(ERRNO_IO);
	}
}
