package nl.galretro.newgameserver.client.commands;

import java.util.HashMap;
import java.util.List;

import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.Player;

@SuppressWarnings("unused")
public interface CommandSpecification {
    /* Structure definition for options that can be used with this command */
    public static class Option {
        /**
         * An Argument only names the key under which the matched word is stored in the argument
         * map.
         */
        public static class Argument {
            public final String name;
            public Argument(String name) {
                this.name = name;
            }
        }
        public final String name;
        public final String description;
        public final Argument[] args;
        /**
         * A named option is chosen only when the word after the command equals its name, ignoring
         * case.
         */
        public Option(String name, String description, Argument... args) {
            this.name = name;
            this.description = description;
            this.args = args;
        }
        /**
         * An unnamed option has the empty name. It is matched by argument count alone.
         */
        public Option(String description, Argument... args) {
            this.description = description;
            this.args = args;
            this.name = "";
        }
    }

    /* Should be an array, indicating all the names for this command (including aliases) */
    String [] getCommandNames();
    /* Options that can be used with this command */
    Option[] getOptions();
    /* Short one-line description for this command */
    String getDescription();

    /**
     * Commands are usable before login unless they override this.
     */
    default boolean isLoginRequired() {
        return false;
    }

    /* Based on a raw list of arguments, find the matching Option for this command specification.
       Also, extract arguments as indicated by the Option's arguments.
       This method can be re-used for any CommandSpecification implementation. */
    default Option getOptionForArguments(List<String> args, HashMap<String, String> mappedArguments) {
        Option chosenOption = null;
        for (Option option : getOptions()) {
            // Index 0 is the command word itself, so arguments start at 1. A named option also
            // consumes index 1.
            int argI = 1;
            if (!option.name.isEmpty()) {
                if (args.size() <= 1) {
                    continue;
                }
                if (!option.name.equalsIgnoreCase(args.get(1))) {
                    continue;
                }
                argI++;
            }
            // Surplus trailing words are ignored. An option only needs at least as many words as
            // it has arguments.
            if (args.size() - argI >= option.args.length) {
                chosenOption = option;
                for (Option.Argument arg : option.args) {
                    mappedArguments.put(arg.name, args.get(argI++));
                }
                // A named match returns at once. An unnamed match is only remembered, so a later
                // fitting option replaces it, and the map may keep keys from earlier matches. For
                // help: "help" fits only the 0-argument option, while "help move" fits both and
                // the later one wins.
                if (!option.name.isEmpty()) {
                    return chosenOption;
                }
            }
        }
        // Null when no option fits.
        return chosenOption;
    }

    /* Executes the command and returns a Result object that contains all the information for the outside
       world to handle this command. See CommandHandler.Result for details */
    CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) throws CommandHandler.CommandException;
}
