/*
 * Builds the help text in one of two forms. The general form lists every command with its
 * description. The detailed form shows one command's usages, descriptions and aliases. The text is
 * read from the specifications array and returned as multi-line HELP data.
 */
package nl.galretro.newgameserver.client.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.Player;

public class HelpCommand implements CommandSpecification {
    /**
     * Holds the commands that help lists and searches; handle iterates it directly, so it must be
     * assigned before the first call.
     */
    public CommandSpecification[] specifications;

    @Override
    public String[] getCommandNames() {
        return new String[] {"help"};
    }

    @Override
    public Option[] getOptions() {
        // Both options are unnamed, and getOptionForArguments keeps looking after an unnamed
        // match, so the last satisfied option wins. 'help' matches only the first option, while
        // 'help move' satisfies both and ends on the second, with command set to move.
        return new Option[] {
                new Option("General help information"),
                new Option("Command to display detailed help information for", new Option.Argument("command"))
        };
    }

    @Override
    public String getDescription() {
        return "Get help information (for a specific command)";
    }

    @Override
    public CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) throws CommandHandler.CommandException {
        CommandHandler.Result result = new CommandHandler.Result(true);
        result.spreadDataOverMultipleLines = true;
        result.data = new ArrayList<>();
        result.dataType = "HELP";
        if (option.args.length == 0) {
            result.data.add("Help information for commands.");
            result.data.add("");
            result.data.add("For more information on a command, type 'help <command>'.");
            result.data.add("");
            result.data.add("Available commands:");
            for (CommandSpecification spec : specifications) {
                // Specifications without any name are skipped, because the listing prints the
                // first name.
                if (spec.getCommandNames().length == 0) {
                    continue;
                }
                result.data.add(String.format("%-12s : %s", spec.getCommandNames()[0], spec.getDescription()));
            }
        } else {
            String commandName = args.get("command");
            CommandSpecification spec = null;
            // The typed name is compared case-insensitively with every name and alias; since there
            // is no break, a later specification that shares a name wins.
            for (CommandSpecification specification : specifications) {
                for (String cmdName : specification.getCommandNames()) {
                    if (cmdName.equalsIgnoreCase(commandName)) {
                        spec = specification;
                    }
                }
            }
            if (spec == null) {
                throw new CommandHandler.CommandException(String.format("Unknown command '%s', type help for a list of available commands", commandName));
            }
            result.data.add(String.format("Help information for command '%s'", spec.getCommandNames()[0]));
            result.data.add("");
            result.data.add(String.format("Description: %s", spec.getDescription()));
            result.data.add("");
            result.data.add("Valid usages:");
            List<String> usages = new ArrayList<>();
            int maxLineWidth = 0;
            // Each usage is the primary name, then the option name if there is one, then each
            // argument in angle brackets. For challenge, 'challenge accept <challenge number>' is
            // 35 characters and 'challenge <player> <game>' is 25, so usages are padded to width
            // 39.
            for (Option specOption : spec.getOptions()) {
                String line = spec.getCommandNames()[0];
                if (!specOption.name.isEmpty()) {
                    line += " " + specOption.name;
                }
                for (Option.Argument arg : specOption.args) {
                    line += " <" + arg.name + ">";
                }
                usages.add(line);
                maxLineWidth = Math.max(line.length(), maxLineWidth);
            }
            int i = 0;
            // getOptions is called again here and paired with usages by index, so it must return
            // the options in the same order on both calls.
            for (Option specOption : spec.getOptions()) {
                result.data.add(String.format("%-" + Integer.toString(maxLineWidth + 4) + "s : %s", usages.get(i++), specOption.description));
            }
            if (spec.getCommandNames().length > 1) {
                result.data.add("");
                String aliases = "Command aliases: ";
                for (String alias : spec.getCommandNames()) {
                    // The name the user typed is left out, so 'help quit' on logout lists
                    // 'logout', 'exit', 'disconnect' and 'bye'.
                    if (!alias.equalsIgnoreCase(commandName)) {
                        aliases += String.format("'%s', ", alias);
                    }
                }
                // Removes the trailing comma and space left after the last alias.
                result.data.add(aliases.substring(0, aliases.length() - 2));
            }
        }
        return result;
    }
}
