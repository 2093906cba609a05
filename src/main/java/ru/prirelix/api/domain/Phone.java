/*
 * A serializable phone entry with an id, the number string, confirmed and primary flags, and a
 * separate primaryPaid flag, each with plain accessors.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;

public class Phone implements Serializable {
	private int _id; //number
	private String _phone; //string
	private boolean _isConfirmed; //bool
	private boolean _isPrimary; //bool
	/**
	 * Set independently of _isPrimary; nothing in this class keeps the two in step.
	 */
	private boolean primaryPaid;
	
	public boolean isPrimaryPaid() {
		return primaryPaid;
	}

	public void setPrimaryPaid(boolean primaryPaid) {
		this.primaryPaid = primaryPaid;
	}

	public int getId() {
		return _id;
	}

	public void setId(int value) {
		_id = value;
	}

	public String getPhone() {
		return _phone;
	}

	public void setPhone(String value) {
		_phone = value;
	}

	public boolean getIsConfirmed() {
		return _isConfirmed;
	}

	public void setIsConfirmed(boolean value) {
		_isConfirmed = value;
	}

	public boolean getIsPrimary() {
		return _isPrimary;
	}

	public void setIsPrimary(boolean value) {
		_isPrimary = value;
	}
}
