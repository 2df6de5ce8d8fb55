/*
 * Runs tournaments for the online players. start builds player pools from the config, checks them
 * and starts one tournament per pool, and stop asks every running tournament to end. The
 * tournament list is guarded by a stamped lock and is cleared only once all earlier tournaments
 * have finished. Match updates and finish events from each tournament are passed on through the
 * manager's own delegates, so listeners register once here instead of on each tournament.
 */
package nl.galretro.newgameserver.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.StampedLock;

import nl.galretro.newgameserver.CompositionRoot;
import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.game.Player;
import nl.galretro.newgameserver.game.PlayerList;
import nl.galretro.newgameserver.helpers.Delegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TournamentManager {
    private final GameFactory gameFactory;
    /**
     * Holds the tournaments of the latest start, one per pool; finished ones stay here until the
     * next start clears them.
     */
    private ArrayList<Tournament> tournaments = new ArrayList<>();
    private final StampedLock tournamentLock = new StampedLock();
    private PlayerList onlinePlayers;
    private Logger logger = LoggerFactory.getLogger("tournament-manager");

    public List<Tournament> getTournaments() {
        return tournaments;
    }

    public TournamentManager(GameFactory gameFactory, PlayerList onlinePlayers) {
        this.gameFactory = gameFactory;
        this.onlinePlayers = onlinePlayers;
    }


    /**
     * Synchronized so two starts cannot both pass the finished check and then clear the list. The
     * steps run as check, clear, build pools, validate, then start each pool, so a failure after
     * the clear leaves the list empty.
     */
    public synchronized void start(TournamentConfig config) throws TournamentException, GameFactory.UnsupportedGameTypeException {
        canStartTournament();

        long stamp = tournamentLock.writeLock();
        try {
            tournaments.clear();
        } finally {
            tournamentLock.unlockWrite(stamp);

        }

        ArrayList<ArrayList<Player>> players = new ArrayList<>();

        if (!"".equals(config.playersPerPool.getValue())) {
            players = playersFromStrings(config.playersPerPool.getValue());
        } else {
            // Copies into a new list, so the sorting or shuffling below reorders only this pool.
            players.add(new ArrayList<Player>(onlinePlayers.getAll()));
        }

        hasEnoughPlayers(players);

        GameFactory.GameType gameType = GameFactory.GameType.fromString(config.gameType.getValue());

        for (ArrayList<Player> poolPlayers : players) {
            logger.info("players in tournament pool: " + poolPlayers.size());

            switch (config.orderPlayers.getValue()) {
                case "name":
                    // Comparing upper-cased names sorts without regard to case, so 'bob' comes
                    // before 'Carl'.
                    poolPlayers.sort((o1, o2) -> o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase()));
                    break;
                case "random":
                    Collections.shuffle(poolPlayers);
                    break;
                case "default":
                default:
                    break;
            }
             // Each pool becomes a separate tournament with its own id.
             startTournament(config.tournamentType.getValue(), gameType, poolPlayers, config.shuffleMatches.getValue(), config.useHeuristicNextMatchToPlay.getValue());
        }

        //any offline player info is processed, so clear now
        CompositionRoot.offlinePlayers.clear();
    }


    private void startTournament(String tournamentType, GameFactory.GameType gameType, ArrayList<Player> players, boolean shuffleMatches, boolean useHeuristicNextMatchToPlay) throws TournamentException {
        Tournament tournament = TournamentFactory.createTournament(tournamentType, gameType, players);
        tournament.setShuffleMatches(shuffleMatches);
        tournament.setUseHeuristicNextMatchToPlay(useHeuristicNextMatchToPlay);

        long stamp = tournamentLock.writeLock();
        try {
            tournaments.add(tournament);
        } finally {
            tournamentLock.unlockWrite(stamp);
        }

        // Listeners are registered before tournament.start, because start already reports the
        // first round's matches through onMatchUpdate.
        tournament.onMatchUpdate.register(match -> onMatchUpdate.notifyAll(o -> o.callback(match)));

        tournament.onFinished.register(onFinished -> onTournamentFinished.notifyAll(o -> o.callback(onFinished)));

        // notify listeners of the new tournament
        onNewTournament.notifyAll(o -> o.callback(tournament));

        tournament.start();
    }


    /**
     * For example 'a,b|c,,d' gives pools [a,b] and [c,d], skipping the empty name. String.split
     * drops trailing empty parts, so 'a,b|' gives one pool and '|' gives none, which
     * hasEnoughPlayers then rejects. '|a,b' gives an empty first pool. Any unknown name throws
     * PlayerNotFoundException.
     */
    private ArrayList<ArrayList<Player>> playersFromStrings(String playerNames) throws PlayerNotFoundException {
        ArrayList<ArrayList<Player>> players = new ArrayList<>();
        String[] pools = playerNames.split("\\|");
        for (String names: pools) {
            ArrayList<Player> pool = new ArrayList<>();
            for (String name: names.split("\\,")) {
                if (!name.equals("")) { //remove empty strings
                    Player player = onlinePlayers.get(name);
                    if (player == null) {
                        throw new PlayerNotFoundException(name);
                    }
                    pool.add(player);
                }
            }
            players.add(pool);
        }

        return players;
    }

    /**
     * Throws if any tournament in the list is not FINISHED, including one still INITIALISED or
     * ENDING; an empty list passes.
     */
    private boolean canStartTournament() throws TournamentStartedAlreadyException {
        // check if there is no tournament running
        long stamp = tournamentLock.readLock();
        try {
            logger.info("start tournament {}", tournaments);
            for (Tournament tournament : tournaments) {
                logger.info("tournament state:" + tournament.getState());
                if (tournament.getState() != Tournament.TournamentState.FINISHED) {
                    logger.info("tournament (" + tournament.getTournamentId() + ") already started");
                    throw new TournamentStartedAlreadyException();
                }
            }
        } finally {
            tournamentLock.unlockRead(stamp);
        }

        return true;
    }

    /**
     * Rejects zero pools and any pool with fewer than two players. The exception names the failing
     * pool counting from 1, so index 0 is reported as pool 1.
     */
    private static boolean hasEnoughPlayers(ArrayList<ArrayList<Player>> pools) throws NotEnoughPlayersException {
        if (pools.size() == 0) {
            throw new NotEnoughPlayersException();
        }

        for (int i=0; i<pools.size(); i++) {
            if (pools.get(i).size() < 2) {
                // too few players
                throw new NotEnoughPlayersException(i);
            }
        }
        return true;
    }

    /**
     * Ends every RUNNING tournament, skipping those already ENDING or FINISHED, and throws
     * TournamentNotActiveException when none was running. A read lock is enough here because the
     * list itself is not changed.
     */
    public void stop() throws TournamentException {
        long stamp = tournamentLock.readLock();
        try {
            boolean didSomething = false;
            for (Tournament tournament : tournaments) {

                if (tournament.state != Tournament.TournamentState.RUNNING) {
                    // tournament is already or being stopped, skip
                    continue;
                }

                tournament.stop();
                didSomething = true;
            }
            if (!didSomething) {
                throw new TournamentNotActiveException();
            }
        } finally {
            tournamentLock.unlockRead(stamp);
        }
    }

    // Notified when a new tournament has been created.
    public final Delegate<Delegate.CallbackWithParam<Tournament>> onNewTournament = new Delegate<>();

    // Notified when a tournament has finished.
    public final Delegate<Delegate.CallbackWithParam<Tournament.OnFinished>> onTournamentFinished = new Delegate<>();

    /**
     * Passes on each match update from every tournament started by startTournament.
     */
    public final Delegate<Delegate.CallbackWithParam<Match>> onMatchUpdate = new Delegate<>();

    /**
     * Base of the manager's exceptions, so a caller can catch all tournament failures with one
     * type.
     */
    public static class TournamentException extends Exception {
        public TournamentException(String msg) {
            super(msg);
        }
    }
    public static class TournamentStartedAlreadyException extends TournamentException {
        public TournamentStartedAlreadyException() {
            super("tournament is started already");
        }
    }
    public static class TournamentNotActiveException extends TournamentException {
        public TournamentNotActiveException() {
            super("no tournament active");
        }
    }
    public static class NotEnoughPlayersException extends TournamentException {
        public NotEnoughPlayersException() {
            super("not enough players to start tournament");
        }

        public NotEnoughPlayersException(int poolId) {
            super("2 players are required to play in a pool. Add or remove players from pool "+ (poolId+1) + " to start the tournament");
        }
    }
    /**
     * Thrown by Tournament.stop when the tournament is not RUNNING.
     */
    public static class CannotStopException extends TournamentException {
        public CannotStopException() {
            super("cannot stop tournament: tournament is not running");
        }
    }

    public static class PlayerNotFoundException extends TournamentException {
        public PlayerNotFoundException(String name) {
            super("player '"+name+"' not found");
        }
    }
}
