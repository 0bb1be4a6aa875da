/*
 * Implements WasiDir over a java.io.File directory. Each path-taking wasi call first decodes the
 * path bytes from WASM memory with the platform charset and confines the path to this directory
 * with resolve. When the symlink-follow lookup flag is set, it swaps in the canonical file. It
 * then acts on the file system and writes results back into memory, mapping exceptions to errno
 * values. Opened entries become new WasiFileImpl or WasiDirImpl instances, and wasiOpenPath
 * registers them to obtain a descriptor.
 */
package ej.wasi.io.file;

import ej.bon.ByteArray;
import ej.wasi.FileType;
import ej.wasi.WasiIOException;
import ej.wasi.WasiIORegistry;
import ej.wasi.io.WasiIO;

import java.io.File;
import java.io.IOException;

public class WasiDirImpl implements WasiDir {
	
	private final String dir;
	private final File file;
	
	/**
	 * The constructor fails with ERRNO_NOENT or ERRNO_NOTDIR, so every instance starts out naming
	 * an existing directory. The dir string is kept as given.
	 */
	public WasiDirImpl(String dir) throws IOException {
		File file = new File(dir);
		if(!file.exists()) throw new WasiIOException(ERRNO_NOENT);
		if(!file.isDirectory()) throw new WasiIOException(ERRNO_NOTDIR);
		this.file = file;
		this.dir = dir;
	}

	/**
	 * Nothing to release, because the handle holds only a path.
	 */
	@Override
	public void close() throws IOException {
		
	}

	@Override
	public FileType getType() {
		return FileType.DITECTORY;
	}

	@Override
	public String getCanonicalPath() throws IOException{
		return file.getCanonicalPath();
	}
	
	@Override
	public String getDirname() {
		return dir;
	}

	@Override
	public long lastModified() {
		return file.lastModified(); // returns 0L if the file does not exist
	}

	/**
	 * Resolves a path relative to this directory, ensuring it does not leave it.
	 */
	private File resolve(String path) throws IOException {
		// Both paths are made canonical, so '..' segments and symbolic links are resolved before
		// the check. With base /data/app, 'x/../y' gives /data/app/y and passes, while '../etc'
		// gives /data/etc and throws. The returned File keeps the non-canonical path.
		File resolved = new File(dir, path);
		String base = this.file.getCanonicalPath();
		String target = resolved.getCanonicalPath();
		// Appending the separator stops a sibling such as /data/apple from passing as inside
		// /data/app. A base that already ends in the separator, such as a root, is left as is.
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(basePrefix)) {
			throw new WasiIOException(76);
		}
		return resolved;
	}

	@Override
	public WasiIO openFileOrDir(String path) throws IOException {
		File file = resolve(path);
		if(file.isDirectory()){
			String absolutePath = file.getAbsolutePath();
			assert absolutePath != null;
			return new WasiDirImpl(absolutePath);
		} else {
			return new WasiFileImpl(file, false);
		}
	}

	@Override
	public WasiFile openFile(String filename) throws IOException {
		return new WasiFileImpl(resolve(filename),false);
	}

	@Override
	public WasiDir openDir(String path) throws IOException {
		return new WasiDirImpl(resolve(path).getAbsolutePath());
	}
	
	/**
	 * Returns the entries from index from onward, in listFiles order. It returns an empty array
	 * when from is negative or past the end, as for a cookie beyond the listing.
	 */
	public synchronized File[] readDir(int from) {
		File[] contents = this.file.listFiles();
		int len = contents.length;
		if (from < 0 || from >= len) {
			return new File[0]; // nothing to get
		}
		int remainingLen = len - from;
		File[] files = new File[remainingLen];
		System.arraycopy(contents, from, files, 0, remainingLen);
		return files;
	}

	@Override
	public int wasiReadDir(int bufPtr, int bufLen, long cookie, int resPtr, byte[] memory) {

		File[] files = readDir((int) cookie);
		int written = 0;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String filename = file.getName();
			byte[] filenameBytes = filename.getBytes();
			int filenameLength = filenameBytes.length;
			int fileType = file.isDirectory() ? FileType.DITECTORY.ordinal() : FileType.REGULAR_FILE.ordinal();

			String filePath;
			try {
				filePath = file.getCanonicalPath();
			} catch (IOException e) {
				return ERRNO_IO;
			}
			// An entry that does not fit ends the listing with written set to bufLen, so the
			// reported count equals the buffer size. For example, with bufLen 100 and 70 bytes
			// written, an entry needing 40 more gives 110 > 100, so 100 is reported. The entry
			// left out is the one a later call reaches through the previous entry's cookie.
			if (written + DIRENT_SIZE + filenameLength > bufLen) {
				written = bufLen;
				break;
			}

			// write file info; the entry's cookie is where the listing goes on after it
			ByteArray.writeLong(memory, bufPtr + DIRENT_COOKIE_OFFSET, cookie + i + 1);
			// The inode is the hash of the canonical path, so it is the same for every name that
			// resolves to one file.
			ByteArray.writeLong(memory, bufPtr + DIRENT_INODE_OFFSET, filePath.hashCode());
			ByteArray.writeInt(memory, bufPtr + DIRENT_ENTRY_NAME_LENGTH_OFFSET, filenameLength);
			memory[bufPtr + DIRENT_FILE_TYPE_OFFSET] = (byte) fileType;

			bufPtr += DIRENT_SIZE;
			System.arraycopy(filenameBytes, 0, memory, bufPtr, filenameLength);
			written += DIRENT_SIZE + filenameLength;
			bufPtr += filenameLength;
		}

		// write written data
		ByteArray.writeInt(memory, resPtr, written);
		return 0;
	}


	@Override
	public int wasiGetPathFileStat(int flags, int pathPtr, int pathLen, int filestatPtr, byte[] memory) {
		String path;
		try {
			path = new String(memory, pathPtr, pathLen);
		} catch (IndexOutOfBoundsException e) {
			return ERRNO_FAULT;
		}
		File file;
		try {
			file = resolve(path);
		} catch (WasiIOException e) {
			return e.getWasiErrno();
		} catch (IOException e) {
			return ERRNO_IO;
		}

		// follow symbolic links
		if ((flags & LOOKUPFLAGS_SYMLINK_FOLLOW_MASK) != 0) {
			try {
				file = file.getCanonicalFile();
			} catch (IOException e) {
				return ERRNO_IO;
			}
		}

		if (!file.exists()) {
			return ERRNO_NOENT;
		}

		final long lastModifiedTime = file.lastModified() * MILLIS_TO_NANO; // from millis to nanos
		final int fileType;
		final long size;
		if (file.isDirectory()) {
			fileType = FileType.DITECTORY.ordinal();
			size = 0;
		} else {
			fileType = FileType.REGULAR_FILE.ordinal();
			size = file.length();
		}

		try {
			String canonicalPath = file.getCanonicalPath();
			ByteArray.writeLong(memory, filestatPtr + FILESTAT_INODE_OFFSET, canonicalPath.hashCode());
			memory[filestatPtr + FILESTAT_FILETYPE_OFFSET] = (byte) fileType;
			ByteArray.writeLong(memory, filestatPtr + FILESTAT_FILESIZE_OFFSET, size);
			ByteArray.writeLong(memory, filestatPtr + FILESTAT_LAST_MODIFIED_TIME_OFFSET, lastModifiedTime);
			return 0;
		} catch (IndexOutOfBoundsException e) {
			return ERRNO_FAULT;
		} catch (IOException e) {
			return ERRNO_IO;
		}
	}

	@Override
	public int wasiFilestatsSetTimes(int flags, int pathPtr, int pathLen, long accessTime, long modifiedTime, int fstFlags, byte[] memory) {
		String path;
		try {
			path = new String(memory, pathPtr, pathLen);
		} catch (IndexOutOfBoundsException e) {
			return ERRNO_FAULT;
		}

		File file;
		try {
			file = resolve(path);
		} catch (WasiIOException e) {
			return e.getWasiErrno();
		} catch (IOException e) {
			return ERRNO_IO;
		}

		// follow symbolic links
		if ((flags & LOOKUPFLAGS_SYMLINK_FOLLOW_MASK) != 0) {
			try {
				file = file.getCanonicalFile();
			} catch (IOException e) {
				return ERRNO_IO;
			}
		}

		if (!file.exists()) {
			return ERRNO_NOENT;
		}

		// flags
		boolean lastAccessTimeFlag   = 1 == ((fstFlags >> 0) & 0b1);
		boolean lastAccessTimeNowFlag = 1 == ((fstFlags >> 1) & 0b1);
		boolean lastModifiedTimeFlag= 1 == ((fstFlags >> 2) & 0b1);
		boolean lastModifiedTimeNowFlag   = 1 == ((fstFlags >> 3) & 0b1);
		if((lastAccessTimeFlag && lastAccessTimeNowFlag) || (lastModifiedTimeFlag && lastModifiedTimeNowFlag)) { // a time and its "now" flag are exclusive
			return ERRNO_INVAL;
		}

		// Only the modified time is applied, and the later call decides success. When neither
		// modified-time bit is set, success stays false and ERRNO_ACCES is returned.
		boolean success = false;
		if(lastModifiedTimeFlag) {
			success = file.setLastModified(modifiedTime /MILLIS_TO_NANO);
		}
		if (lastModifiedTimeNowFlag) {
			success = file.setLastModified(System.currentTimeMillis());
		}

		if(success) {
			return 0;
		}

		return ERRNO_ACCES;
	}

	@Override
	public int wasiOpenPath(WasiIORegistry registry, int dirflags, int pathPtr, int pathLen, int oflags, int fdPtr, byte[] memory) {
		//char *path, size_t path_len
		
		String path;
		try {
			path = new String(memory, pathPtr, pathLen);
		} catch (IndexOutOfBoundsException e) {
			return ERRNO_FAULT;
		}
		File file;
		try {
			file = resolve(path);
		} catch (WasiIOException e) {
			return e.getWasiErrno();
		} catch (IOException e) {
			return ERRNO_IO;
		}
		// follow symbolic links
		if((dirflags & LOOKUPFLAGS_SYMLINK_FOLLOW_MASK) != 0) {
			try {
				file = file.getCanonicalFile();
			} catch (IOException e) {
				return ERRNO_IO;
			}
		}
		
		boolean createIfNotExist = (oflags & OFLAGS_CREAT_MASK) != 0;
		boolean failIfNotDir = (oflags & OFLAGS_DIRECTORY_MASK) != 0;
		boolean failIfExist = (oflags & OFLAGS_EXCL_MASK) != 0;
		boolean truncate    = (oflags & OFLAGS_TRUNC_MASK) != 0;
		
		WasiIO openedIO;
		boolean exists = file.exists();
		
		// With the directory flag, the create, exclusive and truncate bits are not consulted. A
		// missing path gives ERRNO_NOENT, and an existing non-directory gives ERRNO_NOTDIR from
		// the constructor.
		if(failIfNotDir) {
			if(!exists) {
				return ERRNO_NOENT;
			}
			String absPath = file.getAbsolutePath();
			assert absPath != null;
			try {
				openedIO = new WasiDirImpl(absPath);
			} catch (WasiIOException e) {
				return e.getWasiErrno();
			} catch (IOException e) {
				return ERRNO_NOTDIR;
			}
					
		} else {
			// Without the directory flag, create plus exclusive on an existing path gives
			// ERRNO_EXIST. A missing path without create gives ERRNO_NOENT.
			if(createIfNotExist) {
				if(failIfExist && exists) {
					return ERRNO_EXIST;
				}
			} else {
				if(!exists) {
					return ERRNO_NOENT;
				}
			}
			// An existing directory opens as a directory even without the directory flag, and
			// truncate does not apply to it.
			if(exists && file.isDirectory()){
				String absPath = file.getAbsolutePath();
				assert absPath != null;
				try {
					openedIO = new WasiDirImpl(absPath);
				} catch (WasiIOException e) {
					return e.getWasiErrno();
				} catch (IOException e) {
					return ERRNO_IO;
				}
			} else { // open/create file
				try {
					openedIO = new WasiFileImpl(file, truncate);
				} catch (WasiIOException e) {
					return e.getWasiErrno();
				} catch (IOException e) {
					return ERRNO_IO;
				}
			}
		}

		int openedFd = registry.registerIO(openedIO);
		try {
			ByteArray.writeInt(memory, fdPtr, openedFd);
		} catch (IndexOutOfBoundsException e) {
			return ERRNO_FAULT;
		}

		return 0;
	}

	@Override
	public int wasiCreateDirectory(int pathPtr, int pathLen, byte[] memory) {
		String path;
		try {
			path = new String(memory, pathPtr, pathLen);
		} catch (IndexOutOfBoundsException e) {
			return ERRNO_FAULT;
		}

		File newDir;
		try {
			newDir = resolve(path);
		} catch (WasiIOException e) {
			return e.getWasiErrno();
		} catch (IOException e) {
			return ERRNO_IO;
		}
		
		// mkdir creates a single level, so a path whose parent is missing fails there, as does
		// 'a/b' when 'a' does not exist. That case and any other mkdir failure are reported as
		// ERRNO_NOENT.
		if(newDir.exists()) {
			return ERRNO_EXIST;
		} else if(newDir.mkdir()) {
			return 0;
		}
		
		return ERRNO_NOENT;
	}

	@Override
	public void delete() throws WasiIOException {
		// A directory with entries is refused with ERRNO_NOTEMPTY before deletion is attempted.
		if(file.listFiles().length != 0) {
			throw new WasiIOException(ERRNO_NOTEMPTY);
		}
		if(!file.delete()) {
			throw new WasiIOException(ERRNO_IO);
		}
	}

	@Override
	public void renameTo(WasiDir wasiDir) throws IOException {
		// Only a WasiDirImpl can be a target, and this directory is moved to the target's path.
		// This instance's own file still names the old path afterwards.
		if(!(wasiDir instanceof WasiDirImpl)) {
			throw new WasiIOException(ERRNO_IO);
		}
		if(!this.file.renameTo(((WasiDirImpl)wasiDir).file)) {
			throw new WasiIOException(ERRNO_IO);
		}
	}
}
