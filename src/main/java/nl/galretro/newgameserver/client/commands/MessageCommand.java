/*
 * Broadcasts a chat line from the logged-in player to every observer registered on
 * CompositionRoot.messages. It runs only when chat is enabled globally and the text passes the
 * length and newline checks.
 */
package nl.galretro.newgameserver.client.commands;

import java.util.HashMap;

import nl.galretro.newgameserver.CompositionRoot;
import nl.galretro.newgameserver.client.CommandHandler;
import nl.galretro.newgameserver.game.Player;

public class MessageCommand implements CommandSpecification {
    /**
     * Holds what each message callback receives: the sender's name and the text.
     */
    public static class ChatMessage {
        public String username, text;
    }

    @Override
    public String[] getCommandNames() {
        return new String[] {"message"};
    }

    @Override
    public Option[] getOptions() {
        // Only the single token right after the command name is mapped to message text.
        return new Option[] {
                new Option("Message to send to all players. Wrap in quotes to use spaces.", new Option.Argument("message text"))
        };
    }

    @Override
    public String getDescription() {
        return "Send a message to all players, also visible on the website.";
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public CommandHandler.Result handle(Player player, Option option, HashMap<String, String> args) throws CommandHandler.CommandException {
        if (!CompositionRoot.globalSettings.enableChat.getValue()) {
            throw new CommandHandler.ErrChatDisabledMessage();
        }
        String message = args.get("message text");
        // One-line text of up to 128 characters is accepted; 129 characters, or any CR or LF, is
        // rejected.
        if (message.length() > 128 || message.contains("\n") || message.contains("\r")) {
            throw new CommandHandler.ErrForbiddenChatMessage(); // Message too long or has newlines
        }
        ChatMessage msg = new ChatMessage();
        msg.text = message;
        msg.username = player.getName();
        CompositionRoot.messages.notifyAll(o -> o.callback(msg));
        return new CommandHandler.Result(true);
    }
}
