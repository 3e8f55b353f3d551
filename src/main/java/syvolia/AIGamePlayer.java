package syvolia;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Game player. Main component of the real time AI game infrastructure.
 * Can run games as well as load and save recordings of them.
 *
 */
public class AIGamePlayer {

	public static final int TIMEOUT = -1;
	public static final int ILLEGAL_FLEET=-2;
	private int botCount;
	private List<Fleet> fleets = new LinkedList<Fleet>();
	private ArrayList<List<Fleet>> fleetRecord= new ArrayList<List<Fleet>>();
	private Rectangle2D mapBounds;
	private ArrayList<Planet> planets = new ArrayList<Planet>();
	private List<Integer> planetHistory = new ArrayList<Integer>();
	private ReentrantLock isRecording = new ReentrantLock();
	private String[] playerMsg = new String[16];
	private String[] playerName = new String[16];
	private String[] playerRating = new String[16];
	private String mapName = "";
	private volatile List<Fleet> shareFleets; 
	private List<Planet> sharePlanets; 
	private ArrayList<Integer> shipCountHistory = new ArrayList<Integer>();
	private volatile ArrayList<Integer> shareShipCountHistory;
	private ArrayList<Integer> incomeHistory = new ArrayList<Integer>();
	private volatile ArrayList<Integer> shareIncomeHistory;
	private int[] endOfTurnShips;
	private int[] endOfTurnIncome;
	private int speed = 0;
	private LinkedList<String> tcpMsgs = new LinkedList<String>();
	private List<String> shareTcpMsgs;
	private long timeLimit = 1000000000l;
	private int turn = 0;
	private int turnlimit = 2000;
	private int turnsForGame = 0;
	private volatile boolean halt = false;
	private boolean record = true;
	private List<Runnable> updateCallbacks = new LinkedList<Runnable>();
	private Thread forkThread;

	/**
	 * Load game save file into the player for analysis
	 *
	 * @param filename name of file to load
	 * @throws IOException
	 */
	public void load(String filename) throws IOException {
		isRecording.lock();
		BufferedReader lnr = null;
		try {
			lnr = new BufferedReader( new InputStreamReader(new FileInputStream(filename)));
			int localTurn = 1;
			String line = lnr.readLine();
			initState();
			StringTokenizer tokenizer;
			// First line format: full planet strings separated by ':' before the '|', then one
			// ':'-separated block per turn, each a ','-list of one update per planet followed by
			// any fleets.
			tokenizer = new StringTokenizer(line.substring(0,line.indexOf("|")), ":");
			botCount=0;
			while(tokenizer.hasMoreTokens()) {
				Planet p = new Planet(this, tokenizer.nextToken(), planets.size(),false);
				botCount=Math.max(p.owner,botCount);
				mapBounds.add(p.x, p.y);
				planets.add(p);
			}
			recordHistory();
			tokenizer = new StringTokenizer(line.substring(line.indexOf("|")+1), ":");
			while(tokenizer.hasMoreElements()) {
				String turnString = tokenizer.nextToken();
				StringTokenizer turnTokens = new StringTokenizer(turnString, ",");
				for(Planet p : planets) {
					// Relies on each turn block listing exactly one token per planet, in planet
					// order, before its fleets.
					p.updateFromSaveGameString(turnTokens.nextToken());
				}
				fleets.clear();
				while(turnTokens.hasMoreElements()) {
					// Fleets read from turn block n are tagged with turn n+1, since localTurn
					// starts at 1 and the block describes the turn after it.
					fleets.add(new Fleet(this, localTurn + 1, turnTokens.nextToken()));
				}
				recordHistory();
				localTurn++;
				this.turn = localTurn;
			}
			turnsForGame=localTurn-1;
			// Starts playback at the opening state and notifies callbacks.
			seek(0);
		} catch (IOException e) {
			throw e;
		} finally {
			isRecording.unlock();
			if(lnr != null) lnr.close();
		}
	}

	/**
	 * remove a callback tha gets run
	 * when the model changes.
	 * @param callback callback to remove
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void removeUpdateCallback(Runnable callback) {
		synchronized (updateCallbacks) {
			updateCallbacks.remove(callback);
		}
	}

	/**
	 * Add a callback that gets run
	 * when the model changes
	 * @param callback callback to add
	 */
	public void addUpdateCallback(Runnable callback) {
		synchronized (updateCallbacks) {
			updateCallbacks.add(callback);
		}
	}

	/**
	 * Run a game in a background thread, halting any running one.
	 * @param fileName path to the map
	 * @param bots the bots
	 */
	public void forkGame(final String fileName, final Bot ... bots) {
		// A game, load or save already holds the lock; starting another would block behind it, so
		// the request is dropped.
		if (isRecording.isLocked()) {
			return;
		}
		if (forkThread != null && forkThread.isAlive()) {
			haltGame();
		}
		forkThread = new Thread() {
			@Override
			public void run() {
				int w = runGame(fileName, bots);
				System.out.println(winMessage(w));
			}
		};
		forkThread.start();
	}

	/**
	 * Run a game between one or more bots
	 * on the map.
	 * @param fileName path to the map
	 * @param bots the bots
	 * @return a bitmask of the winners or TIMEOUT on error
	 */
	public int runGame(String fileName, Bot ... bots) {
		// Assertion only; with assertions disabled a single bot still runs.
		assert bots.length > 1;
		isRecording.lock();
		try {
			int winner;
			initState();
			parseMap(fileName);
			modelUpdate();    
			for(int i = 0; i < bots.length; ++i) {
				setPlayerName(i,bots[i].getName());
				setPlayerRating(i,bots[i].getRating());
				bots[i].gameStart();
			}
			turn = 1;
			halt = false;
			while(turn <= turnlimit && !halt) {
				sendStateData(bots);
				receiveCommands(bots, timeLimit);
				winner = stepGame();
				// Mid-game checkWinner returns 0 while two or more players still own ships,
				// otherwise the bitmask of the sole survivor.
				if(winner > 0) {
					endGame(bots);
					return winner;
				}
				++turn;
				modelUpdate();
				try {
					Thread.sleep(speed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The loop stepped past the last turn played.
			--turn;
			endGame(bots);
			// Turn limit reached or halted: winners are those with the most ships, ties giving
			// several bits.
			return checkWinner(true);
		} catch (IOException e) {
			e.printStackTrace();
			return TIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
			return TIMEOUT;
		} finally {
			isRecording.unlock();
			// gameEnd runs here even on success, after endGame already called it, so Bot.gameEnd
			// must tolerate being called twice.
			for(Bot b : bots) {
				b.gameEnd();
			}
		}
	}

	/**
	 * Save the loaded game history
	 *
	 * @param filename name of file to save game to
	 * @throws IOException
	 */
	public void save(String filename) throws IOException {
		if(!record) {
			throw new RuntimeException("Recoding disabled, Can not save");
		}
		if(!isRecording.tryLock()) return;
		try {
			// Uses the non-locking seek variant's second argument to avoid running update
			// callbacks while writing; this thread already holds the reentrant lock, so nested
			// seeks succeed.
			seek(0, false); // make sure it's at the start
			Writer writer = new FileWriter(filename);
			Iterator<Planet> piterator = planets.iterator();
			writer.write(piterator.next().toSaveGameString());
			while(piterator.hasNext()) {
				writer.write(":" + piterator.next().toSaveGameString());
			}
			writer.write("|");
			// Turn 0 was written as full planet strings above; turns 1 to turnsForGame are
			// written as compact updates plus that turn's fleets, matching what load reads back.
			for(int i = 1; i <= turnsForGame; ++i) {
				seek(i, false);
				piterator = planets.iterator();
				writer.write(piterator.next().toUpdateString());
				while(piterator.hasNext()) {
					writer.write("," + piterator.next().toUpdateString());
				}
				for(Fleet f : fleets) {
					writer.write("," + f.toSaveGameString());
				}
				writer.write(":");		
			}
			writer.close();
		} catch (IOException e) {
			throw e;
		} finally {
			isRecording.unlock();
		}
	}

	/**
	 * Seek within the history to a turn
	 *
	 * @param turn the turn to go to
	 */
	public void seek(int turn) {
		seek(turn, true);
	}

	/**
	 * Helper method for seek with extra control
	 */
	private void seek(int turn, boolean updateExternal) {
		if(turn > turnsForGame || turn < 0 || turnsForGame <= 0) 
			return;
		// Each recorded turn stores two ints per planet (owner, ships), so turn t begins at index
		// t*2*planetCount; e.g. 3 planets, turn 2 starts at 12 and needs 18 entries. Seeking past
		// the recorded data is silently ignored.
		if((turn + 1) * 2 * planets.size() > planetHistory.size()) {
			return;
		}
		// Held by runGame, load and save while they work, so a seek from another thread during a
		// game does nothing.
		if(!isRecording.tryLock()) return;
		try {
			int index = turn * 2 * planets.size();
			for(Planet p : planets) {
				p.owner = planetHistory.get(index++);
				p.ships = planetHistory.get(index++);
			}
			fleets = fleetRecord.get(turn);
			for(Fleet f  : fleets) {
				// Fleets are shared snapshots, so turnsLeft is recomputed for the seeked turn: a
				// fleet of 5 total turns launched on turn 3 has 5-(4-3+1)=3 left at turn 4.
				f.turnsLeft = f.totalTurns - (turn - f.firstTurn + 1);
			}
			this.turn = turn;
			if(updateExternal) {
				modelUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isRecording.unlock();
		}
	}

	/**
	 * Connect to a server and use it as
	 * a judge for a bot.
	 * @param ip ip of remote server
	 * @param port port
	 * @param userName user account
	 * @param pass password
	 * @param bot the bot to judge.
	 */
	public void forkTcpPlay(final String ip, final int port, final String userName, 
			final String pass, final Bot bot) {
		if (isRecording.isLocked()) {
			return;
		}
		forkThread = new Thread() {
			@Override
			public void run() {
				int w = tcpPlay(ip, port, userName, pass, bot);
				System.out.println(winMessage(w));
			}
		};
		forkThread.start();
	}

	/**
	 * Connect to a server and use it as
	 * a judge for a bot.
	 * @param ip serverip
	 * @param port server port
	 * @param userName user account
	 * @param pass password
	 * @param bot the bot to judge
	 */
	public int tcpPlay(String ip, int port, String userName, 
			String pass, Bot bot) {
		isRecording.lock();
		int planetCount = 0;
		Socket socket = null;
		try {   
			Pattern donePattern= Pattern.compile("INFO (You (.*) against (.*))");
			Pattern enemyPattern= Pattern.compile("INFO Your opponent is (.*) with (.*) Elo");
			Pattern eloPattern= Pattern.compile("INFO You currently have (.*) Elo");
			Pattern mapPattern= Pattern.compile("INFO Your map is maps/(.*).txt");
			initState();
			setPlayerName(0,bot.getName());
			setPlayerRating(0,bot.getRating());
			bot.gameStart();
			socket = new Socket(ip, port);
			BufferedReader sockReader= new BufferedReader(new InputStreamReader(socket.getInputStream()));
			final PrintWriter sockWriter= new PrintWriter(socket.getOutputStream(),true);
			if(pass==null){
				sockWriter.println("USER "+userName); 
			}else{
				sockWriter.println("USER "+userName+" PASS "+pass);
			}
			final BufferedReader botReader= new BufferedReader(bot.getReader());
			final PrintWriter botWriter= new PrintWriter(bot.getWriter());
			Thread botPipe= new Thread(){
				public void run(){
					try {
						String line=botReader.readLine();
						while(line!=null){
							sockWriter.println(line);
							sockWriter.flush();
							line=botReader.readLine();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			botPipe.setDaemon(true);
			botPipe.start();
			boolean mapInit=false;
			String line = sockReader.readLine();
			turn =1;
			halt = false;
			while(line!=null && !halt){
				// An empty line from the server throws here and ends the session through the catch
				// below.
				switch(line.charAt(0)){
				case 'F': //fleets 
					botWriter.println(line);
					Fleet fleet = new Fleet(this, line, turn);
					fleets.add(fleet);
					break;
				case 'g': //go: next turn 
					assert line.charAt(1)=='o';
					sockWriter.flush();
					botWriter.println("go");
					botWriter.flush();
					// The first "go" only marks the end of the initial map; from the second on,
					// each "go" closes a turn, so the turn counter runs ahead of recorded turns.
					if(!mapInit){
						mapInit=true;
					}else{
						recordHistory();
						modelUpdate();
						fleets.clear();
						planetCount = 0;
						turn++;
					} 
					break;
				case 'I': //INFO, also logged below
					Matcher doneMatcher=donePattern.matcher(line);
					if(doneMatcher.matches()){
						setPlayerMsg(0, doneMatcher.group(1));
					}
					Matcher enemyMatcher=enemyPattern.matcher(line);
					if(enemyMatcher.matches()){
						setPlayerName(1,enemyMatcher.group(1));
						setPlayerRating(1,enemyMatcher.group(2));
					}
					Matcher eloMatcher=eloPattern.matcher(line);
					if(eloMatcher.matches()){
						setPlayerRating(0,eloMatcher.group(1));
					}
					Matcher mapMatcher=mapPattern.matcher(line);
					if(mapMatcher.matches()){
						setMapName(mapMatcher.group(1));
					}
				// INFO lines fall through on purpose so they are also printed and kept in the
				// message log.
				default:
					System.out.println(line);
					tcpMsgs.addFirst(line);
					// Keeps the newest 128 server messages, newest first.
					while(tcpMsgs.size() > 128) {
						tcpMsgs.removeLast();
					}
					break;
				// Before the first "go" planet lines build the map; afterwards they update planets
				// in map order, so the server must send every planet in the same order each turn.
				case 'P':
					botWriter.println(line);
					if(!mapInit){
						addPlanet(line);
					}else{
						planets.get(planetCount).update(line);
						planetCount++;
					}
					break;
				}
				line = sockReader.readLine();
			}
			// turn was incremented once per completed turn after starting at 1, so two less is the
			// last recorded turn index.
			turnsForGame = turn - 2;
			seek(turnsForGame);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			isRecording.unlock();
			bot.gameEnd();
		}
		// Runs after the lock is released, using whatever state the session reached.
		return checkWinner(true);
	}

	/**
	 * Get the time between running turns
	 *
	 * @return time in ms
	 */
	public int getSpeed() {
		return speed;
	}

	/**
	 * Set the time between turns
	 *
	 * USE setTimeLimit TO CONTROL THE SPEED OF THE GAME
	 * FOR BOTS
	 *
	 * @param speed time in ms.
	 */
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	/**
	 * Stop the game player.
	 */
	public void haltGame() {
		this.halt = true;
		if(forkThread != null && forkThread.isAlive()) {
			forkThread.interrupt();
		}
	}

	/**
	 * Checks if the game player will record history while running.
	 * Messages from TCP games will still be recorded.
	 *
	 * @return recording status
	 */
	public boolean isRecord() {
		return record;
	}

	/**
	 * Set if recording its histroy is enabled while running.
	 * @param record enable/disable history recording
	 */
	public void setRecord(boolean record) {
		this.record = record;
	}

	/**
	 * Get the limit on how long bots can
	 * take to post their moves
	 * @return time in ns
	 */
	public long getTimeLimit() {
		return timeLimit;
	}

	/**
	 * Set the bot run time limit
	 * @param timeLimit longest allowed time in ns
	 */
	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	/**
	 * Get the maximum number of turns a game runs
	 * @return turn limit
	 */
	public int getTurnlimit() {
		return turnlimit;
	}

	/**
	 * Set the maximum number of turns a game runs
	 * @param turnlimit turn limit
	 */
	public void setTurnlimit(int turnlimit) {
		this.turnlimit = turnlimit;
	}

	/**
	 * Get how many bots are represented on the map
	 * @return bot count
	 */
	public int getBotCount() {
		return botCount;
	}


	/* *************************************
	 * Thread safe model information
	 **************************************/

	/**
	 * Get the currently active fleets
	 *
	 * @return the shared fleet list
	 */
	public List<Fleet> getShareFleets() {
		return shareFleets;
	}	

	public List<Planet> getSharePlanets() {
		return sharePlanets;
	}	

	public List<Integer> getShareShipCountHistory() {
		return shareShipCountHistory;
	}

	public List<Integer> getShareIncomeHistory() {
		return shareIncomeHistory;
	}

	public int getTurn() {
		return turn;
	}

	public String getPlayerMsg(int bot) {
		return playerMsg[bot];
	}

	public void setPlayerMsg(int bot, String msg) {
		playerMsg[bot] = msg;
	}

	public String getPlayerName(int bot) {
		return playerName[bot] == null ? "" : playerName[bot];
	}

	public void setPlayerName(int bot, String name) {
		playerName[bot] = name;
	}

	public String getPlayerRating(int bot) {
		return playerRating[bot] == null ? "" : playerRating[bot];
	}

	public void setPlayerRating(int bot, String rating) {
		playerRating[bot] = rating;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String name) {
		mapName = name;
	}

	public int getTurnsForGame() {
		return turnsForGame;
	}

	/* *************************************
	 * Direct model information
	 *************************************/


	public Rectangle2D getMapBounds() {
		return mapBounds;
	}

	Planet getPlanet(int i) {
		return planets.get(i);
	}

	/* *************************************
	 * Private methods
	 **************************************/

	/**
	 * Helper method to parse a planet string
	 * @param line string descibing commadn.
	 */
	private void addPlanet(String line) {
		Planet p = new Planet(this, line, planets.size());
		planets.add(p);
		mapBounds.add(p.x, p.y);
		botCount=Math.max(p.owner,botCount);
	}

	/**
	 * sum current ship counts and check if there
	 * is a winner
	 * @return a bitmask of the winners, or 0 if the game goes on
	 */
	private int checkWinner(boolean lastTurn) {
		// With recording on, recordHistory has already filled endOfTurnShips for this turn; only
		// the final check or unrecorded games recount here. Arrays are sized botCount+1 so index 0
		// holds neutral ships.
		if (!record || lastTurn) {
			if(endOfTurnShips == null) {
				endOfTurnShips = new int[botCount+1];
			}
			Arrays.fill(endOfTurnShips,0);
			for(Planet p : planets) {
				endOfTurnShips[p.owner] += p.ships;
			}
			for(Fleet f : fleets) {
				endOfTurnShips[f.owner] += f.ships;
			}
		}
		if (lastTurn) {
			int winningBits = 0;
			int maxShips=-1;
			// Starts at 1 to skip neutral; player i maps to bit i-1, so bitmasks hold at most 31
			// players.
			for(int i=1; i<endOfTurnShips.length; ++i) {
				if(endOfTurnShips[i]>maxShips) {
					maxShips = endOfTurnShips[i];
					winningBits= 1 << (i-1);
				} else if(endOfTurnShips[i] == maxShips) {
					winningBits |= 1 << (i-1);
				}
			}
			return winningBits;
		}
		int score = -1;
		int player = -1;
		for(int i = 1; i < endOfTurnShips.length; ++i) {
			if(endOfTurnShips[i] != 0) {
				// Score is only set to a non-zero count, so the second player found with ships
				// means the game continues.
				if(score > 0) {
					return 0;
				} else {
					score = endOfTurnShips[i];
					player = i;
				}
			}
		}
		// With no player holding ships left, it is a draw between all players.
		if(player == -1) return checkWinner(true);
		return 1 << (player - 1);
	}

	/**
	 * wrap up the game.
	 * @param bots game participants
	 */
	private void endGame(Bot[] bots) {
		for(Bot b : bots) {
			b.gameEnd();
		}
		turnsForGame = turn;
	}

	/**
	 * create empty collections for model
	 */
	private void initState() {
		turnsForGame = 0;
		botCount = 0;
		fleets = new LinkedList<Fleet>();
		fleetRecord.clear();
		planets= new ArrayList<Planet>();
		planetHistory = new ArrayList<Integer>();
		mapBounds= new Rectangle2D.Double();
		shipCountHistory.clear();
		incomeHistory.clear();
		endOfTurnShips = null;
		Arrays.fill(playerMsg, null);
		shareFleets = null;
		sharePlanets = null;
		shareShipCountHistory = null;
		shareIncomeHistory = null;
		turn = 1;
	}

	/**
	 * make models of the state for thread safe access.
	 */	
	private void modelUpdate() {
		// Without listeners no snapshot is made, so the share fields stay null until a callback is
		// added.
		if(updateCallbacks.isEmpty()) return;
		// The planet list is copied only once per game; listeners see the same Planet objects as
		// they change.
		if(sharePlanets == null) {
			sharePlanets = new ArrayList<Planet>(planets);
		}
		shareFleets = new ArrayList<Fleet>(fleets);
		shareShipCountHistory = new ArrayList<Integer>(shipCountHistory);
		shareIncomeHistory = new ArrayList<Integer>(incomeHistory);
		synchronized (updateCallbacks) {
			for(Runnable r : updateCallbacks) {
				r.run();
			}
		}
	}


	private void newFleet(String s, int owner, HashMap<Fleet,Fleet> fleets) {
		Fleet fleet = new Fleet(this, s, owner, turn);
		// Zero-ship orders are dropped silently without penalty.
		if(fleet.ships == 0) {
			return;
		}
		// A legal order must move between two different planets that the sender owns; anything
		// else removes the player.
		if(fleet.destinationId != fleet.sourceId
				&& fleet.source.ships >= 0 && fleet.source.owner == owner) {
			// Fleets are keyed by their own equality, so repeated orders counted as equal in one
			// turn merge their ships.
			Fleet oldFleet = fleets.get(fleet);
			if(oldFleet != null) {
				oldFleet.ships += fleet.ships;
			} else {
				fleets.put(fleet, fleet);
			}
			return;
		}
		// The ships the constructor took go back to the source planet.
		fleet.source.ships += fleet.ships;
		setPlayerMsg(owner - 1, "Illegal fleet request!");
		System.err.println("Bot "+owner+" made an illegal fleet request!:"+s+"\n\t"+fleet+"\n\t"+fleet.source);
		removePlayer(owner);
	}

	/**
	 * Parse a map from a text buffer
	 *
	 * @param lnr buffer to read from.
	 * @throws RuntimeException if it can't read it
	 */
	private void parseMap(BufferedReader lnr) throws IOException {
		String line = lnr.readLine();
		// Map parsing stops at a "go" or fleet line, so map files can carry trailing game data;
		// blank and '#' lines are skipped.
		while(line != null && !line.startsWith("go") && !line.startsWith("F")) {
			if(line.length() == 0) {
				line = lnr.readLine();
				continue;
			}
			if(line.charAt(0) == 'P') {
				addPlanet(line);
			} else if(line.charAt(0) != '#' && line.trim().length() != 0) {
				throw new RuntimeException("Illegal map file!");
			}
			line = lnr.readLine();
		}
		recordHistory();
	}

	/**
	 * Parse a map from a file
	 *
	 * @param fileName path to file.
	 * @throws IOException if it fails
	 */
	private void parseMap(String fileName) throws IOException {
		// Clears after initState has already replaced the list; planet ids come from list size, so
		// they must start at 0.
		planets.clear();
		BufferedReader lnr = new BufferedReader( new InputStreamReader(new FileInputStream(fileName)));
		try {
			parseMap(lnr);
		} finally {
			lnr.close();
		}
	}

	private void receiveCommands(Bot[] bots, long tlimit) throws IOException {
		StringBuilder[] data= new StringBuilder[bots.length];
		boolean[] done = new boolean[bots.length];
		for(int i=0; i < data.length; ++i) {
			data[i] = new StringBuilder();
		}
		char[] chars = new char[128];
		long time = System.nanoTime();
		boolean allDone=false; 
		HashMap<Fleet,Fleet> newFleets= new HashMap<Fleet,Fleet>();
		// Polls every bot until all have sent "go", the time limit in ns passes or the game is
		// halted; a bot's reader is never blocked on.
		while(System.nanoTime() - time < tlimit && !allDone && !halt) {
			allDone=true;
			for(int i=0; i < bots.length; ++i) {
				if(!done[i]) {
					allDone=false;
					Reader reader= bots[i].getReader();
					if(reader.ready()) {
						int read = reader.read(chars);
						if(read==0) continue;
						StringBuilder build = data[i];
						build.append(chars,0,read);
						int nl = build.indexOf("\n");
						// Blank lines are skipped.
						while(nl >= 0) {
							String line=build.substring(0, nl);
							// Any line containing "go" ends that bot's orders; text after it in
							// the same read is discarded.
							if(line.contains("go")) {
								done[i] = true;
								break;
							} else if(line.trim().length() != 0) {
								newFleet(line, i+1, newFleets);
							}
							build.delete(0, nl+1);
							nl = build.indexOf("\n");
						}
					}
				}
			}
			try {
				Thread.sleep(1l);
			} catch (InterruptedException ignored) {}
		}
		// Players still not done when time runs out lose all planets and fleets; a halt skips
		// this.
		if(!allDone && !halt) {
			for(int i=0; i < bots.length; ++i) {
				if(!done[i]) {
					System.err.println("Bot "+(i+1)+" Timed out!");
					setPlayerMsg(i,"You have timed out");
					removePlayer(i+1);
				}
			}
		}
		// New fleets join only after all bots reply, so no bot's orders affect another's within
		// the turn. The orders of a player removed this turn are dropped and their ships stay home.
		for(Fleet f : newFleets.values()) {
			if(f.source.owner == f.owner) {
				fleets.add(f);
			} else {
				f.source.ships += f.ships;
			}
		}
	}


	/**
	 * remove a player and all their ships from the game
	 * @param player id of the player to remove
	 */
	private void removePlayer(int player) {
		// Removed players' planets become neutral (owner 0) but keep their ships.
		for(Planet p : planets) {
			if(p.owner == player) {
				p.owner=0;
			}
		}
		ListIterator<Fleet> fIterator= fleets.listIterator();
		while(fIterator.hasNext()) {
			Fleet f = fIterator.next();
			if(f.owner == player) {
				fIterator.remove();
			}
		}
	}

	/**
	 * save a snapshot of the model, this should only be called once per turn to work properly
	 */
	private void recordHistory() {
		// Must run exactly once per turn: seek indexes planet history by turn times two per
		// planet.
		if(!record) return;
		// Sized from botCount when first needed; a higher owner id appearing later would overflow
		// it.
		if(endOfTurnShips == null) {
			endOfTurnShips = new int[botCount+1];
			endOfTurnIncome = new int[botCount+1];
		}
		Arrays.fill(endOfTurnShips, 0);
		Arrays.fill(endOfTurnIncome,0);
		for(Planet p : planets) {
			endOfTurnShips[p.owner] += p.ships;
			endOfTurnIncome[p.owner] += p.growth;
			planetHistory.add(p.owner);
			planetHistory.add(p.ships);
		}
		for(Fleet f : fleets) {
			endOfTurnShips[f.owner] += f.ships;
		}
		for(int shipCount : endOfTurnShips) {
			shipCountHistory.add(shipCount);
		}
		for(int income : endOfTurnIncome) {
			incomeHistory.add(income);
		}
		fleetRecord.add(new LinkedList<Fleet>(fleets));
	}

	/**
	 * send current state to an array of bots writers
	 *
	 * @param bots the bots reaping these commands.
	 */
	private void sendStateData(Bot[] bots) {
		for(int i = 0; i < bots.length; ++i) {
			try {
				Bot b = bots[i];
				Writer writer = b.getWriter();
				for(Planet p : planets) {
					// Each bot receives state in its own perspective, where it is player 1.
					writer.write(p.toString(i+1));
				}
				for(Fleet f : fleets) {
					writer.write(f.toString(i+1));
				}
				writer.write("go\n");
				writer.flush();
			} catch (Exception e) {
				// A bot whose writer fails is removed but the game goes on.
				removePlayer(i+1);
				e.printStackTrace();
			} 
		}
	}

	/**
	 * step the sim 1 turn
	 */
	private int stepGame() {
		// Order matters: planets grow, then fleets move and arriving ones are queued on their
		// destination, then each planet resolves its battles.
		for(Planet p : planets) {
			p.step();
		}
		Iterator<Fleet> iterator = fleets.iterator();
		while(iterator.hasNext()) {
			Fleet f = iterator.next();
			f.step();
			if(f.turnsLeft == 0) {
				f.destination.warFleets.add(f);
				iterator.remove();
			}
		}
		for(Planet p : planets) {
			p.war();
		}
		recordHistory();
		modelUpdate();
		return checkWinner(false);
	}

	/* *************************************
	 * Helper methods
	 **************************************/

	/**
	 * Fast planet distance math routine
	 * @param a the first planet
	 * @param b the other planet
	 * @return distance rounded up
	 */
	public static int distance(Planet a, Planet b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		return (int)Math.ceil(Math.sqrt(dx*dx + dy*dy));
	}

	public String winMessage(int winningBits) {
		String s=null;
		// winningBits of -1 (TIMEOUT) has 32 bits set, so it reaches the error branch; 0 is
		// reported as a draw listing nobody.
		if(Integer.bitCount(winningBits)==1) {
			int bit=Integer.numberOfTrailingZeros(winningBits)+1;
			s="Player "+bit+" wins in "+turnsForGame+" turns";
		} else {
			if(winningBits!=TIMEOUT) {
				s = "Draw between the following players:";
				for(int i=0; i<31; ++i) {
					if((winningBits & (1<<i)) != 0) {
						s+=" "+(i+1);
					}		
				}
			} else {
				s = "Game terminated with an error contition\n";
			}
		}
		for(int i=0; i<playerMsg.length; ++i) {
			String ps = getPlayerMsg(i);
			if(ps != null) {
				s += "\n\tPlayer " +(i+1)+" Message:"+ps;
			}
		}
		return s;
	}

	/**
	 * Execute as a statndalone game running a map with 2+ bots.
	 * @param args look at usage
	 */
	public static void main(String[] args) {
		try {
			AIGamePlayer player = new AIGamePlayer();
			player.setSpeed(0);
			player.setRecord(false);
			int index=0;
			String[] maps=null;
			List<String> plain= new ArrayList<String>();
			boolean first=false;
			boolean all=false;
			while(index < args.length) {
				if(args[index].charAt(0)=='-') {
					switch(args[index].charAt(1)){
					case 'm':
						maps = args[index+1].split("\\:");
						++index;
						break;
					case 's':
					case 'r':
						player.setRecord(true);
						break;
					case 't':
						player.setTurnlimit(Integer.parseInt(args[index+1]));
						++index;
						break;
					case 'o':
						player.setTimeLimit(Integer.parseInt(args[index+1])*1000000l);
						++index;
						break;
					case 'b':
						first=args[index+1].charAt(0)=='f';
						all=args[index+1].charAt(0)=='a';
						++index;
						break;
					}
					++index;
				} else {
					plain.add(args[index++]);
				}	
			}
			if (maps == null) {
				// Without -m, the first plain argument is the map; the next is the bot under test
				// and the rest are its opponents.
				maps = new String[]{plain.get(0)};
				plain.remove(0);
			}
			Bot[] bots = new Bot[plain.size()-1];
			Bot mrBot= new Bot.ProcessBot(plain.get(0), first|all);
			for(int i=0; i<bots.length; ++i) {
				bots[i] = new Bot.ProcessBot(plain.get(i+1), all);
			}
			int winCount=0;
			int count=0;
			double turns=0;
			for(Bot bot : bots) {
				for(String map : maps) {
					try {
						int win = player.runGame(map, mrBot, bot);
						System.out.println(player.winMessage(win)+"\tagaist "+bot+" on map "+map+" game:"+count);
						if (player.isRecord()) {
							String w="";
							// win == 1 means player 1 won alone; a draw involving player 1 counts
							// as a loss.
							if(win==1) {
								w="Win.";
							} else {
								w="Loss.";
							}
							player.save(w+"game."+count+".txt");
						}
						if(win==1) winCount+=1;
						turns+=player.getTurnsForGame();
						++count;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// With no games played count is 0 and the average prints as NaN.
			System.out.println("Wins " + winCount +" out of "+count+" in an average of " + (turns/count) + " turns");
		} catch (Exception e) {
			e.printStackTrace();
			usage();
		}
	}

	public static void usage() {
		System.err.println("AIGamePlayer [-t turnLimit] [-o timeout] [-save] {-m map:map:map...| map} [-b {f[irst]|a[ll]}] bot bot ....");
		System.err.println("batched bots can't be restartable");
	}

	// map an owner id to how the given player sees it (that player becomes 1)
	static int perspOwner(int owner, int player) {
		// Swaps player 1 and the viewing player; neutral and other owners are unchanged. E.g.
		// player 3 sees owner 3 as 1 and owner 1 as 3.
		if (player==1) return owner;
		if (player==owner) return 1;
		if (owner==1) return player;
		return owner;
	}

}
