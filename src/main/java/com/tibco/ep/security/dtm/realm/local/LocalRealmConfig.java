package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.realm.PasswordRealmConfig;

/**
 * Adds the local realm's initial principals and its automatic lockout policy to the password realm
 * settings. Reaching the failure threshold locks a principal, and the duration later unlocks it.
 */
public interface LocalRealmConfig extends PasswordRealmConfig {

    /**
     * Return array of initial principals in the realm.
     * 
     * @return array of initial principals in the realm.
     */
    public PrincipalConfig[] getInitialPrincipals();
    
    /**
     * Return number of failed login attempts against a principal
     * after which that principal is locked from further authentication.
     * 
     * @return number of attempts a principal gets to login before being locked
     * out from further attempts to authenticate.
     */
    public int getFailedLoginLockoutThreshold();
    
    /**
     * Return number of minutes that a principal that has been locked using
     * automatic algorithm will remain locked before automatically unlocking.
     *  
     * @return Number of minutes.
     */
    public int getFailedLoginLockoutDurationMinutes();
}
