/*
 * Checked exception whose Type tells callers which kind of network failure occurred; the message
 * carries the details.
 */
package com.norlato.network;

public class NetworkManagerException extends Exception
{

	private final Type type;

	public NetworkManagerException(Type type, String message)
	{
		super(message);

		this.type = type;

	}

	public Type getType()
	{
		return this.type;
	}

	public enum Type
	{
		GENERAL,
		INVALID_REQUEST,

		NO_NETWORK_CONNECTION,
		CONNECTION_TIMEOUT,
	}
}
