/*
 * Ends the session. Each of its five names returns a result with keepRunning set to false, and it
 * works whether or not a player has logged in.
 */
package nl.galretro.newgameserver.client.commands;

import java.util.HashMap;

import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.Player;

public class LogoutCommand implements CommandSpecification {
    @Override
    public String[] getCommandNames() {
        return new String[] {"logout", "exit", "quit", "disconnect", "bye"};
    }

    @Override
    public Option[] getOptions() {
        return new Option[] {
                new Option("Logout and disconnect")
        };
    }

    @Override
    public String getDescription() {
        return "Logout and disconnect";
    }

    @Override
    public CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) {
        // The result is created unsuccessful, and keepRunning is the only field changed.
        CommandHandler.Result result = new CommandHandler.Result(false);
        result.keepRunning = false;
        return result;
    }
}
