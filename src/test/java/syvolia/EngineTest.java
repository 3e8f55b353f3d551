package syvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

/**
 * The rules that every game rests on (runGame), and save, load and seek.
 */
public class EngineTest {

	/** Answers each turn with its next scripted orders and "go"; once they run out it is silent. */
	static class ScriptBot implements Bot {
		final StringWriter state = new StringWriter();
		final LinkedList<String> turns = new LinkedList<String>();

		ScriptBot(String... turns) {
			this.turns.addAll(Arrays.asList(turns));
		}

		public Writer getWriter() {
			return state;
		}

		public Reader getReader() {
			return new Reader() {
				// Once the script runs out, ready stays false, and the game then times the bot
				// out.
				public boolean ready() {
					return !turns.isEmpty();
				}

				public int read(char[] buf, int off, int len) {
					// Each read hands over one whole scripted turn followed by "go".
					String s = turns.remove() + "go\n";
					s.getChars(0, s.length(), buf, off);
					return s.length();
				}

				public void close() {
				}
			};
		}

		public void gameStart() {
		}

		public void gameEnd() {
		}

		public void halt() {
		}

		public String getName() {
			return "script";
		}

		public String getRating() {
			return "";
		}
	}

	private static void assertPlanet(AIGamePlayer game, int id, int owner, int ships) {
		assertEquals("owner of planet " + id, owner, game.getPlanet(id).owner);
		assertEquals("ships of planet " + id, ships, game.getPlanet(id).ships);
	}

	@Test
	public void planetsGrowFleetsFlyAndBattlesResolve() throws Exception {
		// Each line is "P x y owner ships growth"; owner 0 is neutral.
		String map = Fixtures.map("P 0 0 1 20 2", "P 6 0 2 20 2", "P 3 2 0 5 5", "P 0 2 0 4 1",
				"P 6 1 0 4 1");
		AIGamePlayer game = new AIGamePlayer();
		game.setTurnlimit(4);
		ScriptBot one = new ScriptBot("0 2 12\n0 3 4\n", "", "", "");
		ScriptBot two = new ScriptBot("1 2 9\n1 4 7\n", "", "", "");
		int w = game.runGame(map, one, two);
		// at the limit the most ships win: 12 + 3 against 12 + 6
		assertEquals("Player 2 wins in 4 turns", game.winMessage(w));
		game.seek(1);
		// sent 16 of 20, then grew by 2
		assertPlanet(game, 0, 1, 6);
		// distance 1: 7 arrive the same turn against 4 neutral
		assertPlanet(game, 4, 2, 3);
		game.seek(2);
		// 4 against 4: the owner stays, with nothing left
		assertPlanet(game, 3, 0, 0);
		assertPlanet(game, 4, 2, 4);
		game.seek(4);
		// 12 of player 1, 9 of player 2 and 5 neutral: the largest less the second
		assertPlanet(game, 2, 1, 3);
		// each bot is player 1 in its own state: flights of ceil(distance) turns, one flown
		String[] fleets = { "F 1 12 0 2 4 3\n", "F 1 4 0 3 2 1\n", "F 2 9 1 2 4 3\n" };
		// In its own state, player 2 is player 1, so every fleet's owner is swapped.
		String[] seenByTwo = { "F 2 12 0 2 4 3\n", "F 2 4 0 3 2 1\n", "F 1 9 1 2 4 3\n" };
		for (int i = 0; i < fleets.length; i++) {
			assertTrue(one.state.toString().contains(fleets[i]));
			assertTrue(two.state.toString().contains(seenByTwo[i]));
		}
		// Player 2's state also swaps the planet owners and writes the coordinates as decimals.
		assertTrue(two.state.toString().startsWith("P 0.0 0.0 2 20 2\nP 6.0 0.0 1 20 2\n"));
	}

	@Test
	public void anIllegalOrderOrATimeoutRemovesThePlayer() throws Exception {
		String map = Fixtures.map("P 0 0 1 20 2", "P 6 0 2 20 2");
		AIGamePlayer game = new AIGamePlayer();
		game.setTimeLimit(100000000L);
		// player 2 orders ships off player 1's planet
		int w = game.runGame(map, new ScriptBot(""), new ScriptBot("0 1 5\n"));
		assertEquals("Player 1 wins in 1 turns\n\tPlayer 2 Message:Illegal fleet request!",
				game.winMessage(w));
		game.seek(1);
		assertPlanet(game, 0, 1, 22);
		assertPlanet(game, 1, 0, 20);
		// its legal order before the illegal one is dropped too, and the ships stay home
		w = game.runGame(map, new ScriptBot(""), new ScriptBot("1 0 5\n0 1 5\n"));
		assertEquals("Player 1 wins in 1 turns\n\tPlayer 2 Message:Illegal fleet request!",
				game.winMessage(w));
		game.seek(1);
		assertPlanet(game, 1, 0, 20);
		// A bot with no turns is never ready, so it times out on the first turn.
		w = game.runGame(map, new ScriptBot(""), new ScriptBot());
		assertEquals("Player 1 wins in 1 turns\n\tPlayer 2 Message:You have timed out",
				game.winMessage(w));
		// equal ships at the limit, and no message left over from the game before
		game.setTurnlimit(2);
		// a blank line before "go" is no order
		w = game.runGame(map, new ScriptBot("", ""), new ScriptBot("\n", ""));
		assertEquals("Draw between the following players: 1 2", game.winMessage(w));
	}

	private static String describe(AIGamePlayer game) {
		StringBuilder s = new StringBuilder("turn " + game.getTurn() + ":");
		for (Planet p : game.getSharePlanets()) {
			s.append(' ').append(p.toUpdateString());
		}
		for (Fleet f : game.getShareFleets()) {
			s.append(' ').append(f.toSaveGameString());
		}
		return s.toString();
	}

	@Test
	public void aSavedGameLoadsBackTurnByTurn() throws Exception {
		AIGamePlayer game = new AIGamePlayer();
		AIGamePlayer loaded = new AIGamePlayer();
		Runnable none = new Runnable() {
			public void run() {
			}
		};
		// the shared model that describe reads is kept only for listeners
		game.addUpdateCallback(none);
		loaded.addUpdateCallback(none);
		int w = Fixtures.duel(game);
		// Exactly one bit set means one winner and no draw.
		assertEquals(1, Integer.bitCount(w));
		File file = File.createTempFile("game", ".txt");
		file.deleteOnExit();
		game.save(file.getPath());
		loaded.load(file.getPath());
		assertEquals(game.getTurnsForGame(), loaded.getTurnsForGame());
		// Turns run from 0 to T inclusive, so T + 1 states are compared.
		for (int t = 0; t <= game.getTurnsForGame(); t++) {
			game.seek(t);
			loaded.seek(t);
			assertEquals(describe(game), describe(loaded));
		}
	}
}
