/*
 * Mutable holder for the fields of a collector response, filled in by callers; toString prints all
 * three and quotes both strings.
 */
package com.appdynamics.eumagent.runtime.private_;

public final class CollectorResponse {

	public String command;
	public Long commandUntil;
	public String mobileAgentToken;

	@Override
	public String toString() {
		return "CollectorResponse{" +
					 "command='" + command + '\'' +
					 ", commandUntil=" + commandUntil +
					 ", mobileAgentToken='" + mobileAgentToken + '\'' +
					 '}';
	}
}
