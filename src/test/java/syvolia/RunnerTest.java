/*
 * Calls AIGamePlayer.main in this JVM and checks what it prints. The cases are a plain match,
 * usage with no arguments, -save with -b first over two maps joined by ':', a missing map or bot
 * program, a kept ProcessBot that must start again, and a draw when both bots time out.
 */
package syvolia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The command-line runner, AIGamePlayer.main, and its error paths.
 */
public class RunnerTest {

	private final String bot = Fixtures.standInBot();
	/**
	 * Each run sets this to the error output of that call only.
	 */
	private String err;

	/** Runs main and returns what it printed to System.out; System.err goes to err. */
	private String run(String... args) {
		PrintStream out = System.out;
		PrintStream error = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			AIGamePlayer.main(args);
		} finally {
			// Both streams are restored in finally, so if main throws, later tests still print
			// normally.
			System.setOut(out);
			System.setErr(error);
		}
		err = errBytes.toString();
		return outBytes.toString();
	}

	@Test
	public void playsTheFirstBotAgainstTheOthersAndCountsItsWins() throws Exception {
		String out = run(Fixtures.map(Fixtures.DUEL), bot, bot);
		// There is one game, the first bot against the second, so its wins are 0 or 1.
		assertTrue(out, out.matches("Player [12] wins in \\d+ turns\tagaist CmdLineBot:.* game:0\n"
				+ "Wins [01] out of 1 in an average of \\d+\\.0 turns\n"));
		run();
		assertTrue(err, err.contains("AIGamePlayer [-t turnLimit] [-o timeout] [-save]"));
	}

	@Test
	public void saveWritesEachGameAndFirstKeepsItsBotRunning() throws Exception {
		String map = Fixtures.map(Fixtures.DUEL);
		String out = run("-save", "-b", "first", "-m", map + ":" + map, bot, bot);
		assertTrue(out, out.matches("(?s)Player . wins .* game:0\nPlayer . wins .* game:1\nWins . out of 2 .*"));
		for (int i = 0; i < 2; i++) {
			File win = new File("Win.game." + i + ".txt");
			File loss = new File("Loss.game." + i + ".txt");
			// The non-short-circuit | runs both deletes, and each game must leave one of the two
			// files.
			assertTrue("game " + i + " saved", win.delete() | loss.delete());
		}
	}

	@Test
	public void aGameThatCannotStartIsReportedAndTheNextPlays() throws Exception {
		String map = Fixtures.map(Fixtures.DUEL);
		// The first of the two maps does not exist: its game is reported as an error, and the
		// second still plays as game 1.
		String out = run("-b", "all", "-m", "no-such-map.txt:" + map, bot, bot);
		assertTrue(out, out.startsWith("Game terminated with an error contition\n\tagaist"));
		assertTrue(out, out.matches("(?s).*\nPlayer . wins .* game:1\nWins . out of 2 .*"));
	}

	@Test
	public void aBotThatCannotRunIsReportedAsSuch() throws Exception {
		String out = run(Fixtures.map(Fixtures.DUEL), "no-such-bot", bot);
		assertTrue(out, out.startsWith("Game terminated with an error contition\n"));
		assertTrue(err, err.contains("Cannot run program \"no-such-bot\""));
		assertFalse(err, err.contains("NullPointerException"));
	}

	@Test
	public void aKeptBotThatHasExitedStartsAgain() throws Exception {
		// true exits at once, so after waitFor returns, the next gameStart must start a new
		// process.
		Bot.ProcessBot kept = new Bot.ProcessBot("true", true);
		kept.gameStart();
		Process first = kept.getProcess();
		first.waitFor();
		// "restart" cannot be written
		kept.gameEnd();
		kept.gameStart();
		assertNotSame(first, kept.getProcess());
		kept.halt();
	}

	@Test
	public void allPlayersOutOnTheSameTurnIsADraw() throws Exception {
		// Neither bot answers within the -o limit, so both are removed on turn 1 and the game is a
		// draw.
		String out = run("-o", "300", Fixtures.map(Fixtures.DUEL), "sleep 30", "sleep 30");
		assertTrue(out, out.startsWith("Draw between the following players: 1 2\n"));
	}
}
