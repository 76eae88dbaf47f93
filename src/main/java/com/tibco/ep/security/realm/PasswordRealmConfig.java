package com.tibco.ep.security.realm;

/**
 * Settings of a realm whose principals log in by password.
 */
public interface PasswordRealmConfig
{
    /**
     * @return the realm name
     */
    String getName();
}
