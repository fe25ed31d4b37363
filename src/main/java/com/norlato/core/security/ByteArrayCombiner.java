/*
 * Pairs each data byte with the key byte at the same index and applies a caller-supplied two-byte
 * operation. The key is first stretched or cut to the data's length so that both arrays index
 * alike, and the result has exactly the data's length.
 */
package com.norlato.core.security;

import java.util.Arrays;

/**
 * Combines two {@link byte[]} by using an operation.
 */
final class ByteArrayCombiner
{
	/**
	 * Combines the key and data byte arrays given an operation.
	 *
	 * If the key differs in length from the data it is repeated or truncated to the length of the data.
	 *
	 * @param operation A {@link com.norlato.core.security.ByteXor.ByteOperation byte operation}.
	 * @param key A byte array for use as the key.
	 * @param data A byte array for use as the data.
	 * @return A byte array of encrypted data.
	 */
	public static byte[] combine(ByteXor.ByteOperation operation, byte[] key, byte[] data)
	{
		// make them the same lengths
		key = resizeKey(key, data.length);

		// use the masking operation
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = operation.apply(key[i], data[i]);

		// return the result
		return result;
	}

	private static byte[] resizeKey(byte[] key, int desiredLength)
	{
		byte[] resizedKey;

		// if the key is too small repeat the bytes
		if (key.length < desiredLength)
		{
			resizedKey = new byte[desiredLength];
			// Modulo indexing cycles through the key: a 3-byte key for 7 data bytes uses key
			// indices 0,1,2,0,1,2,0. An empty key with non-empty data throws ArithmeticException
			// here, because i % 0 has no value.
			for (int i = 0; i < desiredLength; i++)
				resizedKey[i] = key[i % key.length];
		}

		// otherwise just truncate the key
		else if (key.length > desiredLength)
			resizedKey = Arrays.copyOf(key, desiredLength);
		else
			resizedKey = key;

		return resizedKey;
	}
}
