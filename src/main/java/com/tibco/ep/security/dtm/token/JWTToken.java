package com.tibco.ep.security.dtm.token;

import com.tibco.ep.security.token.IToken;

/**
 * Token is an opaque object that can be externalized in a
 * way that can be passed across Virtual Nodes
 */
final class JWTToken implements IToken {
    private final String m_token;
    private boolean m_revoked;

    JWTToken(String token) {
        m_token = token;
        m_revoked = false;
    }

    /**
     * Externalized Security Token
     * @return security token
     */
    public String externalize() {
        return m_token;
    }


    /**
     * Revoke the use of this token on this node.
     */
    public void revoke() {
        // Only flags this instance. The token string is unchanged, and other objects holding the
        // same string are not revoked.
        this.m_revoked = true;
    }

    public boolean isRevoked() {
        return this.m_revoked;
    }
}
