// Stand-in for the node runtime's administration constants (the runtime can't be had here): the key
// under which the runtime finds the node's one authenticator.
package com.kabira.platform.switchadmin;

public final class Const
{
    static final String KEY_NAME = "ByName";
    static final String NAME_FIELD_NAME = "name";

    public static String AuthenticatorKeyName()
    {
        return KEY_NAME;
    }

    public static String AuthenticatorNameFieldName()
    {
        return NAME_FIELD_NAME;
    }

    public static String AuthenticatorName()
    {
        return "administration";
    }
}
