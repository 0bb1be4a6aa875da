// Stand-in for the host platform's SSL error texts, holding only the two timeout codes that
// WasiSSL compares with.
package com.is2t.support.net.ssl;

import ej.error.Message;

import java.util.HashMap;
import java.util.Map;

public class SSLErrorMessages extends Message {

	private static final SSLErrorMessages INSTANCE = new SSLErrorMessages();

	private SSLErrorMessages() {
		super(texts());
	}

	private static Map<Integer, String> texts() {
		Map<Integer, String> texts = new HashMap<>();
		texts.put(Integer.valueOf(-3), "SSL operation timed out");
		texts.put(Integer.valueOf(-18), "Network operation timed out");
		return texts;
	}

	public static SSLErrorMessages getInstance() {
		return INSTANCE;
	}
}
