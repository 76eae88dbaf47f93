/*
 * Tests token creation and verification on a node started once for the class. The tokens come from
 * this node's factory or are built by hand from claims and signed with this node's key, another
 * node's key, or a fresh key. It also covers key rotation and reset. Other nodes' keys are
 * published as discovery properties, and since they are picked up asynchronously, the tests poll
 * until they appear.
 */
package com.tibco.ep.security.dtm.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.LockMode;
import com.kabira.platform.component.Node;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.security.dtm.InTransaction;
import com.tibco.ep.security.token.IToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TokenManagerTest
{
    private static final String NODE = "A.cluster1";
    /**
     * Signs hand-made claims for this node with the standard token lifetime.
     */
    private static final JWTHelper HELPER = new JWTHelper(NODE, TokenUtils.TOKEN_EXPIRATION_MILLISECONDS);
    private static KeyManager keyManager;

    @BeforeAll
    static void startNode() throws Exception
    {
        Node.start(Node.configuration("stubs/node.properties"));
        keyManager = KeyManager.getKeyManager(LockMode.NOLOCK);
    }

    private static String verify(String token) throws Exception
    {
        // Verifies in a transaction of its own and returns the token's user name, or throws
        // TokenException.
        return InTransaction.run(() -> new TokenManager().verifyToken(token));
    }

    /**
     * Claims that pass every check: issuer, subject admin, audience this node, an id, issued now
     * and expiring in five minutes. Each refusal case below breaks one of them.
     */
    private static JwtClaims claims(String issuer)
    {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        claims.setSubject("admin");
        claims.setAudience(NODE);
        claims.setJwtId("token-id");
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(5);
        return claims;
    }

    /**
     * Publishes the key as its creation time, a colon and the Base64 of the encoded key, under the
     * Public Key property of that node.
     */
    private static KeyPair publishOtherNode(String nodeName, long creationTime) throws Exception
    {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        new Publish().setProperty(nodeName, "Public Key",
            creationTime + ":" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        return keyPair;
    }

    /**
     * Polls up to 100 times at 50 milliseconds, about five seconds, then asserts the condition.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void aCreatedTokenVerifiesToItsUser() throws Exception
    {
        IToken token = InTransaction.run(() -> new TokenFactory(NODE).createToken("admin"));
        assertEquals("admin", verify(token.externalize()));
        token.revoke();
        assertTrue(token.isRevoked());
    }

    @Test
    void tokensBreakingAClaimRuleOrSignedByAnotherKeyAreRefused() throws Exception
    {
        // This node's signing key, so the refused tokens below differ from a good one only in
        // their claims.
        java.security.PrivateKey nodeKey =
            InTransaction.run(() -> KeyManager.getKeyManager(LockMode.READLOCK).getPrivateKey().getPrivateKey());
        JwtClaims noIssuer = claims(NODE);
        noIssuer.unsetClaim("iss");
        JwtClaims emptySubject = claims(NODE);
        emptySubject.setSubject("");
        JwtClaims noTokenId = claims(NODE);
        noTokenId.unsetClaim("jti");
        JwtClaims otherNode = claims(NODE);
        otherNode.setAudience("A.cluster2");
        JwtClaims expired = claims(NODE);
        expired.setExpirationTimeMinutesInTheFuture(-1);
        for (JwtClaims claims : List.of(noIssuer, emptySubject, noTokenId, otherNode, expired))
        {
            String token = HELPER.createToken(claims.toJson(), nodeKey);
            assertThrows(TokenException.class, () -> verify(token), claims.toJson());
        }
        // An audience naming only the cluster is accepted, as well as the node name.
        JwtClaims cluster = claims(NODE);
        cluster.setAudience("cluster1");
        assertEquals("admin", verify(HELPER.createToken(cluster.toJson(), nodeKey)));

        // Valid claims signed with an unknown key are refused.
        String otherKey = HELPER.createToken(claims(NODE).toJson(),
            KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        assertThrows(TokenException.class, () -> verify(otherKey));
    }

    @Test
    void aTokenSignedBeforeARotationVerifiesWithThePreviousKeyUntilTheKeysAreReset() throws Exception
    {
        String token = InTransaction.run(() -> new TokenFactory(NODE).createToken("admin").externalize());
        InTransaction.run(() -> {
            // Rotates to a new key pair; the earlier token still verifies against the kept
            // previous key.
            KeyManager.getKeyManager(LockMode.WRITELOCK).setKeyPair();
            return null;
        });
        assertEquals("admin", verify(token));
        InTransaction.run(() -> {
            // A reset drops the previous key, so the token signed before the rotation is refused.
            KeyManager.getKeyManager(LockMode.WRITELOCK).resetKeys();
            return null;
        });
        assertThrows(TokenException.class, () -> verify(token));
    }

    @Test
    void anotherNodesKeyIsLearnedThroughTheBrowseKeptOverARotationAndForgottenWhenTheNodeGoes() throws Exception
    {
        // a key as old as a rotation period when the node rotates it
        long aRotationAgo = System.currentTimeMillis() - TokenUtils.TOKEN_EXPIRATION_MILLISECONDS;
        KeyPair before = publishOtherNode("B.cluster1", aRotationAgo);
        // Waits for the browse to learn the published key.
        await(() -> keyManager.getNodePublicKeys("B.cluster1").isPresent());
        String signedBefore = HELPER.createToken(claims("B.cluster1").toJson(), before.getPrivate());
        KeyPair other = publishOtherNode("B.cluster1", System.currentTimeMillis());
        // Waits until the newer key has replaced the current one, seen by a change in its creation
        // time.
        await(() -> keyManager.getNodePublicKeys("B.cluster1").get().getCurrentPublicKey().getCreationTime() != aRotationAgo);
        assertEquals("admin", verify(HELPER.createToken(claims("B.cluster1").toJson(), other.getPrivate())));
        // The token signed with the older key still verifies after the other node's rotation.
        assertEquals("admin", verify(signedBefore));

        // Removing the node's discovery record makes this node forget that node's keys.
        Files.delete(Path.of(System.getProperty("com.tibco.ep.dtm.discovery.directory"), "B.cluster1.service"));
        await(() -> keyManager.getNodePublicKeys("B.cluster1").isEmpty());
    }

    @Test
    void aKeyLookedUpInDiscoveryIsCachedUnderItsIssuer() throws Exception
    {
        // another cluster's node: the browse does not learn its key
        KeyPair other = publishOtherNode("C.cluster2", System.currentTimeMillis());
        PublicKey ownKey = keyManager.getNodePublicKeys(NODE).get().getCurrentPublicKey();

        // Verifying looks up the issuer's key in discovery.
        assertEquals("admin", verify(HELPER.createToken(claims("C.cluster2").toJson(), other.getPrivate())));
        assertTrue(keyManager.getNodePublicKeys("C.cluster2").isPresent());
        // Caching the other node's key does not replace this node's own current key object.
        assertSame(ownKey, keyManager.getNodePublicKeys(NODE).get().getCurrentPublicKey());
    }
}
