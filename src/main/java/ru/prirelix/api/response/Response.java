/*
 * Base for all server responses: it keeps a code, a general error message, a success flag, a list
 * of API errors and an extra Bundle. Errors arrive through addError or parseErrorsFromJson, and
 * the query methods read that list, falling back to the general message or a fixed code when it is
 * empty.
 */
package ru.prirelix.api.response;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APIError;
import ru.prirelix.exception.NetworkException;

/**
 * Class for basic response from server, where only error information is
 * possible.
 * 
 */
public class Response {
	private String mErrorMessage;
	private String mCode;
	private List<APIError> mErrors;
	private Bundle mExtra;
	public void throwExceptionIfNetworkError() {
		// NetworkException is thrown without a throws clause, so it is unchecked and escapes to
		// the caller as soon as one error carries the code _no_internet.
		for (APIError el : mErrors) {
			if ("_no_internet".equals(el.getCode())){
				throw new NetworkException("Проблема с сетью");
			  
			}
		}
	}
	

	public Bundle getExtra() {
		return mExtra;
	}

	public void setExtra(Bundle extra) {
		this.mExtra = extra;
	}

	private boolean success;

	public Response() {
		this("ok", "No_error");
	}

	public Response(String _mCode, String _mErrorMessage) {
		this.mErrorMessage = _mErrorMessage;
		this.mCode = _mCode;
		// Every new response starts as successful with an empty error list, whatever code and
		// message are passed.
		this.success = true;
		mErrors = new ArrayList<APIError>();
		mExtra = new Bundle();
	}

	public void setCode(String m) {
		this.mCode = m;
	}

	public String getCode() {
		return this.mCode;
	}

	/**
	 * @return Message from first error or general error message
	 */
	public String getFirstError() {
		for (APIError error : mErrors) {
			// Returns on the first element, so only the first error's alert is read.
			return error.getAlert();
		}
		return mErrorMessage;
	}
	public String getFirstErrorCode() {
		for (APIError error : mErrors) {
			return error.getCode();
		}
		return "no_code";
	}

	public boolean hasErrorCode(String errorCode) {
		if (errorCode == null) {
			return false;
		}
		for (APIError error : mErrors) {
			if (errorCode.equals(error.getCode())) {
				return true;
			}
		}
		return false;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String _errorMessage) {
		this.mErrorMessage = _errorMessage;
	}

	public void addError(APIError e) {
		mErrors.add(e);
	}

	public List<APIError> getErrors() {
		return mErrors;
	}

	/**
	 * ok or fail
	 */
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean value) {
		this.success = value;
	}

	public void parseErrorsFromJson(JSONArray errors) {
		try {
			// New errors are appended to any already present. Each entry needs error and alert
			// strings; a malformed entry ends the loop with the exception swallowed, keeping
			// entries added before it.
			for (int i = 0; i < errors.length(); i++) {
				JSONObject errorJson = errors.getJSONObject(i);
				APIError apiError = new APIError(
						errorJson.getString("error"), errorJson
								.getString("alert"));
				if (errorJson.has("param")) {
					apiError.setParam(errorJson.getString("param"));
				}
				mErrors.add(apiError);
			}
		} catch (JSONException e) {
		}
	}

}
