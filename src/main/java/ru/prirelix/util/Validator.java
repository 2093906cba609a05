/*
 * Null fails; any other text must match Android's EMAIL_ADDRESS pattern in full.
 */
package ru.prirelix.util;

import android.util.Patterns;

public class Validator {

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
