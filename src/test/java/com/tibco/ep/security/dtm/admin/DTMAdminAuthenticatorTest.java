/*
 * Tests the admin authenticator on a node started once for the whole class, whose stub
 * configuration gains two extra principals: one whose password expires almost at once, and one
 * used to trip lockout. Each login or permission check runs in its own transaction through the
 * shared helper, so record changes such as failure counts commit between calls. The tests share
 * that node's state, including the realm selection and the locked principal's record.
 */
package com.tibco.ep.security.dtm.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.kabira.platform.component.Node;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.DTMMessageBundle;
import com.tibco.ep.security.dtm.InTransaction;
import com.tibco.ep.security.dtm.realm.local.LocalPrincipal;
import com.tibco.ep.security.dtm.token.TokenFactory;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DTMAdminAuthenticatorTest
{
    private static DTMAdminAuthenticator authenticator;

    @BeforeAll
    static void startNode() throws Exception
    {
        Properties config = Node.configuration("stubs/node.properties");
        // Keys of the form principal, name, setting add principals named expired and locked to the
        // node's configuration.
        config.setProperty("principal.expired.password", "expired-secret");
        // A one-millisecond expiry period, so the expired principal's password is past due a few
        // milliseconds after start.
        config.setProperty("principal.expired.expiryMsecs", "1");
        config.setProperty("principal.locked.password", "locked-secret");
        authenticator = (DTMAdminAuthenticator) Node.start(config);
    }

    private static boolean login(String userName, String password) throws Exception
    {
        // Each call gets a transaction of its own, as a separate admin request would.
        return InTransaction.run(() -> authenticator.authenticate(userName, password, "localhost"));
    }

    private static boolean permitted(String userName, String targetName, String commandName) throws Exception
    {
        return InTransaction.run(() -> authenticator.isPermittedToExecute(userName, targetName, commandName));
    }

    @Test
    void passwordLoginThroughTheLocalRealm() throws Exception
    {
        assertTrue(login("admin", "admin-secret"));
        assertFalse(login("admin", "wrong"));
        assertFalse(login("nobody", "admin-secret"));
        // Waits past the one-millisecond expiry period, after which the correct password is
        // refused as expired.
        Thread.sleep(5);
        assertFalse(login("expired", "expired-secret"));
    }

    @Test
    void lockoutAtTheThresholdAndUnlockOnceTheDurationHasPassed() throws Exception
    {
        // Read without a lock, so the test can watch the record's lockout fields change between
        // logins.
        LocalPrincipal principal = ManagedObject.extent(LocalPrincipal.class, QueryScope.QUERY_LOCAL, LockMode.NOLOCK)
            .stream().filter(p -> p.name.equals("locked")).findFirst().get();
        assertFalse(login("locked", "wrong"));
        assertFalse(login("locked", "wrong"));
        // Two wrong passwords leave the principal unlocked; the third below locks it.
        assertFalse(principal.locked);
        assertFalse(login("locked", "wrong"));
        assertTrue(principal.locked);
        // While locked, even the correct password is refused.
        assertFalse(login("locked", "locked-secret"));

        // Moves the lockout start five minutes back, past the configured window, so the next login
        // unlocks the record, succeeds and clears the failure count.
        principal.autoLockoutStartTimeMsecs -= TimeUnit.MINUTES.toMillis(5);
        assertTrue(login("locked", "locked-secret"));
        assertFalse(principal.locked);
        assertEquals(0, principal.failedLoginCount);
    }

    @Test
    void commandPermissionByRole() throws Exception
    {
        // Permissions are checked on the target and the command joined by a dot; the guest's role
        // allows node.display but not node.stop.
        assertTrue(permitted("guest", "node", "display"));
        assertFalse(permitted("guest", "node", "stop"));
        // the administrator role holds every resource
        assertTrue(permitted("admin", "node", "stop"));
        // An unknown user has no roles and so no permissions.
        assertFalse(permitted("nobody", "node", "display"));
    }

    @Test
    void commandPermissionOfTheCurrentShiroSubject() throws Exception
    {
        // A subject over a security manager that holds the default realm alone; execute makes it
        // the current subject for the static check.
        Subject guest = new Subject.Builder(
            new DefaultSecurityManager(ShiroRealmRegistry.getInstance().getRealm("default-realm"))).buildSubject();
        guest.login(new UsernamePasswordToken("guest", "guest-secret"));
        assertTrue(guest.execute(() -> DTMAdminAuthenticator.isPermittedToExecute("engine", "display")));
        assertFalse(guest.execute(() -> DTMAdminAuthenticator.isPermittedToExecute("engine", "stop")));
    }

    @Test
    void roleHasResourceWithExecute()
    {
        // True when any role holds the execute privilege on node.display, regardless of which
        // users have that role.
        assertTrue(authenticator.roleHasResourceWithExecute("node", "display"));
        assertFalse(authenticator.roleHasResourceWithExecute("node", "stop"));
    }

    @Test
    void realmChangeNotifiesTheRegisteredNotifiersAndAnUnknownRealmNone() throws Exception
    {
        AtomicInteger notified = new AtomicInteger();
        IDTMAdminRealmNotifier notifier = notified::incrementAndGet;
        // Registering the same notifier a second time returns false.
        assertTrue(authenticator.register(notifier));
        assertFalse(authenticator.register(notifier));
        SimpleAccountRealm otherRealm = new SimpleAccountRealm("other-realm");
        otherRealm.addAccount("carol", "carol-secret", "operator");
        ShiroRealmRegistry.getInstance().register(otherRealm);
        // Grants the other realm's operator role the run-command privilege on node.restart through
        // the shared role manager.
        ShiroRealmRegistry.getInstance().getRoleManager().addPrivilege("operator", "AdminRunCommand", "node.restart");

        // Returns the previous realm name; after the switch, the local realm's admin can no longer
        // log in.
        assertEquals("default-realm", authenticator.setRealmName("other-realm"));
        assertFalse(login("admin", "admin-secret"));
        // the role manager gives the other realm's roles their permissions too
        assertTrue(login("carol", "carol-secret"));
        assertTrue(permitted("carol", "node", "restart"));
        assertFalse(permitted("carol", "node", "stop"));
        // An unknown realm name throws and leaves the current realm as it was.
        assertThrows(SecurityRuntimeException.class, () -> authenticator.setRealmName("no-realm"));
        assertEquals("other-realm", authenticator.getRealmName());
        assertEquals(1, notified.get());

        // Null selects the default realm again and returns the name of the realm it replaces.
        assertEquals("other-realm", authenticator.setRealmName(null));
        assertTrue(login("admin", "admin-secret"));
        assertTrue(authenticator.unregister(notifier));
        assertFalse(authenticator.unregister(notifier));
        authenticator.setRealmName(null);
        // Two notifications in all; the refused unknown realm added none.
        assertEquals(2, notified.get());
    }

    @Test
    void principalOfTheTransactionIsGoneOnceItCommitsOrRollsBack() throws Exception
    {
        // Inside the transaction that logged in, the current principal is the admin user.
        assertEquals("admin", InTransaction.run(() -> {
            authenticator.authenticate("admin", "admin-secret", "localhost");
            return authenticator.getCurrentAuthenticatedPrincipal();
        }));
        new Transaction("rolled back")
        {
            @Override
            protected void run() throws Rollback
            {
                authenticator.authenticate("guest", "guest-secret", "localhost");
                throw new Rollback("test");
            }
        }.execute();
        // Neither the committed login nor the rolled-back one leaves a current-principal record
        // behind, and outside any transaction there is none.
        assertEquals(0, ManagedObject.extent(CurrentAuthenticatedPrincipal.class, QueryScope.QUERY_LOCAL,
            LockMode.NOLOCK).size());
        assertNull(authenticator.getCurrentAuthenticatedPrincipal());
    }

    @Test
    void tokenLoginPermitsOnlyItsUserInTheSameTransaction() throws Exception
    {
        // A token for the guest, signed by this node.
        String token = InTransaction.run(() -> new TokenFactory("A.cluster1").createToken("guest").externalize());
        // In the transaction of the token login, the guest may run node stop, which its role alone
        // does not allow, while the admin may not.
        assertTrue(InTransaction.run(() -> authenticator.authenticateToken(token, "localhost")
            && authenticator.isPermittedToExecute("guest", "node", "stop")
            && !authenticator.isPermittedToExecute("admin", "node", "stop")));
        // without a token login in the transaction, the realm decides
        assertFalse(permitted("guest", "node", "stop"));
        // A token with an extra character appended fails verification, and the login returns
        // false.
        assertFalse(InTransaction.run(() -> authenticator.authenticateToken(token + "x", "localhost")));
    }

    @Test
    void temporaryPasswordFileAloneDecidesWhileItCanBeUsed(@TempDir Path installDirectory) throws Exception
    {
        // Points the install directory at an empty temporary folder; the finally block clears it
        // so that later tests see no install directory.
        System.setProperty(TempPasswordInfo.INSTALL_DIRECTORY_PROPERTY, installDirectory.toString());
        Path file = installDirectory.resolve(TempPasswordInfo.FILE_NAME);
        try
        {
            Files.writeString(file, "user=temp\npassword=temp-secret\n");
            // While the file is usable, only its user logs in and runs commands, and even the
            // local admin with the right password is refused.
            assertTrue(login("temp", "temp-secret"));
            assertFalse(login("admin", "admin-secret"));
            assertTrue(permitted("temp", "node", "stop"));
            assertFalse(permitted("admin", "node", "stop"));

            // a file without a password can't be used, and the realm decides
            Files.writeString(file, "user=temp\n");
            // Reading the malformed file directly throws, and the message names the file's path.
            SecurityRuntimeException malformed = assertThrows(SecurityRuntimeException.class,
                () -> new TempPasswordInfo().authenticate("temp", "", "localhost"));
            assertEquals(MessageFormat.format(DTMMessageBundle.TEMP_PASSWORD_FILE_MALFORMED, file),
                malformed.getMessage());
            assertTrue(login("admin", "admin-secret"));
        }
        finally
        {
            System.clearProperty(TempPasswordInfo.INSTALL_DIRECTORY_PROPERTY);
        }
        // With the property cleared, constructing the file info fails at once.
        assertEquals(DTMMessageBundle.DEFAULT_MS_RET_NO_INSTALL_DIR,
            assertThrows(SecurityRuntimeException.class, TempPasswordInfo::new).getMessage());
    }
}
