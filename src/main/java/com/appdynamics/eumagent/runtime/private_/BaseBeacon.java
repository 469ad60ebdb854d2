/*
 * Serializes a timed event as one JSON object. The constructor stamps the current time through the
 * superclass and gives each instance its own random UUID as event id. Both toJson and writeTo go
 * through writeJson, which writes the common fields, then the subclass's writeFields, then agent
 * info and user data. Subclass fields therefore sit between the timing fields and the agent
 * fields. The public fields background, errorCount and agentInfo must be set before serializing
 * for their keys to appear.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public abstract class BaseBeacon extends Beacon {

	/**
	 * Set once in the constructor, so writing the same beacon twice repeats its "eid" while two
	 * beacons never share one.
	 */
	private String eventId;
	public final StateTiming start;
	public final StateTiming end;
	public Boolean background;
	public long errorCount;
	public AgentInfo agentInfo;
	public final String type;
	
	/**
	 * With no end timing, "et" and "eut" are left out.
	 */
	public BaseBeacon(String type, StateTiming start) {
		this(type, start, null);
	}
	
	public BaseBeacon(String type, StateTiming start, StateTiming end) {
		super(System.currentTimeMillis());
		
		this.type = type;
		this.start = start;
		this.end = end;

		eventId = UUID.randomUUID().toString();
	}

	@Override
	public final String toJson() {
		// The whole object is built in memory and returned as one string.
		StringWriter writer = new StringWriter();
		writeTo(writer);
		return writer.toString();
	}
	
	@Override
	public final void writeTo(Writer writer) {
		writeJson(new JsonWriter(writer));
	}

	protected abstract void writeFields(JsonWriter w);
	
	public final void writeJson(JsonWriter w) {
		w.beginObject();
		w.name("type").value(type);
		w.name("ec").value(errorCount);
		w.name("eid").value(eventId);
		
		if (start != null) {
			w.name("st").value(start.timestamp);
			w.name("sut").value(start.uptime);
		}
		
		if (end != null) {
			w.name("et").value(end.timestamp);
			w.name("eut").value(end.uptime);
		}
		
		// A null background means the "bkgd" key is omitted rather than written as false.
		if (background != null) {
			w.name("bkgd").value(background.booleanValue());
		}

		writeFields(w);
		
		if (agentInfo != null) {
			AgentInfo info = agentInfo;
			// The value -1 marks a missing version code, so "avi" is skipped; for example, 42
			// would be written as "avi":42.
			if (info.appVersionCode != -1) {
				w.name("avi").value(info.appVersionCode);
			}
			
			w.name("av").value(info.appVersion)
			 .name("agv").value(info.agentVersion)
			 .name("ab").value(info.agentBuild)
			 .name("dm").value(info.deviceManufacturer)
			 .name("dmo").value(info.deviceModel)
			 .name("ds").value(info.diskSpace)
			 .name("tm").value(info.totalMemory)
			 .name("cf").value(info.cpuFrequency)
			 .name("cc").value(info.cpuCount)
			 .name("osv").value(info.osVersion)
			 .name("ca").value(info.carrier)
			 .name("ct").value(info.connectionType);

			if (info.buildId != null) {
				w.name("bid").value(info.buildId);
			}

			if (info.userData != null) {
				// Each entry maps a value class to its key/value pairs. For example, a Long.class
				// entry holding count=3 becomes "userdataLong":{"count":3}. An empty map writes no
				// key at all.
				for (Map.Entry<Class,Map<String,Object>> e : info.userData.entrySet()) {
					Class type = e.getKey();
					Map<String,Object> data = e.getValue();
					if (!data.isEmpty()) {
						String typeName = null;
						if (type.equals(String.class)) {
							typeName = "userdata";
						} else if (type.equals(Long.class)) {
							typeName = "userdataLong";
						} else if (type.equals(Boolean.class)) {
							typeName = "userdataBoolean";
						} else if (type.equals(Double.class)) {
							typeName = "userdataDouble";
						} else if (type.equals(Date.class)) {
							typeName = "userdataDateTimestampMs";
						} else {
							// A key class outside these five is logged, and its whole map is
							// skipped.
							Log2.warn("Cannot write userdata type "+type.getSimpleName());
						}

						if (typeName != null) {
							w.name(typeName).beginObject();
							// Each value is dispatched by its own runtime type. A value of any
							// other type is logged and dropped, while the enclosing object is
							// still opened and closed.
							for (Map.Entry<String,Object> de : data.entrySet()) {
								Object v = de.getValue();
								if (v instanceof String) {
									w.name(de.getKey()).value((String)v);
								} else if (v instanceof Long) {
									w.name(de.getKey()).value((Long)v);
								} else if (v instanceof Boolean) {
									w.name(de.getKey()).value(((Boolean)v).booleanValue());
								} else if (v instanceof Double) {
									w.name(de.getKey()).value((Double)v);
								} else {
									Log2.warn("Cannot write userdata value "+v);
								}
							}
							w.endObject();
						}
					}
				}
			}
		}
		
		w.endObject();
	}
}
