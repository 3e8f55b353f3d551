/*
 * Starts StandInServer once for the class on a free loopback port and plays two clients against
 * it. The first calls tcpPlay directly; its recorded game must carry the opponent, rating, map
 * name and a win message from the server, and keep its turn count through save and load. The
 * second fills in the Bot Manager's TCP tab by component order and runs two games with saving on,
 * then checks both printed results and the files tcpGame0 and tcpGame1. Both tests read the static
 * port and map that startServer sets before either test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import syvolia.AIGamePlayer;
import syvolia.Bot;
import syvolia.Fixtures;

/**
 * A bot plays on the stand-in game server through tcpPlay and through the Bot Manager's TCP tab.
 */
public class TcpTest {

	private static int port;
	private static String map;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, so runs never clash over a fixed number, and
		// the socket listens on loopback only.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		map = Fixtures.map(Fixtures.DUEL);
		Thread thread = new Thread() {
			public void run() {
				try {
					StandInServer.serve(server, map, Fixtures.standInBot());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// serve loops on accept and never returns, so running it on a daemon thread keeps it from
		// holding the JVM open after the tests.
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	public void tcpPlayRecordsTheServersGame() throws Exception {
		AIGamePlayer game = new AIGamePlayer();
		int w = game.tcpPlay("localhost", port, "tester", null, new Bot.ProcessBot(Fixtures.standInBot(), false));
		assertTrue(game.winMessage(w), game.winMessage(w).matches(
				"Player [12] wins in \\d+ turns\n\tPlayer 1 Message:You (won|lost|drew) against StandInBot"));
		String name = new File(map).getName();
		// The temporary map file is named with a .txt suffix, so dropping four characters gives
		// the bare name: map123.txt becomes map123.
		assertEquals(name.substring(0, name.length() - 4), game.getMapName());
		assertEquals("StandInBot", game.getPlayerName(1));
		assertTrue(game.getPlayerRating(1).matches("\\d+"));
		assertTrue(game.getTurnsForGame() > 10);
		File file = File.createTempFile("tcp", ".txt");
		file.deleteOnExit();
		game.save(file.getPath());
		AIGamePlayer loaded = new AIGamePlayer();
		loaded.load(file.getPath());
		assertEquals(game.getTurnsForGame(), loaded.getTurnsForGame());
	}

	@Test
	public void tcpTabPlaysRepsAndSavesEach() throws Exception {
		String bot = Fixtures.standInBot();
		Container tcp = (Container) Fixtures.manager(bot).getComponentAt(2);
		List<JTextField> fields = Fixtures.all(tcp, JTextField.class);
		fields.get(0).setText("localhost");
		fields.get(1).setText("tester");
		Fixtures.all(tcp, JSpinner.class).get(0).setValue(port);
		Fixtures.all(tcp, JSpinner.class).get(1).setValue(2);
		Fixtures.all(tcp, JComboBox.class).get(0).setSelectedItem(bot);
		Fixtures.button(tcp, "Save").setSelected(true);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// Saved games are numbered from 0, so with two games tcpGame1 is the last file to appear.
		File last = new File("tcpGame1");
		try {
			Fixtures.button(tcp, "Start").doClick();
			long end = System.currentTimeMillis() + 30000;
			while (!last.exists() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			// the second game is being written
			Thread.sleep(500);
		} finally {
			// Restored in finally, so a failed wait never leaves System.out captured for later
			// tests.
			System.setOut(out);
		}
		// (?s) lets .* cross lines, and {2} asks for exactly two result blocks, one per game.
		assertTrue(printed.toString(), printed.toString().matches(
				"(?s)(.*\nPlayer [12] wins in \\d+ turns\n\tPlayer 1 Message:You \\w+ against StandInBot\n){2}"));
		for (int i = 0; i < 2; i++) {
			File file = new File("tcpGame" + i);
			AIGamePlayer saved = new AIGamePlayer();
			saved.load(file.getPath());
			assertTrue(saved.getTurnsForGame() > 10);
			file.delete();
		}
	}
}
