/*
 * Starts a server with the debugTournament setting, which fills it with eleven players who never
 * move, and waits until its tournaments finish.
 */
package nl.galretro.newgameserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class DebugTest {

    @Test
    void debugTournamentOfElevenFakePlayersRunsToItsEnd() throws Exception {
        TestServer.start("debugTournament", "true");
        assertEquals(11, TestServer.json(TestServer.request("/api/playerlist", null, null)).size());
        // Nobody moves, so every game ends on the turn time; after the first two it is made short.
        CompositionRoot.globalSettings.turnTimeLimit.setValue(1);
        JsonNode tournaments = TestServer.finishedTournaments(60_000);
        assertEquals(10, tournaments.get(0).get("rounds").get(0).get("matches").size());
        assertEquals(15, tournaments.get(1).get("rounds").get(0).get("matches").size());
        for (JsonNode tournament : tournaments) {
            // Every match has a winner and none is a draw, since a time-out always gives the win
            // to the opponent of the player to move.
            tournament.get("rounds").get(0).get("matches").forEach(match -> assertTrue(match.get("winner").isObject()));
        }
    }
}
