package com.tibco.ep.security.dtm.token;

import java.util.Optional;

/**
 * Class for holding a node's active public keys — i.e. the
 * current public key and possibly the previous public key
 * while it has not yet expired.
 */
public final class NodePublicKeys {

    private PublicKey currentPublicKey;
    private Optional<PublicKey> previousPublicKey;

    NodePublicKeys(PublicKey publicKey) {
        this.currentPublicKey = publicKey;
        this.previousPublicKey = Optional.empty();
    }

    void setCurrentPublicKey(PublicKey newPublicKey) {
        // Republishing an identical key (same node, creation time and bytes) changes nothing.
        // Repeated discovery events therefore do not push out the previous key.
        if (!this.currentPublicKey.equals(newPublicKey)) {
            // An expired current key is dropped rather than kept as previous, so at most two keys
            // are ever held.
            if (currentPublicKey.isExpired()) {
                this.previousPublicKey = Optional.empty();
            } else {
                this.previousPublicKey = Optional.of(this.currentPublicKey);
            }
            this.currentPublicKey = newPublicKey;
        }
    }

    public PublicKey getCurrentPublicKey() {
        return this.currentPublicKey;
    }

    public Optional<PublicKey> getPreviousPublicKey() {
        return this.previousPublicKey;
    }

    @Override
    public String toString() {
        return "NodePublicKeys{" +
                "currentPublicKey=" + currentPublicKey +
                ", previousPublicKey=" + (previousPublicKey.isPresent() ? previousPublicKey.get() : "<empty>") +
                '}';
    }

}
