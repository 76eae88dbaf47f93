// Stand-in for the node runtime's discovery service (the runtime can't be had here): watches the
// services that match the filters, telling the monitor of every one there at start, then of those
// that come, change and go, by looking again every 100 ms until stop().
package com.tibco.ep.dtm.discovery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Browse
{
    private static final long POLL_MILLIS = 100;

    private final Lookup lookup;
    private final IBrowseMonitor monitor;
    private final Map<String, Map<String, String>> known = new HashMap<>();
    private volatile Thread poller;

    public Browse(Lookup lookup, IBrowseMonitor monitor)
    {
        this.lookup = lookup;
        this.monitor = monitor;
    }

    public void start(Optional<Map<String, String>> filters, Optional<List<String>> properties)
        throws DiscoveryException
    {
        poll(filters, properties);
        poller = new Thread(() -> {
            while (poller == Thread.currentThread())
            {
                try
                {
                    Thread.sleep(POLL_MILLIS);
                    poll(filters, properties);
                }
                catch (DiscoveryException e)
                {
                    monitor.error(e);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }, "discovery browse");
        poller.setDaemon(true);
        poller.start();
    }

    public void stop()
    {
        Thread stopped = poller;
        poller = null;
        if (stopped != null)
        {
            stopped.interrupt();
        }
    }

    private synchronized void poll(Optional<Map<String, String>> filters, Optional<List<String>> properties)
        throws DiscoveryException
    {
        Map<String, IService> present = new HashMap<>();
        for (IService service : lookup.services(filters))
        {
            present.put(service.getName(), service);
            Map<String, String> watched = new HashMap<>();
            for (String property : ((Lookup.Service) service).properties.stringPropertyNames())
            {
                if (properties.map(names -> names.contains(property)).orElse(true))
                {
                    watched.put(property, service.getProperty(property).get());
                }
            }
            Map<String, String> previous = known.put(service.getName(), watched);
            if (previous == null)
            {
                monitor.serviceAdded(service, watched);
            }
            else if (!previous.equals(watched))
            {
                monitor.serviceChanged(service, watched, previous);
            }
        }
        known.keySet().removeIf(name -> {
            if (present.containsKey(name))
            {
                return false;
            }
            monitor.serviceRemoved(new Lookup.Service(name, new java.util.Properties()));
            return true;
        });
    }
}
