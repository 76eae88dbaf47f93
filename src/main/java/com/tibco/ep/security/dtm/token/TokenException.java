package com.tibco.ep.security.dtm.token;

/**
 * A token that can't be created or verified.
 */
public class TokenException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TokenException(String message)
    {
        super(message);
    }

    public TokenException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
