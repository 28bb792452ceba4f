/*
 * Streams a JSON object, read from a file or a string, and hands each known top-level section to
 * SynchDb to write the public ids it carries into local tables. The group, transfer, template and
 * transfer2 values go straight to stream updates. The budget and account sections are walked entry
 * by entry: each entry's pid goes into a map for updateUUIDD, and nested cost, income or
 * transaction values are streamed. The row counts from the stream updates are summed; if the sum
 * is zero, updateEmptyPublicId runs on eight tables and the update_uuid_v4 preference is set. The
 * parser is closed in finally.
 */
package org.zalbezo.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseJsonUUIDV4 {
    private final String TAG = "ParseJsonUUIDV4";
    private File file = null;
    private String jsonString = null;
    private Context context;
    private int countItems = 0;
    private int numberItems = 0;

    /**
     * parse reads the file when it is set, and otherwise the string. Each constructor sets only
     * one of the two.
     */
    public ParseJsonUUIDV4(File file, Context context) {
        this.file = file;
        this.context = context;
    }

    public ParseJsonUUIDV4(String jsonString, Context context) {
        this.jsonString = jsonString;
        this.context = context;
    }

    public void parse() {
        countItems = 0;
        numberItems = 0;

        JsonFactory fact = new JsonFactory();
        JsonParser parser = null;
        try {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);

            SynchDb db = new SynchDb(context);

            if (file != null) {
                parser = fact.createJsonParser(file);
            } else if (jsonString != null) {
                parser = fact.createJsonParser(jsonString);
            }
            // Moves onto the opening START_OBJECT, so the loop below starts at the first field
            // name.
            parser.nextToken();

            int result = 0;


            String fieldname = "";
            String field = "";
            JSONObject mapUUIDID;
            // Each pass reads one top-level name, steps onto its value, and lets the matching
            // branch consume that value fully. The next nextToken then lands on the following name
            // or on the closing brace.
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                fieldname = parser.getCurrentName();
                Log.i(TAG, "fieldname:" + fieldname);
                parser.nextToken();
                if ("group".equals(fieldname)) {
                    // The loop relies on each stream method leaving the parser on the last token
                    // of the value it was given. r is the row count that method returns.
                    int r = db.updateUUIDDStream("grouptab", parser);
                    result = result + r;
                    Log.i(TAG, "UUID GROUP:" + r);
                } else if ("budget".equals(fieldname)) {
                    // budget is an object keyed by local id. For example,
                    // {"7":{"pid":"u1","cost":...}} maps 7 to u1 and streams the cost value into
                    // budgetcosts.
                    String id = null;
                    mapUUIDID = new JSONObject();

                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        id = parser.getCurrentName();
                        // Steps from the id name onto the entry's START_OBJECT, so the inner loop
                        // walks that entry's fields.
                        parser.nextToken();
                        String uuid = null;

                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            field = parser.getCurrentName();
                            parser.nextToken();
                            if ("pid".equals(field)) {
                                uuid = parser.getText();
                            } else if ("cost".equals(field)) {
                                int r = db.updateUUIDDStream("budgetcosts", parser);
                                result = result + r;
                                Log.i(TAG, "UUID BUDGET COSTS:" + r);
                            } else if ("income".equals(field)) {
                                int r = db.updateUUIDDStream("budgetincome", parser);
                                result = result + r;
                                Log.i(TAG, "UUID BUDGET INCOME:" + r);
                            } else {
                                // Unknown fields are skipped with skipChildren, so nested objects
                                // or arrays cannot push the loop out of position.
                                parser.skipChildren();
                            }
                        }
                        // An entry without a pid adds nothing to the map, but its streamed counts
                        // still go into result.
                        if (uuid != null)
                            try {
                                mapUUIDID.put(id, uuid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                    // updateUUIDD counts are logged but not added to result, so only the stream
                    // updates decide whether the cleanup below runs.
                    int r = db.updateUUIDD("budget", mapUUIDID);
                    Log.i(TAG, "UUID BUDGET:" + r);
                } else if ("account".equals(fieldname)) {
                    // Same walk as budget: each account's pid goes into the map and its
                    // transaction value is streamed into transactiontab.
                    String id;
                    mapUUIDID = new JSONObject();

                    while (parser.nextToken() != JsonToken.END_OBJECT) {

                        id = parser.getCurrentName();
                        parser.nextToken();
                        String uuid = null;
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            field = parser.getCurrentName();
                            parser.nextToken();
                            if ("pid".equals(field)) {
                                uuid = parser.getText();
                            } else if ("transaction".equals(field)) {
                                int r = db.updateUUIDDStream("transactiontab", parser);
                                Log.i(TAG, "UUID TRANSACTIONS:" + r);
                                result = result + r;
                            } else {
                                parser.skipChildren();
                            }
                        }
                        if (uuid != null)
                            try {
                                mapUUIDID.put(id, uuid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                    int r = db.updateUUIDD("account", mapUUIDID);
                    Log.i(TAG, "UUID ACCOUNT:" + r);
                } else if ("transfer".equals(fieldname)) {
                    int r = db.updateUUIDDStream("transfer", parser);
                    result = result + r;
                    Log.i(TAG, "UUID TRANSFER:" + r);
                } else if ("template".equals(fieldname)) {
                    int r = db.updateUUIDDStream("templatetab", parser);
                    result = result + r;
                    Log.i(TAG, "UUID TEMPLATES:" + r);
                } else if ("transfer2".equals(fieldname)) {
                    // transfer2 uses its own SynchDb method rather than a table name.
                    int r = db.updateTransferTransactionUUIDDStream(parser);
                    result = result + r;
                    Log.i(TAG, "UUID TRANSFER 2:" + r);
                } else {
                    // Unrecognised top-level keys are skipped whole.
                    parser.skipChildren();
                }
            }
            // nothing left to map: clear remaining public ids and mark the migration as done
            if (result == 0) {
                db.updateEmptyPublicId("grouptab");
                db.updateEmptyPublicId("budget");
                db.updateEmptyPublicId("budgetincome");
                db.updateEmptyPublicId("budgetcosts");
                db.updateEmptyPublicId("account");
                db.updateEmptyPublicId("transactiontab");
                db.updateEmptyPublicId("transfer");
                db.updateEmptyPublicId("templatetab");

                // commit writes synchronously. The flag is set only on this zero-result path, so a
                // run that updated any row leaves it unset.
                sPref.edit().putBoolean("update_uuid_v4", true).commit();
            }


        } catch (IOException e) {
            // A read failure ends parsing at that point and skips both the cleanup and the flag.
            e.printStackTrace();
        } finally {
            // parser is null if creating it failed, so close runs only when a parser exists.
            if (parser != null) {
                try {
                    parser.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
