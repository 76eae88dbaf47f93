package com.tibco.ep.security.dtm.realm.local;

/**
 * Represents persisted local (node) principal data that is managed in shared
 * memory.
 *
 */
@com.kabira.platform.annotation.Managed
@com.kabira.platform.annotation.KeyList(keys = {
		@com.kabira.platform.annotation.Key(name="ByRealm",fields={"owningRealmName"}, unique=false, ordered=false),
		@com.kabira.platform.annotation.Key(name="ByRealmAndName",fields={"owningRealmName","name"}, unique=true, ordered=false)
})
public final class LocalPrincipal {

    // Key fields are final and set only in the constructor. The unique ByRealmAndName key allows
    // one principal per name within a realm, while ByRealm lists every principal of a realm.
    final String owningRealmName;
    public final String name;
    public String hashedPassword;
    
    /*
     * Password expiry settings.
     * passwordExpirationBaseMsecs - base time from which the password expiration period is counted
     * passwordExpirationPeriodMsecs - user specific period until the password expires
     */
    long passwordExpirationBaseMsecs;
    public long passwordExpirationPeriodMsecs;
    public boolean locked = false;
    public int failedLoginCount;
    // Milliseconds, like the other time fields in this class.
    public long autoLockoutStartTimeMsecs;
    public String[] roles;
    
    LocalPrincipal(// Constructor
            @com.kabira.platform.annotation.KeyField(fieldName="owningRealmName") String owningRealmName,
            @com.kabira.platform.annotation.KeyField(fieldName="name") String name)
    {
        this.owningRealmName = owningRealmName;
        this.name = name;
    }

}
