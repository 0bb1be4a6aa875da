/*
 * Adapts a java.io File to the WasiFile interface through a single RandomAccessFile opened for
 * reading and writing. Writes, seeks and tells go straight to that handle. Reads go through an
 * InputStream view that reads from the same handle, so reads and writes share one file pointer.
 * setNonBlocking can swap that view for a NonBlockingInputStream wrapper. Metadata, rename and
 * delete act on the File path rather than the open handle. Every method that touches the handle is
 * synchronized on the instance, so only one call moves the shared pointer at a time.
 */
package ej.wasi.io.file;

import ej.annotation.Nullable;
import ej.wasi.FileType;
import ej.wasi.WasiIOException;
import ej.wasi.WasiUtils;
import ej.wasi.io.NonBlockingInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class WasiFileImpl implements WasiFile {

	/**
	 * Whence values for seek: SET counts from offset 0, CUR from the current pointer, and END from
	 * the current file length.
	 */
	public static final int SET = 0;
	public static final int CUR = 1;
	public static final int END = 2;

	private final RandomAccessFile rfile;
	private final File file;


	/**
	 * Current read stream, replaced by setNonBlocking; every variant reads from rfile and so
	 * advances the pointer that write and seek also use.
	 */
	private InputStream in;

	public WasiFileImpl(File file, boolean truncate) throws IOException {
		this.file = file;
		try {
			// Mode "rw" creates the file if it is absent, so FileNotFoundException here means the
			// path cannot be opened at all.
			rfile = new RandomAccessFile(file,"rw");
			if(truncate) {
				try {
				    rfile.setLength(0);
				} catch(IOException e) {
				    // The constructor will not complete, so the handle is closed here before
				    // rethrowing; otherwise the descriptor would stay open with no owner.
				    rfile.close();
				    throw e;
				}
			}
			in = new WasiFileInputStream();
		} catch (FileNotFoundException e) {
			// The open failure is mapped to a WASI errno: ISDIR for a directory, NOENT for
			// anything else.
			if (file.isDirectory()) {
			    throw new WasiIOException(ERRNO_ISDIR);
			}
			throw new WasiIOException(ERRNO_NOENT);
		}

		
	}

	@Override
	public synchronized void close() throws IOException {
		rfile.close();
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
		rfile.write(buffer, offset, length);
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
		return in.read(buffer, offset, length);
	}

	@Override
	public synchronized int available() throws IOException {
		return in.available();
	}

	@Override
	public synchronized long seek(long offset, int whence) throws IOException {
		switch (whence) {
		case CUR:
			// Example: pointer 100 and offset -40 seek to 60; RandomAccessFile.seek throws
			// IOException if the resulting position is negative.
			rfile.seek(WasiUtils.addExact(rfile.getFilePointer(),offset));
			break;
		case SET:
			rfile.seek(offset);
			break;
		case END:
			// Example: length 500 and offset -10 seek to 490; a positive offset may move past the
			// end without growing the file.
			rfile.seek(WasiUtils.addExact(rfile.length(),offset));
			break;
		default:
			// Any whence other than the three constants is rejected.
			throw new IllegalArgumentException();
		}

		// The resulting absolute position is read back from the handle.
		return rfile.getFilePointer();
	}

	@Override
	public synchronized long tell() throws IOException {
		return rfile.getFilePointer();
	}

	/**
	 * Stream view over rfile, so the reads advance the same pointer as write and seek.
	 */
	private class WasiFileInputStream extends InputStream{
		@Override
		public int read() throws IOException {
			return rfile.read();
		}

		@Override
		public int read(@Nullable byte[] b, int off, int len) throws IOException {
			return rfile.read(b,off,len);
		}

		@Override
		public int available() throws IOException {
			// Bytes left from the pointer to the end, e.g. length 500 and pointer 120 give 380,
			// and exactly at the end give 0.
			return (int) (rfile.length() - rfile.getFilePointer());
		}
	}

	@Override
	public FileType getType() {
		return FileType.REGULAR_FILE;
	}

	@Override
	public synchronized void setNonBlocking(boolean nonBlocking) throws IOException {
	    // A new view is built on each call; in non-blocking mode it is wrapped, otherwise it is
	    // used as is.
	    InputStream in = new WasiFileInputStream();
	    if (nonBlocking) {
	        this.in = new NonBlockingInputStream(in);
	    } else {
	        this.in = in;
	    }
	}

	@Override
    public synchronized void wasiSetLength(long length) throws IOException {
		// The file grows by writing explicit zero bytes after setLength. Example: old length 100,
		// new length 2100 → seek to 100, then write 1024 and 976 zeros. The pointer is left at the
		// new end, and its earlier position is lost. When shrinking, only setLength runs, and
		// RandomAccessFile pulls a pointer beyond the new length back to it.
		long oldLen = rfile.length();
		rfile.setLength(length);
		if (oldLen < length) {
		    seek(oldLen, SET);
		    byte[] zeros = new byte[1024];
		    int zeroBytesToWrite = (int)(length - oldLen);
		    while (zeroBytesToWrite > 0) {
		        int written = Math.min(zeros.length, zeroBytesToWrite);
		        write(zeros, 0, written);
		        zeroBytesToWrite -= written;
		    }
		}
	}

	/**
	 * Metadata comes from the path on disk, not from the open handle.
	 */
	@Override
	public long lastModified() {
		return file.lastModified();
	}

	@Override
	public long length() {
		return file.length();
	}

	@Override
	public String getCanonicalPath() throws IOException {
		return file.getCanonicalPath();
	}

	@Override
	public void renameTo(WasiFile newFile) throws WasiIOException {
		// Only a WasiFileImpl target supplies a path to rename to; any other WasiFile, or a failed
		// File.renameTo, gives ERRNO_IO. The file field keeps the old path afterwards.
		if (newFile instanceof WasiFileImpl) {
			if (!file.renameTo(((WasiFileImpl)newFile).file)) {
				throw new WasiIOException(ERRNO_IO);
			}
		} else {
			throw new WasiIOException(ERRNO_IO);
		}
	}

	@Override
	public void delete() throws WasiIOException {
		// File.delete reports failure only as false, and that case is turned into ERRNO_IO.
		if (!file.delete()) {
			throw new WasiIOException(ERRNO_IO);
		}
	}
}
