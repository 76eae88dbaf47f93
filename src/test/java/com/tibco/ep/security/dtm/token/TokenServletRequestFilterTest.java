/*
 * Checks that TokenServletRequestFilter lets code inside the filter chain read the user of the
 * request being filtered, with two requests passing in turn through one filter on the same thread.
 */
package com.tibco.ep.security.dtm.token;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class TokenServletRequestFilterTest
{
    private static HttpServletRequest request(Principal principal)
    {
        // The proxy answers getUserPrincipal with the given principal and every other method with
        // null, so a call from the filter to a method returning a primitive would fail with a
        // NullPointerException on unboxing.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> method.getName().equals("getUserPrincipal") ? principal : null);
    }

    @Test
    void eachRequestOnAThreadReadsItsOwnUser() throws Exception
    {
        List<String> users = new ArrayList<>();
        FilterChain chain = (request, response) -> users.add(TokenServletRequestFilter.getAuthenticatedUser());
        TokenServletRequestFilter filter = new TokenServletRequestFilter();
        filter.doFilter(request(() -> "alice"), null, chain);
        // A request without a principal must read as "Anonymous", and on the same thread as the
        // first, so "alice" must not carry over to it.
        filter.doFilter(request(null), null, chain);
        assertEquals(List.of("alice", "Anonymous"), users);
    }
}
