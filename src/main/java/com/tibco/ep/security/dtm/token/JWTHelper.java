package com.tibco.ep.security.dtm.token;

import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Utility class for creating the JWT tokens.
 */
class JWTHelper {

    private final DTMCustomValidator validator;
    private final int tokenExpirationSeconds;

    static final String ISSUER_CLAIM_DESCRIPTION = "Issuer";
    static final String SUBJECT_CLAIM_DESCRIPTION = "Subject";
    static final String TOKEN_ID_CLAIM_DESCRIPTION = "JWT ID";

    /**
     * The expiration argument is treated as milliseconds and truncated to whole seconds, e.g.
     * 3600000 becomes 3600. The validator fixes the accepted audiences from the node name.
     */
    JWTHelper(final String nodeName, final long tokenExpirationMilliSeconds) {
        validator = new DTMCustomValidator(nodeName);
        this.tokenExpirationSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(tokenExpirationMilliSeconds);
    }

    /**
     * Create the JWT token by signing the claims with the given private key.
     * @param jwtClaims - JWT token claims
     * @param privateKey - private key to use for signing
     * @return - encoded string for the token
     * @throws TokenException
     */
    String createToken(final String jwtClaims, final java.security.PrivateKey privateKey) throws TokenException {
        JsonWebSignature jws = new JsonWebSignature();
        // The JWT is signed using the sender's private key. Only recipients who have the associated public key
        // will be able to verify the message integrity.
        jws.setPayload(jwtClaims);
        jws.setKey(privateKey);
        // RS256 needs an RSA private key. verifyToken accepts only this algorithm, so the two must
        // change together.
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);

        try {
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            String message = MessageFormat.format(DTMMessageBundle.TOKEN_CREATION_ERROR, e.getMessage());
            throw new TokenException(message, e);
        }
    }

    /**
     * Decode the given token to retrieve the claims. Token is not verified
     * @param token - encoded token string
     * @return JwtClaims from the token
     * @throws TokenException
     */
    JwtClaims decodeToken(String token) throws TokenException {
        // Signature checks are skipped, but time limits, audience, required claims and the custom
        // validator still apply. An expired token or one for another node still fails.
        try {
            JwtConsumerBuilder jwtConsumerBuilder = getPartiallyConfiguredConsumerBuilder();
            jwtConsumerBuilder.setDisableRequireSignature();
            jwtConsumerBuilder.setSkipSignatureVerification();
            JwtConsumer jwtConsumer = jwtConsumerBuilder.build();
            return jwtConsumer.processToClaims(token);
        } catch (InvalidJwtException e) {
            // The subject in the message is read without validation and may be empty.
            String message = MessageFormat.format(DTMMessageBundle.TOKEN_VERIFICATION_FOR_USER_ERROR,
                    getSubjectFromToken(token), e.getMessage());
            throw new TokenException(message, e);
        }
    }

    /**
     * Verify the given token with the corresponding public key,
     * returning claims in the token if verified against the public key
     * @param token - encoded token string
     * @param publicKey - public key to use to verify the token
     * @return JwtClaims from the token
     * @throws InvalidJwtException
     */
    JwtClaims verifyToken(String token, java.security.PublicKey publicKey) throws InvalidJwtException {
        JwtConsumerBuilder jwtConsumerBuilder = getPartiallyConfiguredConsumerBuilder();
        jwtConsumerBuilder.setVerificationKey(publicKey);
        // Whitelisting RS256 rejects a token whose header names any other algorithm, so the header
        // cannot choose how the key is used.
        jwtConsumerBuilder.setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST,
                AlgorithmIdentifiers.RSA_USING_SHA256);

        JwtConsumer jwtConsumer = jwtConsumerBuilder.build();
        return jwtConsumer.processToClaims(token);
    }

    /**
     * The maximum validity is truncated to whole minutes. With 90 seconds, 180 seconds allows 3
     * minutes, and with 3600 seconds it allows 120 minutes.
     */
    private JwtConsumerBuilder getPartiallyConfiguredConsumerBuilder() {
        return new JwtConsumerBuilder()
                // Allow an IssuedAt claim up to the expiration time in the future and twice the
                // expiration time in the past, and a validity of at most twice the expiration time
                .setIssuedAtRestrictions(tokenExpirationSeconds, tokenExpirationSeconds * 2)
                .setMaxFutureValidityInMinutes((int) TimeUnit.SECONDS.toMinutes(tokenExpirationSeconds * 2))
                // Require the standard claims
                .setRequireSubject()
                .setRequireIssuedAt()
                .setRequireExpirationTime()
                .setRequireJwtId()
                // Verify the 'audience' of the token against all of the nodename segments
                .setExpectedAudience(validator.getAllowedAudienceList())
                // Register a validator that verifies specific details of the claims
                .registerValidator(validator);
    }

    /**
     * Extract the (unverified) subject claimed by the given token. Used
     * for error messaging only.
     * @param token - encoded token string
     * @return - token claimed subject or the empty string
     */
    String getSubjectFromToken(String token) {
        String user = "";
        try {
            // No validators or signature checks run, so any parseable token yields its claimed
            // subject. Parse failures leave the empty string, and this method never throws them.
            JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setSkipAllValidators()
                .setDisableRequireSignature()
                .setSkipSignatureVerification()
                .build();
            JwtClaims claims = jwtConsumer.processToClaims(token);
            if (claims.hasClaim("sub")) {
                user = claims.getSubject();
            }
        } catch (InvalidJwtException | MalformedClaimException ignored) {
        }
        return user;
    }

}
