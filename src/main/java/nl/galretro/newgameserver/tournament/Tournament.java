package nl.galretro.newgameserver.tournament;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import nl.galretro.newgameserver.CompositionRoot;
import nl.galretro.newgameserver.game.Game;
import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.game.Player;
import nl.galretro.newgameserver.helpers.Delegate;
import nl.galretro.newgameserver.helpers.LambdaStampedLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for a tournament style: subclasses build the rounds and pair players, this class plays the
 * queued matches one after another. Each finished or forfeited game drives the next one through
 * postGame.
 */
public abstract class Tournament {
    protected final GameFactory gameFactory;
    protected GameFactory.GameType gameType;
    @JsonInclude
    protected ArrayList<Player> players;
    @JsonInclude
    protected ArrayList<Round> rounds;

    /**
     * 1-based once nextRound has run, and 0 before start. The current round is always
     * rounds.get(currentRound - 1).
     */
    protected int currentRound = 0;
    protected LinkedList<Match> matchesToPlay;

    protected ArrayList<Match> matchesInProgress;
    protected TournamentState state = TournamentState.INITIALISED;
    /**
     * addAndGet returns the incremented value, so match ids start at 1. They stay unique across
     * all rounds of this tournament.
     */
    protected AtomicInteger matchIdCounter = new AtomicInteger(0);
    protected ArrayList<RankingsRank> rankings = null;
    protected int tournamentId;

    protected Logger logger;
    private boolean shuffleMatches = false;
    private boolean useHeuristicNextMatchToPlay = false;
    @JsonIgnore
    public Delegate<Delegate.CallbackWithParam<Match>> onMatchUpdate = new Delegate<>();
    @JsonIgnore
    public Delegate<Delegate.CallbackWithParam<OnFinished>> onFinished = new Delegate<>();
    /**
     * Guards state and the exposed fields. start, stop and game results take the write lock, and
     * the getters take the read lock.
     */
    private final LambdaStampedLock lock = new LambdaStampedLock();

    public Tournament(GameFactory gameFactory, GameFactory.GameType gameType, ArrayList<Player> players, int tournamentId) {
        this.gameFactory = gameFactory;
        this.gameType = gameType;
        this.players = players;
        this.tournamentId = tournamentId;
        logger = LoggerFactory.getLogger("tournament " + this.tournamentId);

        matchesInProgress = new ArrayList<>();
        // Runs from the base constructor, before any subclass field initialisers. Implementations
        // may rely only on the fields assigned above.
        rounds = initialiseRoundsMatches();

    }

    /**
     *
     * @return new list of rounds created. its length will be determined by the specific implementation of this method
     */
    protected abstract ArrayList<Round> initialiseRoundsMatches();


    /**
     * Each implementation of different styles of tournaments can differ in how players are assigned to matches in a round.
     * This method should set players in the Match objects in the current round of this tournament.
     */
    protected abstract void assignMatchesInRound();

    abstract ArrayList<RankingsRank> rankPlayers();

    abstract String getTournamentType();

    /**
     * Starts the tournament with its first round and first match
     */
    public void start() {

        // nextRound must run first because matchesToPlay is null until a round has been prepared.
        lock.doWriteLocked(() -> {
            state = TournamentState.RUNNING;
            nextRound();
            // start first match
            nextMatch();
        });
    }

    /**
     * Only marks ENDING. A game already running finishes normally, and the tournament finishes
     * when the last in-progress game reports, or when the pause between games ends. Throws
     * unless RUNNING.
     */
    public void stop() throws TournamentManager.CannotStopException {
        long stamp = lock.writeLock();
        try {
            if (state != TournamentState.RUNNING) {
                throw new TournamentManager.CannotStopException();
            }
            state = TournamentState.ENDING;
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /**
     *
     * @param amount number of matches to create
     * @return new list of empty matches, each with a new match id
     */
    protected LinkedList<Match> createMatches(int amount) {
        LinkedList<Match> matches = new LinkedList<>();
        for (int i = 0; i < amount; i++) {
            int newMatchID = matchIdCounter.addAndGet(1);
            matches.add(new Match(tournamentId, newMatchID, null, null));
        }
        return matches;
    }

    /**
     * Tries to start the next match. If one of its players cannot play, the other player is marked as winner instead.
     */
    protected void nextMatch() {
        // A stop during the pause between games finishes the tournament instead.
        if (state == TournamentState.ENDING) {
            postGame();
            return;
        }
        // pop throws on an empty queue. postGame only continues to a match after checking the
        // queue or moving to a new round.
        Match match = getNextMatchToPlay();
        logger.info("next match: " + match);

        // A failed check has already recorded a forfeit, and postGame has moved on from there, so
        // nothing more happens here.
        if (!validateMatchPreStart(match)) {
            return;
        }

        Game game = gameFactory.createGame(gameType, match.getP1(), match.getP2(), tournamentId);
        // The callback and the matchesInProgress entry are set before game.start(). A result
        // reported during start is then still found by getInProgressMatchByGameId.
        game.onResult.register(this::notifyGameResult);
        match.setGame(game);
        matchesInProgress.add(match);

        onMatchUpdate.notifyAll(o -> o.callback(match));

        game.start();
        logger.info("game started");
    }

    /**
     * gets the next match to be played by current method
     */
    protected Match getNextMatchToPlay() {
        if (useHeuristicNextMatchToPlay) {
            return getNextMatchToPlayWithHeuristic();
        }

        // just get the next match from the queue
        return matchesToPlay.pop();
    }

    /**
     * Implements heuristic for next match selection
     */
    private Match getNextMatchToPlayWithHeuristic() {
        // count amount of matches left for each player
        HashMap<Player, Integer> playerMatchesLeft = countPlayerMatchesToPlay();

        // make list of the playerMatchesLeft map
        List<Map.Entry<Player, Integer>> list = new ArrayList<>(playerMatchesLeft.entrySet());
        // Sort by matches yet to be played, highest first
        list.sort(Map.Entry.comparingByValue());
        // comparingByValue sorts ascending, so reversing gives the most matches left first. Ties
        // follow HashMap iteration order.
        Collections.reverse(list);

        // find next best match from sorted list of players with amount of matches to be played
        Match nextMatch = findBestNextMatch(list);
        // Every player in the list comes from a queued match, so null happens only when the queue
        // is empty.
        if (nextMatch == null) {
            throw new RuntimeException("player which should do next match not found?");
        }

        // Taken out of the queue so it cannot be chosen again.
        matchesToPlay.remove(nextMatch);
        return nextMatch;
    }

    /**
     * Using sorted players list return next match to be player.
     * One of the players in this match will the player with the highest amount of matches left.
     * The other player will the player with the second highest amount of matches left (compared to rest of players in the match).
     */
    private Match findBestNextMatch(List<Map.Entry<Player, Integer>> sortedPlayers) {
        // Example: with A=3, B=2, C=1 left, it returns a match of A against B if one is queued,
        // otherwise A against C. If A has no match at all, it tries B next.
        for (Map.Entry<Player, Integer> entry: sortedPlayers) {
            Player player1 = entry.getKey();

            for (Map.Entry<Player, Integer> entry2: sortedPlayers) {
                Player player2 = entry2.getKey();
                for (Match match: matchesToPlay) {
                    // Players are compared by reference. The match players must be the same
                    // instances as the map keys.
                    if ((match.getP1() == player1 && match.getP2() == player2) ||
                        (match.getP1() == player2 && match.getP2() == player1)) {

                        return match;
                    }
                }
            }
        }
        return null;
    }

    /**
     * count amount of matches to be played for ech player
     * @return hashmap where keys are the player and the values are the amount of matches to be played
     */
    private HashMap<Player, Integer> countPlayerMatchesToPlay() {
        // Each match counts once for both players. For example, A-B and A-C give A=2, B=1, C=1.
        HashMap<Player, Integer> playerMatchesLeft = new HashMap<>();
        for (Match matchToPlay: matchesToPlay) {
            playerMatchesLeft.merge(matchToPlay.getP1(), 1, Integer::sum);
            playerMatchesLeft.merge(matchToPlay.getP2(), 1, Integer::sum);
        }

        return playerMatchesLeft;
    }

    /**
     * Game callback function
     * @param data Data received from game after gameplay finished.
     */
    private void notifyGameResult(Game.OnResultData data) {
        // Called from the game's result callback. It takes the write lock because the handling
        // changes queues, state and possibly starts the next round.
        long stamp = lock.writeLock();
        try {
            Match match = getInProgressMatchByGameId(data.gameId);
            if (match == null) {
                throw new RuntimeException("Tournament onGameResult called for unknown game:" + data.gameId);
            }
            onGameResult(match, data);
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /**
     * checks if the given match is valid for start
     *
     * @param match match to be checked
     */
    private boolean validateMatchPreStart(Match match) {
        if (match.getP1() == null || match.getP2() == null) {
            throw new RuntimeException("Started match has a null player: " + match);
        }

        // check if one of players is not be available
        if (match.getP1().isDisconnected()) {
            logger.info("player " + match.getP1() + " is offline, so mark " + match.getP2() + " as winner.");
            gameResult(match, match.getP2());
            return false;
        }
        if (match.getP2().isDisconnected()) {
            logger.info("player " + match.getP2() + " is offline, so mark " + match.getP1() + " as winner.");
            gameResult(match, match.getP1());
            return false;
        }
        // check for players that are already playing
        if (match.getP1().isPlaying()) {
            logger.info("player " + match.getP1() + " is already in a game, so mark " + match.getP2() + " as winner.");
            gameResult(match, match.getP2());
            return false;
        }
        if (match.getP2().isPlaying()) {
            logger.info("player " + match.getP2() + " is already in a game, so mark " + match.getP1() + " as winner.");
            gameResult(match, match.getP1());
            return false;
        }
        return true;
    }

    /**
     * Prepares the next round in the tournament
     */
    protected void nextRound() {
        logger.info("next round starts");
        // Incremented before initRound because assignMatchesInRound works on
        // rounds.get(currentRound - 1).
        currentRound++;
        initRound();

        // Only matches with both players set are queued. The others stay in the round and are
        // never played. Shuffling, when on, applies per round.
        matchesToPlay = rounds.get(currentRound - 1).getFilledMatches();
        if (shuffleMatches) {
            Collections.shuffle(matchesToPlay);
        }
    }

    private void initRound() {
        // assign players to match
        assignMatchesInRound();

        // notify of all the matches not just the newly assigned by assignMatchesInRound
        for (Match match : rounds.get(currentRound - 1).getMatches()) {

            // All matches of the round are reported, including those still without both players.
            onMatchUpdate.notifyAll(o -> o.callback(match));
        }
    }


    /**
     * Handles finished game, determine winner and notify relevant objects.
     */
    protected void onGameResult(Match match, Game.OnResultData onResultData) {
        // Removed before gameResult so the ENDING check in postGame sees the true number of
        // running games.
        matchesInProgress.remove(match);

        gameResult(match, onResultData.winner);
    }

    /**
     * Shared by played games and forfeits.
     */
    private void gameResult(Match match, Player winner) {
        logger.info("game " + match + " result: " + winner);

        match.setGameFinished(true);
        match.setWinner(winner);

        onMatchUpdate.notifyAll(o -> o.callback(match));

        postGame();
    }

    /**
     * After game finished, start next if possible and otherwise start next round
     */
    private void postGame() {
        // While ENDING no new match starts. The tournament finishes once no game is left running.
        if (state == TournamentState.ENDING) {
            if (matchesInProgress.size() == 0) {
                finishTournament();
            }
            return;
        }

        if (matchesToPlay.size() == 0) {
            // round finished, check if there is a next round
            if (currentRound >= rounds.size()) {
                // no further rounds, tournament finished
                finishTournament();
                return;
            }
            nextRound();
        }
        delayedNextMatch();
    }


    private void finishTournament() {
        state = TournamentState.FINISHED;
        logger.info("finished");
        // Rankings are computed once at finish and stay null before that.
        rankings = rankPlayers();
        onFinished.notifyAll(o -> o.callback(new OnFinished(tournamentId, rankings)));
    }

    /**
     * Find a running match in list of running games, based on game id
     *
     * @param gameId given game id
     * @return matcking match that is currently playing, or null otherwise.
     */
    private Match getInProgressMatchByGameId(int gameId) {
        Match ma = null;
        for (Match m : matchesInProgress) {
            if (m.getGame() == null) {
                continue;
            }
            // Matches without a game are skipped above. If two matches share the id, the last one
            // wins.
            if (m.getGameId() == gameId) {
                ma = m;
            }
        }
        return ma;
    }


    private void delayedNextMatch() {
        // The setting is in whole seconds; for example, 2 gives 2000 ms. With 0 the next match
        // starts on the calling thread.
        int nextMatchDelayMS = CompositionRoot.globalSettings.tournamentTimeBetweenGames.getValue() * 1000;
        if (nextMatchDelayMS == 0) {
            nextMatch();
            return;
        }

        // Waits on a separate thread so the game callback returns at once. An interrupt only
        // shortens the wait. The match then starts under the lock, like the other paths.
        new Thread(() -> {
            try {
                Thread.sleep(nextMatchDelayMS);
            } catch (InterruptedException e) {
                //ignore
            }
            lock.doWriteLocked(this::nextMatch);
        }).start();
    }


    /**
     * Returns the list itself. The lock covers only reading the field.
     */
    public ArrayList<Player> getPlayers() { return lock.returnReadLocked(() -> players); }

    public ArrayList<Round> getRounds() { return lock.returnReadLocked(() -> rounds); }

    public ArrayList<RankingsRank> getRankings() { return lock.returnReadLocked(() -> rankings); }

    public boolean getFinished() { return lock.returnReadLocked(() -> this.state == TournamentState.FINISHED); }

    public TournamentState getState() { return lock.returnReadLocked(() -> this.state); }

    public int getTournamentId() {
        return tournamentId;
    }

    /**
     * Read in nextRound, so it must be set before start to affect the first round.
     */
    public void setShuffleMatches(boolean shuffleMatches) {
        this.shuffleMatches = shuffleMatches;
    }

    /**
     * Read on every match selection.
     */
    public void setUseHeuristicNextMatchToPlay(boolean useHeuristicNextMatchToPlay) {
        this.useHeuristicNextMatchToPlay = useHeuristicNextMatchToPlay;
    }


    public static class Round {
        @JsonInclude
        protected LinkedList<Match> matches = new LinkedList<>();

        public LinkedList<Match> getMatches() {
            return matches;
        }

        /**
         * Builds a new list, so popping from matchesToPlay leaves the round's matches intact.
         * JsonIgnore keeps it out of serialised output.
         */
        @JsonIgnore
        public LinkedList<Match> getFilledMatches() {
            LinkedList<Match> matches = new LinkedList<>();
            for (Match m : this.matches) {
                if (m.getP1() != null && m.getP2() != null) {
                    matches.add(m);
                }
            }
            return matches;
        }
    }

    public enum TournamentState {
        INITIALISED,
        RUNNING,
        ENDING, // when in state ENDING, no new match will be started
        FINISHED
    }

    /**
     * Several players can share one rank. score stays null when built with the players-only
     * constructor.
     */
    static class RankingsRank {
        ArrayList<Player> players;
        Integer score;

        public RankingsRank(ArrayList<Player> players, int score) {
            this.players = players;
            this.score = score;
        }

        public RankingsRank(ArrayList<Player> players) {
            this.players = players;
        }

        public ArrayList<Player> getPlayers() {
            return players;
        }

        public Integer getScore() {
            return score;
        }
    }


    /**
     * Payload for onFinished listeners.
     */
    public static class OnFinished {
        protected int tournamentId;
        protected ArrayList<RankingsRank> rankings;

        public OnFinished(int tournamentId, ArrayList<RankingsRank> rankings) {
            this.tournamentId = tournamentId;
            this.rankings = rankings;
        }

        public ArrayList<RankingsRank> getRankings() {
            return rankings;
        }

        public int getTournamentId() {
            return tournamentId;
        }
    }
}
