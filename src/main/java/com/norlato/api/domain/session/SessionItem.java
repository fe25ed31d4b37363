package com.norlato.api.domain.session;

import com.norlato.api.domain.DomainEntity;

/**
 * Base class for session items such as Video
 */
public abstract class SessionItem
		extends DomainEntity {
	/*****************************************
	 * Fields
	 *****************************************/

	/** Item name */
	private String name;
}
