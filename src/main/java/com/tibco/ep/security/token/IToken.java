package com.tibco.ep.security.token;

/**
 * A security token that can be passed across nodes in its externalized form.
 */
public interface IToken
{
    String externalize();

    void revoke();

    boolean isRevoked();
}
