/*
 * Passes a numeric move from a logged-in player to the game they are playing, and turns parse
 * errors and game-rule failures into command errors.
 */
package nl.galretro.newgameserver.client.commands;

import java.util.HashMap;

import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.GameException;
import nl.galretro.newgameserver.game.Player;

public class MoveCommand implements CommandSpecification {

    @Override
    public String[] getCommandNames() {
        return new String[] {"move"};
    }

    @Override
    public Option[] getOptions() {
        return new Option[] {
                new Option("Game-specific move to make", new Option.Argument("move"))
        };
    }

    @Override
    public String getDescription() {
        return "Make a game move in current match";
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) throws CommandHandler.CommandException {
        // A player who is not in a match is rejected before the move is parsed.
        if (player.getGame() == null) {
            throw new CommandHandler.CommandException("Player is not in a match currently");
        }
        try {
            // 'move 3' calls move with 3, while 'move a3' fails parsing and reports that the move
            // is not a valid number.
            player.getGame().move(player, Integer.parseInt(args.get("move")));
        } catch (NumberFormatException e) {
            throw new CommandHandler.CommandException("move is not a valid number");
        } catch (GameException e) {
            // The game's own error message is passed to the player unchanged.
            throw new CommandHandler.CommandException(e.getMessage());
        }
        return new CommandHandler.Result(true);
    }
}
