// Stand-in for the node runtime's exception (the runtime can't be had here): a lock or resource that
// could not be had.
package com.kabira.platform;

public class ResourceUnavailableException extends RuntimeException
{
    public ResourceUnavailableException(String message)
    {
        super(message);
    }
}
