/*
 * Encrypts Serializable values into SealedObjects with an AES key derived from the app id, and
 * converts objects to and from one-line Base64 text; a SealedObject is itself Serializable, so it
 * can go through serialize. The key is built on first use and shared by every later call. encrypt
 * and serialize throw RuntimeException on failure, while decrypt and deserialize return null.
 */
package com.eldato.android;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals values with the app's AES key and turns sealed objects into Base64 text for the
 * preferences. A value that cannot be read back (other key, damaged text) gives null.
 */
public class ObjectCipher {

    private static final String ALGORITHM = "AES";

    private static SecretKeySpec key;

    /**
     * 128-bit key taken from the SHA-256 digest of the app id.
     */
    private static synchronized SecretKeySpec getKey() throws Exception {
        // The key is cached after the first call, so a later change of the app id is not picked
        // up.
        if (key == null) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(FlavorProvider.getInstance().getAppConfig().getAppId().getBytes("UTF-8"));
            // The first 16 bytes of the 32-byte SHA-256 digest make the 128-bit key.
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), ALGORITHM);
        }
        return key;
    }

    public static SealedObject encrypt(Serializable value) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            // The value is serialized and encrypted here, so a failure at this point is wrapped
            // below.
            return new SealedObject(value, cipher);
        } catch (Exception e) {
            throw new RuntimeException("Unable to encrypt the value", e);
        }
    }

    public static Object decrypt(SealedObject sealed) {
        if (sealed == null) {
            return null;
        }
        try {
            // A wrong key, damaged data or an unknown class all give null, the same result as a
            // null argument.
            return sealed.getObject(getKey());
        } catch (Exception e) {
            return null;
        }
    }

    public static String serialize(Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the text on one line; deserialize decodes with the same flag.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("Unable to serialize the value", e);
        }
    }

    public static Object deserialize(String text) {
        try {
            // Text that is not valid Base64 makes decode throw, which the catch turns into null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
