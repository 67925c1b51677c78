/*
 * Declares the object graph by hand as bean methods: RestTemplate and EncryptionService feed
 * BackgroundService, which backs ServiceClient, which backs BackgroundController. Spring fills the
 * method parameters from these beans and from the property placeholders. BackgroundService
 * therefore receives the same properties as through its own constructor, with the phrase defaults
 * used when those properties are absent.
 */
package eu.welnoria.meetupclient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

public class MeetupAutoConfiguration {

    @Bean
    public RestTemplate restTemplate()  {
        return new RestTemplate();
    }

    @Bean
    public EncryptionService encryptionService() {
        return new EncryptionService();
    }

    @Bean
    public BackgroundService backgroundService(
            RestTemplate restTemplate,
            @Value("${service.remote.address}") String serviceRemoteAddress,
            @Value("${spring.application.name}") String applicationName,
            @Value("${server.port}") String port,
            @Value("${secret.slow.phrase:Default slow message}") String slowPhrase,
            @Value("${secret.error.phrase:Default error message}") String errorPhrase,
            EncryptionService encryptionService
    ) {
        return new BackgroundService(restTemplate, serviceRemoteAddress, applicationName, port, slowPhrase, errorPhrase, encryptionService);
    }

    @Bean
    public ServiceClient client(BackgroundService backgroundService) {
        return new ServiceClient(backgroundService);
    }

    @Bean
    public BackgroundController backgroundController(ServiceClient client) {
        return new BackgroundController(client);
    }
}
