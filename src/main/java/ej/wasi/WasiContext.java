package ej.wasi;

import ej.annotation.Nullable;
import ej.bon.Constants;
import ej.wasi.io.WasiIO;
import ej.wasi.io.file.WasiDir;
import ej.wasi.io.file.WasiDirImpl;
import ej.wasi.io.file.WasiDirStub;
import ej.wasi.ssl.WasiSSL;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLContext;

/**
 * Per-instance tables of IO ids, preopened directories, environment, randomness and SSL handles.
 * Each list is locked on itself when read or written by id.
 */
class WasiContext implements WasiSSLRegistry {

	private static final String[] PREOPEN_ALL_DIRECTORIES = { "/" };

	/**
	 * IO objects are those identified by the resource file descriptor ids 0, 1, 2, ...
	 */
	private final List<WasiIO> wasiIOs;

	private final List<WasiDir> preopens;

	private @Nullable String[] environment;

	private final Random random;

	/**
	 * SSL contexts are those identified by the context handles 1, 2, 3, ...
	 */
	private final List<SSLContext> sslContexts;

	/**
	 * SSL connections are those identified by the connection handles 1, 2, 3, ...
	 */
	private final List<WasiSSL> sslConnections;

	WasiContext() throws IOException {
		this(PREOPEN_ALL_DIRECTORIES);
	}

	/**
	 * A null array, or a null entry in it, preopens nothing for that slot.
	 */
	WasiContext(@Nullable String[] preopenedDirs) throws IOException {
		wasiIOs = new ArrayList<>();
		preopens = new ArrayList<>();
		random = new SecureRandom();

		// Index 0 of both SSL lists holds null, so handle 0 looks up as null and real handles
		// start at 1.
		sslContexts = new ArrayList<>();
		sslConnections = new ArrayList<>();

		// Reserve index 0 of the SSL lists
		sslContexts.add(null);
		sslConnections.add(null);

		// stdin
		wasiIOs.add(Wasi.STDIN_FILENO, new WasiIO() {

			// Closing the stdin placeholder releases nothing.
			@Override
			public void close() throws IOException {
				// Do nothing.
			}

			@Override
			public FileType getType() {
				return FileType.CHARACTER_DEVICE;
			}

		});
		// stdout
		wasiIOs.add(Wasi.STDOUT_FILENO, new Wasi.StdOut(false));

		// stderr
		wasiIOs.add(Wasi.STDERR_FILENO, new Wasi.StdOut(true));

		// Ids 0 to 2 are filled first so preopened directories are registered after the standard
		// streams.
		if (preopenedDirs != null) {
			for (String dirname : preopenedDirs) {
				if (dirname != null) {
					final WasiDir preopened;
					// When ej.wasi.fs.enabled is false a WasiDirStub takes the slot, so preopen
					// ids do not depend on the flag.
					if (Constants.getBoolean("ej.wasi.fs.enabled")) {
						preopened = new WasiDirImpl(dirname);
					} else {
						preopened = new WasiDirStub(dirname);
					}
					registerIO(preopened);
					preopens.add(preopened);
				}
			}
		}
	}

	@Nullable
	String[] getEnvironment() {
		return this.environment;
	}

	void setEnvironment(@Nullable String[] environment) {
		this.environment = environment;
	}

	Random getRandom() {
		return this.random;
	}

	/* IO handling methods */

	/**
	 * Gets the WASI IO with the given ID.
	 *
	 * @param id The WASI object ID.
	 *
	 * @return WASI IO or <code>null</code> if ID is not a valid Id.
	 */
	@Override
	@Nullable
	public WasiIO getIO(int id) {
		// Negative or past-end ids give null instead of throwing.
		try {
			synchronized (wasiIOs) {
				return wasiIOs.get(id);
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public int registerIO(WasiIO wio) {
		return WasiUtils.register(wio, wasiIOs, 0);
	}

	/**
	 * Replaces an existing entry; set throws IndexOutOfBoundsException if the id is not already in
	 * the list.
	 */
	void registerIOAt(int id, WasiIO wio) {
		synchronized (wasiIOs) {
			wasiIOs.set(id, wio);
		}
	}

	void unregisterIO(int id) {
		WasiUtils.unregister(id, this.wasiIOs);
	}

	/* SSL handling methods */

	/**
	 * Registers an SSL Context.
	 *
	 * @param ctx The SSL context object.
	 * @return Context object handle.
	 */
	@Override
	public int registerSSLContext(SSLContext ctx) {
		// indexOf compares with equals, so a context registered twice keeps its first handle; a
		// null ctx matches reserved slot 0 and returns 0.
		int handle = sslContexts.indexOf(ctx);
		if (handle < 0) {
			// Context not register, then add it in the list.
			handle = WasiUtils.register(ctx, sslContexts, 1);
		}
		return handle;
	}

	/**
	 * Gets the SSL context with the given ID.
	 *
	 * @param id The WASI object ID.
	 *
	 * @return SSL context or <code>null</code> if ID is not a valid Id.
	 */
	@Override
	@Nullable
	public SSLContext getSSLContext(int id) {
		try {
			synchronized (sslContexts) {
				return sslContexts.get(id);
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Unregister an SSL Context.
	 *
	 * @param id The SSLContext object ID.
	 */
	@Override
	public void unregisterSSLContext(int id) {
		WasiUtils.unregister(id, this.sslContexts);
	}

	/**
	 * Registers an SSL connection.
	 *
	 * @param ssl The SSL connection.
	 * @return SSL connection handle.
	 */
	@Override
	public int registerSSL(WasiSSL ssl) {
		// Unlike registerSSLContext, no lookup of an existing handle is done first.
		return WasiUtils.register(ssl, sslConnections, 1);
	}

	/**
	 * Gets the SSL connection with the given ID.
	 *
	 * @param id The WASI object ID.
	 *
	 * @return SSL connection or <code>null</code> if ID is not a valid Id.
	 */
	@Override
	@Nullable
	public WasiSSL getSSL(int id) {
		try {
			synchronized (sslConnections) {
				return sslConnections.get(id);
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Unregister an SSL connection.
	 *
	 * @param id The WASI SSL connection ID.
	 */
	@Override
	public void unregisterSSL(int id) {
		WasiUtils.unregister(id, this.sslConnections);
	}

	/**
	 * Matched with equals against the directories created in the constructor.
	 */
	boolean isPreopened(WasiIO wio) {
		return preopens.contains(wio);
	}

}
