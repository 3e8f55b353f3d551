/*
 * Stand-in for the game server that the TCP tab and AIGamePlayer.tcpPlay connect to. It serves one
 * connection after another on a port of this machine: it reads "USER name [PASS pass]", sends the
 * INFO lines that tcpPlay reads, plays one game with the project's own engine, the client as
 * player 1 against the stand-in bot as player 2, sends the result and closes the connection.
 * Ratings live in memory and move with each result.
 *
 * java -cp target/classes:target/test-classes StandInServer port map "bot command line"
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.StringTokenizer;

import syvolia.AIGamePlayer;
import syvolia.Bot;

public class StandInServer {

	public static void main(String[] args) throws IOException {
		serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()),
				args[1], args[2]);
	}

	public static void serve(ServerSocket server, String map, String botCmdLine) throws IOException {
		final HashMap<String, Integer> ratings = new HashMap<String, Integer>();
		String opponent = botCmdLine.substring(botCmdLine.lastIndexOf(' ') + 1);
		ratings.put(opponent, 1500);
		while (true) {
			Socket socket = server.accept();
			try {
				final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				final Writer out = new OutputStreamWriter(socket.getOutputStream());
				String hello = in.readLine();
				if (hello == null || !hello.startsWith("USER ")) {
					socket.close();
					continue;
				}
				final String user = new StringTokenizer(hello.substring(5)).nextToken();
				if (!ratings.containsKey(user)) {
					ratings.put(user, 1500);
				}
				out.write("INFO You currently have " + ratings.get(user) + " Elo\n");
				out.write("INFO Your opponent is " + opponent + " with " + ratings.get(opponent) + " Elo\n");
				out.write("INFO Your map is maps/" + new File(map).getName() + "\n");
				out.flush();
				// the client is a bot behind the socket: state goes out, its orders come back
				Bot client = new Bot() {
					public Writer getWriter() {
						return out;
					}
					public Reader getReader() {
						return in;
					}
					public void gameStart() {
					}
					public void gameEnd() {
					}
					public void halt() {
					}
					public String getName() {
						return user;
					}
					public String getRating() {
						return "" + ratings.get(user);
					}
				};
				int w = new AIGamePlayer().runGame(map, client, new Bot.ProcessBot(botCmdLine, false));
				String result = w == 1 ? "won" : w == 2 ? "lost" : "drew";
				// Elo with K = 32
				double score = w == 1 ? 1 : w == 2 ? 0 : 0.5;
				double expected = 1 / (1 + Math.pow(10, (ratings.get(opponent) - ratings.get(user)) / 400d));
				int change = (int) Math.round(32 * (score - expected));
				ratings.put(user, ratings.get(user) + change);
				ratings.put(opponent, ratings.get(opponent) - change);
				out.write("INFO You " + result + " against " + opponent + "\n");
				out.close();
			} catch (IOException e) {
				// the client went away; serve the next one
				e.printStackTrace();
			}
			socket.close();
		}
	}
}
