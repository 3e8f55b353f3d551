/*
 * Holds one group of ships in flight between two planets of an AIGamePlayer. It is built from one
 * of three text forms: a space-separated state line whose leading tag is skipped, a player's order
 * of source, destination and ships, or a dot-separated save string. Planets are looked up by id,
 * so they must exist first. step counts turnsLeft down and compareTo orders by it.
 */
package syvolia;

import java.util.StringTokenizer;

class Fleet implements Comparable<Fleet> {

	private final AIGamePlayer gamePlayer;
	final int firstTurn;
	final int totalTurns;
	final int owner;
	final Planet source;
	final Planet destination;
	final int destinationId;
	final int sourceId;
	volatile int turnsLeft;
	int ships;

	Fleet(AIGamePlayer aiGamePlayer, String fleetWithAnF, int currentTurn) {
		this.gamePlayer = aiGamePlayer;
		StringTokenizer tokenizer = new StringTokenizer(fleetWithAnF);
		tokenizer.nextToken();
		owner = Integer.parseInt(tokenizer.nextToken());
		ships = Integer.parseInt(tokenizer.nextToken());
		sourceId = Integer.parseInt(tokenizer.nextToken());
		source = gamePlayer.getPlanet(sourceId);
		destinationId = Integer.parseInt(tokenizer.nextToken());
		destination = gamePlayer.getPlanet(destinationId);
		totalTurns = Integer.parseInt(tokenizer.nextToken());
		turnsLeft = Integer.parseInt(tokenizer.nextToken());
		// Turns already flown are subtracted from the current turn: turn 10 with totalTurns 5 and
		// turnsLeft 3 gives firstTurn 8.
		firstTurn = currentTurn - (totalTurns - turnsLeft);
	}

	Fleet(AIGamePlayer aiGamePlayer, String fleet, int owner, int currentTurn) {
		this.gamePlayer = aiGamePlayer;
		StringTokenizer tokenizer = new StringTokenizer(fleet);
		this.owner = owner;
		sourceId = Integer.parseInt(tokenizer.nextToken());
		source = gamePlayer.getPlanet(sourceId);
		destinationId = Integer.parseInt(tokenizer.nextToken());
		destination = gamePlayer.getPlanet(destinationId);
		ships = Integer.parseInt(tokenizer.nextToken());
		// New orders start at the current turn and take the planet distance as their full travel
		// time. Their ships are taken from the source at once.
		turnsLeft = AIGamePlayer.distance(source, destination);
		totalTurns = turnsLeft;
		firstTurn = currentTurn;
		source.ships -= ships;
		// Only checked when assertions are enabled.
		assert (source.ships >= 0);
	}

	public Fleet(AIGamePlayer aiGamePlayer, int currentTurn,
			String saveGameString) {
		this.gamePlayer = aiGamePlayer;
		StringTokenizer tokenizer = new StringTokenizer(saveGameString, ".");
		owner = Integer.parseInt(tokenizer.nextToken());
		ships = Integer.parseInt(tokenizer.nextToken());
		sourceId = Integer.parseInt(tokenizer.nextToken());
		source = gamePlayer.getPlanet(sourceId);
		destinationId = Integer.parseInt(tokenizer.nextToken());
		destination = gamePlayer.getPlanet(destinationId);
		totalTurns = Integer.parseInt(tokenizer.nextToken());
		turnsLeft = Integer.parseInt(tokenizer.nextToken());
		firstTurn = currentTurn - (totalTurns - turnsLeft);
	}

	/**
	 * Ascending turnsLeft, so fleets arriving sooner sort first.
	 */
	public int compareTo(Fleet o) {
		if (turnsLeft > o.turnsLeft) {
			return 1;
		} else if (turnsLeft < o.turnsLeft) {
			return -1;
		}
		return 0;
	}

	public void step() {
		turnsLeft--;
	}

	public String toString() {
		return toString(1);
	}

	public String toString(int player) {
		// Owner is rewritten for the given player's view. The token order matches what the first
		// constructor reads after its tag.
		return "F " + AIGamePlayer.perspOwner(owner, player) + " " + ships + " " + sourceId + " "
				+ destinationId + " " + totalTurns + " " + turnsLeft + "\n";
	}

	/**
	 * Field order matches what the dot-separated constructor reads.
	 */
	public String toSaveGameString() {
		return owner + "." + ships + "." + sourceId + "." + destinationId + "." + totalTurns + "."
				+ turnsLeft;

	}
}
