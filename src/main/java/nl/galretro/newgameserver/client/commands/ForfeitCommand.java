/*
 * Lets a logged-in player give up their current match by calling forfeit on their game.
 */
package nl.galretro.newgameserver.client.commands;

import java.util.HashMap;

import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.Player;

public class ForfeitCommand implements CommandSpecification {

    @Override
    public String[] getCommandNames() {
        return new String[] {"forfeit"};
    }

    @Override
    public Option[] getOptions() {
        // The single unnamed option takes no arguments, so 'forfeit' still selects it when extra
        // words follow, and those words are ignored.
        return new Option[] {
                new Option("Forfeit current match")
        };
    }

    @Override
    public String getDescription() {
        return "Forfeit current match";
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) throws CommandHandler.CommandException {
        // With no current game there is nothing to forfeit, so this rejects the command instead of
        // calling into a null game.
        if (player.getGame() == null) {
            throw new CommandHandler.CommandException("Player is not in a match currently");
        }
        player.getGame().forfeit(player);
        return new CommandHandler.Result(true);
    }
}
