/*
 * Holds localized security and administration message texts as public static String fields that
 * have no initializers in this class. Their values come only from the static block, which passes
 * this class to MessageBundle.initializeMessages when the class is initialized.
 */
package com.tibco.ep.security.dtm;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Internal messages resource bundle.
 */
public class DTMMessageBundle extends MessageBundle
{

    // Internationalization (i18n) message strings

    public static String DEFAULT_MS_RET_NO_INSTALL_DIR;
    public static String DTM_ADMIN_NO_AUTHENTICATED_USER;
    public static String LOCAL_REALM_BACKUP_ERROR;
    public static String LOCAL_REALM_BACKUP_FORMAT_ERROR;
    public static String LOCAL_REALM_BACKUP_NAME_MISMATCH_ERROR;
    public static String LOCAL_REALM_DESC;
    public static String LOCAL_REALM_DIRECTED_TARGET_INVOKE_ERROR;
    public static String LOCAL_REALM_DIRECTED_TARGET_BAD_PARAM_TYPE;
    public static String LOCAL_REALM_INVALID_TYPE;
    public static String LOCAL_REALM_NO_SUCH_USER;
    public static String LOCAL_REALM_REMOVE_LAST_USER;
    public static String LOCAL_REALM_RESTORE_ERROR;
    public static String LOCAL_REALM_USER_ALREADY_EXISTS;
    public static String TEMP_PASSWORD_FILE_MALFORMED;
    public static String DISPLAY_AUTH_UNKNOWN_NODE_ERROR;
    /**
     * Lockout duration and threshold each have an added, changed and removed message.
     */
    public static String FAILED_LOGIN_LOCKOUT_DURATION_ADDED;
    public static String FAILED_LOGIN_LOCKOUT_DURATION_CHANGED;
    public static String FAILED_LOGIN_LOCKOUT_DURATION_REMOVED;
    public static String FAILED_LOGIN_LOCKOUT_THRESHOLD_ADDED;
    public static String FAILED_LOGIN_LOCKOUT_THRESHOLD_CHANGED;
    public static String FAILED_LOGIN_LOCKOUT_THRESHOLD_REMOVED;

    /**
     * Token messages cover token creation, claims, the issuer, headers, verification and
     * public-key lookup.
     */
    public static String TOKEN_CREATION_ERROR;
    public static String TOKEN_EMPTY_CLAIM_ERROR;
    public static String TOKEN_PUBLIC_KEY_CREATION_ERROR;
    public static String TOKEN_ISSUER_ERROR;
    public static String TOKEN_MISSING_HEADER_ERROR;
    public static String TOKEN_PUBLIC_KEY_NOT_FOUND_ERROR;
    public static String TOKEN_VERIFICATION_FOR_USER_ERROR;
    public static String TOKEN_PUBLIC_KEY_BROWSE_NOT_STARTED_ERROR;

    // Statically initialize the message strings
    static
    {
        // Java runs this block when the class is first initialized, and reading any of these
        // fields triggers that, so no caller reads a field before this call has run.
        MessageBundle.initializeMessages(DTMMessageBundle.class);
    }

}
