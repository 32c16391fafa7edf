package com.huawei.hadoop.security.crypter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's CrypterUtil, which no registry serves. It decrypts what
 * "openssl enc -aes-256-cbc -pbkdf2 -a -A -pass env:CRYPTER_KEY" writes, with the passphrase from
 * the environment variable CRYPTER_KEY.
 */
public class CrypterUtil {
    private static final byte[] MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);

    /**
     * decrypt
     *
     * @param encrypted String base64 of "Salted__", an 8-byte salt and the cipher text
     * @return the plain text
     * @throws Exception when CRYPTER_KEY is missing or the text does not decrypt
     */
    public static String decrypt(String encrypted) throws Exception {
        String passphrase = System.getenv("CRYPTER_KEY");
        if (passphrase == null) {
            throw new IllegalStateException("CRYPTER_KEY is not set.");
        }
        byte[] data = Base64.getDecoder().decode(encrypted);
        if (data.length < 16 || !Arrays.equals(Arrays.copyOf(data, 8), MAGIC)) {
            throw new IllegalArgumentException("The text is not salted.");
        }
        byte[] salt = Arrays.copyOfRange(data, 8, 16);
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, 10000, 48 * 8);
        byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"),
                new IvParameterSpec(keyAndIv, 32, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
