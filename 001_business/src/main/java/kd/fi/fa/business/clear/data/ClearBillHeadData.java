/*
 * Carries the head values of a clear bill to generate: reason, organization, change mode, source
 * bill, status, clear source, clear and create dates, creator and clear period. It is a plain bean
 * with no checks, and the ids are held as Object and passed through without conversion.
 */
package kd.fi.fa.business.clear.data;

import java.util.Date;

/**
 * Head values of a clear bill to generate.
 */
public class ClearBillHeadData {
    private Object reason;
    private Object orgID;
    private Object changeModeID;
    private Object sourceBillID;
    /**
     * Status and source are free strings here; no set of allowed values is enforced.
     */
    private String billStatus;
    private String clearSource;
    /**
     * Both date setters keep the caller's Date instance rather than a copy.
     */
    private Date clearDate;
    private Date createTime;
    /**
     * A primitive long, so an unset creator reads 0 rather than null, unlike every other field in
     * this class.
     */
    private long creatorId;
    private Object clearPeriod;

    public Object getReason() {
        return reason;
    }

    public void setReason(Object reason) {
        this.reason = reason;
    }

    public Object getOrgID() {
        return orgID;
    }

    public void setOrgID(Object orgID) {
        this.orgID = orgID;
    }

    public Object getChangeModeID() {
        return changeModeID;
    }

    public void setChangeModeID(Object changeModeID) {
        this.changeModeID = changeModeID;
    }

    public Object getSourceBillID() {
        return sourceBillID;
    }

    public void setSourceBillID(Object sourceBillID) {
        this.sourceBillID = sourceBillID;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getClearSource() {
        return clearSource;
    }

    public void setClearSource(String clearSource) {
        this.clearSource = clearSource;
    }

    public Date getClearDate() {
        return clearDate;
    }

    public void setClearDate(Date clearDate) {
        this.clearDate = clearDate;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public Object getClearPeriod() {
        return clearPeriod;
    }

    public void setClearPeriod(Object clearPeriod) {
        this.clearPeriod = clearPeriod;
    }
}
