/*
 * Callback pair: backup gets a database name and temp file; restore gets a download URL.
 */
package org.zalbezo.android.sync;

public interface HandleBackupAndRestore {
    void handleBackup(String nameBD, String tmpfile);

    void handleRestore(String urlDownload);
}
