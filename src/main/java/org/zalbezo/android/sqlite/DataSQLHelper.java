/*
 * Opens and shapes the app's SQLite file zalbezo.db through one shared SQLiteOpenHelper, reached
 * by getInstance. Callers get a connection from the overridden getWritableDatabase, which waits
 * out lock errors before handing back the database. On that first open, SQLiteOpenHelper runs
 * onCreate for a file with no version and onUpgrade for a file stored below 12, then records
 * version 12. onCreate builds every table with plain statements and then adds indexes in guarded
 * steps. onUpgrade replays nearly the whole layout as guarded steps, so an older file of any
 * version ends with the same tables, columns and indexes.
 */
package org.zalbezo.android.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Sole owner of the zalbezo.db schema. It builds the version 12 layout on a new file and brings
 * older files up to it. After the tables are created, every DDL statement runs in its own try with
 * an empty catch. A failing statement therefore never stops the ones after it, and running any
 * step a second time leaves the schema as it was.
 */
public class DataSQLHelper extends SQLiteOpenHelper {

    /**
     * Table names are public, and every DDL statement below wraps them in square brackets, which
     * SQLite accepts as identifier quotes.
     */
    public static final String TABLE_LAST_SYNC = "lastsynch";
    public static final String TABLE_TRANSACTION = "transactiontab";
    public static final String TABLE_ACCOUNT = "account";
    public static final String TABLE_TRANSFER = "transfer";
    public static final String TABLE_GROUP = "grouptab";
    public static final String TABLE_DELETE_TRANSACTION = "deletetransactiontab";
    public static final String TABLE_DISPATCHER_SYNC = "dispatchersynch";
    public static final String TABLE_LOG_MOBILE_BANK = "logmobilebank";
    public static final String TABLE_BUDGET = "budget";
    public static final String TABLE_BUDGET_COSTS = "budgetcosts";
    public static final String TABLE_BUDGET_INCOME = "budgetincome";
    public static final String TABLE_TEMPLATE = "templatetab";

    /**
     * File name handed to SQLiteOpenHelper, which keeps the file in the app's private database
     * directory.
     */
    private static final String DB_NAME = "zalbezo.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file. For example, raising it
     * to 13 makes every installed copy at 12 run onUpgrade with oldVersion 12, which replays all
     * the unguarded-by-version steps there.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * Lazily created shared helper; it holds only the application context given in getInstance.
     */
    private static DataSQLHelper sInstance;

    /**
     * Builds the helper on the first call and returns that same object afterwards; using
     * getApplicationContext keeps the singleton from holding an Activity or Service context alive.
     */
    public static DataSQLHelper getInstance(Context ctx) {
        if (sInstance == null) sInstance = new DataSQLHelper(ctx.getApplicationContext());
        return sInstance;
    }


    /**
     * A null cursor factory selects the default cursors; the constructor itself does not open the
     * file, which first happens in getWritableDatabase.
     */
    public DataSQLHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    /**
     * Blocks the calling thread while the database is locked, retrying until the base open
     * succeeds. Any other failure is passed to the caller, and an interrupt during the wait ends
     * the retries. onCreate and onUpgrade run inside super.getWritableDatabase(), so an exception
     * thrown from them reaches the caller as well.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Retry until the database can be opened (e.g. while it is locked)
        while (true) {
            // Each pass calls the base open again, so a lock that clears between passes lets the
            // next pass return normally.
            try {
                return super.getWritableDatabase();
            } catch (SQLiteDatabaseLockedException e) {
                // Interrupting the waiting thread ends the retries and the lock error is rethrown.
                try {
                    // Waits 500 ms between attempts; no attempt limit exists, so only success,
                    // another exception type or an interrupt leaves the loop.
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    // Thread.sleep clears the interrupt status when it throws, so setting it again
                    // lets code further up the stack still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * Runs only when the file has no stored version. SQLiteOpenHelper calls it inside a
     * transaction, so an exception from one of the unguarded CREATE TABLE statements below rolls
     * back all of them and reaches the caller of getWritableDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The u_name and u_description columns hold upper-case copies of name and description;
        // onUpgrade fills them that way for existing rows, and the quick_search indexes are built
        // on them.
        db.execSQL("CREATE TABLE [" + TABLE_ACCOUNT + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [name] VARCHAR NOT NULL, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [datecreate] DATETIME NOT NULL, [external_id] INTEGER, [mobile_bank_enabled] BOOLEAN DEFAULT (0), [mobile_bank_card_number] VARCHAR, [mobile_bank_serv_number] VARCHAR, [currencydefault] VARCHAR, [version] INTEGER DEFAULT (1), [isclose] BOOL DEFAULT 0, [icon] VARCHAR, [sort] INTEGER, [own] BOOLEAN DEFAULT (0), [publicid] VARCHAR);");
        // budgetcosts_id, budgetincome_id and unplannedbudget_id sit next to account_id and
        // group_id as plain INTEGER columns; no foreign key constraint ties them to other tables.
        db.execSQL("CREATE TABLE [" + TABLE_TRANSACTION + "] ([_id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, [name] VARCHAR, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [currency] VARCHAR, [sum] NUMERIC(19,2), [date] DATETIME, [datecreate] DATETIME NOT NULL, [group_id] INTEGER, [account_id] INTEGER, [dtype] VARCHAR, [stype] NUMERIC, [external_id] INTEGER, [transfer_id] INTEGER, [budgetcosts_id] INTEGER, [budgetincome_id] INTEGER, [unplannedbudget_id] INTEGER, [version] INTEGER DEFAULT (1), [publicid] VARCHAR);");
        db.execSQL("CREATE TABLE [" + TABLE_TRANSFER + "] ([_id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, [name] VARCHAR, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [to_account_id] INTEGER NOT NULL, [from_account_id] INTEGER NOT NULL, [to_transaction_id] INTEGER NOT NULL, [from_transaction_id] INTEGER NOT NULL, [currency] VARCHAR, [sum] NUMERIC(19,2), [date] DATETIME, [datecreate] DATETIME NOT NULL, [group_id] INTEGER, [external_id] INTEGER, [version] INTEGER DEFAULT (1), [publicid] VARCHAR);");
        db.execSQL("CREATE TABLE [" + TABLE_GROUP + "] ([_id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, [name] VARCHAR NOT NULL, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [u_path] VARCHAR, [family_id] INTEGER, [dtype] VARCHAR, [path] VARCHAR, [code] VARCHAR, [datecreate] DATETIME NOT NULL, [external_id] INTEGER, [parent_id] INTEGER, [external_parent_id] INTEGER, [version] INTEGER DEFAULT (1), [publicid] VARCHAR);");
        db.execSQL("CREATE TABLE [" + TABLE_LAST_SYNC + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [date] DATETIME NOT NULL);");
        db.execSQL("CREATE TABLE [" + TABLE_DELETE_TRANSACTION + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [date] DATETIME NOT NULL, [nametable] VARCHAR, [external_id] INTEGER, [publicid] VARCHAR);");
        // finished, typesynch, table_id and nametable are the columns the dispatchersynch indexes
        // below are built on.
        db.execSQL("CREATE TABLE [" + TABLE_DISPATCHER_SYNC + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [date] DATETIME NOT NULL, [typesynch] VARCHAR, [nametable] VARCHAR, [table_id] INTEGER, [finished] BOOLEAN DEFAULT (0), [external_id] INTEGER, [count_error] INTEGER DEFAULT (0), [publicid] VARCHAR)");
        db.execSQL("CREATE TABLE [" + TABLE_LOG_MOBILE_BANK + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [date] DATETIME NOT NULL, [db_serv_number] VARCHAR, [type_operation] INTEGER, [type_operation_name] VARCHAR, [card_number] VARCHAR, [summa] NUMERIC(19,2), [mesto] VARCHAR, [dt] DATETIME NOT NULL, [balans] NUMERIC(19,2), [valut_accaunt] VARCHAR, [valut_operation] VARCHAR)");
        db.execSQL("CREATE TABLE [" + TABLE_BUDGET + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [name] VARCHAR NOT NULL, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [external_id] INTEGER, [version] INTEGER DEFAULT (1), [sort] INTEGER, [isclose] BOOL DEFAULT 0, [publicid] VARCHAR);");
        db.execSQL("CREATE TABLE [" + TABLE_BUDGET_COSTS + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [name] VARCHAR NOT NULL, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [sum] NUMERIC(19,2), [currency] VARCHAR, [budget_id] INTEGER NOT NULL, [external_id] INTEGER, [version] INTEGER DEFAULT (1), [sort] INTEGER, [publicid] VARCHAR);");
        db.execSQL("CREATE TABLE [" + TABLE_BUDGET_INCOME + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [name] VARCHAR NOT NULL, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [sum] NUMERIC(19,2), [currency] VARCHAR, [budget_id] INTEGER NOT NULL, [external_id] INTEGER, [version] INTEGER DEFAULT (1), [sort] INTEGER, [publicid] VARCHAR);");
        // The template table carries both account_id and the to_account_id/from_account_id pair,
        // so one row layout can describe a single-account entry or a transfer.
        db.execSQL("CREATE TABLE [" + TABLE_TEMPLATE + "] ([_id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, [name_template] VARCHAR  NOT NULL, [name] VARCHAR, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [currency] VARCHAR, [sum] NUMERIC(19,2), [date] DATETIME, [datecreate] DATETIME NOT NULL, [group_id] INTEGER, [account_id] INTEGER, [to_account_id] INTEGER, [from_account_id] INTEGER, [dtype] VARCHAR, [stype] NUMERIC, [external_id] INTEGER, [transfer_id] INTEGER, [budgetcosts_id] INTEGER, [budgetincome_id] INTEGER, [unplannedbudget_id] INTEGER, [sort] INTEGER, [version] INTEGER DEFAULT (1), [publicid] VARCHAR);");

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [budgetcosts_id] INTEGER;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [budgetincome_id] INTEGER;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [unplannedbudget_id] INTEGER;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD [version] INTEGER DEFAULT (1);");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSFER + "] ADD [version] INTEGER DEFAULT (1);");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD [version] INTEGER DEFAULT (1);");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [version] INTEGER DEFAULT (1);");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD [parent_id] INTEGER;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD [external_parent_id] INTEGER;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD [currencydefault] VARCHAR;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD COLUMN [sort] INTEGER");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET + "] ADD COLUMN [sort] INTEGER");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET_COSTS + "] ADD COLUMN [sort] INTEGER");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET_INCOME + "] ADD COLUMN [sort] INTEGER");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET + "] ADD COLUMN [isclose] BOOL DEFAULT 0");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD COLUMN [isclose] BOOL DEFAULT 0");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD COLUMN [icon] VARCHAR");
        } catch (Exception e) {
        }

        // CREATE INDEX here has no IF NOT EXISTS, so an index that already exists throws and the
        // empty catch moves on to the next step.
        try {
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_typesynch] ON [" + TABLE_DISPATCHER_SYNC + "] ( [typesynch] )");
        } catch (Exception e) {
        }
        try {
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_finished] ON [" + TABLE_DISPATCHER_SYNC + "] ( [finished] )");
        } catch (Exception e) {
        }
        try {
            // A query that filters on typesynch and finished together can be answered from this
            // one composite index.
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_typesynch_finished_2] ON [" + TABLE_DISPATCHER_SYNC + "] ( [typesynch], [finished] )");
        } catch (Exception e) {
        }

        try {
            // Column order matters: lookups must constrain finished first for this index to apply,
            // then table_id and nametable.
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_finished_table_id_nametable] ON [" + TABLE_DISPATCHER_SYNC + "] ( [finished], [table_id], [nametable] )");
        } catch (Exception e) {
        }

        try {
            // Leads with u_name, so searches on the upper-case name can use it; dtype is only
            // usable after both text columns are constrained.
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_quick_search] ON [" + TABLE_TRANSACTION + "] ( [u_name], [u_description], [dtype] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_date] ON [" + TABLE_TRANSACTION + "] ( [date])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_currency] ON [" + TABLE_TRANSACTION + "] ([currency])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_account_id] ON [" + TABLE_TRANSACTION + "] ([account_id])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_group_id] ON [" + TABLE_TRANSACTION + "] ([group_id])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_dtype] ON [" + TABLE_TRANSACTION + "] ( [dtype] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_sum] ON [" + TABLE_TRANSACTION + "] ( [sum] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_ACCOUNT + "_quick_search] ON [" + TABLE_ACCOUNT + "] ( [u_name], [u_description] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSFER + "_quick_search] ON [" + TABLE_TRANSFER + "] (  [u_name], [u_description] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_BUDGET + "_quick_search] ON [" + TABLE_BUDGET + "] ( [u_name], [u_description])");
        } catch (Exception e) {
        }


        try {
            db.execSQL("CREATE INDEX [" + TABLE_BUDGET_COSTS + "_quick_search] ON [" + TABLE_BUDGET_COSTS + "] ( [u_name], [u_description])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_BUDGET_INCOME + "_quick_search] ON [" + TABLE_BUDGET_INCOME + "] ( [u_name], [u_description])");
        } catch (Exception e) {
        }

        // SQLite treats NULLs as distinct in a UNIQUE index, so any number of rows without a
        // publicid fit, while a second row with the same non-null publicid fails with a constraint
        // error on insert or update.
        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_ACCOUNT + "_publicid] ON [" + TABLE_ACCOUNT + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_BUDGET + "_publicid] ON [" + TABLE_BUDGET + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_BUDGET_COSTS + "_publicid] ON [" + TABLE_BUDGET_COSTS + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_BUDGET_INCOME + "_publicid] ON [" + TABLE_BUDGET_INCOME + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_GROUP + "_publicid] ON [" + TABLE_GROUP + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_TEMPLATE + "_publicid] ON [" + TABLE_TEMPLATE + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_TRANSACTION + "_publicid] ON [" + TABLE_TRANSACTION + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_TRANSFER + "_publicid] ON [" + TABLE_TRANSFER + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            // These two publicid indexes are not UNIQUE, so several rows in deletetransactiontab
            // or dispatchersynch may carry the same publicid.
            db.execSQL("CREATE INDEX [" + TABLE_DELETE_TRANSACTION + "_publicid] ON [" + TABLE_DELETE_TRANSACTION + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_publicid] ON [" + TABLE_DISPATCHER_SYNC + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            // The three indexes share the leading columns (account_id, currency). For example,
            // WHERE account_id=? AND currency=? ORDER BY date, _id can be read straight from the
            // widest one in order.
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_details_currency] ON [" + TABLE_TRANSACTION + "] (account_id, currency)");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_details_currency_date] ON [" + TABLE_TRANSACTION + "] (account_id, currency, date)");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_details_currency_date_id] ON [" + TABLE_TRANSACTION + "] (account_id, currency, date, _id)");
        } catch (Exception e) {
        }
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction when the stored version is below 12,
     * passing that stored value as oldVersion. Only the first block depends on oldVersion; every
     * later step runs on each upgrade, and a step whose table, column or index already exists
     * throws and is skipped. For example, a file at version 5 skips the first block, creates only
     * what it lacks, and is then stamped 12.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 file gets these mobile bank columns and the transfer table; files at 2
        // or higher already passed through this step before.
        if (oldVersion == 1) {
            try {
                db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD [mobile_bank_enabled] BOOLEAN DEFAULT (0);");
            } catch (Exception e) {
            }

            try {
                db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD [mobile_bank_card_number] VARCHAR;");
            } catch (Exception e) {
            }

            try {
                db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD [mobile_bank_serv_number] VARCHAR;");
            } catch (Exception e) {
            }

            try {
                db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [transfer_id] VARCHAR;");
            } catch (Exception e) {
            }

            try {
                // This transfer layout has no u_name, u_description or version; the ADD of version
                // further down and the u_name/u_description block later in this method supply
                // those columns.
                db.execSQL("CREATE TABLE [" + TABLE_TRANSFER + "] ([_id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, [name] VARCHAR, [description] VARCHAR, [to_account_id] INTEGER NOT NULL, [from_account_id] INTEGER NOT NULL, [to_transaction_id] INTEGER NOT NULL, [from_transaction_id] INTEGER NOT NULL, [currency] VARCHAR, [sum] NUMERIC(19,2), [date] DATETIME, [datecreate] DATETIME NOT NULL, [group_id] INTEGER, [external_id] INTEGER, [publicid] VARCHAR);");
            } catch (Exception e) {
            }

        }


        try {
            // No IF NOT EXISTS: on a file that already has this table the statement throws, and
            // the catch leaves the existing table and its rows as they are.
            db.execSQL("CREATE TABLE [" + TABLE_LOG_MOBILE_BANK + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [date] DATETIME NOT NULL, [db_serv_number] VARCHAR, [type_operation] INTEGER, [type_operation_name] VARCHAR, [card_number] VARCHAR, [summa] NUMERIC(19,2), [mesto] VARCHAR, [dt] DATETIME NOT NULL, [balans] NUMERIC(19,2), [valut_accaunt] VARCHAR, [valut_operation] VARCHAR)");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE TABLE [" + TABLE_BUDGET + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [name] VARCHAR NOT NULL, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [external_id] INTEGER, [version] INTEGER DEFAULT (1), [sort] INTEGER, [isclose] BOOL DEFAULT 0, [publicid] VARCHAR);");
        } catch (Exception e) {
        }
        try {
            db.execSQL("CREATE TABLE [" + TABLE_BUDGET_COSTS + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [name] VARCHAR NOT NULL, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [sum] NUMERIC(19,2), [currency] VARCHAR, [budget_id] INTEGER NOT NULL, [external_id] INTEGER, [version] INTEGER DEFAULT (1), [sort] INTEGER, [publicid] VARCHAR);");
        } catch (Exception e) {
        }
        try {
            db.execSQL("CREATE TABLE [" + TABLE_BUDGET_INCOME + "] ( [_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, [name] VARCHAR NOT NULL, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [sum] NUMERIC(19,2), [currency] VARCHAR, [budget_id] INTEGER NOT NULL, [external_id] INTEGER, [version] INTEGER DEFAULT (1), [sort] INTEGER, [publicid] VARCHAR);");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE TABLE [" + TABLE_TEMPLATE + "] ([_id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, [name_template] VARCHAR  NOT NULL, [name] VARCHAR, [description] VARCHAR, [u_name] VARCHAR, [u_description] VARCHAR, [currency] VARCHAR, [sum] NUMERIC(19,2), [date] DATETIME, [datecreate] DATETIME NOT NULL, [group_id] INTEGER, [account_id] INTEGER, [to_account_id] INTEGER, [from_account_id] INTEGER, [dtype] VARCHAR, [stype] NUMERIC, [external_id] INTEGER, [transfer_id] INTEGER, [budgetcosts_id] INTEGER, [budgetincome_id] INTEGER, [unplannedbudget_id] INTEGER, [sort] INTEGER, [version] INTEGER DEFAULT (1), [publicid] VARCHAR);");
        } catch (Exception e) {
        }

        try {
            // ALTER TABLE ADD on a column that already exists fails with a duplicate column error,
            // which the catch absorbs, so an already upgraded file passes through unchanged.
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [budgetcosts_id] INTEGER;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [budgetincome_id] INTEGER;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [unplannedbudget_id] INTEGER;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD [version] INTEGER DEFAULT (1);");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSFER + "] ADD [version] INTEGER DEFAULT (1);");
        } catch (Exception e) {
        }

        try {
            // SQLite gives every existing row the DEFAULT value of an added column, so rows
            // present before this step read version 1.
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD [version] INTEGER DEFAULT (1);");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [version] INTEGER DEFAULT (1);");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD [parent_id] INTEGER;");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD [external_parent_id] INTEGER;");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD [currencydefault] VARCHAR;");
        } catch (Exception e) {
        }

        try {
            // SQLite treats ADD and ADD COLUMN the same; the COLUMN keyword is optional.
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD COLUMN [sort] INTEGER");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET + "] ADD COLUMN [sort] INTEGER");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET_COSTS + "] ADD COLUMN [sort] INTEGER");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET_INCOME + "] ADD COLUMN [sort] INTEGER");
        } catch (Exception e) {
        }


        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET + "] ADD COLUMN [isclose] BOOL DEFAULT 0");
        } catch (Exception e) {
        }
        try {
            // Existing accounts read isclose as 0 after this step because the added column carries
            // DEFAULT 0.
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD COLUMN [isclose] BOOL DEFAULT 0");
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD COLUMN [icon] VARCHAR");
        } catch (Exception e) {
        }

        try {
            // Same indexes as in onCreate, created here for files that lack them; the catch skips
            // those already present.
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_typesynch] ON [" + TABLE_DISPATCHER_SYNC + "] ( [typesynch] )");
        } catch (Exception e) {
        }
        try {
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_finished] ON [" + TABLE_DISPATCHER_SYNC + "] ( [finished] )");
        } catch (Exception e) {
        }
        try {
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_typesynch_finished_2] ON [" + TABLE_DISPATCHER_SYNC + "] ( [typesynch], [finished] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_finished_table_id_nametable] ON [" + TABLE_DISPATCHER_SYNC + "] ( [finished], [table_id], [nametable] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_quick_search] ON [" + TABLE_TRANSACTION + "] ( [u_name], [u_description], [dtype] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_date] ON [" + TABLE_TRANSACTION + "] ( [date])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_currency] ON [" + TABLE_TRANSACTION + "] ([currency])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_account_id] ON [" + TABLE_TRANSACTION + "] ([account_id])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_group_id] ON [" + TABLE_TRANSACTION + "] ([group_id])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_dtype] ON [" + TABLE_TRANSACTION + "] ( [dtype] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_sum] ON [" + TABLE_TRANSACTION + "] ( [sum] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_ACCOUNT + "_quick_search] ON [" + TABLE_ACCOUNT + "] ( [u_name], [u_description] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSFER + "_quick_search] ON [" + TABLE_TRANSFER + "] (  [u_name], [u_description] )");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_BUDGET + "_quick_search] ON [" + TABLE_BUDGET + "] ( [u_name], [u_description])");
        } catch (Exception e) {
        }
        try {
            db.execSQL("CREATE INDEX [" + TABLE_BUDGET_COSTS + "_quick_search] ON [" + TABLE_BUDGET_COSTS + "] ( [u_name], [u_description])");
        } catch (Exception e) {
        }
        try {
            db.execSQL("CREATE INDEX [" + TABLE_BUDGET_INCOME + "_quick_search] ON [" + TABLE_BUDGET_INCOME + "] ( [u_name], [u_description])");
        } catch (Exception e) {
        }

        // Upper-case copies are filled in only when the columns were just added
        try {
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD [u_name] VARCHAR;");
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD [u_description] VARCHAR;");

            // Reads every row with all columns. Both ALTERs above must succeed before this runs;
            // if either column already exists the exception jumps to the catch, so a file that
            // already has the columns keeps its stored values.
            Cursor cursor = db.query(TABLE_ACCOUNT, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));

                // A null source becomes an empty string instead of NULL. For example, an account
                // named Cash with no description gets u_name CASH and u_description as an empty
                // string.
                String u_name = name != null ? name.toUpperCase() : "";
                String u_description = description != null ? description.toUpperCase() : "";

                ContentValues cv = new ContentValues();
                cv.put("u_name", u_name);
                cv.put("u_description", u_description);
                // _id is read as text and bound as the single selection argument, so each update
                // touches only the row just read from the cursor.
                db.update(TABLE_ACCOUNT, cv, "_id=?", new String[]{id});
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [u_name] VARCHAR;");
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD [u_description] VARCHAR;");
            // Same add-then-copy pattern as for accounts, applied to every transaction row; on a
            // file with many transactions this issues one UPDATE per row.
            Cursor cursor = db.query(TABLE_TRANSACTION, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));

                String u_name = name != null ? name.toUpperCase() : "";
                String u_description = description != null ? description.toUpperCase() : "";

                ContentValues cv = new ContentValues();
                cv.put("u_name", u_name);
                cv.put("u_description", u_description);
                db.update(TABLE_TRANSACTION, cv, "_id=?", new String[]{id});
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSFER + "] ADD [u_name] VARCHAR;");
            db.execSQL("ALTER TABLE [" + TABLE_TRANSFER + "] ADD [u_description] VARCHAR;");

            // Same pattern for transfers; on a version 1 file this is where the transfer table
            // created above first gains u_name and u_description.
            Cursor cursor = db.query(TABLE_TRANSFER, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));

                String u_name = name != null ? name.toUpperCase() : "";
                String u_description = description != null ? description.toUpperCase() : "";

                ContentValues cv = new ContentValues();
                cv.put("u_name", u_name);
                cv.put("u_description", u_description);
                db.update(TABLE_TRANSFER, cv, "_id=?", new String[]{id});
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
        }

        try {
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD [u_name] VARCHAR;");
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD [u_path] VARCHAR;");
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD [u_description] VARCHAR;");

            // Here the copy comes from name and path rather than name and description: a group
            // with path Food/Cafe gets u_path FOOD/CAFE.
            Cursor cursor = db.query(TABLE_GROUP, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String path = cursor.getString(cursor.getColumnIndex("path"));

                String u_name = name != null ? name.toUpperCase() : "";
                String u_path = path != null ? path.toUpperCase() : "";

                ContentValues cv = new ContentValues();
                cv.put("u_name", u_name);
                cv.put("u_path", u_path);
                db.update(TABLE_GROUP, cv, "_id=?", new String[]{id});
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
        }


        try {
            // publicid is added to ten tables one by one; tables created earlier in this method
            // already have it, so their ALTER throws and is skipped.
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET_COSTS + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_BUDGET_INCOME + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_GROUP + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_TEMPLATE + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSACTION + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_TRANSFER + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_DELETE_TRANSACTION + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE [" + TABLE_DISPATCHER_SYNC + "] ADD COLUMN [publicid] VARCHAR");
        } catch (Exception e) {
        }
        try {
            // Existing accounts read own as 0 through the DEFAULT.
            db.execSQL("ALTER TABLE [" + TABLE_ACCOUNT + "] ADD COLUMN [own] BOOLEAN DEFAULT 0");
        } catch (Exception e) {
        }

        try {
            // Runs after the publicid columns are added, since an index on a missing column would
            // fail. Freshly added publicid values are all NULL, which a UNIQUE index accepts; if
            // two rows already share a non-null publicid, creation throws and the catch leaves the
            // table without this index.
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_ACCOUNT + "_publicid] ON [" + TABLE_ACCOUNT + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_BUDGET + "_publicid] ON [" + TABLE_BUDGET + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_BUDGET_COSTS + "_publicid] ON [" + TABLE_BUDGET_COSTS + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_BUDGET_INCOME + "_publicid] ON [" + TABLE_BUDGET_INCOME + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_GROUP + "_publicid] ON [" + TABLE_GROUP + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_TEMPLATE + "_publicid] ON [" + TABLE_TEMPLATE + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_TRANSACTION + "_publicid] ON [" + TABLE_TRANSACTION + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX [" + TABLE_TRANSFER + "_publicid] ON [" + TABLE_TRANSFER + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            // Non-unique, matching the plain publicid indexes that onCreate builds for these two
            // tables.
            db.execSQL("CREATE INDEX [" + TABLE_DELETE_TRANSACTION + "_publicid] ON [" + TABLE_DELETE_TRANSACTION + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_DISPATCHER_SYNC + "_publicid] ON [" + TABLE_DISPATCHER_SYNC + "] ([publicid])");
        } catch (Exception e) {
        }

        try {
            // Same three (account_id, currency, ...) indexes as in onCreate; on a file that
            // already has them each CREATE throws and is skipped.
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_details_currency] ON [" + TABLE_TRANSACTION + "] (account_id, currency)");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_details_currency_date] ON [" + TABLE_TRANSACTION + "] (account_id, currency, date)");
        } catch (Exception e) {
        }

        try {
            db.execSQL("CREATE INDEX [" + TABLE_TRANSACTION + "_details_currency_date_id] ON [" + TABLE_TRANSACTION + "] (account_id, currency, date, _id)");
        } catch (Exception e) {
        }
    }
}
