/*
 * Holds relative and overall rank values; only relative is exposed.
 */
package com.norlato.api.domain.session;

import java.io.Serializable;

public class Ranks
		implements Serializable {
	private Double relative;
	private Double overall;

	public Double getRelative() {
		return relative;
	}
}
