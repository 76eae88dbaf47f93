package com.tibco.ep.security.dtm.admin;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;
import com.tibco.ep.security.dtm.token.KeyManager;

public class ComponentNotifier
extends Notifier
{

    /**
     * Read once, at class load. If the property is unset this is null, which the equals checks
     * below accept because the literal comes first.
     */
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

    /**
     * This method is called by the runtime prior to configuration initialization.
     */
    @Override
    protected void preConfigurationInitialize()
    {
        // The key manager is only initiated on the administration engine. Other engines skip it,
        // and termination skips it the same way.
        if ("System::administration".equals(ENGINE_NAME))
        {
            // init the Key Manager
            KeyManager.getKeyManager(LockMode.WRITELOCK).initiate();
        }
    }

    /**
     * This method is called by the runtime after configuration has been
     * initialized and before configuration handlers are initialized.
     */
    @Override
    public void postConfigurationInitialize()
    {
        // create the DTM admin authenticator
        DTMAdminAuthenticator.getOrCreate();
    }

    /**
     * This method is called by the platform after all configuration handlers
     * have been destroyed and immediately before the switch goes away.
     * Any final cleanup or quiescense that is needed should be done from
     * here.
     */
    @Override
    public void postConfigurationTerminate()
    {
        // The authenticator is disabled before the key manager is cleaned up and deleted. The key
        // manager is fetched a second time so that the delete acts on the same singleton after
        // cleanup.
        if ("System::administration".equals(ENGINE_NAME))
        {
            // first disable (effectively destroy) the DTM admin authenticator
            DTMAdminAuthenticator.getOrCreate().disable();
            // terminate the Key Manager
            KeyManager.getKeyManager(LockMode.WRITELOCK).cleanup();
            // and delete it
            ManagedObject.delete(KeyManager.getKeyManager(LockMode.NOLOCK));
        }
    }

}
