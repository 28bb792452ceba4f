/*
 * Wraps the logmobilebank SQLite table that records mobile-bank operations. A row is written with
 * add, and rows are read back with selectAll (newest first) or selectOneField (by _id). The
 * database handle comes either from the App object or from the caller, and it is kept for the life
 * of the object.
 */
package org.zalbezo.android.mobilebank;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.zalbezo.android.App;

public class MobileBankDB {
    private SQLiteDatabase db;
    private Context context;

    /**
     * Uses the application-wide database that App holds, so ctx's application context must be an
     * App.
     */
    public MobileBankDB(Context ctx) {
        db = ((App) ctx.getApplicationContext()).getDb();
        context = ctx;
    }

    /**
     * Lets a caller supply its own database, for example while the App database is still being
     * created.
     */
    public MobileBankDB(Context ctx, SQLiteDatabase db) {
        this.db = db;
        this.context = ctx;
    }

    public long add(String db_serv_number, int type_operation, String type_operation_name, String report,
                    BigDecimal summa, String mesto, Date dt, BigDecimal balans, String valut_acaunt,
                    String valut_operation) {

        // This fixed-width pattern makes the stored text sort the same way as time. For example,
        // "2009-01-02 03:04:05" sorts before "2009-01-10 00:00:00".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ContentValues values = new ContentValues();

        values.put("db_serv_number", db_serv_number);
        values.put("type_operation", type_operation);
        values.put("type_operation_name", type_operation_name);
        values.put("card_number", report);
        // The amount is stored as BigDecimal text, which keeps its scale (for example "10.50"). A
        // null summa or balans throws a NullPointerException.
        values.put("summa", summa.toString());
        // A null mesto is left out of the insert, so the column gets the table's default.
        if (mesto != null) {
            values.put("mesto", mesto);
        }
        values.put("dt", simpleDateFormat.format(dt));

        values.put("balans", balans.toString());
        values.put("valut_accaunt", valut_acaunt);
        values.put("valut_operation", valut_operation);
        // This is the insert time, not the operation time, and selectAll orders by it.
        values.put("date", simpleDateFormat.format(new Date(System.currentTimeMillis())));

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert("logmobilebank", null, values);
    }

    public void close() {
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return db;
    }

    public Cursor selectAll() {

        Cursor c = db.query("logmobilebank", null, null, null, null, null,  "date DESC");
        return c;
    }

    /**
     * Returns a cursor already on the first matching row, and the caller must close it. If no row
     * matches, the cursor is closed and null is returned.
     */
    public Cursor selectOneField(long id) {
        Cursor c = db.query("logmobilebank", null, "_id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToNext()) {
            return c;
        } else {
            c.close();
            return null;
        }
    }
}
