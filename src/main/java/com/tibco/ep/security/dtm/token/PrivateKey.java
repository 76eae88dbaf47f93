package com.tibco.ep.security.dtm.token;

/**
 * Holds the node's private key, with which it signs its tokens.
 */
public final class PrivateKey
{
    private final java.security.PrivateKey privateKey;

    PrivateKey(java.security.PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }

    public java.security.PrivateKey getPrivateKey()
    {
        return privateKey;
    }
}
