// Stand-in for the node runtime's query scopes (the runtime can't be had here): accepted and ignored,
// the stand-in store holds this node's objects only.
package com.kabira.platform;

public enum QueryScope
{
    QUERY_LOCAL
}
