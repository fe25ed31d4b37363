/*
 * Defines the two-byte operation type that ByteArrayCombiner applies, and a bitwise XOR that fits
 * it.
 */
package com.norlato.core.security;

/**
 * Performs an XOR operation on two bytes.
 */
final class ByteXor
{
	public interface ByteOperation
	{
		byte apply(byte a, byte b);
	}

	/**
	 * Performs an XOR operation on the two bytes.
	 * @param a The first byte.
	 * @param b The second byte.
	 * @return A byte XOR'd from the input bytes.
	 */
	public static byte xor(byte a, byte b)
	{
		// The ^ operator promotes both bytes to int, and the cast keeps the low eight bits.
		return (byte)(a ^ b);
	}
}
