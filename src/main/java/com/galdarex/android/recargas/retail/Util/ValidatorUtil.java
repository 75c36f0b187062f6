/*
 * Static checks for phone numbers, search input, email addresses and numeric codes. It also has a
 * normalizer that cuts a phone string to its last eight digits, the same length isPhoneNumberValid
 * demands.
 */
package com.galdarex.android.recargas.retail.Util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatorUtil {

    public static boolean isPhoneNumberValid(String phoneNumber) {
        // Checks only the length 8 and a leading '5'. "5abcdefg" passes here, which is why isPhone
        // adds the digits-only test.
        return phoneNumber.length() == 8 && phoneNumber.charAt(0) == '5';
    }

    public static boolean isFieldValidSearchPhone(String phoneNumber) {
        return phoneNumber.length() >= 3 && phoneNumber.length() <= 50;
    }

    public static boolean isPhone(String phone) {
        return isPhoneNumberValid(phone) && TextUtils.isDigitsOnly(phone);
    }

    public static String transformPhoneNumber(String phoneNumber) {
        //Only leave the digits on the phone number
        StringBuilder numberBuilder = new StringBuilder(phoneNumber);

        // Walking from the end keeps each deletion from shifting characters that have not been
        // visited yet.
        for (int i = numberBuilder.length() - 1; i != -1; --i) {
            if (!Character.isDigit(numberBuilder.charAt(i))) {
                numberBuilder.deleteCharAt(i);
            }
        }

        String number = numberBuilder.toString();
        // Keeping the last 8 digits drops any prefix: "+53 5123-4567" becomes "5351234567", then
        // "51234567".
        if (number.length() > 8) {
            number = number.substring(number.length() - 8);
        }

        return number;
    }

    public static boolean isEmailValid(String email) {
        //Validate if the input is an email
        String regExpn =
                "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z0-9]{1,6}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher gotcha = pattern.matcher(inputStr);
        // Because the pattern has ^ and $, find only succeeds when the whole input matches.
        return gotcha.find();
    }

    public static boolean isCodeFormatValid(String code) {
        // Only ASCII '0' to '9' pass. An empty code returns true since the loop never runs, and
        // only isCodeLengthValid rejects it.
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean isCodeLengthValid(String code) {
        return code.length() == 6;
    }
}
