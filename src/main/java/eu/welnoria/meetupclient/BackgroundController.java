/*
 * Exposes GET background/{action}/{instanceId} and passes the path values and the two optional
 * query parameters straight to ServiceClient. The response is the body the remote service returns.
 */
package eu.welnoria.meetupclient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("background")
public class BackgroundController {

    private final ServiceClient client;

    @Autowired
    public BackgroundController(ServiceClient client) {
        this.client = client;
    }

    /**
     * The path segment and the query parameter are both named action but are bound separately. The
     * path one is converted to a CallAction constant by name. The query one arrives as the raw
     * encoded string.
     */
    @GetMapping("{action}/{instanceId}")
    public String callBackground(@PathVariable ServiceClient.CallAction action,
                       @PathVariable String instanceId,
                       @RequestParam(value = "applicationName", required = false) String applicationName,
                       @RequestParam(value = "action", required = false) String encryptedAction
    ) throws InterruptedException {
        return client.call(action, instanceId, applicationName, encryptedAction);
    }

}
