/*
 * Fills the online player list with eleven fake players and starts a reversi tournament over them,
 * printing any exception instead of throwing it.
 */
package nl.galretro.newgameserver;

import nl.galretro.newgameserver.game.Player;
import nl.galretro.newgameserver.tournament.TournamentConfig;

public class Debug {

    public static void startTournament(){
        try {
            CompositionRoot.onlinePlayers.add(new Player("p0"));
            CompositionRoot.onlinePlayers.add(new Player("p1"));
            CompositionRoot.onlinePlayers.add(new Player("p2"));
            CompositionRoot.onlinePlayers.add(new Player("p3"));
            CompositionRoot.onlinePlayers.add(new Player("p4"));
            CompositionRoot.onlinePlayers.add(new Player("p5"));
            CompositionRoot.onlinePlayers.add(new Player("p6"));
            CompositionRoot.onlinePlayers.add(new Player("p7"));
            CompositionRoot.onlinePlayers.add(new Player("p8"));
            CompositionRoot.onlinePlayers.add(new Player("p9"));
            CompositionRoot.onlinePlayers.add(new Player("p10"));

            TournamentConfig config = new TournamentConfig();
            config.gameType.setValue("reversi");
            // This changes the shared global turn limit, not a value held in the tournament
            // config.
            CompositionRoot.globalSettings.turnTimeLimit.setValue(10);
            // The player names are separated by '|' into two pools of five and six, covering all
            // eleven names added above.
            config.playersPerPool.setValue("p3,p4,p5,p6,p7|p0,p1,p2,p8,p9,p10");

            CompositionRoot.tournamentManager.start(config);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
