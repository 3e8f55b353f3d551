package syvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JProgressBar;

import org.junit.Test;

/**
 * A person plays as player 1 through the view's HumanBorg, as the Human tab joins them.
 */
public class HumanTest {

	private final AIGamePlayer player = new AIGamePlayer();
	private final GameViewPanel view = new GameViewPanel(player);

	/**
	 * Plays one turn on the map: sets the ratio with the key, clicks planet 0 and then the target,
	 * ends the turn with Enter, and returns the ships of the fleet that left for the target.
	 */
	private int sendOneTurn(String map, int planets, char ratioKey, int target) throws Exception {
		player.forkGame(map, view.getConnectedHumanBorg(), new Bot.ProcessBot(Fixtures.standInBot(), false));
		long end = System.currentTimeMillis() + 20000;
		// Waiting for this map's planet count tells the new game apart from the one before it.
		while (player.getSharePlanets() == null || player.getSharePlanets().size() != planets) {
			assertTrue("game started", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// the human reads its first state
		Thread.sleep(300);
		Fixtures.paint(view);
		// The ratio key sets the share of ships sent: '3' sends 30% and '0' sends 100%.
		Fixtures.key(view, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ratioKey);
		int[] own = Fixtures.pointOf(view, 0);
		int[] to = Fixtures.pointOf(view, target);
		Fixtures.press(view, own[0], own[1]);
		Fixtures.press(view, to[0], to[1]);
		Fixtures.key(view, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\n');
		while (System.currentTimeMillis() < end) {
			List<Fleet> fleets = player.getShareFleets();
			for (int i = 0; fleets != null && i < fleets.size(); i++) {
				if (fleets.get(i).owner == 1 && fleets.get(i).destinationId == target) {
					return fleets.get(i).ships;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no fleet sent");
	}

	@Test
	public void sendsARatioOfShipsByMouseInGamesOnTwoMaps() throws Exception {
		HumanBorg borg = view.getConnectedHumanBorg();
		// These large limits keep the human from timing out while the test clicks.
		borg.setAutoTimeOut(30000000000L);
		player.setTimeLimit(60000000000L);
		// One-turn games, so each one ends once its fleet is out.
		player.setTurnlimit(1);
		String small = Fixtures.map("P 0 0 1 100 5", "P 10 10 2 100 5", "P 9 0 0 10 1");
		String large = Fixtures.map("P 0 0 1 100 5", "P 10 10 2 100 5", "P 9 0 0 10 1", "P 0 9 0 10 1",
				"P 5 8 0 10 1");
		// 30% of planet 0's 100 ships.
		assertEquals(30, sendOneTurn(small, 3, '3', 2));
		JProgressBar ratio = Fixtures.all(view, JProgressBar.class).get(0);
		assertEquals("send ratio 30%", ratio.getString());
		// the next game, after the last has ended
		Thread.sleep(300);
		assertEquals(100, sendOneTurn(large, 5, '0', 4));
	}
}
