/*
 * Runs as a WorkManager job that first exports the database through ExportDB with the "_auto"
 * suffix and then prunes older automatic backups. The number of copies to keep comes from a string
 * preference. Files in the zalbezo folder on external storage that end with "auto.backup" are
 * sorted by the inner comparator and listed through the inner filter. Every file past the first
 * countCopies is deleted.
 */
package org.zalbezo.android.task;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.zalbezo.android.App;
import org.zalbezo.android.backup.ExportDB;

/**
 * Worker that writes an automatic database export and then trims old automatic backups in the
 * zalbezo folder down to the configured number of copies.
 */
public class BackupTask extends Worker {

    private static final String TAG = "BackupTask";
    private static final String WORK_RESULT = "work_result";

    public BackupTask (Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Log.i(TAG, "Start BackupTask");
        // The export runs before the pruning, so the file it creates is already in the list that
        // gets trimmed.
        ExportDB exportDb = new ExportDB(App.getMyAppContext(), "_auto");

        String nameFile = exportDb.export(); 

        Log.i(TAG, "nameFile = " + nameFile);

        int countCopies = 0;
        // The preference is stored as text. A missing value falls back to "0", and text that
        // cannot be parsed leaves countCopies at 0, so in both cases nothing is deleted.
        String countCorpiesStr = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString("pr_backup_database_count_copies", "0");
        try {
        	countCopies = Integer.parseInt(countCorpiesStr);
        } catch(Exception e) {
        }

        // delete old files
        if (countCopies > 0) {
        	File backupDir = new File(Environment.getExternalStorageDirectory(), "zalbezo");
        	if (!backupDir.exists()) backupDir.mkdirs();

        	String[] files = backupDir.list(new Only("auto.backup"));
        	if (files == null) files = new String[0];
        	// The sort is descending and ignores case. For example, with countCopies 2 and files
        	// a, b, c, the order becomes c, b, a, so only a is deleted.
        	Arrays.sort(files, new FilterFileBackup());
        	for (int i=0; i<files.length; i++) {
        		Log.i(TAG, "====================koshelek/" + files[i] +"======================");
        		
        		// Indexes below countCopies are kept. A failed delete is logged and the loop moves
        		// on to the next file.
        		if (i >= countCopies) {
        			try {
        				Log.i(TAG, "delete file :zalbezo/" + files[i]);
        				File file = new File(Environment.getExternalStorageDirectory(), "zalbezo/" + files[i]);
        				file.delete();
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        	}
        }

        return Result.success();
    }


    class FilterFileBackup implements Comparator<String>
    {
        public int compare(String left, String right) {
            // The arguments are swapped so that the names sort from highest to lowest.
            return right.compareToIgnoreCase(left);
        }
    }

    class Only implements FilenameFilter { 

        String endWith;

        public Only(String endWith) { 
         this.endWith = endWith; 
     }

     /**
      * A name is accepted only if it ends with the suffix exactly; the check is case-sensitive.
      */
     public boolean accept(File dir, String s) { 
         return s.endsWith(endWith); 
     } 
    }
}
