package com.tibco.ep.security.dtm.admin;

import com.kabira.internal.Pinned;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.swbuiltin.TransactionNotifier;
import com.kabira.platform.switchadmin.Authenticator;
import com.kabira.platform.switchadmin.Const;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.token.TokenException;
import com.tibco.ep.security.dtm.token.TokenManager;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom administration authenticator enforcing role permissions
 * for commands, as well as which authentication scheme is used for administration commands.
 *
 */
@Managed
public final class DTMAdminAuthenticator
extends Authenticator
{
    /**
     * The Shiro wildcard-style permission string that validates that a user can execute an administration command.
     * Format is {@value}:&lt;TargetName&gt;.&lt;CommandName&gt;
     */
    public static final String ADMIN_EXECUTE_SHIRO_PERMISSION = "epadminrun";

    /**
     * This privilege is matched against role resources in roleHasResourceWithExecute, not in the
     * Shiro permission string.
     */
    private static final String ADMIN_RUN_COMMAND_PRIVILEGE = "AdminRunCommand";
    /**
     * The key field, name and key come from Const, so that getOrCreate always resolves the one
     * instance the platform looks up.
     */
    private static final String NAME_FIELD_NAME = Const.AuthenticatorNameFieldName();
    private static final String NAME = Const.AuthenticatorName();
    private static final String KEY_NAME = Const.AuthenticatorKeyName();

    @ByReference
    private List<IDTMAdminRealmNotifier> dtmAdminRealmNotifiers = new ArrayList<>();

    private boolean enabled;

    private String adminRealmName;

    /**
     * When true, setRealmName skips the registered realm-change notifiers. Only
     * whiteboxSetTestRunning changes it.
     */
    private boolean whiteboxSet = false;

    /**
     * This is a marker stored as the authentication realm for token logins. isPermittedToExecute
     * trusts a principal carrying it without asking any Shiro realm.
     */
    static final String TOKEN_REALM = DTMAdminAuthenticator.class.getName();

    private static final Logger DEBUG_LOGGER =
        LoggerFactory.getLogger(DTMAdminAuthenticator.class);

    /**
     * Get or create a persistent instance of this class.
     * @return The instance of this class.
     */
    public static DTMAdminAuthenticator getOrCreate()
    {
        KeyManager<DTMAdminAuthenticator> keyManager = new KeyManager<>();
        KeyQuery<DTMAdminAuthenticator> keyQuery =
            keyManager.createKeyQuery(DTMAdminAuthenticator.class, KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(NAME_FIELD_NAME, NAME);
        keyQuery.defineQuery(keyFieldValueList);
        // Creates the single keyed instance on first use, and returns that same instance on every
        // later call.
        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    /**
     * Constructor.
     * @param name The authenticator name
     */
    DTMAdminAuthenticator(@KeyField(fieldName="name")String name)
    {
        super(name);
        // adminRealmName starts non-null and every path in setRealmName keeps it non-null, which
        // the realm lookups rely on.
        adminRealmName = "default-realm";
    }

    /**
     * Changes the name of the realm to use for the DTM administration
     * authentications.
     * @param adminRealmName The name of the new realm, can be null
     * when the local realm should be used not specifying a
     * value for this property
     * @return The name of the previous realm. Can be returned as an argument
     * for when reverting to the old name via another call to this method
     * @throws SecurityRuntimeException if the new realm name does
     * not exist in this registry
     */
    public String setRealmName(String adminRealmName)
    throws SecurityRuntimeException
    {
        String oldName = this.adminRealmName; // this.adminRealmName never null
        // Null restores the default name instead of storing null.
        if (adminRealmName == null)
        {
            this.adminRealmName = "default-realm";
        }
        else
        {
            // shiro realm name must exist.
            if (ShiroRealmRegistry.getInstance().getRealm(adminRealmName) == null)
            {
                // The check runs before assignment, so on this exception the previous realm stays
                // in effect and no notifier runs.
                throw new SecurityRuntimeException(MessageFormat
                    .format(SecurityMessageBundle.REALM_NO_SUCH_REALM,
                        adminRealmName));
            }
            this.adminRealmName = adminRealmName;
        }
        // Notifiers run after the field has changed, so they see the new name. They also run when
        // the new name equals the old one.
        if (!whiteboxSet)
        {
            for (IDTMAdminRealmNotifier notifier : dtmAdminRealmNotifiers)
            {
                notifier.notifyRealmChanges();
            }
        }
        DEBUG_LOGGER.debug( //
            "changing DTM admin authenticator realm name, was \"{}\", is \"{}\"", //
            oldName, //
            this.adminRealmName);
        // Passing this value back to setRealmName reverts the change. That call is validated
        // against the registry like any other name.
        return oldName;
    }

    /**
     * Gets the authentication Realm name for administration
     * authentications.
     * @return The name of the authentication realm used for administration
     * authentications. The 'default-realm' is used unless another
     * realm has been set
     */
    public String getRealmName()
    {
        return adminRealmName;
    }

    @Override
    public void enable()
    {
        enabled = true;
        DEBUG_LOGGER.debug("enabled DTM admin authenticator");
    }

    /**
     * Disable the DTM admin authenticator.
     */
    void disable()
    {
        enabled = false;
        DEBUG_LOGGER.debug("disabled DTM admin authenticator");
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public boolean authenticate(String userName, String password, String sourceAddr)
    {
        assert userName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");
        assert password != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "password");

        // When disabled, every login succeeds. The user is still recorded for the transaction, so
        // getCurrentAuthenticatedPrincipal reports them.
        if (!enabled)
        {
            // if the admin authenticator is not enabled, always return successful
            DEBUG_LOGGER.trace( //
                "admin authenticator is not enabled, returning success " //
                    + "for authenticate of \"{}\" from \"{}\"", //
                userName, //
                sourceAddr);
            setAuthenticatedPrincipalInCurrentTransaction(userName, adminRealmName);
            return true;
        }

        // check for temp password file
        try
        {
            // If the temp password file exists, it alone decides: a rejection returns false with
            // no fallback to the realm. An unreadable file is logged and the realm is used
            // instead.
            TempPasswordInfo tempPasswordInfo = new TempPasswordInfo();
            if (tempPasswordInfo.exists())
            {
                if (!tempPasswordInfo.authenticate(userName, password, sourceAddr))
                {
                    return false;
                }
                // valid authentication using temp password file, skip normal authentication
                setAuthenticatedPrincipalInCurrentTransaction(userName, adminRealmName);
                return true;
            }
        }
        catch (final SecurityRuntimeException sre)
        {
            DEBUG_LOGGER.debug("temp password authentication file exists but cannot be read, ignoring", sre);
        }

        return authenticateWithRealm(userName, password, sourceAddr);
    }

    private boolean authenticateWithRealm(String userName, String password, String sourceAddr)
    {
        assert userName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");
        assert password != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "password");

        DEBUG_LOGGER.trace( //
            "authenticating \"{}\" from \"{}\" with DTM admin authenticator, realm \"{}\"", //
            userName, //
            sourceAddr,
            adminRealmName);

        // get the realm from the registry, should never be null
        // but just in case
        AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(adminRealmName);
        assert realm != null : MessageFormat.format(SecurityMessageBundle.REALM_NO_SUCH_REALM, adminRealmName);

        // authenticate the user with the selected security realm
        UsernamePasswordToken token = new UsernamePasswordToken(userName, password.toCharArray(), sourceAddr);
        try
        {
            // A null result counts as a failed login, like an AuthenticationException. Other
            // runtime exceptions propagate to the caller.
            if (realm.getAuthenticationInfo(token) == null)
            {
                // no authentication info
                DEBUG_LOGGER.trace("authentication failed, no authentication info");
                return false;
            }
            setAuthenticatedPrincipalInCurrentTransaction(userName, adminRealmName);
            DEBUG_LOGGER.trace("authentication succeeded");
            return true;
        }
        catch (AuthenticationException ae)
        {
            // invalid authentication, log it
            // and return false
            DEBUG_LOGGER.trace("authentication failed, {}", //
                LoggingHelpers.throwableToString(ae, true, null));
            return false;
        }
    }

    @Override
    public boolean authenticateToken(String token, String sourceAddr)
    {
        assert token != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "token");

        DEBUG_LOGGER.trace( //
            "authenticating token from \"{}\" with DTM admin authenticator", //
            sourceAddr);

        try
        {
            // The verified token yields the user name. Recording it under TOKEN_REALM lets later
            // permission checks in this transaction accept that user directly.
            String authenticatedUser = new TokenManager().verifyToken(token);
            setAuthenticatedPrincipalInCurrentTransaction(authenticatedUser, TOKEN_REALM);
            return true;
        }
        catch (TokenException te)
        {
            // invalid authentication, log it
            // and return false
            DEBUG_LOGGER.trace("token authenticate failed, {}", //
                LoggingHelpers.throwableToString(te, true, null));
            // add an audit message
            LoggingHelpers.audit(te.getMessage());
            // A failed token check is also written to the audit log, using the exception message.
            return false;
        }
    }

    @Override
    public boolean isPermittedToExecute(String userName, String targetName, String commandName)
    {
        assert userName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");
        assert targetName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "targetName");
        assert commandName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "commandName");

        if (!enabled)
        {
            // if the admin authenticator is not enabled, always return permitted
            DEBUG_LOGGER.trace( //
                "admin authenticator is not enabled, returning success " //
                    + "for execute permission query of \"{}\" of \"{} {}\"", //
                userName, //
                commandName, //
                targetName);
            // When disabled, every command is permitted for every user.
            return true;
        }

        // check for temp password file
        try
        {
            TempPasswordInfo tempPasswordInfo = new TempPasswordInfo();
            if (tempPasswordInfo.exists())
            {
                // An existing temp password file decides permission outright, with no token or
                // realm check.
                return tempPasswordInfo.isPermittedToExecute(userName, targetName, commandName);
            }
        }
        catch (final SecurityRuntimeException sre)
        {
            DEBUG_LOGGER.debug("temp password authentication file exists but cannot be read, ignoring", sre);
        }

        // get the current authenticated principal in the transaction and
        // see if that user presented a token on authentication in the
        // current transaction
        // if they did, the user is permitted to execute this command
        // when the user matches the user passed in as a parameter

        CurrentAuthenticatedPrincipal cap = getCurrentAuthenticatedPrincipalInstance();
        // This shortcut needs a token login recorded in the current transaction. With no active
        // transaction, or after a password login, the realm check below is used.
        if (cap != null && cap.authenticationRealm.equals(TOKEN_REALM))
        {
            // we have an authenticated user for the current transaction
            // and it was authenticated using a token
            // if they match, then just return true;
            // if they do not match, then log to the debug log
            boolean permitted = cap.authenticatedPrincipal.equals(userName);
            if (permitted)
            {
                DEBUG_LOGGER.trace("user \"{}\" in active transaction \"{}\" is permitted to execute " //
                    + "command \"{} {}\" based upon token authentication", //
                    userName, //
                    Transaction.getIdentifier(), //
                    commandName, //
                    targetName);
            }
            else
            {
                DEBUG_LOGGER.debug("user \"{}\" in active transaction \"{}\" is not permitted to execute " //
                    + "command \"{} {}\" - not the user authenticated in this transaction", //
                    userName, //
                    Transaction.getIdentifier(), //
                    commandName, //
                    targetName);
            }
            return permitted;
        }

        AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(adminRealmName);
        assert realm != null : MessageFormat.format(SecurityMessageBundle.REALM_NO_SUCH_REALM, adminRealmName);

        // check execute permission
        PrincipalCollection pc = new SimplePrincipalCollection(userName, realm.getName());
        String permission = getPermission(targetName, commandName);
        if (!realm.isPermitted(pc, permission))
        {
            DEBUG_LOGGER.debug("user \"{}\" in active transaction \"{}\" is not permitted to execute " //
                + "command \"{} {}\"", //
                userName, //
                Transaction.getIdentifier(), //
                commandName, //
                targetName);
            return false;
        }
        DEBUG_LOGGER.trace( //
            "admin authenticator returns success for execute permission query of " //
                + "\"{}\" of \"{} {}\"", //
            userName, //
            commandName, //
            targetName);
        return true;
    }

    /**
     * Convert targetName and commandName to permission string.
     * @param targetName target name
     * @param commandName command name
     * @return the permission string
     */
    public static String getPermission(String targetName, String commandName)
    {
        // Shiro's wildcard permission parsing treats ':' as a part separator and ',' as a subpart
        // separator. Either character inside a target or command name therefore changes how the
        // string is split.
        return String.format("%s:%s.%s", ADMIN_EXECUTE_SHIRO_PERMISSION, targetName, commandName);
    }

    /**
     * Use Shiro to determine if the current subject is permitted to execute an EP command,
     * with security.
     * @param target The target name
     * @param command The command name
     * @return {@code true} if permitted, {@code false} if not
     */
    public static boolean isPermittedToExecute(String target, String command)
    {
        final String permission = getPermission(target, command);

        // Checks the Shiro subject bound to the current thread, not a named user. SecurityUtils
        // throws if no SecurityManager is available.
        return SecurityUtils.getSubject().isPermitted(permission);
    }

    /**
     * Used by the role manager when adding privileges to determine if the role already
     * has a resource associated with the privilege.
     * @param targetName The target engine name
     * @param commandName The command name
     * @return {@code true} if the resources already has the privilege and resources associated with it, {@code false} otherwise
     */
    public boolean roleHasResourceWithExecute(String targetName, String commandName)
    {
        assert targetName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "targetName");
        assert commandName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "commandName");

        // Same "target.command" form as in the permission string, without the "epadminrun:"
        // prefix.
        String resourceName = String.format("%s.%s", targetName, commandName);

        if (!ShiroRealmRegistry.getInstance().getRoleManager() //
            .roleHasPrivilegeAndResource(resourceName, ADMIN_RUN_COMMAND_PRIVILEGE))
        {
            DEBUG_LOGGER.debug("administration command resource \"{}.{}\" is missing execute permission role existence", //
                targetName, //
                commandName);
            return false;
        }
        DEBUG_LOGGER.trace( //
            "admin authenticator returns success for execute permission role existence " //
                + "for \"{}.{}\"", //
            targetName, //
            commandName);
        return true;
    }

    @Override
    public String getCurrentAuthenticatedPrincipal()
    {
        CurrentAuthenticatedPrincipal cap = getCurrentAuthenticatedPrincipalInstance();
        // Null outside an active transaction, or when nothing has authenticated in it.
        return cap == null ? null : cap.authenticatedPrincipal;
    }

    /**
     * register {@link IDTMAdminRealmNotifier} maintained in the {@code dtmAdminRealmNotifiers} list,
     * when the authenticator's realm is changed, all of those in {@code dtmAdminRealmNotifiers}
     * will be called to do the realm-specific initializations.
     * @param dtmAdminRealmChangeNotifier instance of {@code IDTMAdminRealmNotifier}
     * @return {@code true} if dtmAdminRealmChangeNotifier added successfully,
     * {@code false} if dtmAdminRealmChangeNotifier already exists
     */
    @Pinned
    public boolean register( //
        IDTMAdminRealmNotifier dtmAdminRealmChangeNotifier)
    {
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        // This is only an assertion. With assertions disabled, registration proceeds on any
        // engine.
        assert "System::administration".equals(engineName) //
            : "register DTMAdminRealmNotifier can not be called from engine: " + engineName;

        // lazy initialization
        if (dtmAdminRealmNotifiers == null)
        {
            dtmAdminRealmNotifiers = new ArrayList<>();
        }
        // Duplicates are found with equals(), so the list never holds the same notifier twice.
        if (dtmAdminRealmNotifiers.contains(dtmAdminRealmChangeNotifier))
        {
            // already in list
            return false;
        }
        return dtmAdminRealmNotifiers.add(dtmAdminRealmChangeNotifier);
    }

    /**
     * un-register an {@link IDTMAdminRealmNotifier} from {@code dtmAdminRealmNotifiers}
     * @param dtmAdminRealmChangeNotifier instance of {@code IDTMAdminRealmNotifier}
     * @return {@code true} if dtmAdminRealmChangeNotifier removed successfully,
     * {@code false} if dtmAdminRealmChangeNotifier does not exist in {@code dtmAdminRealmNotifiers}
     */
    public boolean unregister( //
        IDTMAdminRealmNotifier dtmAdminRealmChangeNotifier)
    {
        if (!dtmAdminRealmNotifiers.contains(dtmAdminRealmChangeNotifier))
        {
            // not in list
            return false;
        }
        // One remove is enough, because register never adds duplicates.
        return dtmAdminRealmNotifiers.remove(dtmAdminRealmChangeNotifier);
    }

    /*package*/ String getCurrentAuthenticatingRealm()
    {
        CurrentAuthenticatedPrincipal cap = getCurrentAuthenticatedPrincipalInstance();
        return cap == null ? null : cap.authenticationRealm;
    }

    // get an existing CurrentAuthenticatedPrincipal object associated with
    // the active transaction, if there is one
    private CurrentAuthenticatedPrincipal getCurrentAuthenticatedPrincipalInstance()
    {
        if (Transaction.isActive())
        {
            // Records are keyed by the transaction identifier's string form. A NOLOCK read means
            // no lock is taken on the record here.
            String tid = Transaction.getIdentifier().toString();
            KeyQuery<CurrentAuthenticatedPrincipal> keyQuery = getCurrentAuthenticatedPrincipalKeyQuery(tid);
            CurrentAuthenticatedPrincipal cap = keyQuery.getSingleResult(LockMode.NOLOCK);
            DEBUG_LOGGER.trace("current authenticated principal for active transaction \"{}\" is \"{}\"", //
                tid, //
                cap == null ? "" : cap.authenticatedPrincipal);
            return cap;
        }
        DEBUG_LOGGER.trace("no active transaction, current authenticated principal is null");
        return null;
    }

    /*package*/ void whiteboxSetTestRunning(boolean isTestRunning)
    {
        whiteboxSet = isTestRunning;
    }

    private static void setAuthenticatedPrincipalInCurrentTransaction( //
        String authenticatedPrincipal, //
        String authenticationRealm)
    {
        if (Transaction.isActive())
        {
            String tid = Transaction.getIdentifier().toString();
            KeyQuery<CurrentAuthenticatedPrincipal> keyQuery = getCurrentAuthenticatedPrincipalKeyQuery(tid);
            // A second authentication in the same transaction reuses the record and overwrites it,
            // so the last successful login wins.
            CurrentAuthenticatedPrincipal cap = keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
            cap.authenticatedPrincipal = authenticatedPrincipal;
            cap.authenticationRealm = authenticationRealm;
            DEBUG_LOGGER.trace("set authenticated user for active transaction \"{}\" to \"{}\"", //
                tid, //
                authenticatedPrincipal);
            // The notifier's commit and rollback callbacks delete the record when the transaction
            // ends. One notifier is created per successful authentication, so a transaction may
            // have several.
            new AuthenticatedPrincipalMaintainer();
        }
        else
        {
            DEBUG_LOGGER.trace("no active transaction, not setting authenticated principal " //
                + "for transaction");
        }
    }

    private static void clearAuthenticatedPrincipalInCurrentTransaction()
    {
        if (Transaction.isActive())
        {
            String tid = Transaction.getIdentifier().toString();
            KeyQuery<CurrentAuthenticatedPrincipal> keyQuery = getCurrentAuthenticatedPrincipalKeyQuery(tid);
            CurrentAuthenticatedPrincipal cap = keyQuery.getSingleResult(LockMode.NOLOCK);
            // With several notifiers per transaction, later clears find no record. The null check
            // makes those clears do nothing.
            if (cap != null)
            {
                ManagedObject.delete(cap);
            }
            DEBUG_LOGGER.trace("cleared authenticated principal for active transaction \"{}\"", //
                tid);
        }
        else
        {
            DEBUG_LOGGER.trace("no active transaction, not clearing authenticated principal " //
                + "for transaction");
        }
    }

    private static KeyQuery<CurrentAuthenticatedPrincipal> //
        getCurrentAuthenticatedPrincipalKeyQuery(String tid)
    {
        KeyManager<CurrentAuthenticatedPrincipal> keyManager = new KeyManager<>();
        KeyQuery<CurrentAuthenticatedPrincipal> keyQuery =
            keyManager.createKeyQuery(CurrentAuthenticatedPrincipal.class, //
                CurrentAuthenticatedPrincipal.KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(CurrentAuthenticatedPrincipal.TRANSACTION_ID_FIELD_NAME, tid);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery;
    }

    /**
     * Deletes the transaction's principal record on commit or rollback, so it never outlives the
     * transaction that created it.
     */
    private static class AuthenticatedPrincipalMaintainer
    extends TransactionNotifier
    {

        @Override
        public void onPrepare()
        {
            // no prepare-time validation needed
        }

        @Override
        public void onRollback()
        {
            // 2PC participant, clear my state on rollback
            clearAuthenticatedPrincipalInCurrentTransaction();
        }

        @Override
        public void onCommit()
        {
            // 2PC participant, clear my state
            clearAuthenticatedPrincipalInCurrentTransaction();
        }

    } // inner class AuthenticatedPrincipalMaintainer

}
