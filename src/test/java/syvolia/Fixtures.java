package syvolia;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Maps, the stand-in bot's command line and Swing look-ups shared by the tests.
 */
public class Fixtures {

	/** Two players and a few neutral planets, not mirror-symmetric, so that a game has a winner. */
	public static final String[] DUEL = { "P 2 3 1 100 5", "P 21 15 2 100 5", "P 6 12 0 15 2",
			"P 15 4 0 25 3", "P 11 9 0 5 1", "P 4 18 0 40 4", "P 19 7 0 10 1" };

	/** Writes the planet lines to a new map file and returns its path. */
	public static String map(String... planets) throws IOException {
		File file = File.createTempFile("map", ".txt");
		file.deleteOnExit();
		Writer writer = new FileWriter(file);
		for (String p : planets) {
			writer.write(p + "\n");
		}
		writer.close();
		return file.getPath();
	}

	/** Command line of the stand-in bot in stubs/, which compiles with the tests. */
	public static String standInBot() {
		// This is the directory the test classes load from, where StandInBot is compiled too.
		String classes = new File(Fixtures.class.getProtectionDomain().getCodeSource().getLocation()
				.getPath()).getPath();
		// Uses the same Java installation that runs the tests.
		return System.getProperty("java.home") + "/bin/java -cp " + classes + " StandInBot";
	}

	/** Plays the stand-in bot against itself on the DUEL map and returns the result. */
	public static int duel(AIGamePlayer game) throws IOException {
		return game.runGame(map(DUEL), new Bot.ProcessBot(standInBot(), false),
				new Bot.ProcessBot(standInBot(), false));
	}

	/** A Bot Manager that reads the given command lines from .jbotmanager. */
	public static BotManager manager(String... cmdLines) throws IOException {
		// This overwrites .jbotmanager in the working directory, which the new BotManager reads.
		Writer writer = new FileWriter(".jbotmanager");
		for (String s : cmdLines) {
			writer.write(s + "\n");
		}
		writer.close();
		return new BotManager();
	}

	/** Every component of exactly this class under the container, in depth-first order. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			// The class must match exactly, so subclasses are skipped; for example, a JSpinner's
			// text editor is not listed as a JTextField.
			if (c.getClass() == type) {
				found.add((T) c);
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	public static AbstractButton button(Container container, String text) {
		// Returns the first button with this text, depth-first, or null if there is none.
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Paints the view at 400x400 and returns the image; its turn label then reads "Turn t/T". */
	public static BufferedImage paint(GameViewPanel view) {
		view.setSize(400, 400);
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		view.paint(image.getGraphics());
		return image;
	}

	public static String turnLabel(GameViewPanel view) {
		paint(view);
		// The first JLabel under the view is its turn label, which is only current after a paint.
		return all(view, JLabel.class).get(0).getText();
	}

	/** Paints the view until its turn label matches the pattern; false after 20 s. */
	public static boolean awaitTurnLabel(GameViewPanel view, String regex) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!turnLabel(view).matches(regex)) {
			// Gives up 20 s after the call.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(5);
		}
		return true;
	}

	/** Where a planet of the last painted view lies. */
	public static int[] pointOf(GameViewPanel view, int planet) {
		for (int x = 0; x < view.getWidth(); x++) {
			for (int y = 0; y < view.getHeight(); y++) {
				// Scans column by column, so the first hit is the leftmost pixel of the planet;
				// throws if the planet is not shown.
				if (view.getPlanetIDAt(x, y) == planet) {
					return new int[] { x, y };
				}
			}
		}
		throw new AssertionError("planet " + planet + " is not on the view");
	}

	/** Hands a mouse press to the component's listeners, as AWT would. */
	public static void press(Component c, int x, int y) {
		// Listeners are called directly on this thread, not through the event queue, so the press
		// takes effect before this returns.
		MouseEvent e = new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1,
				false);
		for (MouseListener l : c.getMouseListeners()) {
			l.mousePressed(e);
		}
	}

	/** Hands a key press (keyCode) or, for KEY_TYPED, a typed character to the key listeners. */
	public static void key(Component c, int id, int keyCode, char keyChar) {
		KeyEvent e = new KeyEvent(c, id, System.currentTimeMillis(), 0, keyCode, keyChar);
		for (KeyListener l : c.getKeyListeners()) {
			// Every id other than KEY_PRESSED is delivered as keyTyped.
			if (id == KeyEvent.KEY_PRESSED) {
				l.keyPressed(e);
			} else {
				l.keyTyped(e);
			}
		}
	}
}
