/*
 * Plays every game type through a GameFactory made in the test, with two Player objects, white and
 * black, and records each result a game reports through onResult. start registers that recorder
 * and starts the game. play feeds a sequence of moves to whichever player the game says is to
 * move. lastMove sets up a reversi board one move from its end. The turn time limit is a global
 * setting that two tests lower to one second, so it is put back to 10 before each test.
 */
package nl.galretro.newgameserver.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.galretro.newgameserver.CompositionRoot;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each game type played to its end through GameFactory, and the rules of Game they rest on.
 */
class GamesTest {
    private final GameFactory factory = new GameFactory(new GameList(), false);
    private final Player white = new Player("white");
    private final Player black = new Player("black");
    /**
     * Filled by every game a test starts. assertResult expects exactly one entry, so a test that
     * starts a second game clears it first.
     */
    private final List<Game.OnResultData> results = new ArrayList<>();

    @BeforeEach
    void settings() throws Exception {
        CompositionRoot.globalSettings.turnTimeLimit.setValue(10);
    }

    private Game start(String type) throws Exception {
        Game game = factory.createGame(GameFactory.GameType.fromString(type), white, black);
        game.onResult.register(results::add);
        game.start();
        return game;
    }

    /**
     * Each move is made by the player whose turn it is.
     */
    private Game play(String type, int... moves) throws Exception {
        Game game = start(type);
        for (int move : moves) {
            // Moves go to getCurrentPlayer, so an illegal move is still made by the player on turn
            // and decides the game against them.
            game.move(game.getCurrentPlayer(), move);
        }
        return game;
    }

    /**
     * Starts a reversi game on a board filled for one last move, and makes it: white plays index 0
     * on a row 0 of empty, black, then white, with every other cell black.
     */
    private Game lastMove(String type) throws Exception {
        Game game = start(type);
        Board board = game.getBoard();
        for (int i = 0; i < 64; i++) {
            // Index 0 gets 0, index 1 gets 2, indexes 2 to 7 get 1 and the rest get 2. White is 1,
            // so white's move at 0 flips index 1 and leaves white with all 8 cells of row 0 and
            // black with 56.
            board.set(i, i == 0 ? 0 : i < 8 && i > 1 ? 1 : 2);
        }
        game.move(white, 0);
        return game;
    }

    private void assertResult(Player winner, String comment) {
        assertEquals(1, results.size());
        assertEquals(winner, results.get(0).winner);
        assertEquals(comment, results.get(0).comment);
    }

    @Test
    void ticTacToeLineWins() throws Exception {
        Game game = play("tic-tac-toe", 0, 3, 1, 4, 2);
        assertResult(white, "");
        // A win scores 1 for the winner and -1 for the loser.
        assertEquals(1, game.calculateScore(white));
        assertEquals(-1, game.calculateScore(black));
    }

    @Test
    void ticTacToeFullBoardWithoutLineDraws() throws Exception {
        // No three in a line ever forms, so the full board ends in a draw with a null winner.
        Game game = play("tic-tac-toe", 0, 1, 2, 4, 3, 5, 7, 6, 8);
        assertResult(null, "");
        assertEquals(0, game.calculateScore(white));
    }

    @Test
    void ticTacToe4BlockWins() throws Exception {
        play("tic-tac-toe-4", 0, 2, 1, 3, 4, 6, 5);
        assertResult(white, "");
    }

    @Test
    void connect4FourInAColumnWins() throws Exception {
        // White stacks three pieces in column 0 and black three in column 1, each one short of
        // four.
        Game game = play("connect4", 0, 1, 0, 1, 0, 1);
        // Pieces fall to the bottom row, 5.
        assertEquals(2, game.getBoard().get(1, 5));
        game.move(white, 0);
        assertResult(white, "");
    }

    @Test
    void reversiFlipsAndEndsOnCount() throws Exception {
        Game game = play("reversi", 19);
        assertEquals(1, game.getBoard().get(3, 3));
        assertEquals(4, game.getBoard().countTiles(1));
        assertEquals(black, game.getCurrentPlayer());

        // lastMove starts a second game that reports into the same list, so the first game's
        // entries are cleared.
        results.clear();
        game = lastMove("reversi");
        // Black wins on count, 56 tiles to white's 8, and white's score is its 8 tiles.
        assertResult(black, "");
        assertEquals(8, game.calculateScore(white));
    }

    @Test
    void reversi8FullLineWins() throws Exception {
        lastMove("reversi-8");
        // Filling row 0 wins for white despite having fewer tiles, and the result carries its own
        // comment.
        assertResult(white, "Has 8 tiles in a line");
    }

    @Test
    void reversiReverseFewerTilesWin() throws Exception {
        Game game = lastMove("reversi-reverse");
        // In this variant white's 8 tiles beat black's 56, and white's score is 56.
        assertResult(white, "");
        assertEquals(56, game.calculateScore(white));
    }

    @Test
    void illegalOrOffBoardMoveLoses() throws Exception {
        // Off-board, negative, occupied and refused moves each lose the game for the player who
        // made them; when cell 4 is played twice, black is the offender.
        play("tic-tac-toe", 9);
        assertResult(black, "Player did illegal move");
        results.clear();
        play("tic-tac-toe", 4, 4);
        assertResult(white, "Player did illegal move");
        results.clear();
        play("tic-tac-toe-4", -1);
        assertResult(black, "Player did illegal move");
        results.clear();
        play("connect4", 7);
        assertResult(black, "Player did illegal move");
        results.clear();
        play("reversi", 0);
        assertResult(black, "Player did illegal move");
    }

    @Test
    void whiteMovesFirstAndTurnsAlternate() throws Exception {
        Game game = start("tic-tac-toe");
        // A move out of turn throws instead of deciding the game, and a forfeit ends the game so
        // any later move throws GameFinishedException.
        assertThrows(GameException.NotYourTurnException.class, () -> game.move(black, 0));
        game.move(white, 0);
        assertThrows(GameException.NotYourTurnException.class, () -> game.move(white, 1));
        game.move(black, 1);
        assertEquals(white, game.getCurrentPlayer());
        game.forfeit(white);
        assertThrows(GameException.GameFinishedException.class, () -> game.move(white, 2));
    }

    @Test
    void playerToMoveLosesWhenTheTimeRunsOut() throws Exception {
        CompositionRoot.globalSettings.turnTimeLimit.setValue(1);
        CountDownLatch ended = new CountDownLatch(1);
        Game game = start("connect4");
        game.onResult.register(data -> ended.countDown());
        // A move gives the other player fresh time; black then runs out.
        Thread.sleep(600);
        game.move(white, 3);
        Thread.sleep(600);
        // With a 1 second limit, white moves at about 600 ms and black's clock restarts. At about
        // 1200 ms black has used only 600 ms, so there is no result yet. Black's time runs out
        // near 1600 ms, well within the 3 second wait.
        assertEquals(1, ended.getCount());
        assertTrue(ended.await(3, TimeUnit.SECONDS));
        assertResult(white, "Turn timelimit reached");
    }

    @Test
    void gameEndsOnceAndFreesBothPlayersBeforeTheResult() throws Exception {
        CompositionRoot.globalSettings.turnTimeLimit.setValue(1);
        Game game = start("reversi");
        List<Boolean> busyAtResult = new ArrayList<>();
        // Records, at the moment the result is reported, whether either player is still tied to
        // the game.
        game.onResult.register(data -> busyAtResult.add(white.isPlaying() || black.getGame() != null));
        CountDownLatch go = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        for (Player player : new Player[] {white, black}) {
            threads.add(new Thread(() -> {
                try {
                    go.await();
                    // Both threads pass the same latch and forfeit at once, racing to end the
                    // game.
                    game.forfeit(player);
                } catch (InterruptedException ignored) {
                }
            }));
        }
        threads.forEach(Thread::start);
        go.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        // Waits past the 1 second turn limit, so a turn timer left running would add a second
        // result.
        Thread.sleep(1500);
        assertEquals(1, results.size());
        assertEquals("Player forfeited match", results.get(0).comment);
        // A single entry means the listener ran once, and false means both players were freed
        // before it ran.
        assertEquals(List.of(false), busyAtResult);
    }
}
