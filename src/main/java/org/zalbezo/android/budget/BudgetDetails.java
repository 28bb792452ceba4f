/*
 * Holds one line of a budget plan as a mutable bean: its planned limit and currency, the owning
 * budget's id, the transactions recorded against it, a running total, an unplanned flag and a
 * version. The full constructor fills identity, text, limit, currency, budget id and version only,
 * so the transaction list starts empty, the running total stays null and unplanned stays false
 * until their setters run.
 */
package org.zalbezo.android.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.zalbezo.android.Currency;

public class BudgetDetails {// Сам план бюджета. Несет в себе значения категорий и его сам вход и выходы
	private long id;
	private long externalId;
	private String name;
	private String description;
	private BigDecimal sum; // Ограничение по потратам или доходнам (либо расходны должны быть меньше этой записи, либо доходы больше)
	private Currency currency;
	private long budgetId;
	/**
	 * Starts as an empty list so addTransactions works right after either constructor;
	 * setTransactions replaces it with the caller's list, and getTransactions returns this same
	 * list, so changes made through either are seen by this object.
	 */
	private List<BudgetDetailsTransactions> transactions = new ArrayList<>();
	/**
	 * Not set by either constructor, so it is null until setSumDetails is called.
	 */
	private BigDecimal sumDetails; //общее колчиство полученных и израсходованных средств
	private boolean unplanned = false; //внеплановая статья
	private long version;

	public BudgetDetails(){}
	public BudgetDetails(long id, String name, String description, BigDecimal sum, Currency currency, long budgetId, long externalId, long version) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.sum = sum;
		this.currency = currency;
		this.budgetId=budgetId;
		this.externalId = externalId;
		this.version = version;
	}

	// region (Getter/Setter)
	public void addTransactions(BudgetDetailsTransactions transactions) {
		this.transactions.add(transactions);
	}

	public long getBudgetId() {
		return budgetId;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getDescription() {
		return description;
	}

	public long getExternalId() {
		return externalId;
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

	public BigDecimal getSumDetails() {
		return sumDetails;
	}

	public List<BudgetDetailsTransactions> getTransactions() {
		return transactions;
	}

	public long getVersion() {
		return version;
	}

	public boolean isUnplanned() {
		return unplanned;
	}

	public void setBudgetId(long budgetId) {
		this.budgetId = budgetId;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExternalId(long externalId) {
		this.externalId = externalId;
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

	public void setSumDetails(BigDecimal sumDetails) {
		this.sumDetails = sumDetails;
	}

	public void setTransactions(List<BudgetDetailsTransactions> transactions) {
		this.transactions = transactions;
	}

	public void setUnplanned(boolean unplanned) {
		this.unplanned = unplanned;
	}

	public void setVersion(long version) {
		this.version = version;
	}
	//endregion
}
