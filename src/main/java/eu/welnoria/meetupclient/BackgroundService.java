/*
 * Talks to a remote discovery service over HTTP through the shared RestTemplate. Right after
 * construction it registers this instance by posting its name, port and the two configured
 * phrases. startCall and call then send GET requests to the remote start and background endpoints,
 * each tagged with the caller's applicationName and this instance's port. Before forwarding, call
 * decodes the action query value and may delay or fail.
 */
package eu.welnoria.meetupclient;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class BackgroundService {

    private final Logger logger = LoggerFactory.getLogger(BackgroundController.class);
    private final RestTemplate restTemplate;
    private final String serviceRemoteAddress;
    private final String slowPhrase;
    private final String errorPhrase;
    /**
     * This instance's own name. Requests that name it, compared ignoring case, skip the slow and
     * error behaviour in call.
     */
    private final String applicationName;
    private final String port;
    private final EncryptionService encryptionService;

    @Autowired
    public BackgroundService(
            RestTemplate restTemplate,
            @Value("${service.remote.address}") String serviceRemoteAddress,
            @Value("${spring.application.name}") String applicationName,
            @Value("${server.port}") String port,
            @Value("${secret.slow.phrase:Default slow message}") String slowPhrase,
            @Value("${secret.error.phrase:Default error message}") String errorPhrase,
            EncryptionService encryptionService
    ) {
        this.restTemplate = restTemplate;
        this.serviceRemoteAddress = serviceRemoteAddress;
        this.slowPhrase = slowPhrase;
        this.errorPhrase = errorPhrase;
        this.applicationName = applicationName;
        this.port = port;
        this.encryptionService = encryptionService;
    }

    public String startCall(ServiceClient.CallAction action, String applicationName) {
        // The enum's name becomes the last path segment, so HELLO gives .../start/HELLO. A null
        // applicationName is sent as an empty value.
        var uriBuilder = UriComponentsBuilder.fromHttpUrl(serviceRemoteAddress + "/api/discovery/start/" + action)
                .queryParam("applicationName", getApplicationNameOrEmptyString(applicationName))
                .queryParam("port", port);
        logger.info("Going to call service via box");
        return restTemplate.exchange(uriBuilder.toUriString(), HttpMethod.GET, null, String.class).getBody();
    }

    String call(ServiceClient.CallAction action, String instanceId, String applicationName, String encryptedAction) throws InterruptedException {
        logger.info("Going to call next service via box");
        // With no action parameter the action is empty, so neither the slow check nor the error
        // check below can match.
        var appAction = encryptedAction != null ? encryptionService.decrypt(encryptedAction) : "";

        // equalsIgnoreCase returns false for null, so a request without applicationName counts as
        // coming from another application. Example: own name alpha, request beta and an action
        // decoding to slow, so the thread sleeps 5000 ms before forwarding; a request naming ALPHA
        // skips the sleep.
        if (appAction.contains("slow") && !this.applicationName.equalsIgnoreCase(applicationName)) {
            Thread.sleep(5000);
        }

        // Checked after the delay, so an action containing both words waits five seconds and then
        // throws instead of forwarding.
        if (appAction.contains("error") && !this.applicationName.equalsIgnoreCase(applicationName)) {
            throw new MeetupException("Oh oh, this is not going well!");
        }

        var uriBuilder = UriComponentsBuilder.fromHttpUrl(serviceRemoteAddress + "/api/discovery/background/" + action + "/" + instanceId)
                .queryParam("applicationName", getApplicationNameOrEmptyString(applicationName))
                .queryParam("port", port);
        return restTemplate.exchange(uriBuilder.toUriString(), HttpMethod.GET, null, String.class).getBody();
    }

    private String getApplicationNameOrEmptyString(String applicationName) {
        return applicationName != null ? applicationName : "";
    }

    /**
     * Runs once after construction. A failed post throws out of this method and so fails creation
     * of the bean; a successful response is discarded.
     */
    @PostConstruct
    public void initiateInstance() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> entity = new HttpEntity<>(
                "{\"applicationName\": \"" + applicationName + "\", \"port\":\"" + port + "\", \"errorPhrase\":\"" + errorPhrase + "\", \"slowPhrase\":\"" + slowPhrase + "\"}",
                headers
        );
        restTemplate.postForEntity(this.serviceRemoteAddress + "/api/discovery/", entity, Void.class);
    }
}
