// Stand-in for the Dynatrace server's plug-in API: only the members that the action calls.
package com.dynatrace.diagnostics.pdk;

public interface Action
{
	Status setup(ActionEnvironment env) throws Exception;

	Status execute(ActionEnvironment env) throws Exception;

	void teardown(ActionEnvironment env) throws Exception;
}
