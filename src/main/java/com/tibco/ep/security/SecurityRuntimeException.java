package com.tibco.ep.security;

/**
 * Unchecked security failure, such as an unknown realm or an unusable temporary password file.
 */
public class SecurityRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SecurityRuntimeException(String message)
    {
        super(message);
    }

    public SecurityRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
