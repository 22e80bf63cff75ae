// Stand-in for the Dynatrace server's plug-in API: only the members that the action calls.
package com.dynatrace.diagnostics.pdk;

public class Incident
{
	public enum Severity { Error, Warning, Informational }

	public interface Timestamp { long getTimestampInMs(); }

	public interface IncidentRule { String getName(); }

	private final Severity severity;
	private final String ruleName;
	private final String message;
	private final long startInMs;

	public Incident(Severity severity, String ruleName, String message, long startInMs) {
		this.severity = severity;
		this.ruleName = ruleName;
		this.message = message;
		this.startInMs = startInMs;
	}

	public Severity getSeverity() {
		return severity;
	}

	public IncidentRule getIncidentRule() {
		return () -> ruleName;
	}

	public String getMessage() {
		return message;
	}

	public Timestamp getStartTime() {
		return () -> startInMs;
	}
}
