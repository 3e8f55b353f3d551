/*
 * Stand-in for the players' own bot programs: a small bot that speaks the game's protocol on
 * stdin and stdout. It reads "P x y owner ships growth" and "F ..." lines up to "go", where it is
 * always player 1, then sends half the ships of its strongest planet to the weakest planet it does
 * not own, and "go". A "restart" line starts a new game.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StandInBot {

	public static void main(String[] args) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// owner and ships of each planet of the current state, in map order
		List<int[]> planets = new ArrayList<int[]>();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.startsWith("P")) {
				StringTokenizer tokens = new StringTokenizer(line);
				tokens.nextToken();
				tokens.nextToken();
				tokens.nextToken();
				int owner = Integer.parseInt(tokens.nextToken());
				int ships = Integer.parseInt(tokens.nextToken());
				planets.add(new int[] { owner, ships });
			} else if (line.startsWith("go")) {
				int source = -1;
				int target = -1;
				for (int i = 0; i < planets.size(); i++) {
					int[] p = planets.get(i);
					if (p[0] == 1 && (source == -1 || p[1] > planets.get(source)[1])) {
						source = i;
					} else if (p[0] != 1 && (target == -1 || p[1] < planets.get(target)[1])) {
						target = i;
					}
				}
				if (source != -1 && target != -1 && planets.get(source)[1] / 2 > 0) {
					System.out.print(source + " " + target + " " + planets.get(source)[1] / 2 + "\n");
				}
				System.out.print("go\n");
				System.out.flush();
				planets.clear();
			} else if (line.startsWith("restart")) {
				planets.clear();
			}
		}
	}
}
