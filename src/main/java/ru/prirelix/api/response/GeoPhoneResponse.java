/*
 * Holds a suggested phone number, which starts as an empty string rather than null until
 * setSuggestPhone sets it.
 */
package ru.prirelix.api.response;

public class GeoPhoneResponse extends Response {
	
	private String suggest = "";
	
	public GeoPhoneResponse() {}

	public GeoPhoneResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
	}
	
	public void setSuggestPhone(String v) {
		this.suggest = v;
	}

	public String getSuggestPhone() {
		return this.suggest;
	}

}
