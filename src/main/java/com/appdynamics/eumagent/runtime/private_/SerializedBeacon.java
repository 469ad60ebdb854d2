/*
 * Beacon whose JSON already exists as text: writeTo appends the contents unchanged and toJson
 * returns them as they are, with no reserialization.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.io.IOException;
import java.io.Writer;

public class SerializedBeacon extends Beacon {

	public final String contents;

	public SerializedBeacon(long time, String contents) {
		super(time);
		this.contents = contents;
	}

	@Override
	public String toString() {
		return "SerializedBeacon{" +
				"contents=" + contents +
				'}';
	}

	/**
	 * Lets callers create instances through an object they hold rather than by calling the
	 * constructor directly.
	 */
	public static class Factory {
		public SerializedBeacon create(long timestamp, String contents) {
			return new SerializedBeacon(timestamp, contents);
		}
	}

	@Override
	public final void writeTo(Writer writer) {
		try {
			// An IOException from the writer is rethrown unchecked.
			writer.append(contents);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public final String toJson() {
		return contents;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
