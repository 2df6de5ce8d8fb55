package nl.galretro.newgameserver.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.game.Player;

/**
 * A Tournament type in which every player plays one match against every other player
 */
public class RoundRobinTournament extends Tournament {
    public RoundRobinTournament(GameFactory gameFactory, GameFactory.GameType gameType, ArrayList<Player> players, int tournamentId) {
        super(gameFactory, gameType, players, tournamentId);
    }

    /**
     * Initialises the Matches and Rounds of this RoundRobinTournament
     *
     * @return ArrayList filled with a single Round with the required amount of matches
     */
    @Override
    protected ArrayList<Round> initialiseRoundsMatches() {
        int amount = 0;
        // Counts n·(n−1)/2 pairs: 4 players give 6 matches. The loop mirrors assignMatchesInRound,
        // so the match count and the pair count always agree.
        for (int i = 0; i < this.players.size(); i++) {
            for (int j = i + 1; j < this.players.size(); j++) {
                amount++;
            }
        }
        Round round = new Round();
        round.matches = this.createMatches(amount);
        ArrayList<Round> rounds = new ArrayList<>();
        rounds.add(round);

        return rounds;
    }

    /**
     * Assigns each player it's own single match against all other players in the Round inside the Tournament at index 0
     * of the rounds ArrayList.
     */
    @Override
    protected void assignMatchesInRound() {
        // All matches are in a single round, so only round 1 can be assigned.
        if (currentRound != 1) {
            throw new RuntimeException("There shouldn't be more than 1 round in a RoundRobinTournament");
        }
        int matchI = 0;
        // Pairs are filled in the order (0,1), (0,2), (0,3), (1,2) and so on. matchI depends on
        // this order matching the counting loop.
        for (int i = 0; i < this.players.size(); i++) {
            for (int j = i + 1; j < this.players.size(); j++) {
                this.rounds.get(0).matches.get(matchI).setP1(this.players.get(i));
                this.rounds.get(0).matches.get(matchI).setP2(this.players.get(j));
                matchI++;
            }
        }
    }

    /**
     * Creates an ArrayList of RankingsRanks that accurately rank each player based on their wins
     *
     * @return A RankingsRank list with each player placed at it's most deserved position<br/>
     * Players that won the same amount of wins end up in the same RankingsRank object
     */
    @Override
    protected ArrayList<RankingsRank> rankPlayers() {
        HashMap<Player, Integer> wins = new HashMap<>();

        // Every player starts at 0, so players without a win still get the last rank. Matches with
        // no winner give nobody a point.
        for (Player player : this.players) {
            wins.put(player, 0);
        }

        for (Match match : this.rounds.get(0).matches) {
            if (match.getWinner() == null) {
                continue;
            }
            wins.merge(match.getWinner(), 1, Integer::sum);
        }

        ArrayList<Integer> list = new ArrayList<>();
        for (Map.Entry<Player, Integer> entry : wins.entrySet()) {
            list.add(entry.getValue());
        }
        // Distinct win counts are sorted in descending order, and players with equal counts share
        // a rank. Wins {A:2, B:2, C:1, D:0} give [A,B] with 2, [C] with 1 and [D] with 0. The
        // order inside a rank follows HashMap iteration.
        Set<Integer> listSet = new HashSet<>(list);
        list = new ArrayList<>(listSet);
        Collections.sort(list, Collections.reverseOrder());

        ArrayList<RankingsRank> ranking = new ArrayList<>();
        for (Integer item : list) {
            ArrayList<Player> rank = new ArrayList<>();
            for (Map.Entry<Player, Integer> entry : wins.entrySet()) {
                if (entry.getValue().equals(item)) {
                    rank.add(entry.getKey());
                }
            }
            ranking.add(new RankingsRank(rank, item));
        }
        return ranking;
    }

    @Override
    public String getTournamentType() {
        return "roundrobin";
    }
}
