/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which a JVM (and Robolectric)
 * lacks. Tests and the launcher call install() before the app runs; the app's CryptoHelper and
 * BGContentProvider then use it as they would the device's keystore. It keeps keys in memory for
 * the life of the JVM: a KeyStore (load(null), aliases, containsAlias, getEntry, getCertificate,
 * deleteEntry), a KeyGenerator for AES and a KeyPairGenerator for RSA, both taking the alias from
 * the platform's KeyGenParameterSpec or KeyPairGeneratorSpec. Keys are plain software keys.
 */
package standin.androidkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** Entries by alias: a SecretKey or a KeyPair. */
    private static final Map<String, Object> ENTRIES = new LinkedHashMap<String, Object>();

    public AndroidKeyStoreStandIn() {
        super(NAME, 1.0, "In-memory stand-in for the device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /**
     * Registers the stand-in as the "AndroidKeyStore" provider (replacing one of another class
     * loader) and empties the store.
     */
    public static synchronized void install() {
        final Provider current = Security.getProvider(NAME);
        if (current == null || current.getClass() != AndroidKeyStoreStandIn.class) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    /** The alias a platform key spec names (both spec classes have getKeystoreAlias()). */
    private static String aliasOf(final AlgorithmParameterSpec spec) {
        try {
            return (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a keystore key spec: " + spec, e);
        }
    }

    private static int keySizeOf(final AlgorithmParameterSpec spec, final int defaultSize) {
        try {
            final int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
            return size > 0 ? size : defaultSize;
        } catch (ReflectiveOperationException e) {
            return defaultSize;
        }
    }

    private static void putEntry(final String alias, final Object entry) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, entry);
        }
    }

    private static Object getEntry(final String alias) {
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    /** The key store over the shared entries. */
    public static final class Store extends KeyStoreSpi {

        /**
         * The stream and password are ignored, whereas the device's keystore throws
         * IllegalArgumentException when either one is not null.
         */
        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
            throw new UnsupportedOperationException("The keystore cannot be exported");
        }

        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            final Object entry = getEntry(alias);
            if (entry instanceof SecretKey) {
                return (SecretKey) entry;
            }
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(final String alias,
                final KeyStore.ProtectionParameter protection) {
            final Object entry = getEntry(alias);
            if (entry instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) entry);
            }
            if (entry instanceof KeyPair) {
                return new KeyStore.PrivateKeyEntry(((KeyPair) entry).getPrivate(),
                        new Certificate[] {engineGetCertificate(alias)});
            }
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            final Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            final Object entry = getEntry(alias);
            // The device keystore returns a self-signed X.509 certificate for a key pair; here a
            // minimal certificate carries only the public key.
            return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            // The date is the time of this call, not the time the key was created as on the
            // device.
            return getEntry(alias) == null ? null : new Date();
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password,
                final Certificate[] chain) {
            if (key instanceof SecretKey) {
                putEntry(alias, key);
            } else if (key instanceof PrivateKey && chain != null && chain.length > 0) {
                putEntry(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
            } else {
                throw new UnsupportedOperationException("Unsupported key entry");
            }
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) {
            // The device keystore accepts trusted certificate entries; here the call throws
            // instead.
            throw new UnsupportedOperationException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<String>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return getEntry(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            return getEntry(alias) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            return null;
        }
    }

    /** Makes an AES key under the spec's alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {

        private String alias;

        private int keySize = 128;

        @Override
        protected void engineInit(final SecureRandom random) {
            throw new IllegalStateException("A key spec with an alias is required");
        }

        @Override
        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random) {
            alias = aliasOf(params);
            // Only the alias and key size are read from the spec; its purposes, block modes,
            // paddings and user-authentication rules are not enforced, unlike on the device.
            keySize = keySizeOf(params, 128);
        }

        @Override
        protected void engineInit(final int size, final SecureRandom random) {
            throw new IllegalStateException("A key spec with an alias is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                final KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(keySize);
                // This is an ordinary software key whose getEncoded() returns its bytes, whereas a
                // key held by the device keystore returns null there.
                final SecretKey key = generator.generateKey();
                putEntry(alias, key);
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Makes an RSA key pair under the spec's alias. */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {

        private String alias;

        private int keySize = 2048;

        @Override
        public void initialize(final int size, final SecureRandom random) {
            throw new IllegalStateException("A key spec with an alias is required");
        }

        @Override
        public void initialize(final AlgorithmParameterSpec params, final SecureRandom random) {
            alias = aliasOf(params);
            keySize = keySizeOf(params, 2048);
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize);
                final KeyPair pair = generator.generateKeyPair();
                putEntry(alias, pair);
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A certificate that only carries the public key of a stored pair. */
    static final class KeyCertificate extends Certificate {

        private final PublicKey publicKey;

        KeyCertificate(final PublicKey publicKey) {
            super("StandIn");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(final PublicKey key) {
        }

        @Override
        public void verify(final PublicKey key, final String sigProvider) {
        }

        @Override
        public String toString() {
            return "Stand-in certificate for a " + publicKey.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
