package com.valvirix.zingaya;

// used as callback for Voicemail 
public interface ZingayaVoicemailCallback {
}
