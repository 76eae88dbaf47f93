/*
 * Keeps login state per realm on principal records keyed by realm name and user name. The
 * constructor seeds these records from configuration. Each login then reads and updates one record
 * under a write lock, applying lockout, a salted SHA-256 hash check and password expiry. Role
 * lookups read a record under a read lock. Login failures are built as exception values, and the
 * credentials handed back to Shiro are the token's own.
 */
package com.tibco.ep.security.dtm.realm.local;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * The realm of the principals kept on this node as {@link LocalPrincipal} managed objects. Reads and
 * updates join the caller's transaction, or run in their own when none is active.
 */
public final class LocalRealm extends AuthorizingRealm {

    /**
     * Failed logins that lock a principal; zero or less turns lockout off, because the lock step
     * requires a positive threshold.
     */
    private final int failedLoginLockoutThreshold;
    private final long failedLoginLockoutDurationMsecs;

    /**
     * Creates the realm's initial principals.
     * @param config the realm settings
     */
    public LocalRealm(LocalRealmConfig config) {
        setName(config.getName());
        // the password is checked, and a failure counted, in doGetAuthenticationInfo
        setCredentialsMatcher(new AllowAllCredentialsMatcher());
        failedLoginLockoutThreshold = config.getFailedLoginLockoutThreshold();
        failedLoginLockoutDurationMsecs = TimeUnit.MINUTES.toMillis(config.getFailedLoginLockoutDurationMinutes());
        inTransaction("LocalRealm create principals", () -> {
            for (PrincipalConfig principalConfig : config.getInitialPrincipals()) {
                // Reuses any existing record of this realm and name, so constructing the realm
                // again overwrites its password, roles and expiry base but leaves its lock state
                // and failure count as they were.
                LocalPrincipal principal =
                    query(principalConfig.getName()).getOrCreateSingleResult(LockMode.WRITELOCK, null);
                principal.hashedPassword = hash(principalConfig.getName(), principalConfig.getPassword());
                principal.roles = principalConfig.getRoles();
                // The expiry clock starts at construction, so each construction restarts it for
                // every configured principal.
                principal.passwordExpirationBaseMsecs = System.currentTimeMillis();
                principal.passwordExpirationPeriodMsecs = principalConfig.getPasswordExpirationPeriodMsecs();
            }
            return null;
        });
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        UsernamePasswordToken login = (UsernamePasswordToken) token;
        // the failure is thrown once the transaction that counted it is over
        AuthenticationException failure = inTransaction("LocalRealm authenticate",
            () -> authenticate(login.getUsername(), new String(login.getPassword())));
        if (failure != null) {
            throw failure;
        }
        // Echoes the submitted password as the stored credentials; the allow-all matcher accepts
        // it, so success rests on authenticate having returned null.
        return new SimpleAuthenticationInfo(login.getUsername(), login.getPassword(), getName());
    }

    /**
     * Returns null on success or the exception to throw. The checks run in order: unknown user,
     * active lockout, wrong password, expiry. So a wrong password on an expired account still
     * counts a failure.
     */
    private AuthenticationException authenticate(String userName, String password) {
        LocalPrincipal principal = query(userName).getSingleResult(LockMode.WRITELOCK);
        if (principal == null) {
            return new UnknownAccountException(
                MessageFormat.format(DTMMessageBundle.LOCAL_REALM_NO_SUCH_USER, userName, getName()));
        }
        long now = System.currentTimeMillis();
        if (principal.locked) {
            // Still inside the lockout window measured from the lock time, so the login is refused
            // without checking the password or counting a failure.
            if (now - principal.autoLockoutStartTimeMsecs < failedLoginLockoutDurationMsecs) {
                return new LockedAccountException(userName);
            }
            // The window has passed, so the lock and the count are cleared and the password is
            // checked as usual.
            principal.locked = false;
            principal.failedLoginCount = 0;
            principal.autoLockoutStartTimeMsecs = 0;
        }
        if (!hash(userName, password).equals(principal.hashedPassword)) {
            principal.failedLoginCount++;
            // With a threshold of 3, the third consecutive wrong password locks the principal and
            // starts the window at now.
            if (failedLoginLockoutThreshold > 0 && principal.failedLoginCount >= failedLoginLockoutThreshold) {
                principal.locked = true;
                principal.autoLockoutStartTimeMsecs = now;
            }
            return new IncorrectCredentialsException(userName);
        }
        // A period of zero never expires; with base 1000 and period 1, a login at 1002 is expired.
        if (principal.passwordExpirationPeriodMsecs > 0
            && now > principal.passwordExpirationBaseMsecs + principal.passwordExpirationPeriodMsecs) {
            return new ExpiredCredentialsException(userName);
        }
        // Only a correct, unexpired login clears the count, so failures accumulate across logins
        // until then.
        principal.failedLoginCount = 0;
        return null;
    }

    /**
     * The principal's roles; the registry's role manager gives them their permissions.
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        String userName = (String) getAvailablePrincipal(principals);
        String[] roles = inTransaction("LocalRealm roles", () -> {
            LocalPrincipal principal = query(userName).getSingleResult(LockMode.READLOCK);
            return principal == null ? new String[0] : principal.roles;
        });
        return new SimpleAuthorizationInfo(new HashSet<>(Arrays.asList(roles)));
    }

    /**
     * Builds a lookup on the realm-and-name key, so the same user name in two realms means two
     * different records.
     */
    private KeyQuery<LocalPrincipal> query(String userName) {
        KeyQuery<LocalPrincipal> keyQuery = new KeyManager<LocalPrincipal>().createKeyQuery(LocalPrincipal.class, "ByRealmAndName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("owningRealmName", getName());
        keyFieldValueList.add("name", userName);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery;
    }

    /**
     * The user name is the salt, so equal passwords of different users hash differently; the
     * Base64 text is compared as a string.
     */
    private static String hash(String userName, String password) {
        return new Sha256Hash(password, userName).toBase64();
    }

    /**
     * Inside an active transaction the work joins it, so its updates commit or roll back with the
     * caller's work; otherwise it gets a transaction of its own.
     */
    private static <T> T inTransaction(String name, Supplier<T> work) {
        if (Transaction.isActive()) {
            return work.get();
        }
        AtomicReference<T> result = new AtomicReference<>();
        new Transaction(name) {
            @Override
            protected void run() {
                result.set(work.get());
            }
        }.execute();
        return result.get();
    }
}
