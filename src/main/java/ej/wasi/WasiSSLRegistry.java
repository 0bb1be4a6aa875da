package ej.wasi;

import ej.annotation.Nullable;
import ej.wasi.ssl.WasiSSL;

import javax.net.ssl.SSLContext;

/**
 * Context handles and connection handles are numbered independently, so the same number can name
 * both a context and a connection. Every implementation must also provide IO registration, since
 * this extends WasiIORegistry.
 */
public interface WasiSSLRegistry extends WasiIORegistry {

	/**
	 * Registers an SSL Context.
	 *
	 * @param ctx The SSL context object.
	 * @return Context object handle.
	 */
	int registerSSLContext(SSLContext ctx);

	/**
	 * Returns an SSL Context.
	 *
	 * @param handle The context object handle originally registered by {@link #registerSSLContext(SSLContext)}.
	 * @return The associated {@link SSLContext} or {@code null}.
	 */
	@Nullable SSLContext getSSLContext(int handle);

	/**
	 * Unregister an SSL context.
	 *
	 * @param handle The context object handle originally registered by {@link #registerSSLContext(SSLContext)}.
	 */
	void unregisterSSLContext(int handle);

	/**
	 * Registers an SSL connection.
	 *
	 * @param ssl The SSL connection.
	 * @return SSL connection handle.
	 */
	int registerSSL(WasiSSL ssl);

	/**
	 * Gets the SSL connection with the given handle.
	 *
	 * @param handle The SSL connection object handle originally registered by {@link #registerSSL(WasiSSL)}.
	 * @return SSL connection or {@code null} if handle is not known.
	 */
	@Nullable WasiSSL getSSL(int handle);

	/**
	 * Unregister an SSL connection.
	 *
	 * @param handle The SSL connection object handle originally registered by {@link #registerSSL(WasiSSL)}.
	 */
	void unregisterSSL(int handle);

}
