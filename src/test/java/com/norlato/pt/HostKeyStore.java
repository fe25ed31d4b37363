package com.norlato.pt;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's "AndroidKeyStore", which Robolectric lacks: an in-memory JCA provider that keeps the
 * RSA key pairs the app generates under an alias (KeyPairGeneratorSpec) and hands them back as
 * private-key entries. Installed by AppHost, as the device would have it.
 */
final class HostKeyStore extends Provider {

    private static final String NAME = "AndroidKeyStore";
    /**
     * The static map is shared by every Store and Generator instance, so a pair generated through
     * one KeyPairGenerator is visible to any KeyStore obtained later. The concurrent map lets
     * generation and lookups run on different threads.
     */
    private static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

    private HostKeyStore() {
        super(NAME, "1.0", "Host stand-in for the device key store");
        // Overriding newInstance builds the private Spi classes directly, so the JCA never has to
        // construct them reflectively from the class name.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    static void install() {
        // The guard keeps repeated installs to one registration. addProvider appends at the lowest
        // preference, so RSA requests that name no provider still reach another provider first.
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new HostKeyStore());
        }
    }

    private static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = PAIRS.get(alias);
            // A fresh wrapper certificate is built on each lookup, and the protection parameter is
            // ignored.
            return pair == null ? null
                    : new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {new HostCertificate(pair.getPublic())});
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : new HostCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No generation time is kept, so any stored alias reports the moment of the call.
            return PAIRS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Entries only enter the map through the generator; direct stores are refused.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            PAIRS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // The enumeration walks the concurrent map's live key set, which may or may not
            // reflect pairs added or removed during iteration.
            return Collections.enumeration(PAIRS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return PAIRS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored alias holds a key pair, so every alias is a key entry and none is a
            // certificate entry.
            return PAIRS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Nothing is persisted or read back; the static map is the only storage, so load(null)
         * before use simply succeeds.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    private static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Only KeyPairGeneratorSpec parameters are accepted; any other spec type fails the
            // cast with a ClassCastException.
            KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
            alias = spec.getKeystoreAlias();
            // A spec key size of zero or less keeps the current size. For example, a spec with
            // size 0 on a fresh generator leaves 2048.
            keySize = spec.getKeySize() > 0 ? spec.getKeySize() : keySize;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // This form sets only the size and leaves the alias unchanged. With no alias set, the
            // null key is rejected by the concurrent map on put, and that surfaces as an
            // IllegalStateException.
            keySize = keysize;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Providers come back in preference order. This one is skipped so the real key
                // generation is done by another provider rather than recursing into this
                // generator.
                for (Provider provider : Security.getProviders("KeyPairGenerator.RSA")) {
                    if (!NAME.equals(provider.getName())) {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
                        generator.initialize(keySize);
                        KeyPair pair = generator.generateKeyPair();
                        // Generating again under an existing alias replaces the earlier pair.
                        PAIRS.put(alias, pair);
                        return pair;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Reached when no provider other than this one offers RSA key pair generation.
            throw new IllegalStateException("No RSA key pair generator");
        }
    }

    /** The certificate of a stored key pair: it only carries the public key. */
    private static final class HostCertificate extends Certificate {
        private final PublicKey key;

        HostCertificate(PublicKey key) {
            // The type is "X.509", but getEncoded returns only the public key's own encoding, not
            // a certificate structure.
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "HostCertificate";
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }
}
