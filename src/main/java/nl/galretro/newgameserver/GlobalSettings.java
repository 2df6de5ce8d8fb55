/*
 * Declares the server's persistent settings, each with a properties key, a label and often a
 * validation rule, and keeps them in step with server.properties in the working directory. Field
 * initializers register every setting through add before the constructor body runs. The
 * constructor then loads the file, or writes it if absent, and only afterwards registers a save on
 * change. Keys such as server.port and logging.file.name are ones Spring Boot reads, and Main
 * passes these properties to Spring as defaults. jwtSecret and adminPasswordHash are marked to
 * stay out of front-end output.
 */
package nl.galretro.newgameserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import nl.galretro.newgameserver.helpers.Settings;

import org.springframework.util.DefaultPropertiesPersister;

public class GlobalSettings extends Settings {

    public GlobalSettings(){
        // Loading runs before the onChange hook is registered, so applying the stored values does
        // not write the file back.
        loadOrSaveDefault();
        onChange.register((setting) -> {
            save();
        });
        gameServerWelcomeMessage.helpMessage = "Some old clients expect a welcome message exactly like it was in the past.\n" +
                "To be backwards compatible you can choose between old or new welcome messages.";
        debugTournament.helpMessage = "This will automatically create a tournament with fake players, intended to debug the system. " +
                "(needs restart)";
        tournamentTimeBetweenGames.helpMessage = "Some client require clicking a button before they will accept a new game.";
        httpServerPort.helpMessage = "MUST BE > 1023!";
        gameServerPort.helpMessage = "The port the clients need to connect to. (MUST BE > 1023!)\n" +
                "The game server will directly start listening on the new port while also staying connected with the current clients";
        jwtSecret.sendToFrontEnd = false;
        adminPasswordHash.sendToFrontEnd = false;
    }

    /**
     * Accepts 1024 to 65535. Ports up to 1023 are privileged on many systems.
     */
    public final Setting<Integer> httpServerPort = add(new Setting<>(8081, "server.port", "Webserver port (needs restart)") {
        @Override
        public boolean validate(Integer i) { return i > 1023 && i <= 65535; }
    });
    public final Setting<String> loggingFilePath = add(new Setting("./gameserver.log", "logging.file.name", "Log file name (needs restart)"));

    public final Setting<Integer> gameServerPort = add(new Setting<>(7789, "gameserver.port", "Game server port") {
        @Override
        public boolean validate(Integer i) { return i > 1023 && i <= 65535;
        }
    });

    /**
     * The array lists the allowed greetings, so older clients can receive the one they expect.
     * Validation only rejects an empty string.
     */
    public final Setting<String> gameServerWelcomeMessage = add(new Setting<>(
                    "gameserver.welcomemessage", "Client welcome message",
                    new String[]{
                            "New Game Server [Version 1.0]\n(C) Copyright 2021 Hanzehogeschool Groningen",
                            "Strategic Game Server Fixed [Version 1.1.0]\n(C) Copyright 2015 Hanzehogeschool Groningen",
                            "Strategic Game Server [Version 1.0]\n(C) Copyright 2009 Hanzehogeschool Groningen",
                    }) {
        @Override
        public boolean validate(String t) { return t.length() > 0; }
    });

    public final Setting<Integer> turnTimeLimit = add(new Setting<>(10, "gameserver.turntimelimit", "Max. time for move (sec)") {
        @Override
        public boolean validate(Integer i) { return i > 0; }
    });
    /**
     * Zero is allowed here, unlike turnTimeLimit, which needs at least one second.
     */
    public final Setting<Integer> tournamentTimeBetweenGames = add(new Setting<>(5, "gameserver.tournament.timebetweengames", "Seconds between tournament games") {
        @Override
        public boolean validate(Integer i) { return i >= 0; }
    });
    /**
     * Boolean settings are offered as a two-value choice. They use the raw Setting type, so the
     * value type is not checked at compile time.
     */
    public Setting<Boolean> debugTournament = add(new Setting("debugTournament", "Autostart debug tournament", new Boolean[]{ false, true }));
    public Setting<Boolean> shuffleWhiteBlack = add(new Setting("shuffleWhiteBlack", "Shuffle white/black", new Boolean[]{ true, false }));
    public Setting<Boolean> enableChat = add(new Setting("chat", "Enable chat", new Boolean[]{ true, false }));
    public Setting<Boolean> enableSubscribe = add(new Setting("subscribe", "Enable 'subscribe'", new Boolean[]{ true, false }));
    public Setting<Boolean> enableChallenges = add(new Setting("challenges", "Enable challenges", new Boolean[]{ true, false }));
    /**
     * isDefault on this setting drives the default-password warning at admin login.
     */
    public Setting<String> adminPasswordHash = add(new Setting<>("$2a$10$Yze2Ddu931DdzLQ3J08qGexwsp7dK2cJHFuA8YrZWS2RNyM5IkEeS", "passwordhash", "Admin password hash") {
        @Override
        public boolean validate(String pwd) { return pwd.length() > 0; }
    });
    public Setting<String> jwtSecret = add(new Setting(randomSecret(), "jsonwebtokensecret", "Json webtoken secret"));

    /**
     * 64 random bytes encode to 88 Base64 characters: 22 groups of 4, the last one padded. A new
     * value is drawn each time GlobalSettings is built and serves as this setting's default.
     */
    private static String randomSecret(){
        byte[] bytes = new byte[64];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    public Setting<String> homePageText = add(new Setting(
                    "Welcome to the web interface of the game server.",
                    "gameserver.homepagetext", "Text on the homepage"));


    /**
     * Overwrites server.properties with every setting, using this class's name as the header. IO
     * errors are printed and not rethrown, so a failed save leaves the values changed in memory
     * while the file keeps the old ones.
     */
    private void save(){
        File f = new File("server.properties");
        try (OutputStream out = new FileOutputStream(f)) {
            DefaultPropertiesPersister p = new DefaultPropertiesPersister();
            p.store(toProperties(true), out, getClass().getCanonicalName());
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    private void loadOrSaveDefault(){
        File f = new File("server.properties");
        // On a first run the file is written with the defaults and nothing is loaded.
        if(!f.exists()){
            save();
            return;
        }
        try (FileInputStream in = new FileInputStream(f)) {

            // load properties
            DefaultPropertiesPersister p = new DefaultPropertiesPersister();
            Properties props = new Properties();
            p.load(props, in);
            fromProperties(props);

        } catch (InvalidObjectException e){
            System.err.println(e.getMessage());
        } catch (IOException e){
            e.printStackTrace();
        }
    }
}
