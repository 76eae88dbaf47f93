// Stand-in for the node runtime's logging (the runtime can't be had here): a throwable as text, and
// the audit log.
package com.tibco.ep.dtm.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggingHelpers
{
    private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger("audit");

    public static String throwableToString(Throwable throwable, boolean withStackTrace, String prefix)
    {
        StringWriter text = new StringWriter();
        text.append(prefix == null ? "" : prefix);
        if (withStackTrace)
        {
            throwable.printStackTrace(new PrintWriter(text));
        }
        else
        {
            text.append(throwable.toString());
        }
        return text.toString();
    }

    public static void audit(String message)
    {
        AUDIT_LOGGER.info(message);
    }
}
