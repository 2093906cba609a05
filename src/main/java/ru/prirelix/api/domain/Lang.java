package ru.prirelix.api.domain;

import java.io.Serializable;

/**
 * A language of the profile, kept with the profile in preferences.
 */
public class Lang implements Serializable {
	private String alias;
	private String title;

	public Lang(String alias, String title) {
		this.alias = alias;
		this.title = title;
	}

	public String getAlias() {
		return alias;
	}
}
