package com.tibco.ep.security.trustedhosts;

import java.util.Map;

/**
 * The trusted hosts, each with the source that trusted it.
 */
public interface TrustedCache
{
    void put(String ipAddr, String source);

    void clear();

    Map<String, String> toMap();

    boolean isTrusted(String ipAddr);

    String getSource(String ipAddr);
}
