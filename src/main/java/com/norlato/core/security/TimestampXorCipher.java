/*
 * XORs data with a caller key, and on encryption also with a class-wide key built from the date
 * string at class load. encrypt applies the caller key first and then the timestamp key, while
 * decrypt applies only the caller key.
 */
package com.norlato.core.security;

import java.util.Date;

/**
 * A simple cipher that uses the instantiation {@link java.util.Date} string as the key and XOR operations as the encryption/decryption scheme.
 */
public final class TimestampXorCipher
{
	/**
	 * Set once when the class initialises, using the platform default charset. getKey returns this
	 * same array, so a caller writing into it changes the key for every later call.
	 */
	private final static byte[] timestampKey = new Date().toString().getBytes();

	/**
	 * Gets the key used by the cipher, which is the {@link java.util.Date} string from when the class was first loaded.
	 * @return A byte[] of {@link java.util.Date} in string format.
	 */
	public static byte[] getKey()
	{
		return timestampKey;
	}

	/**
	 * Encrypts the given input data using the instantiation {@link java.util.Date} string and the given key.
	 *
	 * @param data The data to be encrypted.
	 * @param key A key to apply to the data. If the key differs in length from the data, then if the key is smaller than data it will be repeated
	 *            as necessary; if it is larger than the data then it will be truncated.
	 * @return A byte[] of encrypted data.
	 */
	public static byte[] encrypt(byte[] data, byte[] key)
	{
		return ByteArrayCombiner.combine(
				(a, b) -> ByteXor.xor(a, b),
				timestampKey,
				ByteArrayCombiner.combine((a, b) -> ByteXor.xor(a, b), key, data));
	}

	/**
	 * Decrypts the given input data using the given key.
	 *
	 * @param cipherBytes The input data to be decrypted.
	 * @param key The key needed to decrypt the data.
	 * @return A byte[] of decrypted data.
	 */
	public static byte[] decrypt(byte[] cipherBytes, byte[] key)
	{
		return ByteArrayCombiner.combine((a, b) -> ByteXor.xor(a, b), key, cipherBytes);
	}
}
