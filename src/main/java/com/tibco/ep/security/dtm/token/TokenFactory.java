package com.tibco.ep.security.dtm.token;

import com.kabira.platform.Transaction;
import com.tibco.ep.security.token.IToken;

/**
 * A helper class for generating tokens for users.
 * The factory requires a TibCo EP transaction to be active.
 */
public final class TokenFactory
{
	/**
	 * Sent as the audience claim of every token this factory creates.
	 */
	private final String audience;

	/**
	 * Constructor.
	 * @param serviceName Service name
	 */
	public TokenFactory(String serviceName)
	{
		audience = serviceName;
	}

	/**
	 * Create DTM token for a user using username. This method requires an active TibCo EP transaction.
	 * @param username the username whose token we want to create
	 * @return a newly created IToken if request is processed successful
	 * @throws TokenException if the token creation fails
	 */
	public IToken createToken(String username) throws TokenException
	{
		// Checked only when assertions are enabled.
		assert Transaction.isActive();

		// A new TokenManager per call, so the node name property and the default lifetime are read
		// on each call.
		return new JWTToken(new TokenManager().createToken(username, audience));
	}
}
