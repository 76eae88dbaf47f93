package com.tibco.ep.security.dtm.admin;

/**
 * interface definition for realm changes notification with {@code DTMAdminAuthenticator}
 */
public interface IDTMAdminRealmNotifier
{
    /**
     * Redefine this method to perform realm specific initializations
     */
    public void notifyRealmChanges();
}
