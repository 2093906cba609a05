/*
 * Sends the same id parameter as PhoneDeleteCommand and reads the reply the same way, but to the
 * primary-phone URL.
 */
package ru.prirelix.api.phone;

import android.app.Activity;

public class PhoneMakePrimaryCommand extends PhoneDeleteCommand {	
		
	public PhoneMakePrimaryCommand(Activity activity) {
		super(activity);
		
		networkExceptionIsEnabled = false;		
		
		mCommandUrl = "/auth/phone/primary";
	}
	
}
