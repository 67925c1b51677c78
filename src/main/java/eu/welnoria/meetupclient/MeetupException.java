/*
 * Unchecked exception thrown by BackgroundService.call when the decoded action contains error.
 */
package eu.welnoria.meetupclient;

public class MeetupException extends RuntimeException {

    public MeetupException(String message) {
        super(message);
    }
}
