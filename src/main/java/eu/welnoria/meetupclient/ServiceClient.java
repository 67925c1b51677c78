/*
 * Thin facade that forwards startCall and call unchanged to BackgroundService. It also defines
 * CallAction, whose constant names appear as path segments in the controller route and in the
 * remote URLs.
 */
package eu.welnoria.meetupclient;

import org.springframework.stereotype.Service;

@Service
public class ServiceClient {

    private final BackgroundService backgroundService;

    public ServiceClient(BackgroundService backgroundService) {
        this.backgroundService = backgroundService;
    }

    public String startCall(CallAction action, String applicationName) {
        return backgroundService.startCall(action, applicationName);
    }

    String call(CallAction action, String instanceId, String applicationName, String encryptedAction) throws InterruptedException {
        return backgroundService.call(action, instanceId, applicationName, encryptedAction);
    }

    public enum CallAction {
        HELLO, SLOW, ERROR
    }
}
