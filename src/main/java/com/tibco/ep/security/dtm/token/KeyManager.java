package com.tibco.ep.security.dtm.token;

import com.kabira.internal.Pinned;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.discovery.Browse;
import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IBrowseMonitor;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides singleton per node for key management. It is
 * annotated for the DTM.
 *
 */
@Managed
@Key(name = "ByName", fields = "keyManagerName")
public class KeyManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyManager.class);

    private final String keyManagerName;

    public KeyManager(@KeyField(fieldName = "keyManagerName") String name) {
        keyManagerName = name;
    }

    /**
     * Each node gets its own managed instance, keyed by the node name system property. The first
     * call creates it, and later calls return the same one under the given lock.
     */
    public static KeyManager getKeyManager(LockMode lockMode) {
        com.kabira.platform.KeyManager<KeyManager> km = new com.kabira.platform.KeyManager<>();
        KeyQuery<KeyManager> kq = km.createKeyQuery(KeyManager.class, "ByName");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("keyManagerName",
            System.getProperty("com.kabira.platform.node.name"));
        kq.defineQuery(keyFields);
        return kq.getOrCreateSingleResult(lockMode, null);
    }

    /**
     * The first rotation runs immediately on the timer thread, then repeats every token expiration
     * period. A failed discovery browse is only logged, so rotation continues but only locally
     * cached keys are known.
     */
    public void initiate() {
        // Start the key rotation and the lookup of the public keys
        // published by the other nodes in the cluster.
        KeyInfo.KEY_ROTATION_TIMER.schedule(
                new KeyRotation(),
                0,
                TokenUtils.TOKEN_EXPIRATION_MILLISECONDS);
        try {
            startRemotePublicKeyLookUp();
        } catch (TokenException e) {
            LOGGER.warn(e.getMessage());
        }
    }

    public void cleanup() {
        // A java.util.Timer cannot schedule tasks after cancel, and this timer is static. After
        // cleanup, initiate cannot restart rotation in the same JVM.
        KeyInfo.KEY_ROTATION_TIMER.cancel();
        stopRemotePublicKeyLookUp();
    }

    /**
     * Generate the public and private key pairs.
     * @pinned
     */
    @Pinned
    void setKeyPair() {
        // The public key is cached before the private key is replaced, so once tokens are signed
        // with the new key, its public half is already available for local verification.
        // Publishing to discovery comes last.
        KeyPair keyPair = createKeyPair();

        long creationTime = System.currentTimeMillis();
        // Add the public key to the cache.
        PublicKey publicKey =
                new PublicKey(
                        TokenUtils.NODE_NAME,
                        creationTime,
                        keyPair.getPublic().getEncoded());
        // If this node already has cached keys, the new key becomes current and the prior
        // unexpired key moves to the previous slot.
        KeyInfo.addPublicKey(publicKey);

        // Keep the private key in the static key holder.
        KeyInfo.privateKey = keyPair.getPrivate();

        // Publish the public key in node discovery
        // so the public key is visible
        updatePublicKeyInNodeDiscoveryService(creationTime, keyPair.getPublic().getEncoded());
    }

    private KeyPair createKeyPair() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(TokenUtils.RSA_ALGORITHM);
            // 2048-bit RSA matches the RS256 signing and the RSA key factory that PublicKey uses
            // to parse keys.
            keyPairGenerator.initialize(TokenUtils.KEY_SIZE);
            return keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support RSA key pair generation, so this path is not
            // expected.
            throw new IllegalStateException("should not reach here", e);
        }
    }

    void updatePublicKeyInNodeDiscoveryService(
            long creationTime,
            byte[] publicKey) {
        // The format is creationTime, a colon, then the Base64 key bytes. PublicKey's parsing
        // constructor splits this string at the first colon.
        String encodedPublicKey =
                creationTime + ":" + Base64.getEncoder().encodeToString(publicKey);
        try {
            Publish publish = new Publish();
            publish.setProperty(
                    TokenUtils.NODE_NAME,
                    "Public Key",
                    encodedPublicKey);
        } catch (DiscoveryException e) {
            // A publish failure is only logged. Remote nodes then keep whatever key they last
            // received for this node.
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * This method  must be invoked from within the context of a transaction.
     *
     * @return the private key from the key manager.
     * @pinned
     */
    @Pinned
    PrivateKey getPrivateKey() {
        // Wraps the key stored by the last rotation. Before the first rotation the static field is
        // still null.
        return new PrivateKey(KeyInfo.privateKey);
    }

    /**
     * Get the public keys for the given node
     * @param nodeName - node for which to get public keys
     * @return - public keys for the node, or empty if none are known
     */
    
    public Optional<NodePublicKeys> getNodePublicKeys(String nodeName) {
        // With assertions enabled, this may only be called from the System::administration engine.
        assert (System.getProperty("com.kabira.platform.engine.name").equals("System::administration")) : System.getProperty("com.kabira.platform.engine.name");
        return KeyInfo.getNodePublicKeys(nodeName);
    }

    /**
     * Get the current public key of the given node.
     * This method must be invoked from within the context of
     * a transaction.
     *
     * @param nodeName - node whose public key information is requested.
     * @return - the current public key for the given node, or null if none.
     */
    @Pinned
    PublicKey getNodeCurrentPublicKey(String nodeName) {
        Optional<NodePublicKeys> nodePublicKeys = KeyInfo.getNodePublicKeys(nodeName);
        // Returns null rather than an empty result when the node is unknown.
        return nodePublicKeys.map(NodePublicKeys::getCurrentPublicKey).orElse(null);
    }

    /**
     * Get the previous key, if any, opposite the current key.
     * This method must be invoked from within the context of
     * a transaction.
     *
     * @param nodeName - node whose public key information is requested.
     * @return - the previous public key for the given node, or null if none.
     */
    @Pinned
    PublicKey getNodePreviousPublicKey(String nodeName) {
        Optional<NodePublicKeys> nodePublicKeys = KeyInfo.getNodePublicKeys(nodeName);
        if (nodePublicKeys.isPresent() && nodePublicKeys.get().getPreviousPublicKey().isPresent()) {
            return nodePublicKeys.get().getPreviousPublicKey().get();
        }
        return null;
    }

    /**
     * This method must be invoked from within the context of a transaction.
     *
     * @param publicKey the public key for a given node,
     */
    @Pinned
    void savePublicKey(PublicKey publicKey) {
        KeyInfo.addPublicKey(publicKey);
    }

    /**
     * This method must be invoked from within the context of a transaction.
     * Removes this node's cached public keys and creates a new
     * public and private key pair.
     */
    @Pinned
    public void resetKeys() {
        // Dropping the cache entry first means the new key starts with no previous key. Tokens
        // signed with the discarded key then no longer verify here.
        LOGGER.debug("Resetting keys for {}", TokenUtils.NODE_NAME);
        // First remove the public keys for the node.
        KeyInfo.removeNodePublicKeys(TokenUtils.NODE_NAME);

        // Now set the public / private key pairs.
        setKeyPair();
    }

    /**
     * @param nodename - the nodename whose public
     *                   keys need to be removed
     * @pinned
     */
    @Pinned
    void removeNodePublicKeys(String nodename) {
        KeyInfo.removeNodePublicKeys(nodename);
    }

    @Override
    public String toString() {
        return String.format("KeyManager{keyManagerName='%s'}", keyManagerName);
    }

    // Adds a browse to the node's discovery service to discover remote
    // nodes so the public key exchange can take place.
    private void startRemotePublicKeyLookUp() throws TokenException {
        try {
            // Lookups time out after 1000 ms.
            Lookup lookup =
                    ContextFactory.createLookup(TimeUnit.SECONDS.toMillis(1));

            BrowserMonitor browseMonitor = new BrowserMonitor(TokenUtils.NODE_NAME);
            Map<String, String> filters = new HashMap<>();
            // Only node services in this node's cluster are browsed, and only their Public Key
            // property is watched.
            filters.put("type", "node");
            filters.put("name", TokenUtils.getClusterName(TokenUtils.NODE_NAME));
            List<String> watchedProperties = new ArrayList<>();
            watchedProperties.add("Public Key");
            // Kept in KeyInfo so cleanup can stop it.
            KeyInfo.browse = new Browse(lookup, browseMonitor);
            KeyInfo.browse.start(
                    Optional.of(filters),
                    Optional.of(watchedProperties));
        } catch (DiscoveryException e) {
            String message =
                    MessageFormat.format(DTMMessageBundle.TOKEN_PUBLIC_KEY_BROWSE_NOT_STARTED_ERROR, e.getMessage());
            throw new TokenException(message, e);
        }
        LOGGER.debug(TokenUtils.NODE_NAME + " startRemotePublicKeyLookUp");
    }

    private void stopRemotePublicKeyLookUp() {
        if (KeyInfo.browse != null) {
            KeyInfo.browse.stop();
        }
    }

    /**
     * State for monitoring service state.
     */
    private static class BrowserMonitor implements IBrowseMonitor {

        private final String name;

        BrowserMonitor(String name) {
            this.name = name;
        }

        @Override
        public void serviceAdded(IService service, Map<String, String> watchedProperties) {
            LOGGER.debug(name + " " + service.getName() + " serviceAdded");
            updateNodePublicKeyInPublicKeyCache(service.getName(), watchedProperties);
        }

        @Override
        public void serviceRemoved(IService service) {
            LOGGER.debug(name + " " + service.getName() + " serviceRemoved");
            // When a node leaves, both its current and previous keys are dropped.
            KeyInfo.removeNodePublicKeys(service.getName());
        }

        @Override
        public void serviceChanged(
                IService service,
                Map<String, String> newValues,
                Map<String, String> previousValues) {
            LOGGER.debug(name + " " + service.getName() + " serviceChanged");
            updateNodePublicKeyInPublicKeyCache(service.getName(), newValues);
        }

        @Override
        public void error(DiscoveryException cause) {
            LOGGER.error(cause.getMessage());
        }

        private void updateNodePublicKeyInPublicKeyCache(
                String servicename,
                Map<String, String> watchedProperties) {
            // Events without the Public Key property leave the cache unchanged. A key rejected by
            // the RSA key factory is logged, and the cached keys stay as they were.
            if (watchedProperties.containsKey("Public Key")) {
                try {
                    KeyInfo.addPublicKey(
                            new PublicKey(
                                    servicename,
                                    watchedProperties.get("Public Key")));
                } catch (TokenException e) {
                    LOGGER.error(e.getMessage());
                }
            }
        }
    }

    /*
     * A static data holder for the node's key state.
     */
    static final class KeyInfo {

        /**
         * Static, so this state lives in the JVM heap rather than shared memory and is used by
         * every KeyManager call in this JVM. The field is volatile so a key set on the timer
         * thread is visible to other threads.
         */
        private static volatile java.security.PrivateKey privateKey;
        private static final ConcurrentMap<String, NodePublicKeys> NODE_PUBLIC_KEY_CACHE =
                new ConcurrentHashMap<>();
        private static Browse browse;
        // Key rotation timer
        private static final Timer KEY_ROTATION_TIMER = new Timer();

        /**
         * Discovery service names and TokenUtils.NODE_NAME both key this map, so they must name a
         * node the same way.
         */
        static void addPublicKey(PublicKey publicKey) {
            String nodename = publicKey.getNodename();
            // compute holds the node's entry, so a removal or another add for it waits.
            NODE_PUBLIC_KEY_CACHE.compute(nodename, (name, nodePublicKeys) -> {
                if (nodePublicKeys == null) return new NodePublicKeys(publicKey);
                nodePublicKeys.setCurrentPublicKey(publicKey);
                return nodePublicKeys;
            });
        }

        static void removeNodePublicKeys(String nodeName) {
            NODE_PUBLIC_KEY_CACHE.remove(nodeName);
        }

        static Optional<NodePublicKeys> getNodePublicKeys(String nodeName) {
            return Optional.ofNullable(NODE_PUBLIC_KEY_CACHE.get(nodeName));
        }
    }
}
