package system.language;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/*
 * class to run an external program (the command line depends on the operating system)
 * */
public class ExternalCall {

	private static Logger log = Logger.getLogger(ExternalCall.class);
	private String windowsCmd;
	private String macCmd;
	private String linuxCmd;

	public ExternalCall(String windowsCmd, String macCmd, String linuxCmd){
		this.windowsCmd = windowsCmd;
		this.macCmd = macCmd;
		this.linuxCmd = linuxCmd;
	}

	/**
	 * Runs the command in the working folder and waits for it to end; its output goes to the debug log.
	 * A non-zero exit code throws, so that callers do not read a missing or stale output file.
	 */
	public void exec() throws IOException, InterruptedException {
		String os = System.getProperty("os.name").toLowerCase();
		ProcessBuilder pb;
		if (os.startsWith("windows")) pb = new ProcessBuilder("cmd", "/c", windowsCmd);
		else if (os.startsWith("mac")) pb = new ProcessBuilder("/bin/sh", "-c", macCmd);
		else pb = new ProcessBuilder("/bin/sh", "-c", linuxCmd);
		pb.redirectErrorStream(true);
		log.info("Executing: " + pb.command());
		Process p = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = out.readLine()) != null)
			log.debug(line);
		out.close();
		int code = p.waitFor();
		if (code != 0) throw new IOException("External command " + pb.command() + " ended with exit code " + code);
	}
}
