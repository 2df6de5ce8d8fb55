/*
 * Serves one TCP client on its own thread. It reads lines, passes each one to a CommandHandler,
 * and writes back OK plus any data, or ERR with the exception message. The handler keeps the
 * logged-in player for its own checks, while this thread keeps a copy so it can attach the output
 * writer and rename the logger. Once the loop ends, the handler's connection-lost cleanup runs;
 * the loop ends at end of stream, when a result asks to stop, or on an I/O error.
 */
package nl.galretro.newgameserver.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import nl.galretro.newgameserver.game.ChallengeManager;
import nl.galretro.newgameserver.game.MatchMakingManager;
import nl.galretro.newgameserver.game.Player;
import nl.galretro.newgameserver.game.PlayerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientThread extends Thread {
    private final Socket socket;
    private Player player;
    private final PlayerList onlinePlayers;
    private final PlayerList offlinePlayers;
    private final ChallengeManager challengeManager;
    private final MatchMakingManager matchMakingManager;
    /**
     * Replaced by a logger named after the player once a command returns a new player object.
     */
    private Logger logger = LoggerFactory.getLogger("client-thread <not logged in>");

    public ClientThread(Socket socket, PlayerList onlinePlayers, PlayerList offlinePlayers, ChallengeManager challengeManager, MatchMakingManager matchMakingManager) {
        this.socket = socket;
        this.onlinePlayers = onlinePlayers;
        this.offlinePlayers = offlinePlayers;
        this.challengeManager = challengeManager;
        this.matchMakingManager = matchMakingManager;
    }

    @Override
    public void run() {
        // Created before the socket block, so the cleanup after that block can still run if
        // opening the streams throws.
        CommandHandler cmdHandler = new CommandHandler(player, onlinePlayers, offlinePlayers, challengeManager, matchMakingManager);
        try (socket) {
            InputStream input = socket.getInputStream();
            var reader = new BufferedReader(new InputStreamReader(input));

            OutputStream output = socket.getOutputStream();
            // Auto-flush makes each println reach the client immediately.
            var writer = new PrintWriter(output, true);
            ClientOutputWriter outputWriter = new ClientOutputWriter(writer);

            boolean keepRunning = true;
            String text;

            do {
                // readLine returns null when the client closes its side, which ends the session.
                text = reader.readLine();
                if (text == null)
                    break;

                logger.info("issues command: '" + text + "'");
                try {
                    var result = cmdHandler.handleCommand(text);
                    // An empty or whitespace-only line produces no result and gets no reply.
                    if (result == null)
                        continue;

                    if (result.newPlayerObject != null) {
                        player = result.newPlayerObject;
                        player.setOutputWriter(outputWriter);
                        logger = LoggerFactory.getLogger("client-thread " + player.getName());
                    }

                    keepRunning = result.keepRunning;
                    // A result with success set to false sends no reply at all; only exceptions
                    // produce ERR.
                    if (result.success) {
                        writer.println("OK");
                        if (!result.dataType.equals("") && result.data != null) {
                            // The data goes either as one SVR line in bracket form, or as one SVR
                            // line per element with the same data type.
                            if (!result.spreadDataOverMultipleLines) {
                                outputWriter.print(result.dataType, result.data);
                            } else {
                                for (var dataLine : result.data) {
                                    outputWriter.print(result.dataType, dataLine);
                                }
                            }
                        }
                    }
                } catch (CommandHandler.CommandException e) {
                    logger.info("command exception: '" + e.getMessage() + "'");
                    writer.println("ERR " + e.getMessage());
                }
            } while (keepRunning);
        } catch (IOException ex) {
            logger.warn("Server exception: " + ex.getMessage() + ", disconnecting client");
        }

        // Runs after the socket is closed, both on a normal exit and after an IOException.
        cmdHandler.handleConnectionLost("Player disconnected");
    }
}
