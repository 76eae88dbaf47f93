// Stand-in for the node runtime's lock modes (the runtime can't be had here): accepted and ignored,
// the stand-in store serializes its own access.
package com.kabira.platform;

public enum LockMode
{
    NOLOCK,
    READLOCK,
    WRITELOCK
}
