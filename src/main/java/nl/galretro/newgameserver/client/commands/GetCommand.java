/*
 * Answers 'get playerlist' and 'get gamelist' with a typed list result. The list holds either the
 * names of the players in the injected PlayerList or the game types GameFactory accepts. Login is
 * not required, so both work before a player has logged in.
 */
package nl.galretro.newgameserver.client.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.game.Player;
import nl.galretro.newgameserver.game.PlayerList;

public class GetCommand implements CommandSpecification {
    private final PlayerList playerList;

    public GetCommand(PlayerList playerList) {
        this.playerList = playerList;
    }

    @Override
    public String[] getCommandNames() {
        return new String[] {"get"};
    }

    @Override
    public Option[] getOptions() {
        return new Option[] {
                new Option("playerlist", "Currently logged in players"),
                new Option("gamelist", "Available games")
        };
    }

    @Override
    public String getDescription() {
        return "Get server data";
    }

    @Override
    public CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) {
        // Dispatch is by option name; any other name falls through to an unsuccessful result.
        switch (option.name) {
            case "gamelist": {
                // validTypes is copied into a new ArrayList, so the result holds its own list
                // rather than a fixed-size view of the array.
                ArrayList<String> games = new ArrayList<>(Arrays.asList(GameFactory.GameType.validTypes));
                return new CommandHandler.Result(true, "GAMELIST", games);
            }

            case "playerlist": {
                var players = playerList.getAll();
                // Names are collected in the order getAll returns the players.
                var names = new ArrayList<String>(players.size());
                for (var p : players) {
                    names.add(p.getName());
                }
                return new CommandHandler.Result(true, "PLAYERLIST", names);
            }
        }
        return new CommandHandler.Result(false);
    }
}
