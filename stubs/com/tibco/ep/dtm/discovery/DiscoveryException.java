// Stand-in for the node runtime's discovery service (the runtime can't be had here): a discovery
// failure.
package com.tibco.ep.dtm.discovery;

public class DiscoveryException extends Exception
{
    public DiscoveryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
