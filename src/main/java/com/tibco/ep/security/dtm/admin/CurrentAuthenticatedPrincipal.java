package com.tibco.ep.security.dtm.admin;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

// A PO in this class, associated with a transaction identifier, is created
// when a principal is authenticated in an active transaction and deleted
// when that transaction completes (commit or rollback).
// The Authenticator uses this to remember the authenticated user in the
// transaction to simplify the execute permission check for admin commands
// in the same transaction.

@Key(name = CurrentAuthenticatedPrincipal.KEY_NAME,
fields = {CurrentAuthenticatedPrincipal.TRANSACTION_ID_FIELD_NAME},
unique = true,
ordered = false)
@Managed
final class CurrentAuthenticatedPrincipal
{
    // These constants must match the @Key annotation and the constructor's @KeyField, because
    // DTMAdminAuthenticator builds its key queries from them.
    static final String KEY_NAME = "ByTransactionID";
    static final String TRANSACTION_ID_FIELD_NAME = "owningTransactionID";

    /*package*/ final String owningTransactionID;
    /*package*/ String authenticatedPrincipal;
    /*package*/ String authenticationRealm; // either the admin realm name or the token realm name, only used by the Authenticator

    // Only the transaction id is fixed at creation. The principal and realm stay null until the
    // authenticator assigns them.
    CurrentAuthenticatedPrincipal(@KeyField(fieldName=TRANSACTION_ID_FIELD_NAME)String owningTransactionID)
    {
        super();
        this.owningTransactionID = owningTransactionID;
    }

}
