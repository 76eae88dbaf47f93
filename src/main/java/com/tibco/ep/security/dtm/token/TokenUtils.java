package com.tibco.ep.security.dtm.token;

import java.util.concurrent.TimeUnit;

/**
 * Utility class for token creation and validation.
 */
class TokenUtils
{
	/**
	 * Null when the property is unset.
	 */
	static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

	static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

	// algorithm for signature
	static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	// algorithm to be used for key pair generation
	static final String RSA_ALGORITHM = "RSA";

	// default key size
	static final int KEY_SIZE = 2048;

	// default token expiration milliseconds
	static final long TOKEN_EXPIRATION_MILLISECONDS = TimeUnit.MINUTES.toMillis(10);

	// default key rotation period milliseconds
	static final long KEY_ROTATION_INTERVAL_MILLISECONDS = TimeUnit.MINUTES.toMillis(60);

	// token ID separator
	static final String TOKEN_ID_SEPARATOR = ":";

	/**
	 * Returns the text after the last dot, e.g. "svc.eu.cluster1" gives "cluster1".
	 */
	static String getClusterName(String servicename)
	{
		int lastDotIndex = servicename.lastIndexOf(".");
		// Needs a dot that is neither first nor last, so both parts are non-empty. Checked only
		// with assertions enabled.
		assert lastDotIndex > 0 : servicename;
		assert lastDotIndex < servicename.length() - 1 : servicename;
		return servicename.substring(lastDotIndex + 1);
	}
}
