// Stand-in for the Dynatrace server's plug-in API: only the members that the action calls.
package com.dynatrace.diagnostics.pdk;

import java.util.Collection;

public interface ActionEnvironment
{
	/** @return the configured value, or null when the key is not set */
	String getConfigString(String key);

	Collection<Incident> getIncidents();
}
