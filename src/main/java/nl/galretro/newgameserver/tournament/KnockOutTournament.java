package nl.galretro.newgameserver.tournament;

import java.util.ArrayList;
import java.util.Random;

import nl.galretro.newgameserver.game.Game;
import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.game.Player;

public class KnockOutTournament extends Tournament {
    //Using settable members in a functional manor, not pretty but it should work
    private boolean firstRound;
    /**
     * Set by initialiseRoundsMatches and read later by assignMatchesInRound, so the two calls must
     * run in that order.
     */
    private int firstRoundRealMatches;
    private int firstRoundByes;

    public KnockOutTournament(GameFactory gameFactory, GameFactory.GameType gameType, ArrayList<Player> players, int tournamentId) {
        super(gameFactory, gameType, players, tournamentId);
    }


    /**
     * Initialises the Tournament object's rounds and matches
     *
     * @return ArrayList of initialised Rounds for this KnockOutTournament
     */
    @Override
    protected ArrayList<Round> initialiseRoundsMatches() {
        ArrayList<Round> rounds = new ArrayList<>();

        float remainingPlayers = players.size();

        //Calculating whether were going to have a first round with byes
        int i = 1;
        while (i <= remainingPlayers) {
            this.firstRoundRealMatches = (int) (remainingPlayers - i);
            i *= 2;
        }
        firstRound = this.firstRoundRealMatches > 0;
        if (firstRound) {
            this.firstRoundByes = ((int) remainingPlayers - (this.firstRoundRealMatches * 2));
            Round round = new Round();
            round.matches = this.createMatches(this.firstRoundRealMatches + this.firstRoundByes);
            rounds.add(round);

            //Each real match of the first round eliminates one player
            remainingPlayers -= this.firstRoundRealMatches;
        }


        // After a bye round the remaining count is a power of two, so ceil and floor agree from
        // here on. With 6 players the rounds have 4, 2 and 1 matches.
        while (remainingPlayers > 1) {
            int matchesPerRound = (int) Math.ceil(remainingPlayers / 2f);
            Round round = new Round();
            round.matches = this.createMatches(matchesPerRound);
            rounds.add(round);

            remainingPlayers -= (int) Math.floor(remainingPlayers / 2.0f);
        }


        return rounds;
    }

    /**
     * Assigns all players to their specific matches in the current round of the Tournament object<br/>
     * The players are this KnockOutTournament's players in the first round, otherwise the winners of the previous round.
     * In a first round with byes the real matches are filled first, followed by the byes.
     */
    @Override
    protected void assignMatchesInRound() {
        // currentRound is 1-based.
        Round round = rounds.get(currentRound - 1);

        ArrayList<Player> players;
        if (currentRound == 1) {
            players = this.players;
        } else {
            players = new ArrayList<>();
            for (Match match : rounds.get(currentRound - 2).matches) {
                // A bye from the previous round has only P1 set, so the non-null player goes
                // through.
                if (match.getP1() == null) {
                    players.add(match.getP2());
                } else if (match.getP2() == null) {
                    players.add(match.getP1());
                } else {
                    players.add(match.getWinner());
                }
            }
        }

        if (firstRound) {
            // Reset so the bye layout applies only once. Later rounds hold a power-of-two number
            // of players, so pairing i with i + 1 never runs past the end.
            this.firstRound = false;
            int matchI = 0;
            int playerI = 0;
            // Real matches take the first 2 × real players and the byes take the rest. With 6
            // players, players 0–3 play and players 4 and 5 get byes.
            for (int i = 0; i < this.firstRoundRealMatches; i++) {
                Match match = round.matches.get(matchI);
                match.setP1(players.get(playerI));
                match.setP2(players.get(playerI + 1));

                matchI++;
                playerI += 2;
            }
            for (int i = 0; i < this.firstRoundByes; i++) {
                //A bye: the player has no opponent and advances as the winner
                Player player = players.get(playerI);
                Match match = round.matches.get(matchI);
                match.setP1(player);
                match.setWinner(player);

                matchI++;
                playerI++;
            }
        } else {
            int matchI = 0;
            for (int i = 0; i < players.size(); i += 2) {
                Match match = round.matches.get(matchI);
                match.setP1(players.get(i));
                match.setP2(players.get(i + 1));

                matchI++;
            }
        }
    }

    /**
     * Returns the final rankings when this KnockOutTournament has completed<br/>
     * The winner of the final round is ranked first, then it iterates backwards over every round adding the losers
     * of that round in a new RankingsRank
     *
     * @return RankingsRanks sorted by highest part in the tournament.
     */
    @Override
    protected ArrayList<RankingsRank> rankPlayers() {
        ArrayList<RankingsRank> ranking = new ArrayList<>();

        // Rounds are walked from the final backwards, so earlier exits get lower ranks. Each
        // round's losers share one rank.
        for (int roundI = rounds.size() - 1; roundI >= 0; roundI--) {
            Round round = rounds.get(roundI);
            if (roundI == rounds.size() - 1) {
                //Also add the winner as the losers will be added below
                if (round.matches.size() > 0 && round.matches.get(0).getWinner() != null) {
                    ArrayList<Player> winner = new ArrayList<>();
                    winner.add(round.matches.get(0).getWinner());
                    ranking.add(new RankingsRank(winner));
                }
            }

            ArrayList<Player> rank = new ArrayList<>();
            for (Match match : round.getFilledMatches()) {
                // A filled match without a winner puts both of its players in this round's rank.
                if (match.getWinner() == null) {
                    rank.add(match.getP1());
                    rank.add(match.getP2());
                } else if (match.getWinner().equals(match.getP1())) {
                    rank.add(match.getP2());
                } else {
                    rank.add(match.getP1());
                }
            }

            ranking.add(new RankingsRank(rank));
        }

        return ranking;
    }


    @Override
    protected void onGameResult(Match match, Game.OnResultData onResultData) {
        // On the first draw the match is pushed to the front of matchesToPlay to be replayed. On a
        // second draw a coin toss decides. super runs in both cases.
        if (onResultData.winner == null) {
            if (!match.getDrawnBefore()) {
                match.setDrawnBefore(true);
                //noinspection SuspiciousMethodCalls
                matchesToPlay.addFirst(match);
            } else {
                logger.info("second draw in a row. Winner will be set by a coin toss");
                onResultData.winner = (new Random()).nextBoolean() ? match.getP1() : match.getP2();
            }
        }
        super.onGameResult(match, onResultData);
    }

    @Override
    public String getTournamentType() {
        return "knockout";
    }
}
