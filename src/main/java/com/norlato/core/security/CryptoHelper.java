/*
 * Wraps JCA and Android key store calls so that every failure surfaces as one EncryptionException
 * that keeps the original cause. Callers create a cipher and obtain a key, either a fresh AES key
 * or an RSA pair that is generated in, or read from, the Android key store. They then pass the
 * cipher and key to encryptFile or decryptFile, which initialise the cipher themselves and stream
 * data through it. Because each call reinitialises the cipher, one instance can serve both
 * directions in turn.
 */
package com.norlato.core.security;

import android.annotation.SuppressLint;
import android.security.KeyPairGeneratorSpec;

import com.norlato.core.CoreApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

/**
 * A series of utility methods for performing encryption and decryption related tasks.
 */
public final class CryptoHelper
{
	@SuppressLint("GetInstance") // ECB mode does not use IV
	public static Cipher createRsaCipher() throws EncryptionException
	{
		Cipher cipher;
		try
		{
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		}
		catch (Exception e)
		{
			throw new EncryptionException("Unable to create RSA Cipher", e);
		}

		return cipher;
	}

	@SuppressLint("GetInstance") // ECB mode does not use IV
	public static Cipher createAesCipher() throws EncryptionException
	{
		Cipher cipher;
		try
		{
			// Only the algorithm name is given, so the mode and padding are the provider's
			// defaults for AES.
			cipher = Cipher.getInstance("AES");
		}
		catch (Exception e)
		{
			throw new EncryptionException("Unable to create AES Cipher", e);
		}

		return cipher;
	}

	public static KeyPair generateRsaKeyPair(String alias, String provider) throws EncryptionException
	{
		// create the key pair generator spec
		KeyPair keyPair;
		try
		{
			// The spec builder needs a Context, which is taken from the application singleton.
			KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(CoreApplication.getInstance());
			builder.setAlias(alias);
			builder.setSubject(new X500Principal("CN=" + alias));
			builder.setSerialNumber(BigInteger.valueOf(1919));
			builder.setKeySize(1024);

			Date start = new Date();
			builder.setStartDate(start);

			// Validity runs from now until one year later, since Calendar.getInstance starts at
			// the current time.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, 1);
			Date end = calendar.getTime();
			builder.setEndDate(end);

			KeyPairGeneratorSpec keyPairGeneratorSpec = builder.build();

			// generate the key pair
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
			generator.initialize(keyPairGeneratorSpec);
			keyPair = generator.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new EncryptionException("Unable to generate RSA key pair", e);
		}

		return keyPair;
	}

	public static Key generateAesKey() throws EncryptionException
	{
		Key key;
		try
		{
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			key = generator.generateKey();
		}
		catch (Exception e)
		{
			throw new EncryptionException("Unable to generate AES key", e);
		}

		return key;
	}

	public static KeyStore loadAndroidKeyStore() throws EncryptionException
	{
		KeyStore keyStore;
		try
		{
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			// The Android key store must be loaded before use. It takes no stream or password,
			// hence load(null).
			keyStore.load(null);
		}
		catch (Exception e)
		{
			throw new EncryptionException("Unable to load Android Key Store", e);
		}

		return keyStore;
	}

	public static KeyPair getKeyPair(KeyStore keyStore, String keyAlias) throws EncryptionException
	{
		// attempt to get the key pair from the store
		KeyPair keyPair;
		try
		{
			// An unknown alias makes getEntry return null, which yields a null KeyPair rather than
			// an exception. An entry of another type fails the cast, and that failure is wrapped
			// below.
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyAlias, null);
			keyPair = privateKeyEntry != null
					? new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey())
					: null;
		}
		catch (Exception e)
		{
			throw new EncryptionException(String.format("Unable to get key pair with alias %s from the key store", keyAlias), e);
		}

		return keyPair;
	}

	public static byte[] decryptFile(String filePath, Cipher cipher, Key key) throws EncryptionException
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, key);
			// try-with-resources closes both streams. Closing the CipherInputStream also closes
			// the underlying FileInputStream.
			try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				CipherInputStream inputStream = new CipherInputStream(new FileInputStream(filePath), cipher))
			{
				copyStream(inputStream, outputStream);
				// The whole plaintext is held in memory before it is returned.
				return outputStream.toByteArray();
			}
		}
		catch (Exception e)
		{
			throw new EncryptionException(String.format("Unable to decrypt file at path %s", filePath), e);
		}
	}

	public static void encryptFile(String filePath, Cipher cipher, Key key, byte[] data) throws EncryptionException
	{
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, key);
			try(ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
				CipherOutputStream outputStream = new CipherOutputStream(new FileOutputStream(filePath), cipher))
			{
				// The CipherOutputStream is closed at the end of this block, and that close writes
				// the cipher's final block and padding. Until then the file may be incomplete.
				copyStream(inputStream, outputStream);
			}
		}
		catch (Exception e)
		{
			throw new EncryptionException(String.format("Unable to encrypt data and store it to file at path %s", filePath), e);
		}
	}

	private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		// Copies in 1024-byte chunks until read returns -1 at end of stream. Because read may fill
		// only part of the buffer, only the bytes actually read are written.
		byte buffer[] = new byte[1024];
		int read;
		while ((read = inputStream.read(buffer)) != -1)
			outputStream.write(buffer, 0, read);
	}
}
