/*
 * Holds the string keys shared by group rows, both as HashMap keys in the flattened trees and as
 * cursor column names read by the adapters and the edit dialog.
 */
package org.zalbezo.android.group;

import java.util.HashMap;

/**
 * Класс для хранения групп. В нем хранятся все id-шники, заголовки, суммы и т.д.
 */
public class GroupItem extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "name";
	public static final String PATH = "path";
	public static final String GROUP = "group";
	public static final String CURRENCY = "currency";
	public static final String SUM = "sum";
	/**
	 * Android's cursor-backed adapters require a column named "_id", which this key matches.
	 */
	public static final String _ID = "_id";
	public static final String COUNT = "count";
	public static final String PARENT_ID = "parent_id";
	public static final String DTYPE = "dtype";
	public static final String PUBLIC_ID = "publicid";
	public static final String VERSION = "version";
	public static final String EXTERNAL_ID = "external_id";
	public static final String BUDGET_INCOME_ID = "budgetincome_id";
	public static final String BUDGET_COSTS_ID = "budgetcosts_id";
	
}
