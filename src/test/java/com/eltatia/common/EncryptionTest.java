/*
 * Checks that Encryption turns a password into different cipher text on each call and gives it
 * back only under the key it was encrypted with.
 */
package com.eltatia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void encryptedPasswordComesBackOnlyWithTheSameKey() {
        Encryption encryption = new Encryption();
        String plain = "pa55 wörd/with:symbols";

        String cipher = encryption.encrypt(MINAppConfiguration.kSalt, plain);

        assertNotEquals(plain, cipher);
        assertNotEquals(cipher, encryption.encrypt(MINAppConfiguration.kSalt, plain));
        // A fresh instance decrypts it, so decryption needs only the key and the cipher text.
        assertEquals(plain, new Encryption().decrypt(MINAppConfiguration.kSalt, cipher));
        assertNotEquals(plain, encryption.decrypt("another key", cipher));
    }
}
