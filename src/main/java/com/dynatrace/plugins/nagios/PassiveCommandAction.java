package com.dynatrace.plugins.nagios;

import com.dynatrace.diagnostics.pdk.Action;
import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.Incident;
import com.dynatrace.diagnostics.pdk.Status;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PassiveCommandAction to send messages to Nagios using a pre-defined command
 */
public class PassiveCommandAction implements Action 
{	
	private static final String ACCESS_MODE_LOCAL = "Local";
	private static final String ACCESS_MODE_NSCA = "NSCA";	
	private static final Logger log = Logger.getLogger(PassiveCommandAction.class.getName());
	
	/**
	 * Plugin setup 
	 * @see com.dynatrace.diagnostics.pdk.Action#setup(com.dynatrace.diagnostics.pdk.ActionEnvironment)
	 * @throws Exception if setup fails
	 */
	public Status setup(ActionEnvironment env) throws Exception {
		return new Status(Status.StatusCode.Success);
	}

	/**
	 * Plugin execute
	 * @see com.dynatrace.diagnostics.pdk.Action#execute(com.dynatrace.diagnostics.pdk.ActionEnvironment)
	 * @throws Exception if the command file cannot be opened
	 */
	public Status execute(ActionEnvironment env) throws Exception 
	{
		String mode = env.getConfigString("accessMode");
		String host = env.getConfigString("host");
		
		if ( host == null )
		{
			log.severe("No host specified to match Nagios' host definition.");
			return new Status(Status.StatusCode.ErrorInternalConfigurationProblem);
		}		
		
		// The comparison is case-sensitive; any other or no mode falls through to a configuration error.
		if ( ACCESS_MODE_LOCAL.equals(mode) )		
			return sendCommandsLocal(env, host);
		else if ( ACCESS_MODE_NSCA.equals(mode) )
			return sendCommandsNSCA(env, host);
		
		return new Status(Status.StatusCode.ErrorInternalConfigurationProblem);
	}

	/*
	 * Send the commands to the local file where Nagios listens
	 */
	protected Status sendCommandsLocal(ActionEnvironment env, String host) throws Exception 
	{
		String strOutputFilename;
		PrintWriter pw = null;
		
		if ( null == (strOutputFilename = env.getConfigString("commandFile")) ) {
			log.severe("No Nagios Command filename specified for logging the incident.");
			return new Status(Status.StatusCode.ErrorInternalConfigurationProblem);
		}

		log.fine("Command file = " + strOutputFilename);
		
		try 
		{
			// Opened in append mode so existing content of the command file is kept, not
			// truncated.
			pw = new PrintWriter( new BufferedOutputStream(new FileOutputStream(strOutputFilename, true)) );
		} 
		catch (Exception e) 
		{
			log.severe("Nagios Command file could not be opened: " + e.getMessage() + ". Please check the plugin's property 'Command file'.");
			throw e;
		}
		
		try {
			for(Incident i : env.getIncidents() )
				logIncident(i, pw, host);
		} finally {
			// Closing flushes the buffered stream; without it the lines may never reach the file.
			// Errors from close are ignored.
			try { pw.close(); } catch (Exception e) { }
		}	

		return new Status(Status.StatusCode.Success);
	}

	/*
	 * Send the commands through the NSCA send binary
	 */
	protected Status sendCommandsNSCA(ActionEnvironment env, String host) throws Exception
	{
        String nagiosHost = env.getConfigString("nagiosHost");
        String nagiosPort = env.getConfigString("nagiosPort");
        String nscaBin = env.getConfigString("nscaBin");
        String sendCfg = env.getConfigString("send_nsca_cfg");
        
        if (nagiosHost == null) {
            log.severe("No Nagios host specified.");
            return new Status(Status.StatusCode.ErrorInternalConfigurationProblem);
        }
                
        if (nagiosPort == null) {
        	log.info("No Nagios port specified, defaulting to 5667.");
        	nagiosPort = "5667";
        }
        
        if (nscaBin == null) {
            log.severe("No NSCA Send binary specified.");
            return new Status(Status.StatusCode.ErrorInternalConfigurationProblem);
        }
        
        StringBuffer cmd = new StringBuffer(nscaBin);
            
        cmd
        	.append(" -H ")
        	.append(nagiosHost)
        	.append(" -p ")
        	.append(nagiosPort)
        	.append(" -d ,");
            
        if (sendCfg != null)
        	cmd
        		.append(" -c ")
        		.append(sendCfg);
	
        try {
	        for(Incident i : env.getIncidents() )
	        	logIncident(i, cmd.toString(), host);
        } catch (Exception e) {
        	// The first failing incident stops the loop, so later incidents in the batch are not
        	// sent.
        	log.severe(e.getMessage());
        	return new Status(Status.StatusCode.ErrorTargetServiceExecutionFailed);
        }
        
        return new Status(Status.StatusCode.Success);
	}
 
	/*
	 * Write the Nagios command
	 */
	protected void logIncident(Incident i, PrintWriter pw, String host) 
	{
		StringBuffer strToWrite = new StringBuffer("[");

		// Logs in the form:
		// [tt] PROCESS_SERVICE_CHECK_RESULT;host;rule_name;severity;message
		strToWrite
			.append(i.getStartTime().getTimestampInMs()/1000)
			.append("] PROCESS_SERVICE_CHECK_RESULT;")
			.append(host)
			.append(";")
			.append(i.getIncidentRule().getName())
			.append(";")
			.append(getNagiosSeverity(i))
			.append(";")
			.append(i.getMessage());
		
		pw.println( strToWrite.toString() );
	}
	
	/*
	 * Pipe the incident to a newly started NSCA send process
	 */
	protected void logIncident(Incident i, String cmd, String host) throws Exception
	{
		StringBuffer toSend = new StringBuffer();
		
		toSend
			.append(host)
			.append(",")
			.append(i.getIncidentRule().getName())
			.append(",")
			.append(getNagiosSeverity(i))
			.append(",")
			.append(i.getMessage())
			.append("\n");
		
		if ( log.isLoggable(Level.INFO) )
			log.info("sending to nsca: " + toSend.toString());
		
		// exec(String) splits the command on whitespace, so a binary or config path containing
		// spaces is broken into separate arguments. One process is started per incident.
		Process p = Runtime.getRuntime().exec(cmd);
		
		if (p != null) {
			// getBytes() encodes with the platform default charset.
			p.getOutputStream().write(toSend.toString().getBytes());
			// Closing flushes and ends send_nsca's input, which it waits for before sending.
			p.getOutputStream().close();
			// Waits for send_nsca, so that processes don't pile up and a failed send is reported.
			if (p.waitFor() != 0)
				throw new Exception("NSCA command '" + cmd + "' exited with code " + p.exitValue());
		} else {
			throw new Exception("Could not start NSCA with command : '" + toSend.toString() + "' returned an error");
		}
	}

	/*
	 * Map the incident severity to the Nagios return code
	 */
	private int getNagiosSeverity(Incident i)
	{
		// Values follow the Nagios plugin return codes: 0 OK, 1 WARNING, 2 CRITICAL; any other
		// severity falls through to 3, UNKNOWN.
		Incident.Severity severity = i.getSeverity();
		if (severity == Incident.Severity.Error)
			return 2;
		if (severity == Incident.Severity.Warning)
			return 1;
		if (severity == Incident.Severity.Informational)
			return 0;
		
		return 3;
	}
	
	/**
	 * Plugin teardown
	 * @see com.dynatrace.diagnostics.pdk.Action#teardown(com.dynatrace.diagnostics.pdk.ActionEnvironment)
	 * @throws Exception on failure 
	 */
	public void teardown(ActionEnvironment env) throws Exception 
	{
	}
	
}
