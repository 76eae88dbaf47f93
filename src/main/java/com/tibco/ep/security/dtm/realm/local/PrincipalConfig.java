package com.tibco.ep.security.dtm.realm.local;

/**
 * An initial principal of the local realm.
 */
public interface PrincipalConfig {

    /**
     * @return the principal name
     */
    public String getName();

    /**
     * @return the principal's password, in clear
     */
    public String getPassword();

    /**
     * @return the principal's roles
     */
    public String[] getRoles();

    /**
     * @return milliseconds from its creation until the password expires, 0 for never
     */
    public long getPasswordExpirationPeriodMsecs();
}
