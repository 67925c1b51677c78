/*
 * Boots an empty Spring Boot host named alice on a fixed free port and points
 * service.remote.address at an in-process JDK HTTP server. That server records each request as
 * "METHOD URI BODY" and answers "reply to " plus the request path. The tests call the library's
 * /background endpoints with action text encrypted by the library's own EncryptionService, then
 * check status codes and which calls reached /api/discovery/. The shared request list is never
 * cleared, so each test looks for its own numeric id instead of a position.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import eu.welnoria.meetupclient.EncryptionService;
import eu.welnoria.meetupclient.ServiceClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the library as a host application gets it, against a recording discovery service.
 */
@SpringBootTest(classes = MeetupClientTest.Host.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "spring.application.name=alice")
class MeetupClientTest {

    /**
     * Component scanning covers only package host, so the injected ServiceClient and
     * EncryptionService beans have to come from the library's auto-configuration.
     */
    @SpringBootApplication
    static class Host {
    }

    /**
     * CopyOnWriteArrayList because the server's dispatcher thread adds entries while test threads
     * read them.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static final int port;
    static final HttpServer discovery;

    static {
        // Port 0 makes the OS pick a free port. The socket closes when the try block ends, so
        // Spring can bind that port itself under DEFINED_PORT.
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            discovery = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        discovery.createContext("/", exchange -> {
            // getRequestURI keeps the query, and the separating space stays even when the body is
            // empty: "GET /api/discovery/start/HELLO?applicationName=&port=8123 ".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Path only, without the query, which is why the reply for id 1 is exactly "reply to
            // /api/discovery/background/HELLO/1".
            byte[] body = ("reply to " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Started in the static block so that it already answers when the context's startup
        // registration POST arrives.
        discovery.start();
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> port);
        registry.add("service.remote.address", () -> "http://localhost:" + discovery.getAddress().getPort());
    }

    /**
     * TestRestTemplate returns 4xx and 5xx responses as entities instead of throwing, which the
     * status assertions rely on.
     */
    @Autowired
    TestRestTemplate http;
    @Autowired
    EncryptionService encryption;
    @Autowired
    ServiceClient client;

    /**
     * The token goes into the query unescaped, which relies on the URL-safe, unpadded output
     * checked in the encryption test.
     */
    ResponseEntity<String> hop(String action, String id, String applicationName, String text) {
        return http.getForEntity("/background/" + action + "/" + id + "?applicationName=" + applicationName
                + "&action=" + encryption.encrypt(text), String.class);
    }

    /**
     * The trailing space ends the match at the end of the URI, so "port=80" cannot match a request
     * that carried port=8080.
     */
    boolean forwarded(String pathAndQuery) {
        return requests.stream().anyMatch(r -> r.startsWith("GET /api/discovery/" + pathAndQuery + " "));
    }

    @Test
    void registersAtStartup() {
        assertTrue(requests.contains("POST /api/discovery/ {\"applicationName\": \"alice\", \"port\":\"" + port
                + "\", \"errorPhrase\":\"Default error message\", \"slowPhrase\":\"Default slow message\"}"), requests::toString);
    }

    @Test
    void hopIsForwardedToDiscovery() {
        var response = hop("HELLO", "1", "bob", "hello");
        assertEquals("reply to /api/discovery/background/HELLO/1", response.getBody());
        assertTrue(forwarded("background/HELLO/1?applicationName=bob&port=" + port), requests::toString);
        // A hop with no action parameter at all is still answered with 200.
        assertEquals(200, http.getForEntity("/background/HELLO/6?applicationName=bob", String.class).getStatusCodeValue());
    }

    @Test
    void errorFailsOnlyForOtherCallers() {
        assertEquals(500, hop("HELLO", "2", "bob", "an error").getStatusCodeValue());
        assertTrue(requests.stream().noneMatch(r -> r.contains("/HELLO/2?")), requests::toString);
        // Upper-case ALICE is still treated as this host's own name, so the error text passes and
        // the hop is forwarded.
        assertEquals(200, hop("HELLO", "3", "ALICE", "an error").getStatusCodeValue());
        assertTrue(forwarded("background/HELLO/3?applicationName=ALICE&port=" + port), requests::toString);
    }

    @Test
    void slowWaitsFiveSecondsBeforeForwarding() {
        long start = System.nanoTime();
        assertEquals(200, hop("SLOW", "4", "bob", "slow").getStatusCodeValue());
        // 5_000_000_000 ns is five seconds.
        assertTrue(System.nanoTime() - start >= 5_000_000_000L);
        assertTrue(forwarded("background/SLOW/4?applicationName=bob&port=" + port), requests::toString);
    }

    @Test
    void unknownPathActionIsBadRequest() {
        assertEquals(400, hop("NOPE", "5", "bob", "hello").getStatusCodeValue());
    }

    @Test
    void startCallAsksDiscoveryToStartTheChain() {
        assertEquals("reply to /api/discovery/start/HELLO", client.startCall(ServiceClient.CallAction.HELLO, null));
        // A null applicationName is sent as an empty value.
        assertTrue(forwarded("start/HELLO?applicationName=&port=" + port), requests::toString);
    }

    @Test
    void encryptionIsUrlSafeUnpaddedAndReversible() {
        // The bytes 3F 3F 7E 3F encode to "Pz9+Pw==" in standard Base64. The URL-safe alphabet
        // turns + into -, and dropping the padding leaves "Pz9-Pw".
        assertEquals("Pz9-Pw", encryption.encrypt("??~?"));
        assertEquals("??~?", encryption.decrypt("Pz9-Pw"));
    }
}
