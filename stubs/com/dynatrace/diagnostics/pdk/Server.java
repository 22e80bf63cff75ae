// Stand-in for the Dynatrace server, the host that loads the plug-in: creates the action by its class
// name, hands it configuration and incidents, calls setup, execute and teardown, prints the status.
package com.dynatrace.diagnostics.pdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Server implements ActionEnvironment
{
	private final Map<String, String> config = new HashMap<String, String>();
	private final List<Incident> incidents = new ArrayList<Incident>();

	/** @param settings the configuration, each as key=value */
	public Server(String... settings) {
		for (String setting : settings) {
			int eq = setting.indexOf('=');
			config.put(setting.substring(0, eq), setting.substring(eq + 1));
		}
	}

	public void addIncident(Incident incident) {
		incidents.add(incident);
	}

	public String getConfigString(String key) {
		return config.get(key);
	}

	public Collection<Incident> getIncidents() {
		return incidents;
	}

	/** Runs the action's lifecycle and returns what execute returned */
	public Status run(Action action) throws Exception {
		action.setup(this);
		try {
			return action.execute(this);
		} finally {
			action.teardown(this);
		}
	}

	/**
	 * Usage: Server ACTION_CLASS [key=value ...] &lt; incidents, one a line: Severity;rule name;message
	 */
	public static void main(String[] args) throws Exception {
		Action action = (Action) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Server server = new Server(Arrays.copyOfRange(args, 1, args.length));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.isEmpty())
				continue;
			String[] fields = line.split(";", 3);
			server.addIncident(new Incident(Incident.Severity.valueOf(fields[0]), fields[1], fields[2], System.currentTimeMillis()));
		}
		System.out.println(server.run(action).getStatusCode());
	}
}
