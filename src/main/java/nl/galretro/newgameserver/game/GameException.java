/*
 * Checked exception for moves that break the rules of play; its subclasses fix the message for
 * moving out of turn or after the game ended.
 */
package nl.galretro.newgameserver.game;

public class GameException extends Exception {
    public GameException(String message) {
        super(message);
    }

    public static class NotYourTurnException extends GameException {
        public NotYourTurnException() {
            super("Not your turn");
        }
    }

    public static class GameFinishedException extends GameException {
        public GameFinishedException() {
            super("game is finished");
        }
    }
}
