// Stand-in for the node runtime's discovery service (the runtime can't be had here): told by a Browse
// of the services that come, change and go.
package com.tibco.ep.dtm.discovery;

import java.util.Map;

public interface IBrowseMonitor
{
    void serviceAdded(IService service, Map<String, String> watchedProperties);

    void serviceRemoved(IService service);

    void serviceChanged(IService service, Map<String, String> newValues, Map<String, String> previousValues);

    void error(DiscoveryException cause);
}
