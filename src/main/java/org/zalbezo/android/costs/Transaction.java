package org.zalbezo.android.costs;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.zalbezo.android.Currency;

/**
 * One row of a day in the costs/income list: a transaction, or (type TOTAL_DAY) the day's
 * totals per currency. A total row has id -1, so the screens, which act only on ids above 0,
 * leave it alone.
 */
public class Transaction {

    private Long id;
    private String name;
    private BigDecimal sum;
    private String account;
    private Currency currency;
    private Long externalId;
    private String group;
    private Long transferId;
    private Long transferExternalId;
    private TypeTransaction type;
    private Map<Currency, BigDecimal> totalDay;

    public Transaction(Long id, String name, BigDecimal sum, String account, Currency currency, Long externalId,
            String group, Long transferId, Long transferExternalId, TypeTransaction type) {
        this.id = id;
        this.name = name;
        this.sum = sum;
        this.account = account;
        this.currency = currency;
        this.externalId = externalId;
        this.group = group;
        this.transferId = transferId;
        this.transferExternalId = transferExternalId;
        this.type = type;
    }

    public Transaction(TypeTransaction type, HashMap<Currency, BigDecimal> totalDay) {
        this.id = -1L;
        this.type = type;
        this.totalDay = totalDay;
    }

    public long get_ID() {
        return id == null ? -1 : id;
    }

    public TypeTransaction getTypeTransaction() {
        return type;
    }

    public Map<Currency, BigDecimal> getTotalDay() {
        return totalDay;
    }

    public Long getEXTERNAL_ID() {
        return externalId == null ? 0L : externalId;
    }

    public String getNAME() {
        return name;
    }

    public String getACCOUNT() {
        return account;
    }

    public Currency getCURRENCY() {
        return currency;
    }

    public BigDecimal getSUM() {
        return sum;
    }

    /**
     * The group given to the constructor: its path, or its name when it has no path.
     */
    public String getGROUP_NAME() {
        return group;
    }

    public long getTRANSFER_ID() {
        return transferId == null ? 0 : transferId;
    }

    public Long getTRANSFER_EXTERNAL_ID() {
        return transferExternalId;
    }
}
