// Stand-in for the node runtime's key manager (the runtime can't be had here): creates the queries on
// a managed class's keys.
package com.kabira.platform;

public class KeyManager<T>
{
    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName)
    {
        return new KeyQuery<>(type, keyName);
    }
}
