/*
 * Checked exception; toString prefixes the standard Throwable text with a class label.
 */
package org.zalbezo.android.sync;

public class LoginFailedException extends Exception{
    public String toString() {
        return "LoginFailedException [toString()=" + super.toString() + "]";
    }
}
