/*
 * Declares the security message strings as static fields, which the static initializer fills
 * through the shared message bundle loader.
 */
package com.tibco.ep.security;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Security messages resource bundle.
 */
public class SecurityMessageBundle extends MessageBundle
{
    public static String REALM_NO_SUCH_REALM;
    public static String SECURITY_NULL_VALUE;

    static
    {
        MessageBundle.initializeMessages(SecurityMessageBundle.class);
    }
}
