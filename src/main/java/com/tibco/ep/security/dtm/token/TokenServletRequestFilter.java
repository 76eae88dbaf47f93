package com.tibco.ep.security.dtm.token;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet filter to get the authenticated user.
 *
 * Simply copies the authenticated user from the http request into
 * a thread local variable which can be accessed with TokenServletRequestFilter.getAuthenticatedUser,
 * in the body of the servlet.
 *
 * The Filter should not be used to set headers or cookies in the response.
 */
public class TokenServletRequestFilter implements Filter
{
	private final static Logger LOGGER = LoggerFactory.getLogger(TokenServletRequestFilter.class);
	static final String ANONYMOUS_USERNAME = "Anonymous";

	/**
	 * Each request thread reads Anonymous until a principal is stored, and again after reset().
	 */
	private static final ThreadLocal<String> AUTHENTICATED_USER
	    = ThreadLocal.withInitial(() -> ANONYMOUS_USERNAME);

	/**
	 * Get the authenticated user for the current HTTP Request
	 *
	 * @return The username
	 */
	public static String getAuthenticatedUser()
	{
		assert AUTHENTICATED_USER.get() != null;
		// Returns the value doFilter stored on this thread, so it is meaningful only inside the
		// filter chain call.
		return AUTHENTICATED_USER.get();

	}

	/**
	 * Gets the authenticated user from the request and stores it in a thread local variable.
	 *
	 * @param servletRequest
	 * @param servletResponse
	 * @param filterChain
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
	    throws IOException, ServletException
	{
		// Non-HTTP requests fail here with a ClassCastException.
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		Principal principal = request.getUserPrincipal();

		// A request without a principal reads Anonymous, whatever the thread's previous request
		// stored.
		if (principal != null)
		{
			LOGGER.debug("TokenServletRequestFilter.doFilter username={}", principal.getName());
			AUTHENTICATED_USER.set(principal.getName());
		}
		else
		{
			reset();
		}

		// call the next filter in the chain.
		filterChain.doFilter(servletRequest, servletResponse);
	}

	/**
	 * Not required here.
	 */
	@Override
	public void destroy()
	{
		// Not required
	}

	/**
	 * Called by servlet container when the filter is put into service.
	 * @param filterConfig
	 */
	@Override
	public void init(FilterConfig filterConfig)
	{
		LOGGER.debug("TokenServletRequestFilter.init({})",
		    filterConfig == null ? "" : filterConfig.getFilterName());
	}

	/**
	 * Clears thread local variables.
	 */
	static void reset()
	{
		// The next get() returns Anonymous again through the initial value.
		AUTHENTICATED_USER.remove();
	}
}
