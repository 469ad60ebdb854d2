/*
 * A single, lazily created instance holds the loaded AndroidKeyStore, while the cipher methods are
 * static and take their keys as arguments. In the AES path a caller gets a key with
 * getOrCreateAesKey, calls encryptAesGcm, and must then read getIvBase64 before any other
 * encryption, because the IV is kept in one static field; decryptAesGcm needs that IV back. In the
 * RSA path getOrCreatePublicKey and encryptRsa wrap the text from generateRandomToken. Later,
 * getPrivateKey and decryptRsaToAesKey rebuild the AES key that encryptAesEcb and decryptAesEcb
 * use.
 */
package com.lantenex.android.britishgas.util;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps the sign-in tokens' keys in the device's AndroidKeyStore. From API 23 each token has its
 * own AES key (GCM, the IV is stored beside the token); below that an RSA key pair wraps a random
 * AES key that is stored with the tokens. Texts are Base64 (no line breaks).
 */
public final class CryptoHelper {

    /**
     * Used both as the KeyStore type and as the provider for the key generators, so generated keys
     * are stored in the same store this helper reads back.
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * Must match the block mode and padding given to the key in getOrCreateAesKey, because a
     * keystore key may only be used with the modes it was generated for.
     */
    private static final String AES_GCM = "AES/GCM/NoPadding";

    /**
     * Used with the key that decryptAesEcb and encryptAesEcb receive, typically the one rebuilt by
     * decryptRsaToAesKey; ECB takes no IV, so nothing has to be stored beside the text.
     */
    private static final String AES_ECB = "AES/ECB/PKCS5Padding";

    /**
     * PKCS#1 v1.5 padding; it wraps the 24-character Base64 token from generateRandomToken, which
     * is small enough for one RSA block.
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    /**
     * Tag length in bits expected when decrypting; a text whose tag does not match fails in
     * doFinal.
     */
    private static final int GCM_TAG_BITS = 128;

    /**
     * Created on the first getInstance call; it stays null if the constructor throws, so the next
     * call tries again.
     */
    private static CryptoHelper instance;

    /**
     * Loaded once in the constructor and then queried by every alias method.
     */
    private final KeyStore keyStore;

    /** The IV of the last encryptAesGcm call. */
    private static String lastIvBase64;

    /**
     * Private, so getInstance is the only way to build the helper.
     */
    private CryptoHelper() throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException {
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // A KeyStore must be loaded before any query. AndroidKeyStore takes no stream or password,
        // so null is passed.
        keyStore.load(null);
    }

    /**
     * The helper over the loaded AndroidKeyStore.
     */
    public static synchronized CryptoHelper getInstance() throws NoSuchPaddingException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, KeyStoreException, IllegalBlockSizeException,
            CertificateException, IOException, UnrecoverableEntryException {
        // The method is synchronized, so two threads cannot both see null here and build two
        // helpers.
        if (instance == null) {
            instance = new CryptoHelper();
        }
        return instance;
    }

    /**
     * True for any entry under the alias, whether it is an AES key or an RSA pair.
     */
    public boolean hasAlias(final String alias) throws KeyStoreException {
        return keyStore.containsAlias(alias);
    }

    /**
     * The AES key (GCM, no padding) under the alias, made first when the alias is new.
     */
    public SecretKey getOrCreateAesKey(final String alias) throws NoSuchPaddingException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, KeyStoreException, IllegalBlockSizeException,
            CertificateException, IOException, UnrecoverableEntryException {
        // An existing alias must hold a secret key; an RSA pair under the same alias would fail
        // the cast.
        if (keyStore.containsAlias(alias)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
        }
        // The key is generated inside the keystore provider and stored under the alias; only a
        // handle comes back.
        final KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        // Allows both encryption and decryption, GCM only and no padding, matching AES_GCM.
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        // The key is already stored, so the next call for this alias takes the lookup branch
        // above.
        return generator.generateKey();
    }

    /**
     * The public key of the RSA pair under the alias, made first when the alias is new (API 18-22
     * key pair spec).
     */
    @SuppressWarnings("deprecation")
    public PublicKey getOrCreatePublicKey(final String alias, final Context context)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            KeyStoreException, IllegalBlockSizeException, CertificateException, IOException,
            UnrecoverableEntryException {
        // Only a new alias generates a pair; an existing pair is reused, so data wrapped earlier
        // can still be unwrapped.
        if (!keyStore.containsAlias(alias)) {
            final Calendar start = Calendar.getInstance();
            final Calendar end = Calendar.getInstance();
            // The self-signed certificate of the pair is valid from now until 25 years from now.
            end.add(Calendar.YEAR, 25);
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            // The older spec requires an alias, a subject, a serial and validity dates; the
            // subject is CN= followed by the alias.
            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
            // The returned pair is not needed, because the pair is stored and read back from its
            // certificate below.
            generator.generateKeyPair();
        }
        // getCertificate gives null for an alias that holds an AES key, so the RSA and AES aliases
        // must differ.
        return keyStore.getCertificate(alias).getPublicKey();
    }

    /**
     * The private key of the RSA pair under the alias, or null when there is none.
     */
    public PrivateKey getPrivateKey(final String alias) throws NoSuchPaddingException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, KeyStoreException, IllegalBlockSizeException,
            CertificateException, IOException, UnrecoverableEntryException {
        // getEntry returns null for an unknown alias, so both a missing alias and a secret-key
        // entry end in null.
        final KeyStore.Entry entry = keyStore.getEntry(alias, null);
        return entry instanceof KeyStore.PrivateKeyEntry
                ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey() : null;
    }

    /**
     * The IV (Base64) of the last {@link #encryptAesGcm(SecretKey, String)}.
     */
    public String getIvBase64() {
        // Static and shared by all callers: null before the first encryption, then the IV of the
        // most recent encryptAesGcm on any thread.
        return lastIvBase64;
    }

    /**
     * A new random AES-128 key, Base64.
     */
    public static String generateRandomToken() {
        // 16 random bytes make an AES-128 key; Base64 turns them into 24 characters ending in
        // "==".
        final byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    /**
     * Encrypts the text with AES-GCM; the cipher picks the IV, which getIvBase64 then returns.
     */
    public static String encryptAesGcm(final SecretKey key, final String plainText)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            KeyStoreException, IllegalBlockSizeException, CertificateException, IOException,
            UnrecoverableEntryException {
        final Cipher cipher = Cipher.getInstance(AES_GCM);
        // No IV is passed, so the cipher generates one and it has to be read back after
        // encrypting.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The output is the ciphertext followed by the 16-byte tag; for example a 10-byte text
        // gives 26 bytes, which is 36 Base64 characters.
        final byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The IV must be stored with the text; without it decryptAesGcm cannot rebuild the
        // parameters.
        lastIvBase64 = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Decrypts an AES-GCM text with the IV stored beside it.
     */
    public static String decryptAesGcm(final SecretKey key, final String cipherText,
            final String ivBase64) throws NoSuchPaddingException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, KeyStoreException, IllegalBlockSizeException, CertificateException,
            IOException, UnrecoverableEntryException, InvalidParameterSpecException {
        final Cipher cipher = Cipher.getInstance(AES_GCM);
        // The IV comes back from its Base64 form. A wrong IV, the wrong key or altered text fails
        // the tag check and throws.
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(GCM_TAG_BITS, Base64.decode(ivBase64, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    /**
     * Encrypts the text with AES-ECB (PKCS5 padding), as decryptAesEcb reads it.
     */
    public static String encryptAesEcb(final SecretKey key, final String plainText)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        final Cipher cipher = Cipher.getInstance(AES_ECB);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Padding rounds the text up to the next multiple of 16 bytes. For example, 20 bytes
        // become 32, which is 44 Base64 characters, and 16 bytes become 32.
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Decrypts an AES-ECB (PKCS5 padding) text.
     */
    public static String decryptAesEcb(final SecretKey key, final String cipherText)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            KeyStoreException, IllegalBlockSizeException, CertificateException, IOException,
            UnrecoverableEntryException, InvalidParameterSpecException {
        final Cipher cipher = Cipher.getInstance(AES_ECB);
        // Uses the same key as encryption; with another key, the padding check usually fails and
        // throws BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    /**
     * Encrypts the text with the RSA public key (PKCS#1 padding).
     */
    public static String encryptRsa(final PublicKey key, final String plainText)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            KeyStoreException, IllegalBlockSizeException, CertificateException, IOException,
            UnrecoverableEntryException {
        final Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The text's UTF-8 bytes are encrypted, not decoded Base64, so the wrapped value is the
        // token text itself.
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
    }

    /**
     * Unwraps, with the RSA private key, an AES key made by generateRandomToken and encryptRsa.
     */
    public static SecretKey decryptRsaToAesKey(final PrivateKey key, final String wrappedKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            KeyStoreException, IllegalBlockSizeException, CertificateException, IOException,
            UnrecoverableEntryException {
        final Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // RSA gives back the 24-character Base64 token text, not the raw key.
        final String token = new String(cipher.doFinal(Base64.decode(wrappedKey, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        // A second Base64 decode turns the token into the 16 raw bytes that generateRandomToken
        // made, which form the AES-128 key.
        return new SecretKeySpec(Base64.decode(token, Base64.NO_WRAP), "AES");
    }
}
