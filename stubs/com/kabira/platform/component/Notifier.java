// Stand-in for the node runtime's component notifier (the runtime can't be had here): the lifecycle
// calls that the runtime makes on a component.
package com.kabira.platform.component;

public abstract class Notifier
{
    protected void preConfigurationInitialize()
    {
    }

    public void postConfigurationInitialize()
    {
    }

    public void postConfigurationTerminate()
    {
    }
}
