/*
 * Declares the settings that TournamentManager.start reads to set up a tournament: game type,
 * tournament type, pool layout, player order and two switches for match order. Each setting is
 * registered through add, and all but the pool layout offer a fixed list of choices.
 */
package nl.galretro.newgameserver.tournament;

import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.helpers.Settings;

public class TournamentConfig extends Settings {
    public Setting<String> gameType = add(new Setting<String>(
            "gameType",
            "Game type",
            GameFactory.GameType.validTypes
    ));

    /**
     * These strings must match the cases in TournamentFactory.createTournament, which throws on
     * any other value.
     */
    public Setting<String> tournamentType = add(new Setting<String>(
            "tournamentType",
            "Tournament type",
            new String[]{"Round-Robin", "Knock-Out"}
    ));

    public Setting<String> orderPlayers = add(new Setting<String>(
            "orderPlayers",
            "Order players by",
            new String[]{"name", "default", "random"}
    ));

    public Setting<Boolean> shuffleMatches = add(new Setting<Boolean>(
            "shuffleMatches",
            "Shuffle matches",
            new Boolean[]{true, false}
    ));

    public Setting<Boolean> useHeuristicNextMatchToPlay = add(new Setting<Boolean>(
            "useHeuristicNextMatchToPlay",
            "Heuristic for match order",
            new Boolean[]{true, false}
    ));

    /**
     * Empty means one pool of all online players; otherwise pools are split on '|' and the names
     * in each pool on ','.
     */
    public Setting<String> playersPerPool = add(new Setting<String>(
            "",
            "playersPerPool",
            "Players per pool",
            true
    ));

    public TournamentConfig() {
        shuffleMatches.helpMessage = "Randomise the order in which matches are played.";
        useHeuristicNextMatchToPlay.helpMessage =
                "Whether to dynamically choose the next match in a tournament instead of just the next match in the internal queue. " +
                "With this option a match is chosen with two players with the highest amount of matches left to play.";
    }
}
