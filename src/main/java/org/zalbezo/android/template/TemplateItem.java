/*
 * Holds one template's id, name, sum, currency and dtype as a plain mutable value. The class also
 * defines column-name constants, some of which match the templatetab columns that Template reads
 * and writes.
 */
package org.zalbezo.android.template;

import java.math.BigDecimal;

import org.zalbezo.android.Currency;

public class TemplateItem {
	public final static String _ID = "_id";
	public final static String NAME_TEMPLATE = "name_template";

	public final static String NAME = "name";
	public final static String DESCRIPTION = "description";
	public final static String ACCOUNT_ID = "account_id";
	/**
	 * ACCOUNT and GROUP_NAME are not among the templatetab columns that Template writes.
	 */
	public final static String ACCOUNT = "account";
	public final static String TRANSFER_ID = "transfer_id";
	public final static String UNPLANNED_BUDGET_ID = "unplannedbudget_id";
	/**
	 * Despite its name, BUDGET_ID holds the income budget column, not budgetcosts_id.
	 */
	public final static String BUDGET_ID = "budgetincome_id";
	public final static String CURRENCY = "currency";
	public final static String SUM = "sum";
	public final static String DATE = "date";

	public final static String SORT = "sort";
	
	public final static String GROUP_ID = "group_id";
	public final static String GROUP_NAME = "group";
	
	public final static String PUBLIC_ID = "publicid";
	public final static String EXTERNAL_ID = "external_id";
	public final static String VERSION = "version";

	private long id;
	private String name;
	private BigDecimal sum;
	private Currency currency;
	private String dtype;

	/**
	 * Stores the arguments as given without any checks, so sum, currency or dtype may be null.
	 */
	public TemplateItem(long id, String name, BigDecimal sum,
			Currency currency, String dtype) {
		super();
		this.id = id;
		this.name = name;
		this.sum = sum;
		this.currency = currency;
		this.dtype = dtype;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getDtype() {
		return dtype;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public BigDecimal getSum() {
		return sum;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setDtype(String dtype) {
		this.dtype = dtype;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSum(BigDecimal sum) {
		this.sum = sum;
	}
}
