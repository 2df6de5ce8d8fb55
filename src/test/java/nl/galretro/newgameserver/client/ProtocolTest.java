/*
 * Drives the server's text protocol end to end over sockets. The server is started once for the
 * class, and every test opens TestClient connections, logs in, sends commands and compares the
 * exact lines that come back. command is used where the reply is checked at once. send followed by
 * expect waits for a line that begins with the given prefix, which is how pushed SVR messages are
 * read. All tests share that one server, so each picks player names no other test uses, and the
 * exact player lists they assert depend on earlier clients having gone offline.
 */
package nl.galretro.newgameserver.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import nl.galretro.newgameserver.TestClient;
import nl.galretro.newgameserver.TestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The text protocol over a socket, with the server started as its user starts it.
 */
class ProtocolTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    void loginChecksNamesAndListsPlayers() throws Exception {
        // other stays connected without logging in, so several failed logins can be tried on it
        // one after another.
        try (TestClient alice = TestClient.login("alice"); TestClient other = new TestClient(TestServer.gamePort)) {
            TestClient.login("bob").close();
            assertTrue(other.command("login 1x").startsWith("ERR invalid name"));
            assertTrue(other.command("login abcdefghijklmnopq").startsWith("ERR invalid name"));
            // ALICE is refused while alice is online, so names clash regardless of letter case.
            assertEquals("ERR duplicate name exists", other.command("login ALICE"));
            assertEquals("ERR already logged in", alice.command("login carol"));
            alice.send("get playerlist");
            // bob has already closed and other never logged in, so alice is the only name listed.
            assertEquals("SVR PLAYERLIST [\"alice\"]", alice.expect("SVR PLAYERLIST"));
        }
    }

    @Test
    void subscribedPlayersAreMatchedAndPlayToTheEnd() throws Exception {
        try (TestClient ann = TestClient.login("ann"); TestClient ben = TestClient.login("ben")) {
            // ann subscribes first and is named the player to move in both MATCH lines.
            assertEquals("OK", ann.command("subscribe tic-tac-toe"));
            ben.send("subscribe tic-tac-toe");
            String match = "SVR GAME MATCH {PLAYERTOMOVE: \"ann\", GAMETYPE: \"Tic-tac-toe\", OPPONENT: ";
            // Each side gets the same MATCH line apart from OPPONENT, which names the other
            // player.
            assertEquals(match + "\"ann\"}", ben.expect("SVR GAME MATCH"));
            assertEquals(match + "\"ben\"}", ann.expect("SVR GAME MATCH"));
            ann.expect("SVR GAME YOURTURN");
            ben.expect("OK");
            // A move out of turn gets an error reply, and the game carries on.
            assertEquals("ERR Not your turn", ben.command("move 4"));
            // ann plays the even indexes and takes cells 0, 1 and 2, while ben takes 3 and 4, so
            // ann's third move completes a line and ends the game after five moves.
            int[] moves = {0, 3, 1, 4, 2};
            for (int i = 0; i < moves.length; i++) {
                TestClient mover = i % 2 == 0 ? ann : ben;
                TestClient waiter = i % 2 == 0 ? ben : ann;
                mover.send("move " + moves[i]);
                String move = "SVR GAME MOVE {PLAYER: \"" + (i % 2 == 0 ? "ann" : "ben") + "\", MOVE: \"" + moves[i] + "\", DETAILS: \"\"}";
                // The MOVE line goes to both players, the mover included, with an empty DETAILS
                // field.
                assertEquals(move, waiter.expect("SVR GAME MOVE"));
                assertEquals(move, mover.expect("SVR GAME MOVE"));
                // After the fifth move the game is over, so no YOURTURN follows it.
                if (i < moves.length - 1) {
                    waiter.expect("SVR GAME YOURTURN");
                }
            }
            // Both players receive the same scores with ann as player one; only the WIN or LOSS
            // word differs.
            String scores = " {PLAYERONESCORE: \"1\", PLAYERTWOSCORE: \"-1\", COMMENT: \"\"}";
            assertEquals("SVR GAME WIN" + scores, ann.expect("SVR GAME"));
            assertEquals("SVR GAME LOSS" + scores, ben.expect("SVR GAME"));
        }
    }

    @Test
    void aNewChallengeCancelsTheLastAndAnAcceptedOneStarts() throws Exception {
        try (TestClient cas = TestClient.login("cas"); TestClient dan = TestClient.login("dan");
             TestClient eve = TestClient.login("eve")) {
            assertEquals("OK", cas.command("challenge dan reversi"));
            String challenge = dan.expect("SVR GAME CHALLENGE");
            assertTrue(challenge.startsWith("SVR GAME CHALLENGE {CHALLENGER: \"cas\", GAMETYPE: \"reversi\", CHALLENGENUMBER: \""));
            // Pulls the digits of CHALLENGENUMBER out of the line, the number that accept takes.
            String first = challenge.replaceAll(".*CHALLENGENUMBER: \"(\\d+)\".*", "$1");
            // A second challenge from cas withdraws the one to dan, who gets a CANCELLED line
            // carrying the old number.
            assertEquals("OK", cas.command("challenge eve connect4"));
            assertEquals("SVR GAME CHALLENGE CANCELLED {CHALLENGENUMBER: \"" + first + "\"}", dan.expect("SVR GAME CHALLENGE"));
            assertEquals("ERR invalid challenge", dan.command("challenge accept " + first));
            String second = eve.expect("SVR GAME CHALLENGE").replaceAll(".*CHALLENGENUMBER: \"(\\d+)\".*", "$1");
            // The challenger cannot accept his own challenge; eve, the one challenged, can.
            assertEquals("ERR invalid challenge", cas.command("challenge accept " + second));
            eve.send("challenge accept " + second);
            // The MATCH line names the game Connect4, though it was challenged as connect4.
            assertTrue(eve.expect("SVR GAME MATCH").contains("GAMETYPE: \"Connect4\", OPPONENT: \"cas\""));
            assertTrue(cas.expect("SVR GAME MATCH").contains("OPPONENT: \"eve\""));
        }
    }

    @Test
    void forfeitLosesTheMatch() throws Exception {
        try (TestClient fay = TestClient.login("fay"); TestClient gus = TestClient.login("gus")) {
            assertEquals("ERR Player is not in a match currently", fay.command("forfeit"));
            fay.command("challenge gus tic-tac-toe-4");
            // The greedy pattern keeps the last quoted run of digits, which here is the challenge
            // number.
            gus.send("challenge accept " + gus.expect("SVR GAME CHALLENGE").replaceAll(".*\"(\\d+)\".*", "$1"));
            // fay, the challenger, moves first.
            fay.expect("SVR GAME YOURTURN");
            fay.send("forfeit");
            // fay is player one and scores -1, both in her LOSS line and in gus's WIN line.
            String scores = " {PLAYERONESCORE: \"-1\", PLAYERTWOSCORE: \"1\", COMMENT: \"Player forfeited match\"}";
            assertEquals("SVR GAME LOSS" + scores, fay.expect("SVR GAME"));
            assertEquals("SVR GAME WIN" + scores, gus.expect("SVR GAME WIN"));
            // Once the match is over gus is in none, so a move is refused.
            assertEquals("ERR Player is not in a match currently", gus.command("move 1"));
        }
    }

    @Test
    void helpGamelistMessageAndQuitAnswer() throws Exception {
        // guest never logs in before the help and gamelist requests; they are answered anyway,
        // while message is refused until login.
        try (TestClient guest = new TestClient(TestServer.gamePort)) {
            guest.send("help");
            assertEquals("OK", guest.expect("OK"));
            assertEquals("SVR HELP challenge    : Handle challenges", guest.expect("SVR HELP challenge"));
            guest.send("help challenge");
            assertEquals("SVR HELP challenge accept <challenge number>     : Accept challenge", guest.expect("SVR HELP challenge accept"));
            guest.send("get gamelist");
            // The six game types come in this exact order.
            assertEquals("SVR GAMELIST [\"reversi\", \"tic-tac-toe\", \"connect4\", \"reversi-8\", \"reversi-reverse\", \"tic-tac-toe-4\"]", guest.expect("SVR GAMELIST"));
            assertEquals("ERR not logged in", guest.command("message hi"));
            assertEquals("OK", guest.command("login hal"));
            assertEquals("OK", guest.command("message \"hello all\""));
            guest.send("quit");
            // quit makes the server close the connection.
            assertTrue(guest.isClosedByServer());
        }
    }

    @Test
    void aLostConnectionLosesTheGameAndTheNameRevives() throws Exception {
        try (TestClient ivy = TestClient.login("ivy")) {
            // jon is outside the try-with-resources because the test closes him itself mid-game.
            TestClient jon = TestClient.login("jon");
            ivy.command("challenge jon connect4");
            jon.send("challenge accept " + jon.expect("SVR GAME CHALLENGE").replaceAll(".*\"(\\d+)\".*", "$1"));
            ivy.expect("SVR GAME YOURTURN");
            jon.close();
            // Losing jon's connection ends the game as a win for ivy, with the comment Player
            // disconnected.
            assertEquals("SVR GAME WIN {PLAYERONESCORE: \"1\", PLAYERTWOSCORE: \"-1\", COMMENT: \"Player disconnected\"}", ivy.expect("SVR GAME"));
            ivy.send("get playerlist");
            assertEquals("SVR PLAYERLIST [\"ivy\"]", ivy.expect("SVR PLAYERLIST"));
            // The name jon can log in again once its connection is gone.
            try (TestClient back = TestClient.login("jon")) {
                ivy.send("get playerlist");
                assertEquals("SVR PLAYERLIST [\"ivy\", \"jon\"]", ivy.expect("SVR PLAYERLIST"));
            }
        }
    }

    @Test
    void aResetConnectionIsClosedOnTheServer() throws Exception {
        // Reading the open file descriptor count needs the Unix form of the bean, so the cast
        // fails on other platforms.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            // Twenty clients log in and then reset their connections instead of closing them.
            TestClient.login("kit" + i).reset();
        }
        try (TestClient watcher = TestClient.login("watcher")) {
            long deadline = System.currentTimeMillis() + 10_000;
            // Polls the player list until no kit name is left, and fails once 10 seconds have
            // passed.
            do {
                assertTrue(System.currentTimeMillis() < deadline, "reset players still online");
                watcher.send("get playerlist");
            } while (watcher.expect("SVR PLAYERLIST").contains("kit"));
            // Allows fewer than 10 descriptors above the count taken before the twenty logins, so
            // most of the reset sockets must have been released.
            assertTrue(os.getOpenFileDescriptorCount() < before + 10);
        }
    }
}
