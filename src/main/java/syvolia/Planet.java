/*
 * Holds one planet's position, owner, ship count and growth, parsed from either a game line or a
 * save-game string, and settles battles when fleets arrive. Owned planets gain growth each step.
 * war fights out the fleets queued in warFleets, sizing its tally from the owning AIGamePlayer's
 * bot count.
 */
package syvolia;

import java.util.ArrayList;
import java.util.StringTokenizer;

class Planet {

    private final AIGamePlayer aiGamePlayer;
    volatile int growth;
    final int id;
    volatile int owner;
    volatile int ships;
    final ArrayList<Fleet> warFleets = new ArrayList<Fleet>();
    final float x;
    final float y;

    Planet(AIGamePlayer aiGamePlayer, String planet, int id) {
        this.aiGamePlayer = aiGamePlayer;
        StringTokenizer tokenizer = new StringTokenizer(planet);
        tokenizer.nextToken();
        x = Float.parseFloat(tokenizer.nextToken());
        y = Float.parseFloat(tokenizer.nextToken());
        owner = Integer.parseInt(tokenizer.nextToken());
        ships = Integer.parseInt(tokenizer.nextToken());
        growth = Integer.parseInt(tokenizer.nextToken());
        this.id = id;
    }

    /**
     * Parses the comma form "x,y,owner,ships,growth" that toSaveGameString writes. The boolean
     * only selects this overload.
     */
    public Planet(AIGamePlayer aiGamePlayer, String saveGamePlanet, int id, boolean deadHackyVarable) {
        this.aiGamePlayer = aiGamePlayer;
        StringTokenizer tokenizer = new StringTokenizer(saveGamePlanet, ",");
        x = Float.parseFloat(tokenizer.nextToken());
        y = Float.parseFloat(tokenizer.nextToken());
        owner = Integer.parseInt(tokenizer.nextToken());
        ships = Integer.parseInt(tokenizer.nextToken());
        growth = Integer.parseInt(tokenizer.nextToken());
        this.id = id;
    }

    public void step() {
        if (owner == 0) return;
        ships += growth;
    }

    /**
     * Reads the "owner.ships" form made by toUpdateString. Position and growth stay unchanged.
     */
    public void updateFromSaveGameString(String update) {
        StringTokenizer tokenizer = new StringTokenizer(update, ".");
        owner = Integer.parseInt(tokenizer.nextToken());
        ships = Integer.parseInt(tokenizer.nextToken());
    }

    //for real games
    public void update(String update) {
        // Skips the P, x and y fields and takes only owner and ships, so growth keeps its value
        // from construction.
        StringTokenizer tokenizer = new StringTokenizer(update);
        tokenizer.nextElement();//P
        tokenizer.nextElement();//x
        tokenizer.nextElement();//y
        owner = Integer.parseInt(tokenizer.nextToken());
        ships = Integer.parseInt(tokenizer.nextToken());
    }

    public String toUpdateString() {
        return owner + "." + ships;
    }

    public String toString() {
        return toString(1);
    }

    public String toString(int player) {
        return "P " + x + " " + y + " " + AIGamePlayer.perspOwner(owner, player) + " " + ships + " " + growth + '\n';
    }

    public String toSaveGameString() {
        return x + "," + y + "," + owner + "," + ships + "," + growth;
    }

    /**
     * Adds the defenders to their owner's slot and each fleet to its owner's slot, then finds the
     * two largest tallies, and the winner keeps the difference. Example: owner 1 holds 10, with
     * fleets of 15 from player 2 and 12 from player 3. The tally is [0,10,15,12], so player 2
     * takes the planet with 3. A lone non-zero tally keeps all its ships. A tie for first leaves 0
     * ships and the owner unchanged. Fleet owners must lie between 0 and the bot count.
     */
    public void war() {
        if (warFleets.isEmpty()) return;
        int shipCount[] = new int[aiGamePlayer.getBotCount() + 1];
        shipCount[owner] = ships;
        for (Fleet f : warFleets) {
            shipCount[f.owner] += f.ships;
        }
        warFleets.clear();
        int top = -1;
        int next = -1;
        int topCount = -1;
        int nextCount = -1;
        for (int i = 0; i < shipCount.length; i++) {
            // The <= lets a later index win a tie for first and pushes the old leader to second.
            if (topCount <= shipCount[i]) {
                next = top;
                top = i;
                nextCount = topCount;
                topCount = shipCount[i];
            }
            else if (nextCount <= shipCount[i]) {
                nextCount = shipCount[i];
                next = i;
            }
        }
        if (topCount == 0) {
            return;
        }
        if (next == -1 || nextCount == 0) {
            ships = shipCount[top];
            owner = top;
        }
        else {
            if (topCount == nextCount) {
                ships = 0;
            }
            else {
                int delta = topCount - nextCount;
                ships = delta;
                owner = top;
            }
        }
    }
}
