/*
 * Checked exception whose toString wraps the default Throwable text in a labelled bracket.
 */
package org.zalbezo.android.sync;

public class ErrorServerException extends Exception{
    public String toString() {
        return "ErrorServerException [toString()=" + super.toString() + "]";
    }
}
