// Stand-in for the node runtime's administration authenticator (the runtime can't be had here): the
// managed class, keyed by its name, that the runtime asks about every administration request.
package com.kabira.platform.switchadmin;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;

@Managed
@Key(name = Const.KEY_NAME, fields = Const.NAME_FIELD_NAME)
public abstract class Authenticator
{
    final String name;

    protected Authenticator(String name)
    {
        this.name = name;
    }

    public abstract void enable();

    public abstract boolean isEnabled();

    public abstract boolean authenticate(String userName, String password, String sourceAddr);

    public abstract boolean authenticateToken(String token, String sourceAddr);

    public abstract boolean isPermittedToExecute(String userName, String targetName, String commandName);

    public abstract String getCurrentAuthenticatedPrincipal();
}
