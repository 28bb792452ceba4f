/*
 * Holds one transaction shown under a budget group in the details list, or a total row when total
 * is set. Every field is a plain value with a getter and setter. The adapter reads
 * getBudgetDetails for the group's currency, plan and unplanned flag, but neither constructor sets
 * that link; it must be set through setBudgetDetails before the row is shown. The full constructor
 * fills the stored transaction data, and the no-argument constructor leaves the object empty with
 * id -1.
 */
package org.zalbezo.android.budget;

import java.math.BigDecimal;

import org.zalbezo.android.Currency;

public class BudgetDetailsTransactions {
    private String name;
    private String description;
    private BigDecimal sum;
    private String date;
    private String datecreate;
    private long groupId;
    private long accountId;
    private String dtype;
    private int stype;
    private long externalId;
    private long transferId;
    private Currency currency;
    private String uName;
    private String uDescription;
    /**
     * Link back to the owning group; null until setBudgetDetails is called. The adapter calls
     * methods on it without a null check, for total rows and for all other rows alike.
     */
    private BudgetDetails budgetDetails;
    /**
     * -1 is the value when no id has been given, from either the initializer or the no-argument
     * constructor.
     */
    private long id = -1;
    private long budgetId;
    /**
     * When true, the adapter draws this entry as a total row showing only the sum, with the
     * group's currency, and without a click listener.
     */
    private boolean total = false;
    private long unplannedbudgetId;
    private long version;

    /**
     * Sets id to -1 and total to false again, the same values as the field initializers.
     */
    public BudgetDetailsTransactions() {
        id = -1;
        total = false;
    }

    /**
     * Copies every stored transaction value. budgetDetails, uName and uDescription stay null and
     * total stays false, so these are set afterwards with setters.
     */
    public BudgetDetailsTransactions(long id, String name, String description, BigDecimal sum,
                                     Currency currency, String date, String datecreate, long groupId, long accountId,
                                     String dtype, int stype, long externalId, long transferId, long budgetId,
                                     long unplannedbudgetId, long version) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.sum = sum;
        this.currency = currency;
        this.date = date;
        this.datecreate = datecreate;
        this.groupId = groupId;
        this.accountId = accountId;
        this.dtype = dtype;
        this.stype = stype;
        this.externalId = externalId;
        this.transferId = transferId;
        this.budgetId = budgetId;
        this.unplannedbudgetId = unplannedbudgetId;
        this.version = version;
    }

    public long getAccountId() {
        return accountId;
    }

    public BudgetDetails getBudgetDetails() {
        return budgetDetails;
    }

    public long getBudgetId() {
        return budgetId;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getDate() {
        return date;
    }

    public String getDatecreate() {
        return datecreate;
    }

    public String getDescription() {
        return description;
    }

    public String getDtype() {
        return dtype;
    }

    public long getExternalId() {
        return externalId;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStype() {
        return stype;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public long getTransferId() {
        return transferId;
    }

    public long getUnplannedbudgetId() {
        return unplannedbudgetId;
    }

    public long getVersion() {
        return version;
    }

    public String getuDescription() {
        return uDescription;
    }

    public String getuName() {
        return uName;
    }

    /**
     * Chooses between the total row and the transaction row in the adapter's getChildView.
     */
    public boolean isTotal() {
        return total;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    /**
     * Must be called before the adapter displays this object, since getChildView calls methods on
     * the result without checking for null.
     */
    public void setBudgetDetails(BudgetDetails budgetDetails) {
        this.budgetDetails = budgetDetails;
    }

    public void setBudgetId(long budgetId) {
        this.budgetId = budgetId;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDatecreate(String datecreate) {
        this.datecreate = datecreate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDtype(String dtype) {
        this.dtype = dtype;
    }

    public void setExternalId(long externalId) {
        this.externalId = externalId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStype(int stype) {
        this.stype = stype;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }

    public void setUnplannedbudgetId(long unplannedbudgetId) {
        this.unplannedbudgetId = unplannedbudgetId;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setuDescription(String uDescription) {
        this.uDescription = uDescription;
    }

    public void setuName(String uName) {
        this.uName = uName;
    }

}
