/*
 * Builds a tabbed Swing window for running bot programs: replay viewing, bot-versus-bot combat,
 * network play, human-versus-bot play and editing the bot command list. That list lives in
 * botCmdLines and is shared by every tab. BotListModel shows it and forwards each fireUpdate to
 * every ComboBotModel, so all bot selectors follow edits. The list is read from .jbotmanager in
 * the working directory at construction and written back by a shutdown hook. Each Start click
 * turns the selected command line into a fresh non-restartable ProcessBot and hands it to that
 * tab's AIGamePlayer.
 */
package syvolia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BotManager extends JTabbedPane {

	/**
	 * Only backing store for the bot list. Models read it by index, so every change must be
	 * followed by botModel.fireUpdate for the views to see it.
	 */
	private List<String> botCmdLines = new ArrayList<String>();
	private BotListModel botModel = new BotListModel();
	private Thread tcpThread;
	/**
	 * Written on the Swing event thread by Stop and read by the TCP loop thread, hence volatile.
	 */
	private volatile boolean haltTCP;
	private AIGamePlayer tcpGame = new AIGamePlayer();
	/**
	 * Assigned while building the Replays tab, which is created first, so the combat save and the
	 * TCP loop can rescan it to show new replay files.
	 */
	private JFileChooser replayFileChooser;
	private AIGamePlayer combatGame = new AIGamePlayer();

	public BotManager() {
		addTab("Replays", createReplayPane());
		addTab("Combat", createCombatPane());
		addTab("TCP", createTCPPane());
		addTab("Human", createHumanPane());
		addTab("Bots", createBotCmdPane());
		// Reads one command per line. A missing or unreadable file only prints the exception and
		// leaves the list empty.
		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					".jbotmanager"));
			for (String line = reader.readLine(); line != null; line = reader
					.readLine()) {
				botCmdLines.add(line);
			}
			reader.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The tabs and their combo models were built before the load, so they must be told the
		// list changed.
		botModel.fireUpdate();
		// Rewrites the file at JVM exit, one command per line, so additions and deletions made in
		// the window persist.
		Thread hook = new Thread() {
			@Override
			public void run() {
				try {
					Writer ps = new FileWriter(".jbotmanager");
					for (String s : botCmdLines) {
						ps.write(s + "\n");
					}
					ps.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(hook);
	}

	private JComponent createReplayPane() {
		final AIGamePlayer player = new AIGamePlayer();
		// Set before the chooser is built so its UI comes up read-only.
		UIManager.put("FileChooser.readOnly", Boolean.TRUE);
		this.replayFileChooser = new JFileChooser(new File("."));
		replayFileChooser.setBorder(BorderFactory.createEtchedBorder());
		replayFileChooser.setControlButtonsAreShown(false);
		replayFileChooser.setMinimumSize(new Dimension(300, 200));
		replayFileChooser.setPreferredSize(replayFileChooser.getMinimumSize());
		// Loads the chosen entry only when it is a regular file. Load errors are only printed.
		replayFileChooser.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				File file = replayFileChooser.getSelectedFile();
				if (file.isFile()) {
					try {
						player.load(file.getAbsolutePath());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});

		GameViewPanel pp = new GameViewPanel(player);
		JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
				replayFileChooser, pp.createDefaultPanel());
		jsp.setOneTouchExpandable(true);
		return jsp;
	}

	private JComponent createBotCmdPane() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		final JList cmdLineList = new JList(botModel);
		JScrollPane spane = new JScrollPane(cmdLineList);
		panel.add(spane);
		final JTextField newText = new JTextField();
		// Shared by Enter in the text field and by the add button. The text is appended as typed,
		// so empty or duplicate commands are accepted.
		ActionListener addAction = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				botCmdLines.add(newText.getText());
				newText.setText("");
				botModel.fireUpdate();
				repaint();

			}
		};
		newText.addActionListener(addAction);

		cmdLineList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Copies the selected command into the field for editing. Adding it again appends
				// a new entry and leaves the old one in place.
				newText.setText((String) cmdLineList.getSelectedValue());
				repaint();
			}
		});
		JButton delete = new JButton("delete");
		delete.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int index = cmdLineList.getSelectedIndex();
				if (index >= 0) {
					String s = botCmdLines.remove(index);
					// Clears the field only if it still shows the removed command, keeping
					// unrelated typed text.
					if (s.equals(newText.getText())) {
						newText.setText("");
					}
					botModel.fireUpdate();
					repaint();
				}
			}
		});
		JButton add = new JButton("add");
		add.addActionListener(addAction);

		Box box = Box.createHorizontalBox();
		box.add(newText);
		box.add(add);
		box.add(delete);
		panel.add(box, BorderLayout.NORTH);
		return panel;
	}

	private JComponent createHumanPane() {
		final AIGamePlayer player = new AIGamePlayer();
		final GameViewPanel pp = new GameViewPanel(player);
		final HumanBorg borg = pp.getConnectedHumanBorg();
		final JComboBox map = createComboFileSelector();
		final JComboBox botSelect = new JComboBox(new ComboBotModel(botModel));
		// The initial value is set before the listener is attached, so no limit is pushed until
		// the user changes it.
		final JSpinner autoTimeOut = new JSpinner();
		autoTimeOut.setValue(1000);
		autoTimeOut.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Scales the spinner value by 1,100,000 for the player and by 1,000,000 for the
				// borg. A value of 1000 gives 1,100,000,000 and 1,000,000,000, so the player's
				// limit is 10% larger.
				player.setTimeLimit(1100000L * (Integer) autoTimeOut.getValue());
				borg.setAutoTimeOut(1000000L * (Integer) autoTimeOut.getValue());
			}
		});
		JButton stop = new JButton("Stop");
		stop.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				player.haltGame();
				pp.requestFocus();
			}
		});
		JButton play = new JButton("Start");
		play.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// With canRestart false, ProcessBot never reuses this process across games.
				Bot bot = new Bot.ProcessBot((String) botSelect.getSelectedItem(),
						false);
				player.forkGame((String) map.getSelectedItem(), borg, bot);
				pp.requestFocus();
			}
		});

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(pp.createDefaultPanel());
		Box box = Box.createHorizontalBox();
		box.add(new JLabel("Map:"));
		box.add(map);
		box.add(new JLabel("Bot:"));
		box.add(botSelect);
		box.add(new JLabel("TimeOut:"));
		box.add(autoTimeOut);
		box.add(play);
		box.add(stop);
		panel.add(box, BorderLayout.NORTH);
		return panel;

	}

	/**
	 * Plays up to reps network games in a row with one bot on a single background thread. It
	 * refuses to start while a previous run is alive, and it halts the bot once the loop ends.
	 */
	private void runTcp(final String host, final int port,
			final String user, final String pass, final Bot bot, final boolean save, final int reps) {
		if (tcpThread != null && tcpThread.isAlive()) {
			System.out.println("TCP already runing");
			return;
		}
		// Cleared before the thread starts so an earlier Stop doesn't end this run at once.
		haltTCP = false;
		tcpThread = new Thread() {
			@Override
			public void run() {
				// The flag is only checked between games. Stop also calls haltGame to end the game
				// in progress.
				for (int i = 0; i < reps && !haltTCP; i++) {
					int w = tcpGame.tcpPlay(host, port, user, pass, bot);
					System.out.println(tcpGame.winMessage(w));
					if (save) {
						try {
							// Names follow the game index, so the third game goes to tcpGame2, and
							// each new run reuses the same names.
							tcpGame.save("tcpGame" + i);
							replayFileChooser.rescanCurrentDirectory();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				bot.halt();

			}
		};
		tcpThread.start();
	}

	private JComponent createTCPPane() {
		final JTextField host = new JTextField("203.0.113.10");
		final JSpinner port = new JSpinner(
				new SpinnerNumberModel(995, 1, 65535, 1));
		final JTextField username = new JTextField();
		final JTextField passwd = new JTextField();
		final JComboBox botSelector = new JComboBox(new ComboBotModel(botModel));
		final JSpinner reps = new JSpinner(new SpinnerNumberModel(1, 1, 100000, 1));
		final JCheckBox saveGames = new JCheckBox("Save");
		final JButton start = new JButton("Start");
		start.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Bot bot = new Bot.ProcessBot((String) botSelector
						.getSelectedItem(), false);
				runTcp(host.getText(), (Integer)port.getValue(), 
						username.getText(), passwd.getText(), bot, saveGames.isSelected(), (Integer)reps.getValue());
			}
		});
		
		

		JButton stop = new JButton("Stop");
		stop.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag is set first, so the loop won't begin another game once the current one
				// is halted.
				haltTCP = true;
				tcpGame.haltGame();
			}
		});
		GameViewPanel pp = new GameViewPanel(tcpGame);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(pp.createDefaultPanel());
		Box box = Box.createHorizontalBox();
		box.add(new JLabel("host:"));
		box.add(host);
		box.add(new JLabel("port:"));
		box.add(port);
		box.add(new JLabel("username:"));
		box.add(username);
		box.add(new JLabel("pass:"));
		box.add(passwd);
		
		Box box2 = Box.createHorizontalBox();
		box2.add(new JLabel("Bot:"));
		box2.add(botSelector);
		box2.add(new JLabel("reps:"));
		box2.add(reps);
		box2.add(saveGames);
		box2.add(start);
		box2.add(stop);
		Box vbox = Box.createVerticalBox();
		vbox.add(box);
		vbox.add(Box.createVerticalStrut(5));
		vbox.add(box2);
		panel.add(vbox, BorderLayout.NORTH);
		return panel;
	}

	/**
	 * Editable combo that browses paths. A directory, or an empty entry meaning the working
	 * directory, replaces the entries with its non-hidden children. A path that does not exist
	 * clears the selection. An existing file is left selected for use as the map.
	 */
	private JComboBox createComboFileSelector() {
		final DefaultComboBoxModel fileComboModel = new DefaultComboBoxModel();
		final JComboBox comboFile = new JComboBox(fileComboModel);
		comboFile.setMinimumSize(new Dimension(300, 25));
		comboFile.setPreferredSize(new Dimension(300, 25));
		comboFile.setEditable(true);
		ActionListener listener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String s = (String) comboFile.getSelectedItem();
				if (s == null || s.length() == 0) {
					s = ".";
				}
				File file = new File(s);
				if (file.isDirectory()) {
					fileComboModel.removeAllElements();
					File[] dir = file.listFiles();
					// listFiles gives null for an unreadable directory, and the list is then left
					// empty.
					if(dir == null) return;
					for (File f : dir) {
						if (!f.isHidden()) {
							fileComboModel.addElement(f.getPath());
						}
					}
				} else if (!file.exists()) {
					comboFile.setSelectedItem(null);
				}
			}
		};
		comboFile.addActionListener(listener);
		// Called once with a null event to fill the combo with the working directory's contents.
		listener.actionPerformed(null);
		return comboFile;
	}

	private JComponent createCombatPane() {
		final JComboBox mapFile = createComboFileSelector();
		final JComboBox bot1 = new JComboBox(new ComboBotModel(botModel));
		final JComboBox bot2 = new JComboBox(new ComboBotModel(botModel));
		final JSpinner timeout = new JSpinner(new SpinnerNumberModel(1000, 100,
				100000, 100));
		timeout.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Same scaling as the human tab: a value of 1000 gives 1,000,000,000. The spinner
				// starts at 1000, but nothing is pushed until it changes.
				combatGame.setTimeLimit(1000000L * (Integer) timeout.getValue());
			}
		});

		final JSpinner turnLimit = new JSpinner(new SpinnerNumberModel(200,
				100, 100000, 1));
		// Pushed by hand because the change listener only fires on changes. This keeps the game in
		// step with the spinner's initial 200.
		combatGame.setTurnlimit(200);
		turnLimit.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				combatGame.setTurnlimit((Integer) turnLimit.getValue());
			}
		});

		GameViewPanel gvp = new GameViewPanel(combatGame);
		JButton start = new JButton("start");
		start.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Bot bota = new Bot.ProcessBot((String) bot1.getSelectedItem(),
						false);
				Bot botb = new Bot.ProcessBot((String) bot2.getSelectedItem(),
						false);
				combatGame.forkGame((String) mapFile.getSelectedItem(), bota,
						botb);
			}
		});
		JButton stop = new JButton("stop");
		stop.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				combatGame.haltGame();

			}
		});
		final JTextField saveName = new JTextField("saveReplay");
		JButton save = new JButton("save");
		save.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The name is a path relative to the working directory, where the replay
					// chooser starts, so a rescan lists the new file.
					combatGame.save(saveName.getText());
					replayFileChooser.rescanCurrentDirectory();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		Box box = Box.createHorizontalBox();
		box.add(new JLabel("Map:"));
		box.add(mapFile);
		box.add(new JLabel("timeout"));
		box.add(timeout);
		box.add(new JLabel("turnlimit:"));
		box.add(turnLimit);
		box.add(start);
		box.add(stop);
		box.add(save);
		box.add(saveName);
		Box box2 = Box.createHorizontalBox();
		box2.add(new JLabel("bot1:"));
		box2.add(bot1);
		box2.add(new JLabel("bot2:"));
		box2.add(bot2);
		Box vbox = Box.createVerticalBox();
		vbox.add(box);
		vbox.add(Box.createVerticalStrut(5));
		vbox.add(box2);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(gvp.createDefaultPanel());
		panel.add(vbox, BorderLayout.NORTH);

		return panel;
	}

	/**
	 * List model view of botCmdLines. fireUpdate notifies its own listeners and every registered
	 * ComboBotModel. With an empty list, the changed range is 0 to -1.
	 */
	private class BotListModel extends AbstractListModel {

		private List<ComboBotModel> otherModels = new ArrayList<ComboBotModel>();

		@Override
		public Object getElementAt(int index) {
			return botCmdLines.get(index);
		}

		@Override
		public int getSize() {
			return botCmdLines.size();
		}

		public void fireUpdate() {
			fireContentsChanged(this, 0, botCmdLines.size() - 1);
			for (ComboBotModel c : otherModels) {
				c.fireContentsChanged(c, 0, botCmdLines.size() - 1);
			}
		}

		void add(ComboBotModel cbm) {
			otherModels.add(cbm);
		}
	}

	/**
	 * Inherits element access from BotListModel, so every combo shows the same shared list while
	 * keeping its own selection. The constructor registers it with the given model so that
	 * fireUpdate reaches it. The selection is the stored string, so deleting that command does not
	 * clear it.
	 */
	private class ComboBotModel extends BotListModel implements ComboBoxModel {
		private Object selected;

		public ComboBotModel(BotListModel blm) {
			blm.add(this);
		}

		@Override
		public Object getSelectedItem() {
			return selected;
		}

		@Override
		public void setSelectedItem(Object anItem) {
			selected = anItem;
		}

	}

	/**
	 * EXIT_ON_CLOSE ends the JVM, which runs the shutdown hook that saves the bot list.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame("Bot Manager 2000");
		frame.setSize(900, 800);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new BotManager());
		frame.setVisible(true);

	}
}
