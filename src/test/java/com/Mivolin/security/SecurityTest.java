package com.Mivolin.security;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The app holds one Security (DataFacade.security) for the gate, the server and the disconnect
 * threads: packets encrypted on several threads at once, each with its own session key, decrypt
 * back to what was sent.
 */
public class SecurityTest {

    @Test
    public void packetsEncryptedOnSeveralThreadsAtOnceDecryptBack() throws Exception {
        Security security = new Security(null, false);  // the ciphers need no context
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> done = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            Random random = new Random(t);
            byte[] keyBytes = new byte[16];
            random.nextBytes(keyBytes);
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            done.add(threads.submit(() -> {
                for (int i = 0; i < 3000; i++) {
                    byte[] packet = new byte[1 + random.nextInt(100)];
                    random.nextBytes(packet);
                    assertArrayEquals(packet, security.synch_decrypt(security.synch_encrypt(packet, key), key));
                }
                return null;
            }));
        }
        try {
            for (Future<?> f : done) {
                f.get();
            }
        } finally {
            threads.shutdown();
        }
    }
}
