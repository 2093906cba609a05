/*
 * Holds one server error: a code that handlers compare (no_auth, _no_internet, need_premium), the
 * alert text shown to the user, and an optional param.
 */
package ru.prirelix.api;

public class APIError {
    private String mCode;
    private String mAlert;
    private String mParam;
    
    public APIError(String code, String alert){
        this.mCode = code;
        this.mAlert = alert;
    }
    
    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getAlert() {
        return mAlert;
    }

    public void setAlert(String alert) {
        this.mAlert = alert;
    }

    public String getParam() {
        return mParam;
    }

    public void setParam(String param) {
        this.mParam = param;
    }
}
