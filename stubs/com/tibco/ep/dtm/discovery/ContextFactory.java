// Stand-in for the node runtime's discovery service (the runtime can't be had here): makes lookups.
package com.tibco.ep.dtm.discovery;

public final class ContextFactory
{
    /**
     * A lookup that looks once, without waiting.
     */
    public static Lookup createLookup()
    {
        return new Lookup(0);
    }

    /**
     * A lookup that waits up to the time-out for a service to appear.
     */
    public static Lookup createLookup(long timeoutMillis)
    {
        return new Lookup(timeoutMillis);
    }
}
