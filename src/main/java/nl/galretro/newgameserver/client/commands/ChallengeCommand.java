/*
 * Handles the challenge command in two ways: accepting an existing challenge by its number, or
 * sending a new challenge to a named player for a game type. Both paths first require the global
 * challenge setting to be on. They then delegate to the injected ChallengeManager and turn its
 * failures into CommandHandler error types.
 */
package nl.galretro.newgameserver.client.commands;

import java.util.HashMap;

import nl.galretro.newgameserver.CompositionRoot;
import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.ChallengeManager;
import nl.galretro.newgameserver.game.Player;

public class ChallengeCommand implements CommandSpecification {
    private final ChallengeManager challengeManager;
    public ChallengeCommand(ChallengeManager challengeManager) {
        this.challengeManager = challengeManager;
    }

    @Override
    public String[] getCommandNames() {
        return new String[]{"challenge"};
    }

    @Override
    public Option[] getOptions() {
        // The named accept option is checked first, and getOptionForArguments returns as soon as
        // the word after the command is accept. So 'challenge accept 3' maps challenge number to
        // 3, while 'challenge bob x' falls through to the unnamed option and maps player to bob
        // and game to x.
        return new Option[] {
                new Option("accept", "Accept challenge", new Option.Argument("challenge number")),
                new Option("Challenge player for game", new Option.Argument("player"), new Option.Argument("game"))
        };
    }

    @Override
    public String getDescription() {
        return "Handle challenges";
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) throws CommandHandler.CommandException {
        if (!CompositionRoot.globalSettings.enableChallenges.getValue()) {
            throw new CommandHandler.ErrChallengesDisabledMessage();
        }
        if (option.name.equals("accept")) {
            int id;
            try {
                // Non-numeric input such as 'abc' gives the same invalid-challenge error as an
                // unknown id.
                id = Integer.parseInt(args.get("challenge number"));
            } catch (NumberFormatException e) {
                throw new CommandHandler.ErrInvalidChallenge();
            }
            boolean success = challengeManager.accept(player, id);
            if (!success) {
                throw new CommandHandler.ErrInvalidChallenge();
            }
            return new CommandHandler.Result(true);
        } else {
            try {
                // A player that is not found and an invalid game type get their own errors; any
                // other ChallengeException becomes the generic invalid-challenge error.
                challengeManager.send(player, args.get("player"), args.get("game"));
            } catch (ChallengeManager.PlayerNotFoundException e) {
                throw new CommandHandler.ErrPlayerNotFound();
            } catch (ChallengeManager.GameTypeInvalidException e) {
                throw new CommandHandler.ErrInvalidGameType();
            } catch (ChallengeManager.ChallengeException e) {
                throw new CommandHandler.ErrInvalidChallenge();
            }
            return new CommandHandler.Result(true);
        }
    }
}
