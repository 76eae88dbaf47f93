package com.tibco.ep.security.dtm.token;

import com.kabira.platform.LockMode;
import com.kabira.platform.ResourceUnavailableException;
import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that manages token creation and verification.
 */
public final class TokenManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TokenManager.class);

	static final String TEST_METHOD_WITH_SYSTEM_TOKEN_MANAGER_ERROR
	    = "%s cannot be used with the node's TokenManager";
	/**
	 * Static so token ids stay distinct across all TokenManager instances in this JVM.
	 * incrementAndGet wraps to negative after Integer.MAX_VALUE.
	 */
	private static final AtomicInteger m_requestCounter = new AtomicInteger(0);

	private final String nodeName;
	private final long tokenExpirationMilliSeconds;
	private final JWTHelper jwtHelper;

	/**
	 * Creates a token manager using default values for node name and token expiration time.
	 * This class must be used within an open transaction.  It reads and uses the cached keys.
	 */
	public TokenManager()
	{
		// Node name
		nodeName = System.getProperty("com.kabira.platform.node.name");

		// Token expiration
		tokenExpirationMilliSeconds = TokenUtils.TOKEN_EXPIRATION_MILLISECONDS;
		// If the node name property is unset, nodeName is null and createToken(subject, audience)
		// fails its issuer assertion.
		jwtHelper = new JWTHelper(nodeName, tokenExpirationMilliSeconds);
	}

	/**
	 * Creates a token manager with given value for node name and token expiration time.
	 * This constructor is only be used for testing. This class must be used within an open transaction.
	 */
	TokenManager(String nodeName, long tokenExpirationMilliSeconds) {
		// Checked only with assertions enabled. It stops custom node names and lifetimes inside
		// the System::administration engine.
		assert(!(TokenUtils.ENGINE_NAME.equals("System::administration"))) :
			String.format(TokenManager.TEST_METHOD_WITH_SYSTEM_TOKEN_MANAGER_ERROR, "Constructor");
		this.nodeName = nodeName;
		this.tokenExpirationMilliSeconds = tokenExpirationMilliSeconds;
		jwtHelper = new JWTHelper(nodeName, tokenExpirationMilliSeconds);
	}

	/**
	 *
	 * @return a uniquely generated token ID
	 */
	private String generateTokenId() {
		// Yields node:millis:counter, e.g. "A:1000:7". The counter keeps two ids created in the
		// same millisecond apart.
		return nodeName + TokenUtils.TOKEN_ID_SEPARATOR + System.currentTimeMillis()
			+ TokenUtils.TOKEN_ID_SEPARATOR + m_requestCounter.incrementAndGet();
	}

	/**
	 * Create DTM token for a user using a token manager.
	 * This method used within the active transaction lifecycle.
	 *
	 * @param subject DTM username
	 * @param audience Token target Service name
	 *
	 * @return A token
	 * @throws TokenException if JWT token creation failed
	 */
	String createToken(String subject, String audience) throws TokenException
	{
		// This node is the issuer, so verifiers look up its key under this node name.
		return createToken(nodeName, subject, audience);
	}

	/**
	 * Create DTM token for a user using a token manager.
	 * This method used within the active transaction lifecycle.
	 *
	 * @param issuer DTM nodename
	 * @param subject DTM username
	 * @param audience Token target Service name
	 *
	 * @return A token
	 * @throws TokenException if JWT token creation failed
	 */
	String createToken(String issuer, String subject, String audience) throws TokenException
	{
		// The assertion messages print toString() to show which manager failed.
		assert (issuer != null) : this;
		assert (subject != null) : this;
		assert (audience != null) : this;
		LOGGER.debug("Creating token for user {}", subject);

		JwtClaims jwtClaims = new JwtClaims();

		// Set claims in the payload.
		jwtClaims.setIssuer(issuer);
		jwtClaims.setSubject(subject);
		jwtClaims.setAudience(audience);
		jwtClaims.setJwtId(generateTokenId());
		// The clock is read twice, so iat and exp may differ slightly from the exact lifetime.
		// NumericDate keeps whole seconds, so with the 600,000 ms default exp is about iat plus
		// 600.
		jwtClaims.setIssuedAt(NumericDate.fromMilliseconds(System.currentTimeMillis()));
		jwtClaims.setExpirationTime(NumericDate
		    .fromMilliseconds(System.currentTimeMillis() + tokenExpirationMilliSeconds));

		// Signed with this node's private key, read under a read lock, which needs the open
		// transaction.
		return jwtHelper.createToken(jwtClaims.toJson(),
		    KeyManager.getKeyManager(LockMode.READLOCK).getPrivateKey().getPrivateKey());
	}

	/**
	 * Verify DTM token and retrieve associated username.
	 * This method used within the active transaction lifecycle.
	 *
	 * @param token String
	 * @return username Token subject
	 * @throws TokenException if fails to decode the JWT token
	 */
	public String verifyToken(String token) throws TokenException
	{
		try
		{
			// MalformedClaimException becomes an unchecked IllegalStateException rather than a
			// TokenException, so callers do not catch it as a token failure.
			return verify(token).getSubject();
		}
		catch(MalformedClaimException e)
		{
			// the claims were already extracted from the decoded token,
			// decodeToken would throw the exception first
			throw new IllegalStateException("should not happen, " + e.getMessage());
		}
	}

	/**
	 * Verify DTM token and retrieve associated JWT claims.
	 * This method used within the active transaction lifecycle.
	 *
	 * @param token String
	 * @return JwtClaims
	 * @throws TokenException if fails to decode the JWT token or if no public key is found to verify
	 */
	JwtClaims verify(String token) throws TokenException
	{
		try
		{
			// These claims only choose the issuer's key and fill the error message. What is
			// returned always comes from verifyTokenByPublicKey.
			JwtClaims jwtClaims = jwtHelper.decodeToken(token);
			String subject = jwtClaims.getSubject();
			String issuer = jwtClaims.getIssuer();

			// Can we verify the token only with cached public keys?
			Optional<JwtClaims> verifiedTokenData = verifyTokenByCachedPublicKey(token, issuer);
			// Cached keys are tried first, so the usual case needs neither a discovery lookup nor
			// a write lock.
			if(verifiedTokenData.isPresent())
			{
				return verifiedTokenData.get();
			}

			// if verify failed, then looking for token issuer's public key from service discovery
			verifiedTokenData = verifyTokenByLookupPublicKey(token, subject, issuer);
			if(!verifiedTokenData.isPresent())
			{
				// Reached when the cached keys failed and discovery found no node or no usable
				// key.
				throw new TokenException(
				    MessageFormat.format(DTMMessageBundle.TOKEN_PUBLIC_KEY_NOT_FOUND_ERROR, subject, issuer));
			}
			return verifiedTokenData.get();
		}
		catch(MalformedClaimException e)
		{
			// the claims were already extracted from the decoded token,
			// decodeToken would throw the exception first
			throw new IllegalStateException("should not happen, " + e.getMessage());
		}
	}

	/**
	 * Verify DTM token and associated claims.
	 * This method used within the active transaction lifecycle.
	 * The token is verified with the issuer's current cached public key and,
	 * failing that, with the issuer's previous cached public key.
	 *
	 * @param token String
	 * @param issuer String
	 * @return JwtClaims can be empty if not able to decode using the cached public keys.
	 */
	private Optional<JwtClaims> verifyTokenByCachedPublicKey(String token, String issuer)
	{
		KeyManager keyManager = KeyManager.getKeyManager(LockMode.READLOCK);

		PublicKey publicKey = keyManager.getNodeCurrentPublicKey(issuer);
		// With no current key the previous key is not tried either, and discovery handles that
		// issuer.
		if(publicKey != null)
		{
			Optional<JwtClaims> jwtClaims = verifyTokenByPublicKey(token, publicKey.getPublicKey());

			if(jwtClaims.isPresent())
			{
				return jwtClaims;
			}

			// The previous key lets tokens signed before the last key rotation still verify.
			publicKey = keyManager.getNodePreviousPublicKey(issuer);
			if(publicKey != null)
			{
				// The result of this last attempt is final, whether empty or not.
				return verifyTokenByPublicKey(token, publicKey.getPublicKey());
			}
		}

		return Optional.empty();
	}

	/**
	 * Verify DTM token and associated claims. This method would look for lookup object from service discovery
	 * then upon found use the published public key attribute, save the public key and then
	 * retry another token decode attempt, returning empty when not successful.
	 * This method used within the active transaction lifecycle.
	 * @param token String
	 * @param subject Token subject
	 * @param issuer Token issuer Node Name
	 * @return JwtClaims can be empty if not able to decode using retrieve public key from service discovery.
	 * @throws TokenException on error querying lookup
	 **/
	Optional<JwtClaims> verifyTokenByLookupPublicKey(String token, String subject, String issuer) throws TokenException
	{
		try
		{
			Lookup lookup = ContextFactory.createLookup();
			HashMap<String, String> filters = new HashMap<>();
			// Matches the node whose name equals the token issuer.
			filters.put("name", issuer);
			filters.put("type", "node");

			Optional<IService> lookupResult = lookup.discoverService(Optional.of(filters));
			if(!lookupResult.isPresent())
			{
				// Empty means no such node was discovered. verify turns this into a
				// TokenException.
				return Optional.empty();
			}

			// Update public key of the token issuer, and try it again in this case
			IService nodeService = lookupResult.get();
			Optional<String> publicKeyProperty = nodeService.getProperty("Public Key");
			if(publicKeyProperty.isPresent())
			{
				PublicKey publicKeyFromServiceDiscovery = new PublicKey(issuer, publicKeyProperty.get());

				// The key is saved before the signature check, so it stays stored even if it fails
				// to verify this token.
				KeyManager.getKeyManager(LockMode.WRITELOCK).savePublicKey(publicKeyFromServiceDiscovery);
				return verifyTokenByPublicKey(token, publicKeyFromServiceDiscovery.getPublicKey());
			}
			else
			{
				// Unable to find node service's public key
				return Optional.empty();
			}
		}
		catch(ResourceUnavailableException | DiscoveryException e)
		{
			// Discovery or lock failures become a TokenException carrying the cause. Unlike an
			// empty result, they are also logged.
			LOGGER.info("Unable to retrieve public key for {}", issuer, e);
			throw new TokenException(
			    MessageFormat.format(DTMMessageBundle.TOKEN_PUBLIC_KEY_NOT_FOUND_ERROR, subject, issuer), e);
		}
	}

	private Optional<JwtClaims> verifyTokenByPublicKey(String token, java.security.PublicKey publicKey)
	{
		try
		{
			// Any rejection of the token by this key gives empty, so the caller can try the next
			// key.
			return Optional.of(jwtHelper.verifyToken(token, publicKey));
		}
		catch(InvalidJwtException e)
		{
			LOGGER.info("verify token with publicKey {} fail: {}", publicKey, e.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * @return a string containing node name and token life span
	 */
	@Override
	public String toString()
	{
		// Used as the message of the createToken assertions.
		return "TokenManager{" + "nodeName='" + nodeName + ", tokenExpirationMilliSeconds="
		    + tokenExpirationMilliSeconds + '}';
	}
}
