// Stand-in for the host platform's ej.error.Message: a table of error texts by code.
package ej.error;

import java.util.Map;

public class Message {

	private final Map<Integer, String> texts;

	protected Message(Map<Integer, String> texts) {
		this.texts = texts;
	}

	/**
	 * @return the text of the given code in the given table.
	 */
	public static String at(Message messages, int code) {
		String text = messages.texts.get(Integer.valueOf(code));
		return text != null ? text : "Error " + code;
	}
}
