/*
 * Lets a person play as a bot. The game talks to it through two in-memory pipes, and mouse and key
 * events on the game view become orders. gameStart builds the pipes and starts a thread that runs
 * run. run parses each turn's planet lines into a shared planet list, and on the go line it waits
 * for the player in startTimingGo before writing go back. Between those go lines, the mouse
 * handlers use the selected set and sendRatio to write move lines into the same local writer.
 * halt, or gameEnd, stops the reading loop and any further orders.
 */
package syvolia;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

class HumanBorg extends MouseAdapter implements Bot, Runnable, KeyListener {

    /**
     * The game is handed botWriter and botReader. localWriter feeds botReader and botWriter feeds
     * localReader, so each pair carries one direction.
     */
    private Writer botWriter;
    private Reader botReader = null;
    private BufferedWriter localWriter;
    private BufferedReader localReader;
    private Thread thread;
    private volatile boolean halt;
    private volatile boolean goNow;
    private double sendRatio = .5;
    /**
     * Stays null until the first go line of a game. After that, the same Planet objects are
     * updated in place each turn and indexed by their order in the P lines.
     */
    private List<Planet> planets;
    private final GameViewPanel view;
    /**
     * Holds planet ids picked by the player. The handlers only add planets with owner 1, and
     * dispatchFleets empties it after each order.
     */
    private HashSet<Integer> selected = new HashSet<Integer>();
    // nanoseconds to wait for the player before sending "go" automatically
    private long autoTimeOut = 900000000L;
    /**
     * Holds the planet under the cursor at the last press, or -1. mouseReleased compares against
     * it so that a plain click does not send twice.
     */
    private int mouseDownPlanet = -1;

    public HumanBorg(GameViewPanel panel) throws IOException {
        view = panel;
        // Matches the starting sendRatio of 0.5. The pipes don't exist until gameStart.
        view.setSendRatio(50);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Clicks that come before the first turn's planets are known are ignored.
        if(planets == null) return;
        int p = view.getPlanetIDAt(e.getX(), e.getY());
        mouseDownPlanet = p;
        if (p == -1) {
            selected.clear();
            view.clearAllSelectedPlanets();
            view.repaint();
            return;
        }
        Planet planet = planets.get(p);
        // With shift held, or with nothing selected, clicking one of our planets toggles it in the
        // selection.
        if (planet.owner == 1 && (e.isShiftDown() || selected.isEmpty())) {
            if (selected.contains(p)) {
                selected.remove(p);
                view.removeSelectedPlanetID(p);
            }
            else {
                selected.add(p);
                view.addSelectedPlanetID(p);
            }
        }
        else if (planet.owner == 1 && selected.contains(p)) {
            if (selected.size() == 1) {
                //select all our planets
                for (Planet pl : planets) {
                    if (pl.owner == 1) {
                        selected.add(pl.id);
                        view.addSelectedPlanetID(pl.id);
                    }
                }
            }
            else {
                selected.clear();
                selected.add(p);
                view.clearAllSelectedPlanets();
                view.addSelectedPlanetID(p);
            }
        }
        else {
            // Any other planet becomes the target of the selected planets, including one of ours
            // that isn't selected while something else is.
            dispatchFleets(p);
        }
        view.repaint();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if(planets == null) return;
        int p = view.getPlanetIDAt(e.getX(), e.getY());
        if( p == -1 ) return;
        Planet planet = planets.get(p);
        // Dragging across our planets adds each of them to the selection, and other planets are
        // passed over.
        if (planet.owner == 1) {
            selected.add(p);
            view.addSelectedPlanetID(p);
        }
        view.repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if(planets == null) return;
        int p = view.getPlanetIDAt(e.getX(), e.getY());
        // Releasing over a different planet from the pressed one sends the selection there, which
        // gives drag-to-target. Releasing on empty space or on the same planet does nothing.
        if( p == -1 || p == mouseDownPlanet ) return;
        Planet planet = planets.get(p);
        dispatchFleets(p);
        view.repaint();
    }

    /**
     * Writes one line "source destination ships" per selected planet, flushes once, then clears
     * the selection. Each source sends floor(ships × sendRatio): 37 ships at 0.5 sends 18, while 1
     * ship at 0.5 sends 0 and is skipped.
     */
    private void dispatchFleets(int destination) {
        if (halt) return;
        try {
            for (int i : selected) {
                Planet p = planets.get(i);
                int ships = (int) Math.floor(p.ships * sendRatio);
                if (ships > 0 && p.owner == 1) {
                    if (i != destination) {
                        localWriter.write(i + " " + destination + " " + ships + "\n");
                        // Lowers the local count so a second order in the same turn works from
                        // what is left. The next P line for this planet replaces the number.
                        p.ships -= ships;
                        view.addHighlightPath(i, destination);
                    }
                }
            }
            localWriter.flush();
            selected.clear();
            view.clearAllSelectedPlanets();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void gameEnd() {
        halt = true;
        // A readLine blocked on the piped stream throws InterruptedIOException when the thread is
        // interrupted, and run treats that as end of input. An interrupted sleep in startTimingGo
        // skips writing go.
        if (thread != null && thread.isAlive()) thread.interrupt();
    }

    @Override
    public void gameStart() {
        // A second call while the reader thread is still alive leaves the current game and its
        // pipes in place.
        if(thread != null && thread.isAlive()) return;
        try {
            halt = false;
            // Clearing planets makes run build a fresh list from the first turn's lines.
            planets = null;
            if (thread != null && thread.isAlive()) thread.interrupt();
            // write to bot
            PipedInputStream pis = new PipedInputStream();
            PipedOutputStream pos = new PipedOutputStream(pis);
            localWriter = new BufferedWriter(new OutputStreamWriter(pos));
            botReader = new InputStreamReader(pis);
            // read from bot
            pis = new PipedInputStream();
            pos = new PipedOutputStream(pis);
            botWriter = new BufferedWriter(new OutputStreamWriter(pos));
            localReader = new BufferedReader(new InputStreamReader(pis));
            // The new thread runs run, which does all the reading from localReader.
            thread = new Thread(this);
            thread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }}

    @Override
    public Reader getReader() {
        return botReader;
    }

    @Override
    public Writer getWriter() {
        return botWriter;
    }

    @Override
    public void halt() {
        halt = true;
    }

    @Override
    public String getName() {
        return "Human";
    }

    @Override
    public String getRating() {
        return "";
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // Enter or space ends the player's wait for this turn and leaves the ratio unchanged.
        // Digits 1 to 9 set the share sent per order to 10% through 90%, and 0 sets 100%. The view
        // shows the ratio as a whole percent, so 0.3 becomes 30. Any other key keeps the ratio but
        // still refreshes the view.
        switch (e.getKeyChar()) {
            case '\n': //Enter
            case ' ':
                goNow = true;
                return;
            case '1':
                sendRatio = .1;
                break;
            case '2':
                sendRatio = .2;
                break;
            case '3':
                sendRatio = .3;
                break;
            case '4':
                sendRatio = .4;
                break;
            case '5':
                sendRatio = .5;
                break;
            case '6':
                sendRatio = .6;
                break;
            case '7':
                sendRatio = .7;
                break;
            case '8':
                sendRatio = .8;
                break;
            case '9':
                sendRatio = .9;
                break;
            case '0':
                sendRatio = 1;
                break;
        }
        view.setSendRatio((int) (sendRatio * 100));
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Reads lines from the game until input ends or halt is set. A P line is matched to a planet
     * by its position since the last go line. On the first turn these lines create planets with
     * ids 0, 1, 2 and so on; later turns update those objects in place.
     */
    @Override
    public void run() {
        try {
            String line = localReader.readLine();
            int planetIndex = 0;
            List<Planet> localPlanet = new ArrayList<Planet>();
            while (line != null && !halt) {
                // Lines starting with any other character are ignored.
                switch (line.charAt(0)) {
                    case 'P':
                        Planet p = null;
                        if (planets != null) {
                            p = planets.get(planetIndex);
                            p.update(line);
                        }
                        else {
                            p = new Planet(line, localPlanet.size());
                            localPlanet.add(p);
                        }
                        planetIndex++;
                        break;
                    case 'g':
                        planetIndex = 0;
                        if (planets == null) {
                            // planets stays null until here, so the mouse handlers ignore input
                            // while the first turn's P lines arrive.
                            planets = localPlanet;
                        }
                        // Blocks this thread until this turn's go has been written back.
                        startTimingGo();
                }
                try {
                    line = localReader.readLine();
                } catch (InterruptedIOException e) {
                    // An interrupt from gameEnd arrives here and is treated as end of input.
                    line = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every 10 ms until the player presses Enter or space, or until autoTimeOut nanoseconds
     * have passed (0.9 s by default). It then clears the drawn order paths and sends go. goNow is
     * reset first, so a key pressed in an earlier turn doesn't end this wait at once. Any
     * exception skips the go.
     */
    private void startTimingGo() {
        try {
            long time = System.nanoTime();
            goNow = false;
            while (!goNow && System.nanoTime() - time < autoTimeOut) {
                Thread.sleep(10);
            }
            view.clearHighlightPaths();
            localWriter.write("go\n");
            localWriter.flush();
        } catch (Exception e) {
        }


    }

    /**
     * The planets list holds this nested Planet, not the package-level one. It keeps the fields of
     * one "P x y owner ships growth" line.
     */
    private class Planet {

        volatile int owner;
        int ships;
        double x;
        double y;
        int growth;
        int id;

        public Planet(String line, int id) {
            update(line);
            // id is the planet's position among the first turn's P lines.
            this.id = id;
        }

        public void update(String line) {
            StringTokenizer tokens = new StringTokenizer(line);
            tokens.nextToken();//P
            x = Double.parseDouble(tokens.nextToken());
            y = Double.parseDouble(tokens.nextToken());
            owner = Integer.parseInt(tokens.nextToken());
            ships = Integer.parseInt(tokens.nextToken());
            growth = Integer.parseInt(tokens.nextToken());
        }

        /**
         * Returns the Euclidean distance rounded up. Offsets of 3 and 4 give 5, and offsets of 1
         * and 1 give 1.414, which is returned as 2.
         */
        public int distance(Planet p) {
            double dx = x - p.x;
            double dy = y - p.y;
            return (int) Math.ceil(Math.sqrt(dx * dx + dy * dy));
        }
    }

    public long getAutoTimeOut() {
        return autoTimeOut;
    }

    /**
     * Takes nanoseconds, which are compared against differences of System.nanoTime.
     */
    public void setAutoTimeOut(long autoTimeOut) {
        this.autoTimeOut = autoTimeOut;
    }
}
