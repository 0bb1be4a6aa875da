/*
 * Declares one callback that receives an integer thread id and an integer start argument.
 */
package ej.wasi.thread;

public interface WasiThreadModule {

	void wasi_thread_start(int threadId, int startArg);

}
