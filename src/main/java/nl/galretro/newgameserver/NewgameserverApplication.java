package nl.galretro.newgameserver;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

// Disable auto configuration for security, only use our own JWT token check
@SpringBootApplication(exclude = SecurityAutoConfiguration.class)
public class NewgameserverApplication {

    /**
     * Only the class annotations matter. Main passes this class to SpringApplication.
     */
    public NewgameserverApplication() {
    }
}
