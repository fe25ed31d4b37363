package com.norlato.storage;

import com.norlato.core.logging.Logger;
import com.norlato.core.security.EncryptionException;
import com.norlato.core.security.CryptoHelper;
import com.norlato.pt.NorlaToApplication;

import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tools for secure storage
 */
public final class SecureStorage {

    public static SecureStorage getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The directory is created on first getInstance. mkdir makes only the last level and its
     * result is not checked.
     */
    private SecureStorage() {
        File dir = new File(secureDirectory);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * Save entry to the secure storage
     */
    public synchronized void saveEntry(String name, String value) {
        try {
            String filePath = getFilePath(name);
            if (value != null) {
                // getBytes and new String in loadEntry both use the platform default charset, so
                // the two must stay paired.
                byte[] bytes = value.getBytes();
                CryptoHelper.encryptFile(filePath, getCipher(), getMainKey(), bytes);
                // The cache is updated only after encryptFile returns without throwing, so a
                // failed write leaves the previous cached value.
                this.cache.put(name, value);
            } else {
                // A null value removes the entry from both the cache and the disk.
                this.cache.remove(name);
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Throwable e) {
            // Every failure is swallowed, so callers cannot tell that a write did not happen.
            Logger.debug(TAG, "Can't save entry %s", e, name);
        }
    }

    /**
     * Load entry from the secure storage
     */
    public synchronized String loadEntry(String name) {
        try {
            // A cache hit skips the disk entirely.
            if (this.cache.containsKey(name)) {
                return this.cache.get(name);
            } else {
                String filePath = getFilePath(name);
                byte[] bytes = CryptoHelper.decryptFile(filePath, getCipher(), getMainKey());
                String value = new String(bytes);
                this.cache.put(name, value);
                return value;
            }
        } catch (Throwable e) {
            // Any failure returns null and caches nothing, so the next call tries the disk again.
            Logger.debug(TAG, "Can't load entry %s", e, name);
            return null;
        }
    }

    /**
     * Get AES cipher for entry data
     * Caches cipher
     */
    private Cipher getCipher() throws EncryptionException {
        if (this.cipher == null) {
            this.cipher = CryptoHelper.createAesCipher();
        }
        return this.cipher;
    }

    /**
     * Get main AES key
     * Caches key
     */
    private Key getMainKey() throws EncryptionException {
        // An RSA key pair kept in AndroidKeyStore wraps the AES main key that is stored in the KEY
        // file.
        if (this.mainKey == null) {
            // we need to load keyPair and stored AES key
            // to decrypt it with this keyPair

            Cipher rsaCipher = CryptoHelper.createRsaCipher();

            // A pair created just now cannot open a KEY file wrapped by a lost one; only then is
            // the file replaced.
            KeyPair keyPair = CryptoHelper.getKeyPair(CryptoHelper.loadAndroidKeyStore(), packageName);
            final boolean newKeyPair = keyPair == null;
            if (newKeyPair) {
                keyPair = getKeyPair();
            }
            try {
                this.mainKey = loadMainKey(rsaCipher, keyPair);
            } catch (Exception e) {
                Logger.debug(TAG, "Can't load main key", e);
                if (!newKeyPair) {
                    throw e;
                }
            }

            // When no key file exists, or a new key pair can't open it, a new key is generated
            // and stored in its place. Entries written under the previous key cannot be decrypted
            // with the new one.
            if (this.mainKey == null) { // there is no stored key
                // generates new key and keep it in the file secured with keyPair
                this.mainKey = generateMainKey();
                storeMainKey(rsaCipher, keyPair, this.mainKey);
            }
        }

        return this.mainKey;
    }

    /**
     * Get existing keyPair or create new if there is no stored keyPair.
     */
    private static KeyPair getKeyPair() throws EncryptionException {
        // The key pair alias is the package name.
        KeyPair keyPair = CryptoHelper.getKeyPair(CryptoHelper.loadAndroidKeyStore(), packageName);
        if (keyPair == null) {
            // keyPair not stored: try to generate new one
            keyPair = CryptoHelper.generateRsaKeyPair(packageName, "AndroidKeyStore");
        }
        return keyPair;
    }

    /**
     * Load AES key from the file
     * @param rsaCipher - cipher for decrypt AES key
     * @param keyPair - keys for decrypt AES key
     */
    private static Key loadMainKey(Cipher rsaCipher, KeyPair keyPair) throws EncryptionException {
        Key mainKey = null;
        // A missing KEY file returns null, which means no key exists yet.
        if (new File(keyFilePath).exists()) {
            byte[] keyBytes = CryptoHelper.decryptFile(keyFilePath, rsaCipher, keyPair.getPrivate());
            mainKey = new SecretKeySpec(keyBytes, "AES");
        }
        return mainKey;
    }

    /**
     * Encrypt AES key with rsaCipher and keyPair and store in the file
     * @param rsaCipher - cipher for encrypt AES key
     * @param keyPair - keys for encrypt AES key
     */
    private static void storeMainKey(Cipher rsaCipher, KeyPair keyPair, Key mainKey) throws EncryptionException {
        CryptoHelper.encryptFile(keyFilePath, rsaCipher, keyPair.getPublic(), mainKey.getEncoded());
    }

    /**
     * Generate new AES key
     */
    private static Key generateMainKey() throws EncryptionException {
        return CryptoHelper.generateAesKey();
    }

    private static class InstanceHolder {
        public static SecureStorage instance = new SecureStorage();
    }

    private static String getFilePath(String name) {
        // The entry name is used directly as a file name inside the secure directory.
        return secureDirectory + File.separator + name;
    }

    private final Map<String, String> cache = new HashMap<>();
    /**
     * Evaluated at class load, so the application must already provide its files directory.
     */
    private static final String secureDirectory = NorlaToApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + "secure";
    private static final String keyFilePath = secureDirectory + File.separator + "KEY";
    private static final String packageName = NorlaToApplication.getInstance().getPackageName();
    private Key mainKey;
    private Cipher cipher;
    private static final String TAG = "SecureStorage";
}
