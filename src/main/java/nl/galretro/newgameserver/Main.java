/*
 * Starts the whole server. Command-line options are handled first, then the Spring web server is
 * launched with the stored settings as its default properties. After that, a blocking loop accepts
 * game clients on a plain TCP socket and hands each one a ClientThread. The game port can change
 * at runtime: a listener on gameServerPort raises a flag and closes the listening socket, which
 * breaks the blocked accept, and the outer loop reopens on the new port.
 */
package nl.galretro.newgameserver;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import nl.galretro.newgameserver.client.ClientThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.ApplicationContextException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

@ConfigurationPropertiesScan("nl.galretro.newgameserver")
public class Main {

    private static Logger log = LoggerFactory.getLogger("main");

    public static void main(String[] args) {
        // Early handling of parameters
        for(int i=0; i < args.length; i++){
            // Help wins only if it is reached first. The argument after --set-password is taken as
            // the password, so '--set-password -h' sets the password to '-h'. Unknown arguments
            // are skipped, and --set-password as the last argument is ignored.
            if(!args[i].equals("--help") && !args[i].equals("-h")) {
                if(args[i].equals("--set-password")){
                    if(i+1<args.length){
                        BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
                        try {
                            // A bcrypt encoding carries a random salt, so the new jwtSecret
                            // differs on every run and all earlier tokens stop verifying. The
                            // method returns after either outcome, so setting a password never
                            // starts the server.
                            CompositionRoot.globalSettings.adminPasswordHash.setValue(encoder.encode(args[i + 1]));
                            // While we're at it, also set a new jwt secret!
                            CompositionRoot.globalSettings.jwtSecret.setValue(encoder.encode(encoder.encode(args[i + 1])));
                            // A lazy way to short-circuit, we've got a new password, done and over
                            System.out.println("New password set!");
                        } catch (InvalidObjectException e){
                            System.err.println("Failed to set new password!");
                            e.printStackTrace();
                        }
                        return;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            System.out.println("\nBy giving no parameters the server will start\n");
            System.out.println("If you pass the server a valid parameter, instead of starting the server, the following happens:");
            System.out.println("-h --help \t\t\t This help will show");
            System.out.println("--set-password NEW_PASSWORD \t to change the password to your NEW_PASSWORD");
            return;
        }

        // Start web server
        try {
            SpringApplication app = new SpringApplication(NewgameserverApplication.class);
            // toProperties(true) supplies keys like server.port and logging.file.name, so the HTTP
            // port and the log file come from the settings.
            app.setDefaultProperties(CompositionRoot.globalSettings.toProperties(true));
            app.run(args);
        } catch (ApplicationContextException e){
            // Most likely the configured HTTP port is already in use
            System.err.println("We were not able to start the HTTP server");
            System.err.println("There is probably already an application running that is using the port you configured.");
            System.err.print("You chose to run the HTTP server on port ");
            System.err.println(CompositionRoot.globalSettings.httpServerPort.getValue()+".");
            return;
        }

        AtomicBoolean gamePortChanged = new AtomicBoolean(false);
        AtomicReference<ServerSocket> gameServerSocket = new AtomicReference<>(null);
        // Closing the ServerSocket makes the blocked accept throw, and the catch below turns that
        // into a new pass of the outer loop. Sockets already accepted stay open, so connected
        // clients keep their connections.
        CompositionRoot.globalSettings.gameServerPort.onChange.register(() -> {

            // Set flag
            gamePortChanged.set(true);
            // Stop listening on old socket
            if(gameServerSocket.get() != null)
                try {
                    gameServerSocket.get().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        });

        // The debug tournament starts before the game port opens, using the fake players that
        // Debug adds.
        if(CompositionRoot.globalSettings.debugTournament.getValue()){
            Debug.startTournament();
        }

        // Start game server
        while(true){

            // Reset flag
            if(gamePortChanged.get()){
                log.info("gameserver port has changed!");
                gamePortChanged.set(false);
            }

            int gamePort = CompositionRoot.globalSettings.gameServerPort.getValue();

            try {
                // If the port cannot be bound, the IOException is logged and the loop tries again
                // right away with the current setting.
                gameServerSocket.set(new ServerSocket(gamePort));
                log.info("gameserver is now listening on port " + gamePort);

                System.out.println("\nWelcome to the New Game Server");
                System.out.println("The webfrontend is now available on http://localhost:" + CompositionRoot.globalSettings.httpServerPort.getValue());
                System.out.println("The gameserver is now available on localhost:" + gamePort+"\n");


                // Accept loop

                while(!gamePortChanged.get()) {
                    Socket socket = gameServerSocket.get().accept();
                    log.info("new client connected from " + socket.getRemoteSocketAddress());

                    new ClientThread(socket, CompositionRoot.onlinePlayers, CompositionRoot.offlinePlayers, CompositionRoot.challengeManager, CompositionRoot.matchMakingManager).start();
                }

            } catch (IOException ex) {
                log.warn("Server exception: " + ex.getMessage());
            }
        }
    }
}
