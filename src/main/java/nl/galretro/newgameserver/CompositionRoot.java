/*
 * Holds the program's shared services as static fields, wired together through constructor
 * arguments so that every user sees the same player lists, game list and managers.
 */
package nl.galretro.newgameserver;

import nl.galretro.newgameserver.client.commands.MessageCommand;
import nl.galretro.newgameserver.game.ChallengeManager;
import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.game.GameList;
import nl.galretro.newgameserver.game.MatchMakingManager;
import nl.galretro.newgameserver.game.PlayerList;
import nl.galretro.newgameserver.helpers.Delegate;
import nl.galretro.newgameserver.tournament.TournamentFactory;
import nl.galretro.newgameserver.tournament.TournamentManager;

public class CompositionRoot {

    public static PlayerList onlinePlayers = new PlayerList();
    public static PlayerList offlinePlayers = new PlayerList();
    public static GameList gameList = new GameList();
    /**
     * Static fields initialize top to bottom, so each dependency is declared above the field that
     * receives it.
     */
    public static GameFactory gameFactory = new GameFactory(gameList);
    public static ChallengeManager challengeManager = new ChallengeManager(onlinePlayers, gameFactory);
    public static MatchMakingManager matchMakingManager = new MatchMakingManager(gameFactory);
    /**
     * Building GlobalSettings reads or creates server.properties, so that happens when this class
     * is first used.
     */
    public static GlobalSettings globalSettings = new GlobalSettings();
    public static TournamentManager tournamentManager = new TournamentManager(gameFactory, onlinePlayers);
    public static TournamentFactory tournamentFactory = new TournamentFactory(gameFactory);
    public static Delegate<Delegate.CallbackWithParam<MessageCommand.ChatMessage>> messages = new Delegate<>();

}
