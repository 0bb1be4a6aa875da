/*
 * Maps WASI IO objects to integer descriptor ids for later lookup.
 */
package ej.wasi;

import ej.annotation.Nullable;
import ej.wasi.io.WasiIO;

public interface WasiIORegistry {

	int registerIO(WasiIO wio);

	@Nullable
	WasiIO getIO(int id);
}
