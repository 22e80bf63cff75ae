/*
 * Tests drive PassiveCommandAction through the Server class, which passes it key=value settings
 * and queued incidents, runs setup, execute and teardown, and returns the status code of execute.
 * Local mode is checked by reading back a temporary command file. NSCA mode is checked with a
 * shell script put where send_nsca is expected, which appends its arguments and standard input to
 * a file. The last test covers missing or wrong settings and failures of the target.
 */
package com.dynatrace.plugins.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dynatrace.diagnostics.pdk.Incident;
import com.dynatrace.diagnostics.pdk.Server;
import com.dynatrace.diagnostics.pdk.Status;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PassiveCommandActionTest
{
	/**
	 * Each test gets a fresh folder, so command files and scripts never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the status code is returned; exceptions thrown by setup, execute or teardown propagate,
	 * which the assertThrows check relies on.
	 */
	private static Status.StatusCode run(Server server) throws Exception {
		return server.run(new PassiveCommandAction()).getStatusCode();
	}

	@Test
	public void localModeAppendsOneCommandAnIncident() throws Exception {
		File commandFile = tmp.newFile();
		// The existing line shows that the action appends to the command file rather than
		// overwriting it.
		Files.write(commandFile.toPath(), Arrays.asList("earlier line"));
		Server server = new Server("accessMode=Local", "host=web01", "commandFile=" + commandFile);
		// The expected lines truncate milliseconds to seconds, so 1700000000123 gives
		// [1700000000]; Error maps to 2 and Warning to 1.
		server.addIncident(new Incident(Incident.Severity.Error, "Rule A", "disk full", 1700000000123L));
		server.addIncident(new Incident(Incident.Severity.Warning, "Rule B", "slow", 1700000005000L));

		assertEquals(Status.StatusCode.Success, run(server));
		assertEquals(Arrays.asList("earlier line",
				"[1700000000] PROCESS_SERVICE_CHECK_RESULT;web01;Rule A;2;disk full",
				"[1700000005] PROCESS_SERVICE_CHECK_RESULT;web01;Rule B;1;slow"),
				Files.readAllLines(commandFile.toPath()));
	}

	@Test
	public void nscaModePipesOneLineAnIncidentToSendNsca() throws Exception {
		// In send_nsca's place: records its arguments and its standard input a while after that input has ended
		File sent = new File(tmp.getRoot(), "sent");
		File sendNsca = tmp.newFile("send_nsca");
		// The script writes only 0.3 s after its input ends, so the file is complete only if the
		// action waits for the process to exit.
		Files.write(sendNsca.toPath(), Arrays.asList("#!/bin/sh", "in=$(cat)", "sleep 0.3", "echo \"$* $in\" >> " + sent));
		sendNsca.setExecutable(true);
		Server server = new Server("accessMode=NSCA", "host=web01", "nagiosHost=127.0.0.1", "nscaBin=" + sendNsca, "send_nsca_cfg=/etc/send_nsca.cfg");
		// Informational maps to 0 and a null severity to 3; the start time does not appear in NSCA
		// lines.
		server.addIncident(new Incident(Incident.Severity.Informational, "Rule C", "fine", 0));
		server.addIncident(new Incident(null, "Rule D", "odd", 0));

		assertEquals(Status.StatusCode.Success, run(server));
		// Port 5667 and the comma delimiter are passed although no setting names them.
		String args = "-H 127.0.0.1 -p 5667 -d , -c /etc/send_nsca.cfg ";
		assertEquals(Arrays.asList(args + "web01,Rule C,0,fine", args + "web01,Rule D,3,odd"), Files.readAllLines(sent.toPath()));

		// send_nsca fails once it has read the incident
		Files.write(sendNsca.toPath(), Arrays.asList("#!/bin/sh", "cat > /dev/null", "exit 2"));
		// The script exits with 2 after reading its input, and this nonzero exit gives a failure
		// status.
		assertEquals(Status.StatusCode.ErrorTargetServiceExecutionFailed, run(server));
	}

	@Test
	public void configurationAndStartErrors() throws Exception {
		Status.StatusCode config = Status.StatusCode.ErrorInternalConfigurationProblem;
		// Host is missing; none of these cases queue incidents, so settings are rejected even with
		// nothing to send.
		assertEquals(config, run(new Server("accessMode=Local", "commandFile=" + tmp.newFile())));
		// The lower-case mode is rejected, so accessMode is matched case-sensitively.
		assertEquals(config, run(new Server("accessMode=local", "host=web01", "commandFile=" + tmp.newFile())));
		assertEquals(config, run(new Server("accessMode=Local", "host=web01")));
		assertEquals(config, run(new Server("accessMode=NSCA", "host=web01", "nscaBin=/bin/true")));
		assertEquals(config, run(new Server("accessMode=NSCA", "host=web01", "nagiosHost=127.0.0.1")));

		Server folder = new Server("accessMode=Local", "host=web01", "commandFile=" + tmp.newFolder());
		// A folder given as the command file makes run throw rather than return a status.
		assertThrows(Exception.class, () -> run(folder));

		Server missingBinary = new Server("accessMode=NSCA", "host=web01", "nagiosHost=127.0.0.1", "nscaBin=" + new File(tmp.getRoot(), "none"));
		missingBinary.addIncident(new Incident(Incident.Severity.Error, "Rule A", "disk full", 0));
		// A send_nsca path that does not exist gives a failure status, not an exception.
		assertEquals(Status.StatusCode.ErrorTargetServiceExecutionFailed, run(missingBinary));
	}
}
