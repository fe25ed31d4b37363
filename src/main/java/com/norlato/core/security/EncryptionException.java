/*
 * Checked exception that CryptoHelper throws in place of any underlying failure, keeping that
 * failure as its cause.
 */
package com.norlato.core.security;

/**
 * An exception for encryption errors.
 */
public class EncryptionException extends Exception
{
	/**
	 * Creates an new {@link EncryptionException} given a message and underlying exception.
	 *
	 * @param message A human readable message.
	 * @param cause The cause of the error.
	 */
	public EncryptionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
