// Stand-in for the node runtime's discovery service (the runtime can't be had here): each service of
// type node is a properties file, named after the service, in the folder that the system property
// com.tibco.ep.dtm.discovery.directory names (by default dtm-discovery under java.io.tmpdir), so that
// the node processes of this machine see each other. A service goes when its process ends.
package com.tibco.ep.dtm.discovery;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class Publish
{
    static Path directory()
    {
        return Path.of(System.getProperty("com.tibco.ep.dtm.discovery.directory",
            Path.of(System.getProperty("java.io.tmpdir"), "dtm-discovery").toString()));
    }

    public synchronized void setProperty(String serviceName, String property, String value)
        throws DiscoveryException
    {
        try
        {
            Files.createDirectories(directory());
            Path file = directory().resolve(serviceName + Lookup.SUFFIX);
            Properties properties = Lookup.read(file);
            properties.setProperty("type", "node");
            properties.setProperty(property, value);
            // written aside and moved in, so that a reader never sees half a file
            Path written = Files.createTempFile(directory(), serviceName, ".tmp");
            try (Writer writer = Files.newBufferedWriter(written, StandardCharsets.UTF_8))
            {
                properties.store(writer, null);
            }
            Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            file.toFile().deleteOnExit();
        }
        catch (IOException e)
        {
            throw new DiscoveryException("cannot publish " + serviceName, e);
        }
    }
}
