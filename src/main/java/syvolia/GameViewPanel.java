/*
 * Swing panel that replays a game held by an AIGamePlayer, drawing planets as owner-coloured
 * circles and fleets as arrows moving from source to destination. A Swing Timer advances a
 * fractional in-turn progress value, tDelta, and seeks to the next turn each time it reaches 1, so
 * fleets glide smoothly between turns. Each paint rebuilds the on-screen planet ellipses into
 * lastPlanets, which mouse hit-testing and the next paint's hover highlight read back. Planet
 * selection and highlight paths are set from outside through public methods and only show on the
 * next repaint.
 */
package syvolia;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Show the game
 */
public class GameViewPanel extends JPanel {

	/**
	 * Indexed directly by planet and fleet owner ids, so owners must lie in 0..6 or painting
	 * throws ArrayIndexOutOfBoundsException; owner 0 is drawn gray.
	 */
	static final Color COLORS[] = { Color.GRAY, Color.red, Color.green, Color.cyan, Color.blue, Color.yellow,
			Color.ORANGE };

	private static final BasicStroke VERY_WIDE_LINES = new BasicStroke(5f);
	private static final BasicStroke WIDE_LINES = new BasicStroke(2f);
	/**
	 * Closed arrowhead 3 units long and 2 wide with its tip at the origin, pointing along +x, so
	 * rotating and scaling it about the origin keeps the tip fixed.
	 */
	private static final Area arrow;
	static {
		GeneralPath gp = new GeneralPath();
		gp.moveTo(0, 0);
		gp.lineTo(-3, -1);
		gp.lineTo(-2, 0);
		gp.lineTo(-3, 1);
		gp.lineTo(0, 0);
		gp.closePath();
		arrow = new Area(gp);
	}

	private JLabel turnCount = new JLabel("Turns");
	private JProgressBar sendRatio = new JProgressBar(0, 100);

	private Timer playTimer;
	/**
	 * Fraction of the current turn already animated, kept in 0..1; button handlers reset it on
	 * seek so fleets are not drawn part-way into a turn that hasn't started.
	 */
	private double tDelta = 0d;
	/**
	 * Added to tDelta on every timer tick: at 0.17 the sixth tick reaches 1.02 and advances one
	 * turn, so a turn takes about 6 ticks of 17 ms, roughly 0.1 s.
	 */
	private double animationSpeed = 0.17d;

	private final AIGamePlayer gamePlayer;
	private HumanBorg borg;

	/**
	 * Planet indices into the planet list; selected planets get an orange outline and a line to
	 * the hovered planet.
	 */
	private HashSet<Integer> selectedPlanets = new HashSet<Integer>();
	/**
	 * Flat list of planet index pairs: even positions are sources, the following odd positions are
	 * targets.
	 */
	private List<Integer> highLightPath = new ArrayList<Integer>();
	/**
	 * Replaced by a whole new list at the end of each paint and never changed in place; volatile
	 * makes the new reference visible to other threads reading it.
	 */
	private volatile List<Ellipse2D> lastPlanets;

	private boolean aa = true;
	private boolean lines = false;
	private double planetScale = 11.0d;
	/**
	 * Index into lastPlanets of the planet under the mouse, or -1 for none.
	 */
	private int mouseOverPlanetId = -1;

	public GameViewPanel(AIGamePlayer game) {
		this.gamePlayer = game;
		setFont(new Font("dialog", Font.BOLD, 12));
		setLayout(new FlowLayout(FlowLayout.LEFT));
		turnCount.setPreferredSize(new Dimension(100, 25));
		add(turnCount);
		sendRatio.setStringPainted(true);
		sendRatio.setString("send ratio");
		sendRatio.setVisible(false);

		game.addUpdateCallback(new Runnable() {
			public void run() {
				repaint();
			}
		});

		setFocusable(true);
		addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				// Grabbing focus on click lets the key listener below receive the arrow keys.
				requestFocus();
				mouseOverPlanetId = getPlanetIDAt(e.getX(), e.getY());
				repaint();
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseClicked(MouseEvent e) {
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {
				int newId = getPlanetIDAt(e.getX(), e.getY());
				// Repaints only when the hovered planet actually changes, not on every mouse move.
				if (newId != mouseOverPlanetId) {
					mouseOverPlanetId = newId;
					repaint();
				}
			}

			public void mouseDragged(MouseEvent e) {
				mouseOverPlanetId = getPlanetIDAt(e.getX(), e.getY());
			}
		});
		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

			// Left/right step one turn and up/down step ten; unlike the buttons these do not reset
			// tDelta or stop playback.
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
					gamePlayer.seek(gamePlayer.getTurn() - 1);
					break;
				case KeyEvent.VK_RIGHT:
					gamePlayer.seek(gamePlayer.getTurn() + 1);
					break;
				case KeyEvent.VK_UP:
					gamePlayer.seek(gamePlayer.getTurn() - 10);
					break;
				case KeyEvent.VK_DOWN:
					gamePlayer.seek(gamePlayer.getTurn() + 10);
					break;
				}
			}
		});
	}

	public JComponent createButtonBar() {
		JButton toStart = new JButton("|<<");
		toStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stop();
				tDelta = 0;
				gamePlayer.seek(0);
			}

		});
		JButton back = new JButton("|<");
		back.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stop();
				tDelta = 0;
				gamePlayer.seek(gamePlayer.getTurn() - 1);
			}

		});
		JButton stop = new JButton("||");
		stop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stop();
			}

		});
		JButton play = new JButton(">");
		play.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// While playing, the play button halves the speed instead of restarting.
				if (playTimer != null && playTimer.isRunning()) {
					playSlower();
				} else {
					play();
				}
			}

		});
		JButton faster = new JButton(">>");
		faster.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				playFaster();
			}

		});
		JButton forward = new JButton(">|");
		forward.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stop();
				gamePlayer.seek(gamePlayer.getTurn() + 1);
				tDelta = 0;
			}

		});
		JButton last = new JButton(">>|");
		last.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stop();
				gamePlayer.seek(gamePlayer.getTurnsForGame());
				tDelta = 0;
			}

		});
		final JCheckBox aaCheck = new JCheckBox("AA");
		aaCheck.setSelected(aa);
		aaCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				aa = aaCheck.isSelected();
				repaint();
			}

		});
		final JCheckBox drawLines = new JCheckBox("drawLines");
		drawLines.setSelected(lines);
		drawLines.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lines = drawLines.isSelected();
				repaint();
			}

		});
		// Slider value is divided by 10, so the initial 100 gives scale 10.0; the field default of
		// 11.0 stays in effect until the slider is first moved.
		final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 1000, 100);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setPlanetScale(slider.getValue() / 10.0d);
				repaint();
			}

		});

		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		box.add(toStart);
		box.add(back);
		box.add(stop);
		box.add(play);
		box.add(faster);
		box.add(forward);
		box.add(last);
		box.add(Box.createHorizontalStrut(5));
		box.add(aaCheck);
		box.add(drawLines);
		box.add(slider);
		box.add(Box.createHorizontalGlue());
		return box;
	}

	public JComponent createDefaultPanel() {
		ShipGraph comp = new ShipGraph(gamePlayer);
		// Ship graph on top and this map below, with the playback controls added beneath both.
		JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, comp, this);
		pane.setOneTouchExpandable(true);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(pane, BorderLayout.CENTER);
		panel.add(createButtonBar(), BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Play the game
	 */
	public void play() {
		// Timer is built once on first play and reused by later play and stop calls.
		if (playTimer == null) {
			ActionListener play = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					tDelta += animationSpeed;
					// Mid-turn ticks only repaint so fleets move by the new tDelta; turn changes
					// happen once tDelta reaches 1.
					if (tDelta < 1.0d) {
						repaint();
						return;
					}
					tDelta = 0;
					if (gamePlayer.getTurn() < gamePlayer.getTurnsForGame()) {
						gamePlayer.seek(gamePlayer.getTurn() + 1);
					}
					// Playback stops itself once the last turn is reached, leaving tDelta at 0.
					if (gamePlayer.getTurn() >= gamePlayer.getTurnsForGame()) {
						playTimer.stop();
						tDelta = 0;
						repaint();
					}
				}
			};
			// about 60 frames per second
			playTimer = new Timer(17, play);
		}
		// Pressing play at the end restarts from turn 0.
		if (gamePlayer.getTurn() >= gamePlayer.getTurnsForGame()) {
			gamePlayer.seek(0);
			tDelta = 0;
		}
		playTimer.start();
	}

	public void playFaster() {
		// Doubling 0.17 to 0.34 makes a turn last 3 ticks instead of 6; there is no upper or lower
		// limit.
		animationSpeed *= 2;
	}

	public void playSlower() {
		animationSpeed /= 2;
	}

	public void stop() {
		if (playTimer != null) {
			playTimer.stop();
		}
	}

	public double getPlanetScale() {
		return planetScale;
	}

	public void setPlanetScale(double planetScale) {
		this.planetScale = planetScale;
	}

	public HumanBorg getConnectedHumanBorg() {
		if (borg != null) {
			return borg;
		}
		// Created on first call and registered for mouse and key events; on IOException the trace
		// is printed, null is returned and the next call tries again.
		try {
			borg = new HumanBorg(this);
			addMouseMotionListener(borg);
			addMouseListener(borg);
			addKeyListener(borg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return borg;
	}

	public void addSelectedPlanetID(int planetId) {
		selectedPlanets.add(planetId);
	}

	public void removeSelectedPlanetID(int planetId) {
		selectedPlanets.remove(planetId);
	}

	public void clearAllSelectedPlanets() {
		selectedPlanets.clear();
	}

	public void addHighlightPath(int from, int to) {
		highLightPath.add(from);
		highLightPath.add(to);
	}

	public void clearHighlightPaths() {
		highLightPath.clear();
	}

	/**
	 * Returns the index of the first ellipse from the last paint containing the point, so
	 * overlapping planets resolve to the lower index; -1 before the first paint or on a miss.
	 */
	public int getPlanetIDAt(double x, double y) {
		final List<Ellipse2D> planets = lastPlanets;
		if (planets == null) {
			return -1;
		}
		for (int i = 0; i < planets.size(); i++) {
			if (planets.get(i).contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	public void setSendRatio(int ratio) {
		// The bar is only added to the panel on the first call, so it appears when a send ratio is
		// first set.
		if (!sendRatio.isVisible()) {
			sendRatio.setVisible(true);
			add(sendRatio);
		}
		sendRatio.setValue(ratio);
		sendRatio.setString("send ratio " + ratio + "%");
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		final Rectangle2D mapBounds = gamePlayer.getMapBounds();
		List<Fleet> fleets = gamePlayer.getShareFleets();
		List<Planet> planets = gamePlayer.getSharePlanets();
		// Nothing is drawn until the player has map bounds and at least one planet.
		if (mapBounds == null || fleets == null || planets == null || planets.isEmpty()) {
			return;
		}

		Graphics2D g2d = (Graphics2D) g.create();
		if (aa) {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		// Padding is split per side: padding / 2 is integer division, so 85 gives 42 for dx and
		// -42 for dy.
		int padding = 85;
		int rheight = getHeight();
		int width = getWidth() - padding;
		int height = getHeight() - padding;
		double mapWidth = mapBounds.getWidth();
		double mapHeight = mapBounds.getHeight();

		// X and Y are scaled separately, so the map is stretched to the panel and its aspect ratio
		// is not kept.
		double xs = width / mapWidth;
		double ys = height / mapHeight;
		double dx = padding / 2;
		double dy = -padding / 2;
		turnCount.setText("Turn " + gamePlayer.getTurn() + "/" + gamePlayer.getTurnsForGame());
		List<Ellipse2D> newLastPlanets = new ArrayList<Ellipse2D>();
		g2d.setColor(Color.MAGENTA);
		Stroke normalStroke = g2d.getStroke();
		g2d.setStroke(VERY_WIDE_LINES);
		// Hover outline and selection lines use the shapes from the previous paint and are drawn
		// first, so planets paint over them.
		if (mouseOverPlanetId != -1 && lastPlanets != null) {
			Shape planet = lastPlanets.get(mouseOverPlanetId);
			g2d.draw(planet);
			for (int id : selectedPlanets) {
				g2d.setStroke(WIDE_LINES);
				Shape other = lastPlanets.get(id);
				Rectangle2D obound = other.getBounds2D();
				Rectangle2D pbound = planet.getBounds2D();
				g2d.draw(new Line2D.Double(obound.getCenterX(), obound.getCenterY(), pbound.getCenterX(), pbound
						.getCenterY()));
			}
		}
		g2d.setStroke(normalStroke);
		for (int i = 0; i < planets.size(); i++) {
			Planet p = planets.get(i);
			g2d.setColor(COLORS[p.owner]);
			// Radius grows with the square root of growth: growth 5 gives sqrt(5.5) ≈ 2.35, times
			// 11 ≈ 25.8 pixels.
			double r = Math.sqrt(p.growth + 0.5) * planetScale;

			double x = (p.x * xs) - r + dx;
			// Map y grows upward while screen y grows downward, so y is subtracted from the panel
			// height; adding r gives the top edge of the bounding box.
			double y = (rheight - (p.y * ys + r)) + dy;
			Ellipse2D shape = new Ellipse2D.Double(x, y, r * 2, r * 2);
			newLastPlanets.add(shape);
			g2d.fill(shape);
			if (selectedPlanets.contains(i)) {
				g2d.setColor(Color.ORANGE);
			} else {
				g2d.setColor(Color.BLACK);
			}
			g2d.draw(shape);
			String string = p.ships + "+" + p.growth;
			Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(string, g2d);

			// Label is centred on the circle by offsetting the centre x + r, y + r by the centre
			// of the text bounds.
			g2d.drawString(string, (float) (x + r - bounds.getCenterX()), (float) (y + r - bounds.getCenterY()));
		}
		lastPlanets = newLastPlanets;

		g2d.setColor(Color.ORANGE);
		// addHighlightPath always adds two entries, so i + 1 exists for every even i.
		for (int i = 0; i < highLightPath.size(); i += 2) {
			g2d.setStroke(WIDE_LINES);
			Ellipse2D pa = lastPlanets.get(highLightPath.get(i));
			Ellipse2D pb = lastPlanets.get(highLightPath.get(i + 1));
			g2d.draw(new Line2D.Double(pa.getCenterX(), pa.getCenterY(), pb.getCenterX(), pb.getCenterY()));
		}
		g2d.setStroke(normalStroke);

		for (Fleet f : fleets) {
			// t is the share of the trip still left: turnsLeft 3, totalTurns 4, tDelta 0.5 gives t
			// = 0.625, so the fleet sits 62.5% of the way back from the destination toward the
			// source.
			double t = (f.turnsLeft - tDelta) / f.totalTurns;
			double x = (1d - t) * f.destination.x + t * f.source.x;
			x = x * xs + dx;
			double y = (1d - t) * f.destination.y + t * f.source.y;
			y = (rheight - (y * ys)) + dy;
			double destX = f.destination.x * xs + dx;
			double destY = (rheight - ((f.destination.y * ys))) + dy;
			if (lines) {
				// Masking the top byte with 0x3f turns an opaque colour's alpha from 255 into 63,
				// giving a faint trail line.
				g2d.setColor(new Color(0x3fffffff & COLORS[f.owner].getRGB(), true));
				g2d.draw(new Line2D.Double(destX, destY, x, y));
			}
			g2d.setColor(COLORS[f.owner].darker());
			Area arrowTransformed = new Area(arrow);
			double angle = Math.atan2(destY - y, destX - x);
			// Arrow size grows with the log of the ship count: 100 ships gives 2 + (4.605 / 2) *
			// 11 * 0.25 ≈ 8.3, and 1 ship gives the minimum of 2.
			double scale = 2 + (Math.log(f.ships) / 2d) * planetScale * 0.25d;
			// Order matters: rotate and scale happen about the tip at the origin before
			// translating, so the tip ends exactly at the fleet position.
			arrowTransformed.transform(AffineTransform.getRotateInstance(angle));
			arrowTransformed.transform(AffineTransform.getScaleInstance(scale, scale));
			arrowTransformed.transform(AffineTransform.getTranslateInstance(x, y));
			g2d.fill(arrowTransformed);
			String string = "" + f.ships;
			Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(string, g2d);
			// Distance behind the tip: the scaled arrow length plus half the text width plus a 3
			// pixel gap, so the count sits just behind the arrow.
			double behindArrow = scale * arrow.getBounds2D().getWidth() + bounds.getCenterX() + 3;
			AffineTransform transform = AffineTransform.getRotateInstance(angle);
			transform.translate(-behindArrow, 0);
			Point2D point = new Point2D.Double();
			// Rotating the point (-behindArrow, 0) by the fleet's angle gives the label offset
			// opposite to its direction of travel.
			transform.transform(point, point);
			g2d.drawString(string, (float) (point.getX() + x - bounds.getCenterX()),
					(float) (point.getY() + y - bounds.getCenterY()));
		}

		g2d.dispose();
	}

	public static void main(String[] args) {
		try {
			JFrame frame = new JFrame("Dood");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(500, 500);
			AIGamePlayer player = new AIGamePlayer();
			player.setTurnlimit(200);
			// Needs three arguments: args[0] is passed to runGame and args[1] and args[2] start
			// the two bots.
			Bot bota = new Bot.ProcessBot(args[1], false);
			Bot botb = new Bot.ProcessBot(args[2], false);
			GameViewPanel pp = new GameViewPanel(player);
			frame.add(pp.createDefaultPanel());
			frame.setVisible(true);

			player.setTimeLimit(1000000000L);
			// runGame runs the whole match; only afterwards is the result saved and the replay
			// started.
			int w = player.runGame(args[0], bota, botb);
			System.out.println(player.winMessage(w));
			player.save("saveGame");
			pp.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
