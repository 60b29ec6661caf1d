/*
 * Copies a string one character at a time through identityChar, which returns each char as it is.
 */
package cn.com.talletia.android.util;

public class CleanStringUtil {

    public static String verifyNonNullString(String input) {
        // The result equals the input. A null input throws NullPointerException here.
        char[] inputChar = input.toCharArray();
        char[] outputCharArray = new char[inputChar.length];
        for (int i = 0; i < inputChar.length; i++) {
            outputCharArray[i] = identityChar(inputChar[i]);
        }
        return new String(outputCharArray);
    }

    public static char identityChar(char input) {
        return input;
    }

}
