package org.zalbezo.android.costs;

import java.util.Date;
import java.util.List;

/**
 * One day of the costs/income list with the transactions of that day.
 */
public class DayTransaction {

    private Date date;
    private List<Transaction> transactions;

    public DayTransaction(Date date, List<Transaction> transactions) {
        this.date = date;
        this.transactions = transactions;
    }

    public Date getDate() {
        return date;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }
}
