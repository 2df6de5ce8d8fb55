/*
 * Turns a tournament type name into a RoundRobinTournament or KnockOutTournament, giving each a
 * new id from a shared counter that starts at 1.
 */
package nl.galretro.newgameserver.tournament;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.game.Player;

public class TournamentFactory {
    private static GameFactory gameFactory;

    private static AtomicInteger counter = new AtomicInteger(0);

    /**
     * Stores the game factory in a static field that later createTournament calls use, so an
     * instance must be built before any tournament is made.
     */
    public TournamentFactory(GameFactory factory) {
        TournamentFactory.gameFactory = factory;
    }

    public static Tournament createTournament(String tournamentType, GameFactory.GameType gameType, ArrayList<Player> players) throws TournamentManager.TournamentException {
        Tournament tournament;

        // The id is taken before the type is checked, so an unsupported type still uses up a
        // number.
        int newId = counter.addAndGet(1);
        switch (tournamentType) {
            case "Round-Robin":
                tournament = new RoundRobinTournament(gameFactory, gameType, players, newId);
                break;
            case "Knock-Out":
                tournament = new KnockOutTournament(gameFactory, gameType, players, newId);
                break;
            default:
                throw new TournamentManager.TournamentException("Unsupported tournamentType: " + tournamentType);
        }

        return tournament;
    }

}
