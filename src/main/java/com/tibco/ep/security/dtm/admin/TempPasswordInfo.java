package com.tibco.ep.security.dtm.admin;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The node's temporary password file: a properties file named {@value #FILE_NAME} in the node's
 * install directory (the system property {@value #INSTALL_DIRECTORY_PROPERTY}), holding the one
 * {@code user} and {@code password} that may administer the node while it is there.
 */
final class TempPasswordInfo
{
    static final String INSTALL_DIRECTORY_PROPERTY = "com.kabira.platform.install.directory";
    static final String FILE_NAME = "temporary-password.properties";

    private final Path file;

    /**
     * @throws SecurityRuntimeException when no install directory is set
     */
    TempPasswordInfo()
    {
        String installDirectory = System.getProperty(INSTALL_DIRECTORY_PROPERTY);
        if (installDirectory == null)
        {
            throw new SecurityRuntimeException(DTMMessageBundle.DEFAULT_MS_RET_NO_INSTALL_DIR);
        }
        file = Path.of(installDirectory, FILE_NAME);
    }

    boolean exists()
    {
        return Files.exists(file);
    }

    boolean authenticate(String userName, String password, String sourceAddr)
    {
        Properties values = read();
        return values.getProperty("user").equals(userName) && values.getProperty("password").equals(password);
    }

    boolean isPermittedToExecute(String userName, String targetName, String commandName)
    {
        return read().getProperty("user").equals(userName);
    }

    private Properties read()
    {
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8))
        {
            values.load(reader);
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.TEMP_PASSWORD_FILE_MALFORMED, file), e);
        }
        if (values.getProperty("user") == null || values.getProperty("password") == null)
        {
            throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.TEMP_PASSWORD_FILE_MALFORMED, file));
        }
        return values;
    }
}
