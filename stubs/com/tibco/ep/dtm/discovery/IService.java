// Stand-in for the node runtime's discovery service (the runtime can't be had here): a discovered
// service and its properties.
package com.tibco.ep.dtm.discovery;

import java.util.Optional;

public interface IService
{
    String getName();

    Optional<String> getProperty(String name);
}
