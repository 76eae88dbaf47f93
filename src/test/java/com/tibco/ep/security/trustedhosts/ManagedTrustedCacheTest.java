/*
 * Puts hosts into ManagedTrustedCache through the TrustedCache interface, both outside and inside
 * InTransaction.run, then checks isTrusted, getSource and toMap, overwriting a source and
 * clearing.
 */
package com.tibco.ep.security.trustedhosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.dtm.InTransaction;
import com.tibco.ep.security.dtm.trustedhosts.ManagedTrustedCache;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ManagedTrustedCacheTest
{
    @Test
    void trustedHostsArePutAnsweredAndCleared() throws Exception
    {
        TrustedCache cache = new ManagedTrustedCache();
        cache.put("127.0.0.1", "configuration");
        // Putting the same host and source twice must leave one entry, as the toMap check below
        // shows.
        cache.put("127.0.0.1", "configuration");
        // The lambda has to return a value for run, hence the return of null.
        InTransaction.run(() -> {
            cache.put("::1", "discovery");
            return null;
        });
        assertTrue(cache.isTrusted("127.0.0.1"));
        assertFalse(cache.isTrusted("127.0.0.2"));
        assertEquals("discovery", InTransaction.run(() -> cache.getSource("::1")));
        // An unknown host gives a null source rather than an exception.
        assertNull(cache.getSource("127.0.0.2"));
        assertEquals(Map.of("127.0.0.1", "configuration", "::1", "discovery"), cache.toMap());
        // A put for a host already held replaces its source ("discovery" becomes "configuration").
        cache.put("::1", "configuration");
        assertEquals(Map.of("127.0.0.1", "configuration", "::1", "configuration"), cache.toMap());

        cache.clear();
        assertEquals(Map.of(), cache.toMap());
        assertFalse(cache.isTrusted("127.0.0.1"));
    }
}
