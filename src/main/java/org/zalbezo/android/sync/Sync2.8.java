package org.zalbezo.android.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import org.json.JSONObject;
import org.zalbezo.android.R;
import org.zalbezo.android.group.Group;

public class Sync2 {

	private Context context;
	
	/**
	 * Pushes a local income group edit to the site after a version check. Returns the site id on
	 * success, -1 when the local row could not be updated, and 0 in every other case: skipped,
	 * version conflict, server error or exception.
	 */
	public long editGroupIncome(Group group, long _id, String email,
			String hash) {
		long site_id = 0;
		Cursor cursor = group.selectOneField(_id);
		if (cursor != null) {
			SynchDb synchDb = new SynchDb(context, group.getSQLiteDatabase());
			try {
				int j = 0;
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Long parent_id = cursor.getLong(cursor.getColumnIndex("parent_id"));
				String external_id = cursor.getString(cursor.getColumnIndex("external_id"));
				Long version = cursor.getLong(cursor.getColumnIndex("version"));
				// A blank external id counts as missing, so the group is skipped below.
				if (external_id != null && external_id.trim().equalsIgnoreCase(""))
					external_id = null;
				cursor.close();
				String parent_external_id = null;
				// The parent external id is optional. A blank one becomes null and is passed that
				// way to the edit call.
				cursor = group.selectOneField(parent_id);
				if (cursor != null) {
					parent_external_id = cursor.getString(cursor.getColumnIndex("external_id"));
					if (parent_external_id != null && parent_external_id.trim().equalsIgnoreCase(""))
						parent_external_id = null;
				}
				// Only named groups that already exist on the site, meaning they have an external
				// id, are edited here.
				if (name != null && name.length() > 0 && external_id != null) {
					String strresult = restGroupIncomeGet(String.valueOf(_id), email, hash, name, external_id);
					JSONObject json = new JSONObject(strresult);
					JSONObject group_json = null;
					try {
						group_json = json.getJSONObject("version_ok");
					} catch (Exception e) {}
					if (group_json != null && group_json.names() != null && group_json.names().length() > 0) {
						// Only the first key of version_ok is read. It must parse as a long, or
						// the outer catch records the error.
						JSONObject jsonResult = group_json.getJSONObject(String.valueOf(group_json.names().getLong(0)));
						long groupVersion = jsonResult.getLong("version");
						// A strictly newer site version stops the upload and leaves the choice to
						// the dialog. An equal or older site version goes on to the edit.
						if (groupVersion > version) { // на сайте более новая версия
							Intent intent2 = new Intent(Intent.ACTION_MAIN);
							intent2.setClass(context, VersionAlertDialog.class);
							// Required because startActivity is called on a Context that need not
							// be an Activity.
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							StringBuffer message = new StringBuffer();
							intent2.putExtra("message",
									message.append("<b>").append(context.getString(R.string.version_on_the_site)).append(":</b><br/>")
									.append(context.getString(R.string.name)).append(": ").append(jsonResult.getString("name"))
									.append("<br/><b>" + context.getString(R.string.version_of_the_app) + ":</b><br/>")
									.append(context.getString(R.string.name)).append(": ").append(name)
									.toString());
							intent2.putExtra("type", "EDIT_GROUP_INCOME");
							intent2.putExtra("_id", _id);
							intent2.putExtra("version", groupVersion);
							// external_id must be numeric here. A non-numeric value throws and
							// ends in the outer catch.
							intent2.putExtra("external_id", Long.valueOf(external_id));
							intent2.putExtra("json", jsonResult.toString());
							context.startActivity(intent2);
							return 0L;
						}
					} else {
						// With no usable version answer, the error is recorded and nothing is
						// sent.
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_INCOME_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						return 0L;
					}
					strresult = restGroupIncomeEdit(String.valueOf(_id), email, hash, name, String.valueOf(version), external_id, parent_external_id);
					json = new JSONObject(strresult);
					group_json = null;
					try {
						group_json = json.getJSONObject("edit_group_costs_ok");
					} catch (Exception e) {}
					if (group_json != null) {
						site_id = group_json.getLong("site_id");
						long versionResult = group_json.getLong("version");
						// The local row takes the site id and the version the server assigned, so
						// the next check compares against that version.
						j = group.edit(_id, site_id, versionResult);
						if (j > 0) {
							return site_id;
						} else {
							synchDb.addToDispatcherFinished(
									"SYNCH_GROUP_INCOME_ERROR_EDIT",
									"grouptab", _id, Long.valueOf(external_id));
							return -1L;
						}
					} else {
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_INCOME_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						JSONObject json_errors = null;
						try {
							json_errors = json.getJSONObject("error");
						} catch (Exception e) {}
						if (json_errors != null) {
							showError(json_errors);
						}
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_INCOME_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						String message2 = null;
						try {
							message2 = json.getString("message");
						} catch (Exception e) {}
						showMessage(message2);
					}
				}
			} catch (Exception e) {
				// -1 is recorded in place of the external id, which may be the value that failed
				// to parse.
				synchDb.addToDispatcherFinished(
						"SYNCH_GROUP_INCOME_ERROR_EDIT",
						"grouptab", _id, -1L);
			}
		}
		return 0L;
	}

	/**
	 * Same flow as editGroupIncome, for cost groups, with its own REST calls and error tag.
	 * Returns the site id on success, -1 when the local row was not updated, and 0 otherwise.
	 */
	public long editGroupCosts(Group group, long _id, String email, String hash) {
		long site_id = 0;
		Cursor cursor = group.selectOneField(_id);
		if (cursor != null) {
			SynchDb synchDb = new SynchDb(context, group.getSQLiteDatabase());
			try {
				int j = 0;
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Long parent_id = cursor.getLong(cursor.getColumnIndex("parent_id"));
				String external_id = cursor.getString(cursor.getColumnIndex("external_id"));
				Long version = cursor.getLong(cursor.getColumnIndex("version"));
				if (external_id != null && external_id.trim().equalsIgnoreCase(""))
					external_id = null;
				cursor.close();
				String parent_external_id = null;
				cursor = group.selectOneField(parent_id);
				if (cursor != null) {
					parent_external_id = cursor.getString(cursor.getColumnIndex("external_id"));
					if (parent_external_id != null && parent_external_id.trim().equalsIgnoreCase(""))
						parent_external_id = null;
				}
				if (name != null && name.length() > 0 && external_id != null) {
					String strresult = restGroupCostsGet(String.valueOf(_id), email, hash, name, external_id);
					JSONObject json = new JSONObject(strresult);
					JSONObject group_json = null;
					try {
						group_json = json.getJSONObject("version_ok");
					} catch (Exception e) {}
					if (group_json != null && group_json.names() != null && group_json.names().length() > 0) {
						JSONObject jsonResult = group_json.getJSONObject(String.valueOf(group_json.names().getLong(0)));
						long groupVersion = jsonResult.getLong("version");
						if (groupVersion > version) { // на сайте более новая версия
							Intent intent2 = new Intent(Intent.ACTION_MAIN);
							intent2.setClass(context, VersionAlertDialog.class);
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							StringBuffer message = new StringBuffer();
							intent2.putExtra("message",
									message.append("<b>").append(context.getString(R.string.version_on_the_site)).append(":</b><br/>")
									.append(context.getString(R.string.name)).append(": ").append(jsonResult.getString("name"))
									.append("<br/><b>" + context.getString(R.string.version_of_the_app) + ":</b><br/>")
									.append(context.getString(R.string.name)).append(": ").append(name)
									.toString());
							intent2.putExtra("type", "EDIT_GROUP_COSTS");
							intent2.putExtra("_id", _id);
							intent2.putExtra("version", groupVersion);
							intent2.putExtra("external_id", Long.valueOf(external_id));
							intent2.putExtra("json", jsonResult.toString());
							context.startActivity(intent2);
							return 0L;
						}
					} else {
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_COSTS_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						return 0L;
					}
					strresult = restGroupCostsEdit(String.valueOf(_id), email, hash, name, String.valueOf(version), external_id, parent_external_id);
					json = new JSONObject(strresult);
					group_json = null;
					try {
						group_json = json.getJSONObject("edit_group_costs_ok");
					} catch (Exception e) {}
					if (group_json != null) {
						site_id = group_json.getLong("site_id");
						long versionResult = group_json.getLong("version");
						j = group.edit(_id, site_id, versionResult);
						if (j > 0) {
							return site_id;
						} else {
							synchDb.addToDispatcherFinished(
									"SYNCH_GROUP_COSTS_ERROR_EDIT",
									"grouptab", _id, Long.valueOf(external_id));
							return -1L;
						}
					} else {
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_COSTS_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						JSONObject json_errors = null;
						try {
							json_errors = json.getJSONObject("error");
						} catch (Exception e) {}
						if (json_errors != null) {
							showError(json_errors);
						}
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_COSTS_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						String message2 = null;
						try {
							message2 = json.getString("message");
						} catch (Exception e) {}
						showMessage(message2);
					}
				}
			} catch (Exception e) {
				synchDb.addToDispatcherFinished(
						"SYNCH_GROUP_COSTS_ERROR_EDIT",
						"grouptab", _id, -1L);
			}
		}
		return 0L;
	}

}
