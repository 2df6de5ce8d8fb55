/*
 * Logs a connection in under a player name. It validates the name, then either revives a matching
 * player from the offline list or creates a new Player. The result is added to the online list and
 * handed back to the caller in newPlayerObject.
 */
package nl.galretro.newgameserver.client.commands;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.Player;
import nl.galretro.newgameserver.game.PlayerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginCommand implements CommandSpecification {
    private final PlayerList onlinePlayers;
    private final PlayerList offlinePlayers;
    /**
     * Matches any character that is not an ASCII letter or digit, so a single find marks the name
     * invalid.
     */
    private static Pattern namePattern = Pattern.compile("[^A-Za-z0-9]");
    private Logger logger = LoggerFactory.getLogger("login-command");
    public LoginCommand(PlayerList onlinePlayers, PlayerList offlinePlayers) {
        this.onlinePlayers = onlinePlayers;
        this.offlinePlayers = offlinePlayers;
    }

    @Override
    public String[] getCommandNames() {
        return new String[] {"login"};
    }

    @Override
    public Option[] getOptions() {
        return new Option[] {
                new Option("Name to login with", new Option.Argument("player name"))
        };
    }

    @Override
    public String getDescription() {
        return "Login as player";
    }

    @Override
    public CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) throws CommandHandler.CommandException {
        String name = args.get("player name");
        // A null player, or one without a name, means this connection has not logged in yet.
        if (player != null && player.getName() != null) {
            throw new CommandHandler.ErrAlreadyLoggedIn();
        }
        if (name.length() == 0) {
            throw new CommandHandler.ErrMissingArgs();
        }

        /* Report error if name contains special chars or is longer than 16 chars */
        Matcher m = namePattern.matcher(name);
        // Names must be 1 to 16 ASCII letters or digits and must not start with a digit. 'Alice'
        // passes, 'bob_1' fails on the underscore and '1bob' fails on the leading digit.
        if (m.find() || name.length() > 16 || Character.isDigit(name.charAt(0))) {
            throw new CommandHandler.ErrInvalidName();
        }
        
        /* Login either as new player or give previous identity */
        CommandHandler.Result result = new CommandHandler.Result(true);
        boolean reconnected = false;
        // The offline list is checked before the online one, so a returning player's name is never
        // reported as a duplicate.
        if (offlinePlayers.contains(name)) {
            Player offlinePlayer = offlinePlayers.get(name);
            // The stored player must carry exactly the requested name; otherwise the user is told
            // the stored spelling to log in with.
            if (!offlinePlayer.getName().equals(name)) {
                throw new CommandHandler.CommandException("cannot revive you, please change your name to '" + offlinePlayer.getName() + "' again");
            }
            logger.info("reviving " + name + " from offline player list! Welcome back.");
            result.newPlayerObject = offlinePlayers.get(name);
            offlinePlayers.remove(result.newPlayerObject);
            reconnected = true;
        } else if (onlinePlayers.contains(name)) {
            throw new CommandHandler.ErrDuplicateName();
        } else {
            result.newPlayerObject = new Player(name);
        }
        onlinePlayers.add(result.newPlayerObject);
        if (reconnected) {
            // reconnect runs only after the revived player has been taken off the offline list and
            // added to the online list.
            result.newPlayerObject.reconnect();
        }
        return result;
    }
}
