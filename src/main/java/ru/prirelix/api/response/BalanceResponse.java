/*
 * Carries the account balance and payment state from a server reply. The constructor sets only the
 * code and message; parseFromJson then copies each key found in the reply into a field, and
 * paymentStatusFromJson builds the nested payment status. Absent keys leave fields at their
 * defaults: zero for numbers, null for strings, and an empty PaymentStatus. The minute getters
 * return absolute values, and the expiration date is stored as text and parsed on request.
 */
package ru.prirelix.api.response;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.PaymentStatus;
import ru.prirelix.util.DateHelper;

public class BalanceResponse extends Response implements Serializable {

	private int free_duration = 0;
	private int limit_paid_minutes = 0;
	private int minutes = 0;
	private int minutesSelf = 0;
	private double cost_per_min = 0;
	private double owes_money = 0;
	private String debtor_state;
	private String currency;
	private String currency_name;
    /**
     * Filled from the reply key debt_count.
     */
    private int unpaidCallsNumber;
    /**
     * Raw text from expiration_payment; getExpirationDate parses it through DateHelper on each
     * call.
     */
    private String expirationDateString;
    /**
     * Starts as an empty object, so getPaymentStatus gives a non-null status when the reply has no
     * payment_status or it is null, unless a caller sets null.
     */
    private PaymentStatus paymentStatus = new PaymentStatus();
    private int paymentTimeout;

	public BalanceResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
	}

	public void parseFromJson(JSONObject json) throws JSONException {
		// Each key is tested with has, so a partial reply updates only the fields it names.
		// payment_timeout and payment_status are also skipped when JSON null; the other keys are
		// read whenever they are present.
		if (json.has("free_duration")) {
			this.free_duration = json.getInt("free_duration");
		}
		if (json.has("limit_paid_minutes")) {
			this.limit_paid_minutes = json.getInt("limit_paid_minutes");
		}
		if (json.has("minutes")) {
			this.minutes = json.getInt("minutes");
		}
        if (json.has("minutes_self")) {
            this.minutesSelf = json.getInt("minutes_self");
        }
        // An explicit null leaves paymentTimeout at its current value, which is zero for a fresh
        // object.
        if (json.has("payment_timeout") && !json.isNull("payment_timeout")) {
            this.paymentTimeout = json.getInt("payment_timeout");
        }
        if (json.has("debt_count")) {
            this.unpaidCallsNumber = json.getInt("debt_count");
        }
		if (json.has("cost_per_min")) {
			this.cost_per_min = json.getDouble("cost_per_min");
		}
		if (json.has("owes_money")) {
			this.owes_money = json.getDouble("owes_money");
		}
		if (json.has("debtor_state")) {
			this.debtor_state = json.getString("debtor_state");
		}
		if (json.has("currency")) {
			this.currency = json.getString("currency");
		}
        if (json.has("currency_name")) {
            this.currency_name = json.getString("currency_name");
        }
        if (json.has("expiration_payment")) {
            this.expirationDateString = json.getString("expiration_payment");
        }
        if (json.has("payment_status") && !json.isNull("payment_status")) {
            // Replaces the default empty status. A null payment_status keeps the empty one.
            this.paymentStatus = paymentStatusFromJson(json.getJSONObject("payment_status"));
        }
	}
	
	/**
	 * Reads alias, title and message, skipping each one that is absent or null, so an empty JSON
	 * object gives a PaymentStatus with none of them set. parseFromJson uses it for the nested
	 * object.
	 */
	public static PaymentStatus paymentStatusFromJson(JSONObject json) throws JSONException {
		PaymentStatus paymentStatus = new PaymentStatus();		
		if (json.has("alias") && !json.isNull("alias")) {
			paymentStatus.setAlias(json.getString("alias"));
		}
        if (json.has("title") && !json.isNull("title")) {
            paymentStatus.setTitle(json.getString("title"));
        }
        if (json.has("message") && !json.isNull("message")) {
            paymentStatus.setMessage(json.getString("message"));
        }		
		return paymentStatus;
	}
	
	public int getFree_duration() {
		return free_duration;
	}

	public void setFree_duration(int free_duration) {
		this.free_duration = free_duration;
	}

	public int getLimit_paid_minutes() {
		return limit_paid_minutes;
	}

	public void setLimit_paid_minutes(int limit_paid_minutes) {
		this.limit_paid_minutes = limit_paid_minutes;
	}

	public int getMinutes() {
		// Returns the magnitude: a stored -15 reads as 15. The field itself keeps the sign from
		// the reply.
		return Math.abs(minutes);
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public double getCost_per_min() {
		return cost_per_min;
	}

	public void setCost_per_min(double cost_per_min) {
		this.cost_per_min = cost_per_min;
	}

	public double getOwes_money() {
		return owes_money;
	}

	public void setOwes_money(double owes_money) {
		this.owes_money = owes_money;
	}

	public String getDebtor_state() {
		return debtor_state;
	}

	public void setDebtor_state(String debtor_state) {
		this.debtor_state = debtor_state;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

    public String getCurrency_name() {
        return currency_name;
    }

    public void setCurrency_name(String currency_name) {
        this.currency_name = currency_name;
    }

    public int getUnpaidCallsNumber() {
        return unpaidCallsNumber;
    }

    public void setUnpaidCallsNumber(int unpaidCallsNumber) {
        this.unpaidCallsNumber = unpaidCallsNumber;
    }

    public int getMinutesSelf() {
        // Works like getMinutes: a stored -5 is returned as 5.
        return Math.abs(minutesSelf);
    }

    public void setMinutesSelf(int minutesSelf) {
        this.minutesSelf = minutesSelf;
    }

    public String getExpirationDateString() {
        return expirationDateString;
    }

    public Date getExpirationDate() {
        // Parses the stored text on every call rather than caching a Date. What a missing or
        // malformed string gives depends on DateHelper.parse.
        return DateHelper.parse(expirationDateString);
    }

    public void setExpirationDateString(String expirationDateString) {
        this.expirationDateString = expirationDateString;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(PaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public int getPaymentTimeout() {
        return paymentTimeout;
    }

    public void setPaymentTimeout(int paymentTimeout) {
        this.paymentTimeout = paymentTimeout;
    }
}
