package com.tibco.ep.security.dtm.token;

import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class invokes rotation of the KeyPair used in token creation and
 * verification. It is designed to work with the @Managed {@link KeyManager}
 */
class KeyRotation extends TimerTask
{
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(TokenManager.class);

    /**
     * Each rotation runs in its own transaction and write-locks the node's KeyManager, so key
     * updates made through it are serialized.
     */
    @Override
    public void run() {
        DEBUG_LOGGER.debug("Rotating keys");
        new Transaction("update keyPair") {
            @Override
            protected void run() {
                KeyManager.getKeyManager(LockMode.WRITELOCK).setKeyPair();
            }
        }.execute();
    }
}
