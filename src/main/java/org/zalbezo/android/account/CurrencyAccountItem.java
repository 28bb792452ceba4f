/*
 * Map holding one currency's name under key "name" and its amount text under key "sum", both set
 * at construction.
 */
package org.zalbezo.android.account;

import java.util.HashMap;

public class CurrencyAccountItem extends HashMap<String,String>{
	private static final long serialVersionUID = 1L;
	public static final String SUM ="sum";
	public static final String CURRENCY ="name";
	public CurrencyAccountItem(String name, String sum){
		super();
		super.put(CURRENCY, name);
		super.put(SUM, sum);
	}

}
