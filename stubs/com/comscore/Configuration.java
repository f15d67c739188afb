/* Stand-in for the comScore Analytics SDK's Configuration (comScore 5.x API, not served by the
   registry): only the members TuneKast3 calls. */
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    private final List<PublisherConfiguration> clients = new ArrayList<PublisherConfiguration>();

    public synchronized void addClient(PublisherConfiguration client) {
        clients.add(client);
    }
}
