/*
 * Holds one row of the sync log: the kind of sync, the local table id and an external id, a
 * finished flag, the table name, a date and an error count. These are read and written through
 * plain getters and setters with no checks.
 */
package org.zalbezo.android.sync;

import java.util.Date;

public class DispatcherSynch {
    public DispatcherSynch() {
    }

    /**
     * Sets only the type and the two ids. finished, nametable, date and countError stay null until
     * their setters run.
     */
    public DispatcherSynch(String typesynch, Long table_id, Long external_id){
        this.typesynch=typesynch;
        this.tableId=table_id;
        this.externalId =external_id;
    }



    private String typesynch;
    /**
     * Boxed types, so null means not set. Callers that unbox getFinished or getCountError have to
     * handle null first.
     */
    private Boolean finished;
    private Long tableId;
    private Long externalId;
    private String nametable;
    private Date date;
    private Integer countError;

    public Integer getCountError() {
        return countError;
    }

    public Date getDate() {
        return date;
    }

    public Long getExternalId() {
        return externalId;
    }

    public Boolean getFinished() {
        return finished;
    }

    public String getNametable() {
        return nametable;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getTypesynch() {
        return typesynch;
    }

    public void setCountError(Integer countError) {
        this.countError = countError;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setExternalId(Long externalId) {
        this.externalId = externalId;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public void setNametable(String nametable) {
        this.nametable = nametable;
    }

    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }

    public void setTypesynch(String typesynch) {
        this.typesynch = typesynch;
    }
}
