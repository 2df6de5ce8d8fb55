/*
 * Runs knock-out and round-robin tournaments directly on five Player objects, ending each game by
 * forfeit so the test decides every outcome. Before each test the global pause between tournament
 * games is set to 0 and the turn limit to 10 seconds. play starts a tournament and, until it
 * reports finished, takes the running game from running and forfeits it for the chosen player.
 * running scans the players for one who is playing, so play relies on the next game being under
 * way as soon as a forfeit returns.
 */
package nl.galretro.newgameserver.tournament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import nl.galretro.newgameserver.CompositionRoot;
import nl.galretro.newgameserver.game.Game;
import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.game.GameList;
import nl.galretro.newgameserver.game.Player;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the tournament styles, with games decided by forfeit as soon as they start.
 */
class TournamentsTest {
    private final GameFactory factory = new GameFactory(new GameList(), false);
    private final ArrayList<Player> players = new ArrayList<>();

    @BeforeEach
    void settings() throws Exception {
        CompositionRoot.globalSettings.tournamentTimeBetweenGames.setValue(0);
        CompositionRoot.globalSettings.turnTimeLimit.setValue(10);
        for (int i = 0; i < 5; i++) {
            players.add(new Player("p" + i));
        }
    }

    /**
     * Starts the tournament; the first player of each match (white) wins it unless a player is
     * named to lose. Returns when no game is left to play.
     */
    private void play(Tournament tournament, Player... losers) {
        tournament.start();
        List<Player> toLose = new ArrayList<>(List.of(losers));
        while (!tournament.getFinished()) {
            Game game = running();
            // White loses only when named in losers; otherwise black forfeits.
            Player loser = toLose.contains(game.getPlayerWhite()) ? game.getPlayerWhite() : game.getPlayerBlack();
            game.forfeit(loser);
        }
    }

    private Game running() {
        for (Player player : players) {
            if (player.isPlaying()) {
                return player.getGame();
            }
        }
        // No player is playing while the tournament is unfinished, which ends the test.
        throw new AssertionError("no game running");
    }

    private static List<Player> rank(Tournament tournament, int i) {
        return tournament.getRankings().get(i).getPlayers();
    }

    @Test
    void knockOutGivesByesFirstAndAdvancesWinners() throws Exception {
        Tournament tournament = new KnockOutTournament(factory, GameFactory.GameType.fromString("reversi"), players, 1);
        play(tournament);
        List<Tournament.Round> rounds = tournament.getRounds();
        // Five players give four first-round matches, three of them byes, then two matches and
        // one.
        assertEquals(List.of(4, 2, 1), List.of(rounds.get(0).getMatches().size(), rounds.get(1).getMatches().size(), rounds.get(2).getMatches().size()));
        // p0 beats p1, p2 to p4 have byes; then p0 beats p2 and p3 beats p4; p0 wins the final.
        Match bye = rounds.get(0).getMatches().get(1);
        assertEquals(players.get(2), bye.getWinner());
        // A bye has no second player.
        assertNull(bye.getP2());
        assertEquals(players.get(3), rounds.get(1).getMatches().get(1).getWinner());
        assertEquals(List.of(players.get(0)), rank(tournament, 0));
        assertEquals(List.of(players.get(3)), rank(tournament, 1));
        // p2 and p4, the second-round losers, share third place, and p1, out in the first round,
        // comes last.
        assertEquals(List.of(players.get(2), players.get(4)), rank(tournament, 2));
        assertEquals(List.of(players.get(1)), rank(tournament, 3));
    }

    @Test
    void knockOutReplaysAFirstDraw() throws Exception {
        // Only p0 and p1 are left, so there is a single match.
        players.subList(2, 5).clear();
        Tournament tournament = new KnockOutTournament(factory, GameFactory.GameType.fromString("tic-tac-toe"), players, 2);
        tournament.start();
        Game first = running();
        // These nine moves fill the board without a line, which is a draw.
        for (int move : new int[] {0, 1, 2, 4, 3, 5, 7, 6, 8}) {
            first.move(first.getCurrentPlayer(), move);
        }
        Match match = tournament.getRounds().get(0).getMatches().get(0);
        assertTrue(match.getDrawnBefore());
        Game replay = running();
        // The draw is replayed as a new Game, not by restarting the first one.
        assertTrue(replay != first);
        replay.forfeit(players.get(0));
        // p0 forfeits the replay, so p1 wins the match and with it the two-player tournament.
        assertEquals(players.get(1), match.getWinner());
        assertTrue(tournament.getFinished());
    }

    @Test
    void aStopDuringThePauseBetweenGamesFinishesWithoutAnotherMatch() throws Exception {
        // A one second pause leaves time to stop the tournament before the next game starts.
        CompositionRoot.globalSettings.tournamentTimeBetweenGames.setValue(1);
        Tournament tournament = new RoundRobinTournament(factory, GameFactory.GameType.fromString("reversi"), players, 4);
        tournament.start();
        Game first = running();
        first.forfeit(first.getPlayerWhite());
        // Called right after the first game ends, inside that pause.
        tournament.stop();
        long deadline = System.currentTimeMillis() + 5_000;
        while (!tournament.getFinished()) {
            assertTrue(System.currentTimeMillis() < deadline, "tournament did not finish");
            Thread.sleep(50);
        }
        assertTrue(players.stream().noneMatch(Player::isPlaying));
        // Only the first match has a winner, because the rest of the round was never played.
        assertEquals(1, tournament.getRounds().get(0).getMatches().stream().filter(match -> match.getWinner() != null).count());
    }

    @Test
    void roundRobinPairsEveryoneOnceAndRanksByWins() throws Exception {
        // Four players, p0 to p3, give six pairings.
        players.subList(4, 5).clear();
        Tournament tournament = new RoundRobinTournament(factory, GameFactory.GameType.fromString("connect4"), players, 3);
        // White wins, except p1, who loses every match.
        play(tournament, players.get(1));
        List<Match> matches = tournament.getRounds().get(0).getMatches();
        assertEquals(6, matches.size());
        // The fourth match pairs p1 with p2, with p1 as player one.
        assertEquals(List.of(players.get(1), players.get(2)), List.of(matches.get(3).getP1(), matches.get(3).getP2()));
        List<Integer> wins = new ArrayList<>();
        for (Tournament.RankingsRank rank : tournament.getRankings()) {
            assertEquals(1, rank.getPlayers().size());
            wins.add(rank.getScore());
        }
        // p0 wins all three of its matches and p1 none. p2 and p3 share the remaining three wins
        // as 2 and 1.
        assertEquals(List.of(3, 2, 1, 0), wins);
        assertEquals(List.of(players.get(0)), rank(tournament, 0));
        assertEquals(List.of(players.get(1)), rank(tournament, 3));
    }
}
