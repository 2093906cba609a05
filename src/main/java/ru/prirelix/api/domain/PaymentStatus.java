package ru.prirelix.api.domain;

import java.io.Serializable;

/**
 * Payment state shown to the user, read by hand in BalanceResponse and by Gson in Robot.
 */
public class PaymentStatus implements Serializable {
	private String alias;
	private String title;
	private String message;

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
