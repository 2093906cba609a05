/*
 * Holds payment state as raw status and abuse strings. On every read, these are turned into
 * PaymentStatusEnum and AbuseStatus values through their getByName lookups, and two checks are
 * built on those values.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;

import ru.prirelix.enu.AbuseStatus;
import ru.prirelix.enu.PaymentStatusEnum;

public class PaidStatus implements Serializable {

	/**
	 * A fixed serialization version of 1, also returned by getSerialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
	
	private String status;
	private String abuseString;
	private Boolean payForTwo;
	private int minutes;
	private double amount;
	
	
	public AbuseStatus getAbuseStatus() {
		return AbuseStatus.getByName(abuseString);
	}

	public PaymentStatusEnum getPaymentStatus() {
		return PaymentStatusEnum.getByName(status);
	}

	public boolean isNotPaid() {
		// True for any recognised status other than COMPLETED or PAID. A status that getByName
		// maps to null gives false.
		return getPaymentStatus() != null && getPaymentStatus() != PaymentStatusEnum.COMPLETED && getPaymentStatus() != PaymentStatusEnum.PAID;
	}

	public boolean isActiveAbuse() {
		
		// True for WAIT, ABUSE, REJECTED and COMPLETED. A null or any other abuse status gives
		// false.
		return getAbuseStatus() != null &&
				(
				getAbuseStatus()==AbuseStatus.WAIT || 
				getAbuseStatus()==AbuseStatus.ABUSE || 
				getAbuseStatus()==AbuseStatus.REJECTED || 
				getAbuseStatus()==AbuseStatus.COMPLETED
				);
	}
	
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAbuseString() {
		return abuseString;
	}

	public void setAbuseString(String abuseString) {
		this.abuseString = abuseString;
	}

	public Boolean getPayForTwo() {
		return payForTwo;
	}

	public void setPayForTwo(Boolean payForTwo) {
		this.payForTwo = payForTwo;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
