// Stand-in for the host Wasm runtime's module base class: a linear memory, the host's information
// about the module, and cloning for threads. It runs no Wasm code.
package ej.lang;

/**
 * A Wasm module instance as the runtime hands it to host functions.
 */
public class WasmModule implements Cloneable {

	private final byte[] memory;
	private final boolean sharedMemory;
	private Object hostInfo;

	/**
	 * @param memory       the module's linear memory.
	 * @param sharedMemory whether the memory is shared, so that the module can be cloned for a new
	 *                     thread.
	 */
	public WasmModule(byte[] memory, boolean sharedMemory) {
		this.memory = memory;
		this.sharedMemory = sharedMemory;
	}

	public byte[] getMemory() {
		return this.memory;
	}

	public Object getHostInfo() {
		return this.hostInfo;
	}

	public void setHostInfo(Object hostInfo) {
		this.hostInfo = hostInfo;
	}

	/**
	 * Makes a new instance of the module that shares this one's memory and host information.
	 *
	 * @throws CloneNotSupportedException if the module's memory is not shared.
	 */
	@Override
	public WasmModule clone() throws CloneNotSupportedException {
		if (!this.sharedMemory) {
			throw new CloneNotSupportedException();
		}
		return (WasmModule) super.clone();
	}
}
