/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.private_.JsonWriter (not
 * served by Maven Central). Only the members the beacon classes call.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes JSON objects to a Writer as it goes. Every method returns this writer so calls chain,
 * and a failing Writer ends in an unchecked exception.
 */
public final class JsonWriter {

	private final Writer out;
	/** One entry per open object: true until its first name is written. */
	private final Deque<Boolean> firstInObject = new ArrayDeque<Boolean>();

	public JsonWriter(Writer out) {
		this.out = out;
	}

	public JsonWriter beginObject() {
		write("{");
		firstInObject.push(Boolean.TRUE);
		return this;
	}

	public JsonWriter endObject() {
		firstInObject.pop();
		write("}");
		return this;
	}

	/** Writes the name of the next member of the open object. */
	public JsonWriter name(String name) {
		if (!firstInObject.pop()) {
			write(",");
		}
		firstInObject.push(Boolean.FALSE);
		string(name);
		write(":");
		return this;
	}

	public JsonWriter value(String value) {
		if (value == null) {
			write("null");
		} else {
			string(value);
		}
		return this;
	}

	public JsonWriter value(boolean value) {
		write(String.valueOf(value));
		return this;
	}

	public JsonWriter value(long value) {
		write(String.valueOf(value));
		return this;
	}

	public JsonWriter value(Number value) {
		write(value == null ? "null" : value.toString());
		return this;
	}

	private void string(String s) {
		StringBuilder b = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		write(b.append('"').toString());
	}

	private void write(String s) {
		try {
			out.write(s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
