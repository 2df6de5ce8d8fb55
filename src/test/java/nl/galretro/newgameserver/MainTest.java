/*
 * Runs Main with command-line options that return without starting the server, and checks what
 * they print and the password hash they store in server.properties.
 */
package nl.galretro.newgameserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

class MainTest {

    /**
     * Swaps System.out for a buffer while main runs and returns what it printed; the finally puts
     * the console stream back even when main throws.
     */
    private String run(String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(original);
        }
        return printed.toString();
    }

    @Test
    void helpPrintsUsageAndSetPasswordStoresTheHashWithoutStarting() throws Exception {
        assertTrue(run("--help").contains("--set-password NEW_PASSWORD"));

        // Both return at once: neither starts the server.
        assertEquals("New password set!", run("--set-password", "x").trim());
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream("server.properties")) {
            stored.load(in);
        }
        // A bcrypt hash carries its own salt, so the password is checked by matching, not by
        // comparing text.
        assertTrue(new BCryptPasswordEncoder().matches("x", stored.getProperty("passwordhash")));
    }
}
