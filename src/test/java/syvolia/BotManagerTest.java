/*
 * Drives the Bot Manager without a screen. Each test writes .jbotmanager through Fixtures.manager,
 * takes a tab by index, finds its fields, combos, buttons and views by class or text, and sets or
 * clicks them as a user would. Turn labels are read through Fixtures, which paints the view first,
 * and steps that take time are polled with awaitTurnLabel. The tests cover bot command lines
 * edited in one tab and offered in the others, a live Combat game that is stopped and saved,
 * replay navigation by buttons, keys, graph and mouse, a ship graph with a short income history,
 * and the viewer without its frame.
 */
package syvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The Bot Manager's tabs and the game view with its playback, headless, through the panels as
 * BotManager joins them.
 */
public class BotManagerTest {

	private final String bot = Fixtures.standInBot();

	/** A saved game of the stand-in bots. */
	private File savedGame() throws IOException {
		AIGamePlayer game = new AIGamePlayer();
		// Fixtures.duel plays a full game of StandInBot against itself, so the saved file holds
		// many turns.
		Fixtures.duel(game);
		File file = File.createTempFile("replay", ".txt");
		file.deleteOnExit();
		game.save(file.getPath());
		return file;
	}

	@Test
	public void botsTabEditsTheCommandLinesThatEveryTabOffers() throws Exception {
		BotManager manager = Fixtures.manager("first bot");
		// The tests pick tabs by these indices, so this order is what they rely on: 0 Replays, 1
		// Combat, 2 TCP, 4 Bots.
		String[] tabs = { "Replays", "Combat", "TCP", "Human", "Bots" };
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], manager.getTitleAt(i));
		}
		Container bots = (Container) manager.getComponentAt(4);
		JList list = Fixtures.all(bots, JList.class).get(0);
		JTextField field = Fixtures.all(bots, JTextField.class).get(0);
		field.setText("second bot");
		Fixtures.button(bots, "add").doClick();
		field.setText("third bot");
		// Enter in the field adds an entry just as the add button does, and each add clears the
		// field, so there are three entries after first bot.
		field.postActionEvent();
		assertEquals(3, list.getModel().getSize());
		assertEquals("", field.getText());
		for (int tab = 1; tab <= 3; tab++) {
			// Combat and Human have a map selector first
			Container pane = (Container) manager.getComponentAt(tab);
			JComboBox selector = Fixtures.all(pane, JComboBox.class).get(tab == 2 ? 0 : 1);
			assertEquals(3, selector.getItemCount());
			assertEquals("third bot", selector.getItemAt(2));
		}
		// Selecting an entry copies its text into the field; delete removes the selected entry, so
		// third bot moves up to index 1 and the field is cleared.
		list.setSelectedIndex(1);
		assertEquals("second bot", field.getText());
		Fixtures.button(bots, "delete").doClick();
		assertEquals(2, list.getModel().getSize());
		assertEquals("third bot", list.getModel().getElementAt(1));
		assertEquals("", field.getText());
	}

	@Test
	public void combatPlaysLiveStopsAndSaves() throws Exception {
		// a bot that never answers, so that the second game waits for stop
		String silent = "sleep 30";
		Container combat = (Container) Fixtures.manager(bot, silent).getComponentAt(1);
		JComboBox[] combos = Fixtures.all(combat, JComboBox.class).toArray(new JComboBox[0]);
		combos[0].setSelectedItem(Fixtures.map(Fixtures.DUEL));
		combos[1].setSelectedItem(bot);
		combos[2].setSelectedItem(bot);
		GameViewPanel view = Fixtures.all(combat, GameViewPanel.class).get(0);
		Fixtures.button(combat, "start").doClick();
		// While the game runs, the label's total stays 0; it becomes the turn count once the game
		// ends.
		assertTrue("played live", Fixtures.awaitTurnLabel(view, "Turn [1-9]\\d*/0"));
		assertTrue("played to the end", Fixtures.awaitTurnLabel(view, "Turn \\d+/[1-9]\\d*"));
		Thread.sleep(300);
		Fixtures.all(combat, JSpinner.class).get(0).setValue(100000);
		// With the silent bot as player 1, the game stays on turn 1, so stop is the only way it
		// ends.
		combos[1].setSelectedItem(silent);
		Fixtures.button(combat, "start").doClick();
		assertTrue(Fixtures.awaitTurnLabel(view, "Turn 1/0"));
		Thread.sleep(300);
		Fixtures.button(combat, "stop").doClick();
		// After stop, the halted game counts one turn, and the saved file must record the same.
		assertTrue("halted", Fixtures.awaitTurnLabel(view, "Turn 1/1"));
		File file = File.createTempFile("combat", ".txt");
		file.deleteOnExit();
		for (JTextField f : Fixtures.all(combat, JTextField.class)) {
			if (f.getText().equals("saveReplay")) {
				f.setText(file.getPath());
			}
		}
		Fixtures.button(combat, "save").doClick();
		AIGamePlayer saved = new AIGamePlayer();
		saved.load(file.getPath());
		assertEquals(1, saved.getTurnsForGame());
	}

	@Test
	public void aReplayPickedInTheReplaysTabPlaysBack() throws Exception {
		File game = savedGame();
		Container replays = (Container) Fixtures.manager().getComponentAt(0);
		JFileChooser chooser = Fixtures.all(replays, JFileChooser.class).get(0);
		chooser.setCurrentDirectory(game.getParentFile());
		chooser.setSelectedFile(game);
		// Approving the selection loads the game into the view at turn 0.
		chooser.approveSelection();
		GameViewPanel view = Fixtures.all(replays, GameViewPanel.class).get(0);
		String label = Fixtures.turnLabel(view);
		assertTrue(label, label.matches("Turn 0/[1-9]\\d*"));
		// The last turn is taken from the label: Turn 0/57 gives 57.
		int last = Integer.parseInt(label.substring(label.indexOf('/') + 1));
		String of = "/" + last;

		// Step forward one turn, jump to the end, step back one turn, then jump to the start.
		Fixtures.button(replays, ">|").doClick();
		assertEquals("Turn 1" + of, Fixtures.turnLabel(view));
		Fixtures.button(replays, ">>|").doClick();
		assertEquals("Turn " + last + of, Fixtures.turnLabel(view));
		Fixtures.button(replays, "|<").doClick();
		assertEquals("Turn " + (last - 1) + of, Fixtures.turnLabel(view));
		Fixtures.button(replays, "|<<").doClick();
		assertEquals("Turn 0" + of, Fixtures.turnLabel(view));
		Fixtures.key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		Fixtures.key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		// From turn 0, Down and then Right land on turn 11; Up and then Left below return to 0.
		assertEquals("Turn 11" + of, Fixtures.turnLabel(view));
		Fixtures.key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		Fixtures.key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		assertEquals("Turn 0" + of, Fixtures.turnLabel(view));
		ShipGraph graph = Fixtures.all(replays, ShipGraph.class).get(0);
		graph.setSize(200, 100);
		Fixtures.press(graph, 100, 50);
		// A press at x 100 of the 200-wide graph seeks to half the game, rounded: with 57 turns,
		// 28.5 rounds to 29.
		assertEquals("Turn " + Math.round(last / 2d) + of, Fixtures.turnLabel(view));

		// the planet under the mouse is outlined
		int[] at = Fixtures.pointOf(view, 0);
		// No pixel is exactly magenta until a planet is pressed.
		assertEquals(0, magenta(Fixtures.paint(view)));
		Fixtures.press(view, at[0], at[1]);
		assertTrue(magenta(Fixtures.paint(view)) > 0);
		Fixtures.all(replays, JSlider.class).get(0).setValue(500);
		// A slider value of 500 reads back as a planet scale of 50.
		assertEquals(50d, view.getPlanetScale(), 0d);

		Fixtures.button(replays, ">>").doClick();
		Fixtures.button(replays, ">>").doClick();
		Fixtures.button(replays, ">").doClick();
		// After two >> clicks, > starts playback, which must reach the last turn within 20 s.
		assertTrue("plays", Fixtures.awaitTurnLabel(view, "Turn " + last + of));
	}

	@Test
	public void theShipGraphPaintsWhileTheIncomeHistoryLagsATurn() throws Exception {
		// as between the two copies of a turn's histories that the game thread shares
		AIGamePlayer game = new AIGamePlayer() {
			@Override
			public List<Integer> getShareIncomeHistory() {
				List<Integer> income = super.getShareIncomeHistory();
				// Drops the last getBotCount() + 1 entries, which is three entries with two bots.
				return income.subList(0, income.size() - 1 - getBotCount());
			}
		};
		ShipGraph graph = new ShipGraph(game);
		game.load(savedGame().getPath());
		game.seek(2);
		graph.setSize(200, 100);
		// The test passes as long as painting at turn 2 throws nothing.
		graph.paint(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	/**
	 * Counts only pixels whose RGB equals Color.MAGENTA exactly.
	 */
	private static int magenta(BufferedImage image) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getRGB(x, y) == Color.MAGENTA.getRGB()) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void standaloneViewerPlaysSavesAndPlaysBack() throws Exception {
		// GameViewPanel.main without its frame
		AIGamePlayer player = new AIGamePlayer();
		GameViewPanel view = new GameViewPanel(player);
		view.createDefaultPanel();
		int w = Fixtures.duel(player);
		assertTrue(player.winMessage(w).matches("Player [12] wins in \\d+ turns"));
		player.save("saveGame");
		// A finished game leaves the view on its last turn, shown as T/T.
		String end = "Turn " + player.getTurnsForGame() + "/" + player.getTurnsForGame();
		assertEquals(end, Fixtures.turnLabel(view));
		view.play();
		// Play starts again from the beginning, so an early turn must appear before stop.
		assertTrue("plays back from the start", Fixtures.awaitTurnLabel(view, "Turn [1-4]/.*"));
		view.stop();
		AIGamePlayer saved = new AIGamePlayer();
		saved.load("saveGame");
		assertEquals(player.getTurnsForGame(), saved.getTurnsForGame());
		// saveGame is written to the working directory, so it is removed here.
		new File("saveGame").delete();
	}
}
