package com.appdynamics.eumagent.runtime.private_;

public class Breadcrumb extends BaseBeacon {

	public String text;

	protected Breadcrumb() {
		// The type names the beacon for the collector. With no start timing, "st" and "sut" are
		// never written, and toString shows its timestamp as null.
		super("breadcrumb", null);
	}

	@Override
	protected final void writeFields(JsonWriter w) {
		w.name("text").value(text);
	}

	@Override
	public String toString() {
		return "Breadcrumb{" +
					 "timestamp=" + start+
					 ", text='" + text + '\'' +
					 '}';
	}
}
