/*
 * Registers a logged-in player with the injected MatchMakingManager for a given game type, after
 * checking that subscribing is enabled in the global settings.
 */
package nl.galretro.newgameserver.client.commands;

import java.util.HashMap;

import nl.galretro.newgameserver.CompositionRoot;
import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.MatchMakingManager;
import nl.galretro.newgameserver.game.Player;

public class SubscribeCommand implements CommandSpecification {
    private MatchMakingManager manager;

    public SubscribeCommand(MatchMakingManager manager) {
        this.manager = manager;
    }

    @Override
    public String[] getCommandNames() {
        return new String[]{"subscribe"};
    }

    @Override
    public Option[] getOptions() {
        // The single unnamed option maps the word after 'subscribe' to game, so 'subscribe x'
        // passes x to the manager as typed.
        return new Option[] {
                new Option("Game type", new Option.Argument("game"))
        };
    }

    @Override
    public String getDescription() {
        return "Subscribe for the game finder";
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) throws CommandHandler.CommandException {
        if (!CompositionRoot.globalSettings.enableSubscribe.getValue()) {
            throw new CommandHandler.ErrSubscribeDisabledMessage();
        }
        String gameTypeStr = args.get("game");
        try {
            // The game type is passed as the raw string, and the manager decides whether it is
            // valid.
            manager.subscribe(gameTypeStr, player);
        } catch (MatchMakingManager.MatchMakingException e) {
            // Every MatchMakingException is reported as an invalid game type, whatever its cause.
            throw new CommandHandler.ErrInvalidGameType();
        }
        return new CommandHandler.Result(true);
    }
}
