// Stand-in for the node runtime's discovery service (the runtime can't be had here): finds the services
// that Publish wrote. A "name" filter matches a service's name or its trailing dotted segments, so a
// cluster name matches the nodes of that cluster; any other filter matches a property.
package com.tibco.ep.dtm.discovery;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class Lookup
{
    static final String SUFFIX = ".service";

    private final long timeoutMillis;

    Lookup(long timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
    }

    public Optional<IService> discoverService(Optional<Map<String, String>> filters) throws DiscoveryException
    {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        List<IService> found = services(filters);
        while (found.isEmpty() && System.currentTimeMillis() < deadline)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
            found = services(filters);
        }
        return found.stream().findFirst();
    }

    List<IService> services(Optional<Map<String, String>> filters) throws DiscoveryException
    {
        List<IService> services = new ArrayList<>();
        if (!Files.isDirectory(Publish.directory()))
        {
            return services;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Publish.directory(), "*" + SUFFIX))
        {
            for (Path file : files)
            {
                String name = file.getFileName().toString();
                Service service = new Service(name.substring(0, name.length() - SUFFIX.length()), read(file));
                if (filters.map(service::matches).orElse(true))
                {
                    services.add(service);
                }
            }
        }
        catch (IOException e)
        {
            throw new DiscoveryException("cannot read " + Publish.directory(), e);
        }
        return services;
    }

    static Properties read(Path file) throws IOException
    {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8))
        {
            properties.load(reader);
        }
        catch (NoSuchFileException e)
        {
            // not published, or gone
        }
        return properties;
    }

    static final class Service implements IService
    {
        private final String name;
        final Properties properties;

        Service(String name, Properties properties)
        {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public Optional<String> getProperty(String property)
        {
            return Optional.ofNullable(properties.getProperty(property));
        }

        boolean matches(Map<String, String> filters)
        {
            for (Map.Entry<String, String> filter : filters.entrySet())
            {
                boolean match = filter.getKey().equals("name")
                    ? name.equals(filter.getValue()) || name.endsWith("." + filter.getValue())
                    : filter.getValue().equals(properties.getProperty(filter.getKey()));
                if (!match)
                {
                    return false;
                }
            }
            return true;
        }
    }
}
