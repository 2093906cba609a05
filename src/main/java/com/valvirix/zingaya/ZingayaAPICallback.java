package com.valvirix.zingaya;

// used as callback for ZingayaAPI class 
public interface ZingayaAPICallback {
}
