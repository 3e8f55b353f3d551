/*
 * Draws each player's ship count as a solid line and income as a dashed line across the recorded
 * turns, with a black line at the current turn. Above the graph sits one label column per player
 * showing that turn's values, name and rating. The panel repaints whenever the game player reports
 * an update, and pressing or dragging seeks to the turn under the cursor. Both histories are flat
 * lists holding botCount + 1 entries per turn, and the first entry of each turn is never drawn.
 */
package syvolia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ShipGraph extends JPanel {

	private final AIGamePlayer gamePlayer;
	private JLabel[] sCountLabels = new JLabel[0];
	private JLabel[] incomeLabels = new JLabel[0];
	private JLabel[] nameLabels = new JLabel[0];
	private JLabel[] ratingLabels = new JLabel[0];
	private Stroke defaultStroke = new BasicStroke(2);
	private Stroke dashStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 1, 3 }, 0);

	ShipGraph(AIGamePlayer game) {
		this.gamePlayer = game;
		setMinimumSize(new Dimension(0, 0));
		setPreferredSize(new Dimension(200, 100));
		setBorder(BorderFactory.createEtchedBorder());
		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		setLayout(fl);
		DangerMouse dm = new DangerMouse();
		addMouseMotionListener(dm);
		addMouseListener(dm);
		game.addUpdateCallback(new Runnable() {

			@Override
			public void run() {
				repaint();
			}

		});
	}

	class DangerMouse extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			setTurn(e);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			setTurn(e);
		}

		/**
		 * Maps x to a turn in proportion to the width. Clicking x 50 on a 200-pixel panel in a
		 * 200-turn game seeks turn 50.
		 */
		private void setTurn(MouseEvent e) {
			double t = (double) e.getX() / getWidth();
			int position = (int) Math.rint(gamePlayer.getTurnsForGame() * t);
			gamePlayer.seek(position);
		}

	}

	private JLabel createLabel(int owner) {
		JLabel label = new JLabel("     ", SwingConstants.RIGHT);
		label.setForeground(GameViewPanel.COLORS[owner + 1].darker());
		label.setMinimumSize(new Dimension(80, 14));
		label.setPreferredSize(new Dimension(80, 14));
		return label;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Draws on a copy so that the translate and stroke changes don't reach the caller. The
		// copy is disposed on both exits.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		List<Integer> sizeHistory = gamePlayer.getShareShipCountHistory();
		List<Integer> incomeHistory = gamePlayer.getShareIncomeHistory();

		if (sizeHistory == null || sizeHistory.isEmpty()) {
			g2d.dispose();
			return;
		}

		int botCount = gamePlayer.getBotCount();
		// Rebuilds the four label rows, one vertical box per player, whenever the player count
		// changes.
		if (botCount != sCountLabels.length) {
			sCountLabels = new JLabel[gamePlayer.getBotCount()];
			incomeLabels = new JLabel[gamePlayer.getBotCount()];
			nameLabels = new JLabel[gamePlayer.getBotCount()];
			ratingLabels = new JLabel[gamePlayer.getBotCount()];
			removeAll();
			for (int i = 0; i < sCountLabels.length; i++) {
				sCountLabels[i] = createLabel(i);
				incomeLabels[i] = createLabel(i);
				nameLabels[i] = createLabel(i);
				ratingLabels[i] = createLabel(i);
				Box box = Box.createVerticalBox();
				box.add(sCountLabels[i]);
				box.add(incomeLabels[i]);
				box.add(nameLabels[i]);
				box.add(ratingLabels[i]);
				add(box);
			}
		}
		for (int i = 0; i < botCount; i++) {
			// Player i at turn t sits at index i + 1 + t × (botCount + 1), so with 2 bots at turn
			// 3 player 0 reads index 10. A turn beyond the history falls back to the last recorded
			// turn.
			int index = i + 1 + gamePlayer.getTurn() * (botCount + 1);
			if (index < 0 || index >= sizeHistory.size()) {
				index = i + 1 + sizeHistory.size() - botCount - 1;
			}
			String s = sizeHistory.get(index).toString();
			String income = "";
			if (index < incomeHistory.size()) {
				income = incomeHistory.get(index).toString();
			}
			sCountLabels[i].setText(s);
			incomeLabels[i].setText(income);
			nameLabels[i].setText(gamePlayer.getPlayerName(i));
			ratingLabels[i].setText(gamePlayer.getPlayerRating(i));
		}

		// Leaves 5 pixels above and below the graph.
		int padding = 10;
		int width = getWidth();
		int height = getHeight() - padding;
		g2d.translate(0, padding / 2);

		int bc = botCount + 1;
		// Counts the recorded turns. The loop below takes the largest values over both lists,
		// skipping each turn's first slot.
		int graphWidth = sizeHistory.size() / bc;
		int graphHeight = 0;
		int incomeHeight = 0;
		for (int i = 0; i < Math.min(sizeHistory.size(), incomeHistory.size()); i++) {
			if (i % bc != 0) {
				graphHeight = Math.max(graphHeight, sizeHistory.get(i));
				incomeHeight = Math.max(incomeHeight, incomeHistory.get(i));
			}
		}
		double xs = (double) width / graphWidth;
		double ys = (double) height / graphHeight;
		double iys = (double) height / incomeHeight;
		for (int i = 0; i < botCount; i++) {
			GeneralPath gp = new GeneralPath();
			GeneralPath ipath = new GeneralPath();
			ipath.moveTo(0, height - incomeHistory.get(i + 1) * iys);
			gp.moveTo(0, height - sizeHistory.get(i + 1) * ys);
			for (int j = i + 1; j < sizeHistory.size(); j += bc) {
				// (j - 1 - i) / bc equals the turn number, so each point lands at turn × xs.
				gp.lineTo((j - 1 - i) * xs / bc, height - sizeHistory.get(j) * ys);
				// The income history can lag the ship counts by a turn.
				if (j < incomeHistory.size()) {
					ipath.lineTo((j - 1 - i) * xs / bc, height - incomeHistory.get(j) * iys);
				}
			}
			g2d.setStroke(defaultStroke);
			g2d.setColor(GameViewPanel.COLORS[i + 1].darker());
			g2d.draw(gp);
			g2d.setStroke(dashStroke);
			g2d.draw(ipath);
		}
		double x = xs * gamePlayer.getTurn();
		g2d.setColor(Color.black);
		g2d.draw(new Line2D.Double(x, -10, x, height + 10));
		g2d.dispose();
	}
}
