/*
 * Describes a player program: character streams to talk to it, hooks around each game, a way to
 * stop it, and a name and rating. ProcessBot fills this in with an external process whose standard
 * output is read, whose standard input is written, and whose standard error is copied to
 * System.err. With canRestart set, one process is kept across games and sent a restart line after
 * each game. Otherwise each game launches a new process and the end of a game kills it.
 */
package syvolia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.StringTokenizer;

public interface Bot {

	public Writer getWriter();

	public Reader getReader();

	public void gameStart();
	
	public void gameEnd();
	
	public void halt();
	
	public String getName();
	
	public String getRating();
	
	public static class ProcessBot implements Bot {

		private ProcessBuilder processBuilder;
		private Process process;
		private final boolean canRestart;
		private Conector conectorErr;
		private Reader input;
		private Writer output;
		private boolean halted = true;
		private String cmdLine;

		/**
		 * Splits at whitespace only, so quotes don't group words: java -jar my bot.jar becomes
		 * four arguments.
		 */
		public ProcessBot(String commandLine, boolean canRestart) {
			this.canRestart = canRestart;
			cmdLine = commandLine;
			StringTokenizer tokenizer = new StringTokenizer(commandLine);
			String[] args = new String[tokenizer.countTokens()];
			for (int i = 0; i < args.length; i++) {
				args[i] = tokenizer.nextToken();
			}
			processBuilder = new ProcessBuilder(args);
		}
		
		public ProcessBot(String[] args, boolean canRestart) {
			processBuilder = new ProcessBuilder(args);
			this.canRestart = canRestart;
		}
		
		@Override
		public Writer getWriter() {
			return output;
		}
		@Override
		public Reader getReader() {
			return input;
		}
		@Override
		public void gameStart() {
			// Reuses a running, restartable process. Anything else is halted if present and
			// replaced by a new launch.
			if (!canRestart || process == null || halted) {
				if (process != null) {
					halt();
				} 
			} else {
				return;
			}

			start();

		}
		@Override
		public void gameEnd() {
			if (canRestart && !halted) {
				try {
					output.write("restart\n");
					output.flush();
				} catch (IOException e) {
					e.printStackTrace();
					// The process has gone, so the next game starts a new one.
					halt();
				}
			} else {
				halt();
			}
		}

		@Override
		public void halt() {
			// Nothing to stop if start never ran or it is stopped already.
			if (halted) return;
			process.destroy();
			conectorErr.halt();
			halted = true;
		}

		public Process getProcess() {
			return process;
		}

		/**
		 * If the launch fails a RuntimeException is thrown and halted stays true.
		 */
		private void start() {
			if (!halted) {
				halt();
			}
			try {
				process = processBuilder.start();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			InputStream err = process.getErrorStream();
			conectorErr = new Conector(err, System.err);
			input = new InputStreamReader(process.getInputStream());
			output = new OutputStreamWriter(process.getOutputStream());
			halted = false;
		}

		@Override
		public String getName() {
			return cmdLine;
		}
		@Override
		public String getRating() {
			return "";
		}
		

		@Override
		public String toString() {
			return "CmdLineBot:" + cmdLine;
		}

	}





}
