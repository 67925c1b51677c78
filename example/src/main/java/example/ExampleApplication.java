/*
 * Serves GET start/{action}, passing the path's action and the optional applicationName to the
 * injected ServiceClient and returning the result of startCall as the response body.
 */
package example;

import eu.welnoria.meetupclient.ServiceClient;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A host application: gets the library's beans through its auto-configuration and starts chains.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private final ServiceClient client;

    public ExampleApplication(ServiceClient client) {
        this.client = client;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Spring converts the segment to a CallAction by exact constant name. A segment that names no
     * constant fails conversion and gets 400 before startCall runs.
     */
    @GetMapping("start/{action}")
    public String start(@PathVariable ServiceClient.CallAction action,
                        @RequestParam(value = "applicationName", required = false) String applicationName) {
        return client.startCall(action, applicationName);
    }
}
