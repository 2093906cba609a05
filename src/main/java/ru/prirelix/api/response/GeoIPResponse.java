/*
 * Holds the dialing prefix from a geo lookup. It starts as "+" until setPrefixCode replaces it.
 */
package ru.prirelix.api.response;

public class GeoIPResponse extends Response {
	
	private String prefix_code = "+";
	
	public GeoIPResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage); 
	}
	
	public void setPrefixCode(String v){
		this.prefix_code = v;
	}

	public String getPrefixCode(){
		return this.prefix_code;
	}
	
}
