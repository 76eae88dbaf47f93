// Stand-in for the node runtime's logging (the runtime can't be had here): fills a message bundle's
// static String fields from the properties resource named after the class.
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class MessageBundle
{
    protected static void initializeMessages(Class<?> bundle)
    {
        Properties texts = new Properties();
        try (InputStream in = bundle.getResourceAsStream(bundle.getSimpleName() + ".properties"))
        {
            if (in == null)
            {
                throw new IllegalStateException("no message texts for " + bundle.getName());
            }
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (Field field : bundle.getDeclaredFields())
            {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
                {
                    String text = texts.getProperty(field.getName());
                    if (text == null)
                    {
                        throw new IllegalStateException("no text for " + bundle.getName() + "." + field.getName());
                    }
                    field.set(null, text);
                }
            }
        }
        catch (IOException | IllegalAccessException e)
        {
            throw new IllegalStateException("cannot read the message texts of " + bundle.getName(), e);
        }
    }
}
