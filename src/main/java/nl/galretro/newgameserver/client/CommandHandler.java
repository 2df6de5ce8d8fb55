/*
 * Turns one text line from a client into a command result. The line is split into arguments, and
 * the first argument selects a CommandSpecification by case-insensitive name. The login
 * requirement is checked, the remaining arguments are matched to one of that specification's
 * options, and the specification then handles the command. The handler keeps the current player
 * across calls, replaces it when a result carries a new player object, and on disconnect moves
 * that player from the online list to the offline one. Failures surface as CommandException
 * subclasses whose messages become the client's error text.
 */
package nl.galretro.newgameserver.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.galretro.newgameserver.client.commands.ChallengeCommand;
import nl.galretro.newgameserver.client.commands.CommandSpecification;
import nl.galretro.newgameserver.client.commands.ForfeitCommand;
import nl.galretro.newgameserver.client.commands.GetCommand;
import nl.galretro.newgameserver.client.commands.HelpCommand;
import nl.galretro.newgameserver.client.commands.LoginCommand;
import nl.galretro.newgameserver.client.commands.LogoutCommand;
import nl.galretro.newgameserver.client.commands.MessageCommand;
import nl.galretro.newgameserver.client.commands.MoveCommand;
import nl.galretro.newgameserver.client.commands.SubscribeCommand;
import nl.galretro.newgameserver.game.ChallengeManager;
import nl.galretro.newgameserver.game.MatchMakingManager;
import nl.galretro.newgameserver.game.Player;
import nl.galretro.newgameserver.game.PlayerList;

public class CommandHandler {
    private final PlayerList onlinePlayers;
    private final PlayerList offlinePlayers;
    private final ChallengeManager challengeManager;
    /**
     * Null until a command returns a new player object; handleCommand reads it, and
     * handleConnectionLost clears it.
     */
    private Player player;
    private final CommandSpecification[] specifications;

    public CommandHandler(Player player, PlayerList onlinePlayers, PlayerList offlinePlayers, ChallengeManager challengeManager, MatchMakingManager matchMakingManager) {
        this.onlinePlayers = onlinePlayers;
        this.offlinePlayers = offlinePlayers;
        this.player = player;
        this.challengeManager = challengeManager;
        var helpCommand = new HelpCommand();
        // Order matters for lookup, because the first specification that lists a matching name
        // wins.
        specifications = new CommandSpecification[]{
                new ChallengeCommand(challengeManager),
                new ForfeitCommand(),
                new GetCommand(onlinePlayers),
                helpCommand,
                new LoginCommand(onlinePlayers, offlinePlayers),
                new LogoutCommand(),
                new MoveCommand(),
                new MessageCommand(),
                new SubscribeCommand(matchMakingManager)
        };
        // Assigned after the array exists, because the help command is itself one of its entries
        // and lists all of them.
        helpCommand.specifications = specifications;
    }

    /**
     * A token is either a run of non-whitespace that does not start with a quote, or a quoted span
     * matched lazily up to the next quote, with at least one character inside.
     */
    private static final Pattern commandParser = Pattern.compile(
            "([^\"\\s]\\S*|\".+?\")\\s*"
    );

    protected static List<String> parseCommandIntoArguments(String line) {
        List<String> list = new ArrayList<String>();
        Matcher m = commandParser.matcher(line);
        // All quote characters are removed, so the line say "hello there" x yields [say, hello
        // there, x], and the token ab"c becomes abc.
        while (m.find())
            list.add(m.group(1).replace("\"", ""));

        return list;
    }

    /**
     * Compares every name of every specification with the argument, ignoring case; if nothing
     * matches, it throws ErrUnknownCommand.
     */
    public CommandSpecification getCommandSpecification(String commandName) throws ErrUnknownCommand {
        for (var specification : specifications) {
            for (var cmdName : specification.getCommandNames()) {
                if (cmdName.equalsIgnoreCase(commandName))
                    return specification;
            }
        }

        throw new ErrUnknownCommand();
    }

    public Result handleCommand(String line) throws CommandException {
        List<String> args = parseCommandIntoArguments(line);
        if (args.size() == 0)
            return null;

        String cmd = args.get(0).toLowerCase();

        var specification = getCommandSpecification(cmd);
        // A player object without a name also counts as not logged in.
        boolean notLoggedIn = player == null || player.getName() == null;
        // The login check runs before argument matching, so a logged-out client that sends a
        // login-required command gets "not logged in" even if the arguments are wrong.
        if (specification.isLoginRequired() && notLoggedIn)
            throw new ErrNotLoggedIn();

        var mappedArguments = new HashMap<String, String>();
        // The specification fills mappedArguments with the values for the option it picks; null
        // means no option fits the given arguments.
        var chosenOption = specification.getOptionForArguments(args, mappedArguments);
        if (chosenOption == null)
            throw new ErrMissingArgs();

        var result = specification.handle(player, chosenOption, mappedArguments);
        // Storing the new player lets later calls pass the login check and hands that player to
        // each handler.
        if (result != null && result.newPlayerObject != null)
            player = result.newPlayerObject;

        return result;
    }

    /**
     * Moves the player out of the online list, cancels their challenges, disconnects them with the
     * given reason and adds them to the offline list. Clearing the field makes a repeat call do
     * nothing.
     */
    public void handleConnectionLost(String reason) {
        if (player != null) {
            onlinePlayers.remove(player);
            challengeManager.cancelAll(player);
            player.disconnect(reason);
            offlinePlayers.add(player);
            player = null;
        }
    }

    public static class CommandException extends Exception {
        public CommandException(String s) {
            super(s);
        }
    }

    public static class ErrUnknownCommand extends CommandException {

        public ErrUnknownCommand() {
            super("unknown command");
        }
    }

    public static class ErrMissingArgs extends CommandException {

        public ErrMissingArgs() {
            super("missing arguments");
        }
    }

    public static class ErrAlreadyLoggedIn extends CommandException {

        public ErrAlreadyLoggedIn() {
            super("already logged in");
        }
    }

    public static class ErrNotLoggedIn extends CommandException {

        public ErrNotLoggedIn() {
            super("not logged in");
        }
    }

    public static class ErrPlayerNotFound extends CommandException {

        public ErrPlayerNotFound() {
            super("player not found");
        }
    }

    public static class ErrInvalidChallenge extends CommandException {

        public ErrInvalidChallenge() {
            super("invalid challenge");
        }
    }

    public static class ErrDuplicateName extends CommandException {
        public ErrDuplicateName() {
            super("duplicate name exists");
        }
    }

    public static class ErrUnexpectedError extends CommandException {
        public ErrUnexpectedError() {
            super("unexpected error");
        }
    }

    public static class ErrInvalidGameType extends CommandException {
        public ErrInvalidGameType() {
            super("invalid game type");
        }
    }

    public static class ErrForbiddenChatMessage extends CommandException {
        public ErrForbiddenChatMessage() {
            super("your chat message is too long (>128) or not allowed (linebreaks are not allowed)");
        }
    }

    public static class ErrChatDisabledMessage extends CommandException {
        public ErrChatDisabledMessage() {
            super("the chat is disabled by admins");
        }
    }

    public static class ErrChallengesDisabledMessage extends CommandException {
        public ErrChallengesDisabledMessage() {
            super("challenges are disabled by admins");
        }
    }

    public static class ErrSubscribeDisabledMessage extends CommandException {
        public ErrSubscribeDisabledMessage() {
            super("subscriptions are disabled by admins");
        }
    }

    public static class ErrInvalidName extends CommandException {
        public ErrInvalidName() {
            super("invalid name specified; names may only contain alphanumeric characters, may not start with a number and should not be longer than 16 characters");
        }
    }

    /**
     * Apart from success, the defaults describe a reply without data: the session keeps running,
     * and the empty dataType with null data makes the client thread print only OK.
     */
    public static class Result {
        public boolean success;
        public boolean keepRunning = true;
        public String dataType = "";
        public ArrayList<String> data = null;
        /**
         * When true, each data element is sent as its own line instead of as one bracketed list.
         */
        public boolean spreadDataOverMultipleLines = false;
        public Player newPlayerObject = null;

        public Result(boolean success) {
            this.success = success;
        }

        public Result(boolean success, String dataType, ArrayList<String> data) {
            this.success = success;
            this.dataType = dataType;
            this.data = data;
        }
    }
}
