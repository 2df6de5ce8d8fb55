/*
 * Exposes the game server's state and admin actions as a JSON HTTP API, reading and changing the
 * shared objects held in static fields of CompositionRoot. Public GET endpoints return players,
 * games, settings and tournaments directly. Admin endpoints first pass the Authorization header
 * through validateToken, which checks a JWT signed with the jwtSecret setting. Such tokens come
 * from evaluatePassword after a bcrypt check against the stored admin password hash. Failures come
 * back as status codes with a text message or a null body, not as thrown exceptions.
 */
package nl.galretro.newgameserver;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import nl.galretro.newgameserver.game.Game;
import nl.galretro.newgameserver.game.GameFactory;
import nl.galretro.newgameserver.game.GameList;
import nl.galretro.newgameserver.game.Player;
import nl.galretro.newgameserver.helpers.Settings;
import nl.galretro.newgameserver.tournament.Tournament;
import nl.galretro.newgameserver.tournament.TournamentConfig;
import nl.galretro.newgameserver.tournament.TournamentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class APIController {

    private final Logger logger = LoggerFactory.getLogger("api-controller");

    @CrossOrigin
    @GetMapping("/api/homepagetext")
    public String getHomeText(){
        return CompositionRoot.globalSettings.homePageText.getValue();
    }

    @CrossOrigin
    @GetMapping("/api/playerlist")
    public ArrayList<Player> playerList(){
        return CompositionRoot.onlinePlayers.getAll();
    }

    @CrossOrigin
    @GetMapping("/api/gamelist")
    public ArrayList<Game> gameList(){
        return CompositionRoot.gameList.getAll();
    }

    @CrossOrigin
    @GetMapping("/api/game/{gameId}")
    public ResponseEntity<Game> getGame(@PathVariable String gameId){
        // A non-numeric id and an id that no game has both map to 404 with an empty body, so a
        // caller cannot tell the two apart.
        try {
            return ResponseEntity.ok(CompositionRoot.gameList.getGameById(Integer.parseInt(gameId)));
        } catch (GameList.GameDoesNotExistException | NumberFormatException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }
     }

    @CrossOrigin
    @GetMapping("/api/globalsettings")
    public Settings getGlobalSettings(){
        return CompositionRoot.globalSettings;
    }

    @CrossOrigin
    @PostMapping("/api/admin/globalsettings")
    public ResponseEntity<String> setGlobalSettings(
            @RequestHeader("Authorization") String bearerToken,
            @RequestBody Properties value)
    {
        // The token is checked before the body is touched. A value that fromProperties rejects
        // gives 406 with its message.
        if(validateToken(bearerToken)) {
            try {
                CompositionRoot.globalSettings.fromProperties(value);
            } catch (InvalidObjectException e){
                return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(e.getMessage());
            }
            return ResponseEntity.ok("Settings saved");
        } else {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("No valid token found");
        }
    }

    @CrossOrigin
    @GetMapping("/api/tournament")
    public ResponseEntity<List<Tournament>> getTournament(){
        List<Tournament> tournaments = CompositionRoot.tournamentManager.getTournaments();
        // An empty tournament list is answered with 404 and no body rather than an empty JSON
        // array.
        if(tournaments.size() == 0){
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        } else {
            return ResponseEntity.ok(tournaments);
        }
    }

    static class LoginDetails {
        @JsonInclude
        public boolean login;
        @JsonInclude
        public String warningMessage;
        @JsonInclude
        public String token;

    }

    @CrossOrigin
    @PostMapping("/api/loginadmin")
    public LoginDetails evaluatePassword(@RequestBody HashMap<String,String> body) {
        BCryptPasswordEncoder bcrypt = new BCryptPasswordEncoder();
        LoginDetails details = new LoginDetails();

        // A missing password key leaves login false, so the method returns right after with only
        // the warning set. A wrong password returns login false with no warning.
        if(!body.containsKey("password")) {
            details.warningMessage = "No password in request body found";
        } else {
            String password = body.get("password");
            // matches re-hashes the given password with the salt and cost read from the stored
            // hash and compares the results.
            details.login = bcrypt.matches(password, CompositionRoot.globalSettings.adminPasswordHash.getValue());
            logger.info("admin login attempt, success: " + details.login);
        }

        if(!details.login)
            return details;

        // Generate token for this session, valid for 24 hours

        details.token = JWT.create().withExpiresAt(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L)).sign(Algorithm.HMAC512(CompositionRoot.globalSettings.jwtSecret.getValue().getBytes()));

        // The default-password warning is set only after a successful login, so it always arrives
        // together with a token.
        if(CompositionRoot.globalSettings.adminPasswordHash.isDefault()) {
            details.warningMessage = "You're using the default password!\nPlease change your password before using this in production.";
        }
        return details;
    }

    @CrossOrigin
    @GetMapping("/api/admin/tournament/defaultconfig")
    public ResponseEntity<Settings> getDefaultTournamentConfig(
            @RequestHeader("Authorization") String bearerToken
    ){
        if(validateToken(bearerToken)){
            // Each call returns a new TournamentConfig, so the response carries its default
            // values. It is typed as Settings, which TournamentConfig extends.
            return ResponseEntity.ok(new TournamentConfig());
        } else {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(null);
        }
    }

    @CrossOrigin
    @PostMapping("/api/admin/tournament/start")
    public ResponseEntity<String> tournamentStart(
            @RequestHeader("Authorization") String bearerToken,
            @RequestBody Properties configProps
    ){
        // Steps run in order: authorization, then parsing the request properties into a new config
        // (406 on invalid values), then starting. A start failure such as an unsupported game type
        // comes back as 418 with the exception message.
        if(validateToken(bearerToken)){
            TournamentConfig config = new TournamentConfig();
            try {
                config.fromProperties(configProps);
            } catch (InvalidObjectException e){
                return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(e.getMessage());
            }

            try {
                CompositionRoot.tournamentManager.start(config);
            } catch (TournamentManager.TournamentException | GameFactory.UnsupportedGameTypeException e){
                return ResponseEntity.status(HttpStatus.I_AM_A_TEAPOT).body(e.getMessage());
            }

            return ResponseEntity.ok("Tournament started");
        } else {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("No valid token found");
        }
    }

    @CrossOrigin
    @PostMapping("/api/admin/tournament/stop")
    public ResponseEntity<String> tournamentStop(
            @RequestHeader("Authorization") String bearerToken
    ){
        if(validateToken(bearerToken)){
            try {
                // A TournamentException from stop is answered with 418 and its message.
                CompositionRoot.tournamentManager.stop();
            } catch (TournamentManager.TournamentException e) {
                return ResponseEntity.status(HttpStatus.I_AM_A_TEAPOT).body(e.getMessage());
            }
        } else {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("No valid token found");
        }
        return null;
    }

    @CrossOrigin
    @GetMapping("/api/admin/checktoken")
    public ResponseEntity<Boolean> adminCheckToken(@RequestHeader("Authorization") String bearerToken) {
        // Always answers 200, with true or false in the body, so a client can test a stored token
        // without handling a 401.
        return ResponseEntity.ok(validateToken(bearerToken));
    }

    /**
     * The prefix is removed with replace, which drops every occurrence of 'Bearer ' and leaves a
     * header without it unchanged. The verifier is rebuilt on each call from the current
     * jwtSecret, so setting a new secret makes every earlier token fail. Spring rejects a request
     * lacking the Authorization header before this runs.
     */
    private boolean validateToken(String bearerToken){
        // Token starts with 'Bearer '
        String token = bearerToken.replace("Bearer ", "");
        try {
            JWTVerifier verifier = JWT.require(Algorithm.HMAC512(CompositionRoot.globalSettings.jwtSecret.getValue().getBytes())).build();
            DecodedJWT jwt = verifier.verify(token);
            logger.info("decoded JWT token: " + jwt);
            // A matching HMAC512 signature and an expiry still ahead are all that pass here. Tokens
            // from the login carry no other claims.
            return true;
        } catch(JWTVerificationException e){
            // A bad signature, a malformed token and an expired token all land here; each only
            // logs the reason.
            logger.info("JWTVerificationException: " + e.getMessage());
            return false;
        }
    }


}
