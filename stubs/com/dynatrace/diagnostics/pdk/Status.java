// Stand-in for the Dynatrace server's plug-in API: only the members that the action calls.
package com.dynatrace.diagnostics.pdk;

public class Status
{
	public enum StatusCode { Success, ErrorInternalConfigurationProblem, ErrorTargetServiceExecutionFailed }

	private final StatusCode statusCode;

	public Status(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
