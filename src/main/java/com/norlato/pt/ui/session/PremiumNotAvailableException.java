/*
 * Checked exception that carries an integer message id; its constructor is package-private, so
 * only code in this package can create it.
 */
package com.norlato.pt.ui.session;

public class PremiumNotAvailableException extends Exception
{
	private int messageId;

	PremiumNotAvailableException(int messageId)
	{
		this.messageId = messageId;
	}

	public int getMessageId()
	{
		return messageId;
	}
}
