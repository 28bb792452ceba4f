package org.zalbezo.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import org.json.JSONObject;
import org.zalbezo.android.Currency;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

/**
 * Sends delete and add requests for local records to the sync server and records failures in the
 * dispatcher through SynchDb. Every delete method follows the same steps: call the matching REST
 * endpoint with the local id, login, password and version, and treat only {"delete":"ok"} as
 * success.
 */
public class Sync2 {
    private Context context;

    /**
     * Returns "OK" only when the server answers delete with exactly "ok". Every other path returns
     * "NO", and status never changes from that value.
     */
    public String deleteAccount(
        Account database,
        long id,
        String login,
        String password,
        String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restAccountDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    // getString throws when "delete" is missing. The empty catch leaves str null,
                    // so a response without the key counts as a failure instead of aborting.
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                // The comparison is case-sensitive, so "OK" or "Ok" from the server counts as a
                // failure.
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // A failed delete is recorded under the account table with the version passed
                    // in as a number, so version must parse as a long here.
                    synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_DELETE", "account", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    // An error object is optional. It is shown only when the response carries one.
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_DELETE", "account", id, Long.valueOf(version));
                }

                // Runs only after a failed delete, because success returns early. The message may
                // be null when the response has none.
                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_DELETE", "account", id, Long.valueOf(version));
        } catch (Exception e) {
            // Any exception, including a non-JSON response or a non-numeric version, ends here and
            // returns "NO".
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_DELETE", "account", id, Long.valueOf(version));
        }

        return status;
    }

    /**
     * Pushes one local transfer to the server and stores the server ids it returns. Returns 1 when
     * the local transfer row was updated, -1 when the server accepted it but no local row changed,
     * and 0 in every other case, including a missing row, a missing account external id, a server
     * error or any exception.
     */
    public long addTransfer(
            Account database,
            long position,
            String login,
            String password)
    {
        Cursor cursor = database.selectOneTransfer(position);
        if (cursor != null) {
            try {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String currency = cursor.getString(cursor.getColumnIndex("currency"));
                double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
                long to_account_id = cursor.getLong(cursor.getColumnIndex("to_account_id"));
                long from_account_id = cursor.getLong(cursor.getColumnIndex("from_account_id"));
                long to_transaction_id = cursor.getLong(cursor.getColumnIndex("to_transaction_id"));
                long from_transaction_id = cursor.getLong(cursor.getColumnIndex("from_transaction_id"));
                Currency currencyEnum = Currency.valueOf(currency);

                String date = cursor.getString(cursor.getColumnIndex("date"));
                String external_id = cursor.getString(cursor.getColumnIndex("external_id"));
                // A blank or whitespace-only external id is sent as null, the same as a missing
                // one. For example, " " becomes null.
                if (external_id != null &&
                        external_id.trim().equalsIgnoreCase(""))
                    external_id = null;

                // The transfer cursor is closed once all its columns are read, before the two
                // account lookups open cursors of their own.
                cursor.close();

                // The to-account and from-account are both looked up by local id through
                // selectOneField. A null cursor leaves that external id null.
                Cursor cursor1 = database.selectOneField(to_account_id);
                String to_account_external_id = null;
                if (cursor1 != null) {
                    to_account_external_id = cursor1.getString(cursor1.getColumnIndex("external_id"));
                    cursor1.close();
                }

                Cursor cursor2 = database.selectOneField(from_account_id);
                String from_account_external_id = null;
                if (cursor2 != null) {
                    from_account_external_id = cursor2.getString(cursor2.getColumnIndex("external_id"));
                    cursor2.close();
                }

                // Both accounts need a server external id. If either is missing, no request is
                // sent and the method returns 0 without a dispatcher entry.
                if (from_account_external_id != null && to_account_external_id != null) {

                    String response = restTransferAdd(
                            String.valueOf(position), login, password, name, description,
                            String.valueOf(sum), currencyEnum.getCode(), date,
                            from_account_external_id, to_account_external_id, external_id);

                    JSONObject obj = new JSONObject(response);

                    // org.json getJSONObject throws when the key is absent, so the empty catch
                    // turns a missing add_transfer_ok into null and selects the error branch
                    // below.
                    JSONObject addTransferOk = null;
                    try {
                        addTransferOk = obj.getJSONObject("add_transfer_ok");
                    } catch (Exception e) {
                    }

                    SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

                    if (addTransferOk != null) {
                        long site_id = addTransferOk.getLong("site_id");
                        long from_transaction_id_site = addTransferOk.getLong("from_transaction_id");
                        long to_transaction_id_site = addTransferOk.getLong("to_transaction_id");
                        long version = addTransferOk.getLong("version");

                        // All four server values must be positive before anything local is
                        // touched. A response with any of them zero or negative is logged to the
                        // dispatcher under the returned site_id, and then falls through to the
                        // message and a return of 0.
                        if (site_id > 0 && version > 0 && from_transaction_id_site > 0 && to_transaction_id_site > 0) {

                            // The transfer row gets the server id and version first. The cost and
                            // income rows are then updated whatever count this returns, so only
                            // the return value reflects whether the transfer row changed.
                            int i = database.editTransfer(position, site_id, version);

                            Costs cost = new Costs(context, database.getSQLiteDatabase());
                            // The outgoing side of a transfer is kept as a cost row, so the
                            // from-transaction takes the server's from_transaction_id.
                            cost.edit(from_transaction_id, from_transaction_id_site);

                            Income income = new Income(context, database.getSQLiteDatabase());
                            // The incoming side is kept as an income row and takes the server's
                            // to_transaction_id.
                            income.edit(to_transaction_id, to_transaction_id_site);

                            if (i > 0)
                                return 1;
                            else {
                                synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_ADD", "transfer", position, site_id);
                                return -1;
                            }
                        } else {
                            synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_ADD", "transfer", position, site_id);
                        }
                    } else {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = obj.getJSONObject("error");
                        } catch (Exception e) {
                        }
                        if (jsonObject != null)
                            showError(jsonObject);

                        // A server-side rejection is logged with -1 in place of a site id, because
                        // no site id came back.
                        synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_ADD", "transfer", position, -1);
                    }

                    // Reached only on the failure paths, because success returns early. The
                    // server's message, if any, is shown to the user and may be null when absent.
                    String message = null;
                    try {
                        message = obj.getString("message");
                    } catch (Exception e) {
                    }
                    showMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Exceptions are printed and swallowed, so callers see 0, the same as "nothing sent".
        return 0;
    }

    /**
     * Same contract as deleteAccount, for a transfer: "OK" only on {"delete":"ok"}, otherwise
     * "NO", with failures recorded under the transfer table.
     */
    public String deleteTransfer(
        Account database,
        long id,
        String login,
        String password,
        String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restTransferDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_DELETE", "transfer", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_DELETE", "transfer", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_DELETE", "transfer", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_DELETE", "transfer", id, Long.valueOf(version));
        }

        return status;
    }

    /**
     * Same contract as deleteAccount, for a cost. Failures are recorded under "transactiontab",
     * the table name that income and correction deletions also use.
     */
    public String deleteCosts(
            Costs database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restCostsDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
        }

        return status;
    }

    /**
     * Same contract as deleteAccount, for an income. Failures are recorded under "transactiontab"
     * with the income error code.
     */
    public String deleteIncome(
            Income database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restIncomeDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    synchDb.addToDispatcherFinished("SYNCH_INCOME_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_INCOME_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_INCOME_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_INCOME_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
        }

        return status;
    }

    /**
     * Same contract as deleteAccount, for a correction. It takes the Account database but records
     * failures under "transactiontab".
     */
    public String deleteCorrection(
            Account database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restCorrectionDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    synchDb.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
        }

        return status;
    }

    /**
     * Same contract as deleteAccount, for a cost group. Failures are recorded under "grouptab".
     */
    public String deleteGroupCosts(
            Group database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restGroupCostsDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_DELETE", "grouptab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
        }

        return status;
    }

    /**
     * Same contract as deleteAccount, for an income group. It shares "grouptab" with cost groups
     * and is told apart only by the error code.
     */
    public String deleteGroupIncome(
            Group database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restGroupIncomeDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    synchDb.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_DELETE", "grouptab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
        }

        return status;
    }

    /**
     * Same contract as deleteAccount, for a budget. Each call is logged at info level before the
     * request.
     */
    public String deleteBudget(
            Budget database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";
        Log.i("-=zalbezo=-", "TYPE_SYNC_DELETE_BUDGET");

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restBudgetDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_DELETE", "budget", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_DELETE", "budget", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_DELETE", "budget", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_DELETE", "budget", id, Long.valueOf(version));
        }

        return status;
    }

    /**
     * Same contract as deleteAccount, for a budget cost line. Failures are recorded under
     * "budgetcosts".
     */
    public String deleteBudgetCosts(
            Budget database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";
        Log.i("-=zalbezo=-", "TYPE_SYNC_DELETE_BUDGET_COSTS");

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restBudgetCostsDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }

                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_DELETE", "budgetcosts", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_DELETE", "budgetcosts", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_DELETE", "budgetcosts", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_DELETE", "budgetcosts", id, Long.valueOf(version));
        }

        return status;
    }

    /**
     * Same contract as deleteAccount, for a budget income line. Failures are recorded under
     * "budgetincome".
     */
    public String deleteBudgetIncome(
            Budget database,
            long id,
            String login,
            String password,
            String version) {
        String status = "NO";
        Log.i("-=zalbezo=-", "TYPE_SYNC_DELETE_BUDGET_INCOME");

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                String response = restBudgetIncomeDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }

                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_DELETE", "budgetincome", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_DELETE", "budgetincome", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_DELETE", "budgetincome", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_DELETE", "budgetincome", id, Long.valueOf(version));
        }

        return status;
    }

}
