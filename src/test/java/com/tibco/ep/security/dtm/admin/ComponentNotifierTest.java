/*
 * Starts a node from the stub configuration and checks that start yields an enabled authenticator
 * with the node's keys in place. It then checks that stop disables the authenticator and removes
 * the key manager records.
 */
package com.tibco.ep.security.dtm.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.component.Node;
import com.tibco.ep.security.dtm.InTransaction;
import com.tibco.ep.security.dtm.token.KeyManager;

import org.junit.jupiter.api.Test;

class ComponentNotifierTest
{
    @Test
    void startEnablesTheAuthenticatorWithKeysAndStopDisablesItAndDeletesTheKeyManager() throws Exception
    {
        DTMAdminAuthenticator authenticator =
            (DTMAdminAuthenticator) Node.start(Node.configuration("stubs/node.properties"));
        assertTrue(authenticator.isEnabled());
        // The node's own public keys are stored under its name once start returns.
        assertTrue(KeyManager.getKeyManager(LockMode.NOLOCK).getNodePublicKeys("A.cluster1").isPresent());
        // While the authenticator is enabled, a wrong password is refused.
        assertFalse(InTransaction.run(() -> authenticator.authenticate("admin", "wrong", "localhost")));

        Node.stop();

        assertFalse(authenticator.isEnabled());
        // After stop, no key manager record is left on this node.
        assertEquals(0, ManagedObject.extent(KeyManager.class, QueryScope.QUERY_LOCAL, LockMode.NOLOCK).size());
        // a disabled authenticator lets every login and command through
        assertTrue(InTransaction.run(() -> authenticator.authenticate("admin", "wrong", "localhost")
            && authenticator.isPermittedToExecute("nobody", "node", "stop")));
    }
}
