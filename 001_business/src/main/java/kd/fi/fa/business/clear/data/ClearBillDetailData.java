/*
 * Carries one card's line of a clear bill: the real and financial card ids, base currency and
 * depreciation use, the quantity cleared, the card's amounts, and the clearing income, fare, date,
 * unit and remark. It is a plain bean that checks nothing. Every field stays null until its setter
 * runs, and the amounts are kept exactly as given, with nothing rounded or derived between them.
 */
package kd.fi.fa.business.clear.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One card to clear in one asset book: the card's values and what is cleared of it.
 */
public class ClearBillDetailData {
    /**
     * Held as Object so that any key type passes through unconverted, unlike the Long ids for
     * currency and depreciation use.
     */
    private Object realCardID;
    private Object finCardID;
    private Long baseCurrencyID;
    private BigDecimal clearQty;
    /**
     * Nothing checks or derives the relation between originalVal, addupDepre, decVal and
     * netAmount; each is stored as the caller supplies it.
     */
    private BigDecimal originalVal;
    private BigDecimal addupDepre;
    private BigDecimal decVal;
    private BigDecimal netAmount;
    private BigDecimal preresidualval;
    /**
     * The setter stores the caller's Date instance itself, so changing that object later changes
     * this line.
     */
    private Date bizDate;
    private BigDecimal clearIncome;
    /**
     * Untyped like the card ids, so readers must know which form was stored.
     */
    private Object measureunit;
    private BigDecimal clearFare;
    private String remark;
    private Long depreuseID;

    public Object getRealCardID() {
        return realCardID;
    }

    public void setRealCardID(Object realCardID) {
        this.realCardID = realCardID;
    }

    public Object getFinCardID() {
        return finCardID;
    }

    public void setFinCardID(Object finCardID) {
        this.finCardID = finCardID;
    }

    public Long getBaseCurrencyID() {
        return baseCurrencyID;
    }

    public void setBaseCurrencyID(Long baseCurrencyID) {
        this.baseCurrencyID = baseCurrencyID;
    }

    public BigDecimal getClearQty() {
        return clearQty;
    }

    public void setClearQty(BigDecimal clearQty) {
        this.clearQty = clearQty;
    }

    public BigDecimal getOriginalVal() {
        return originalVal;
    }

    public void setOriginalVal(BigDecimal originalVal) {
        this.originalVal = originalVal;
    }

    public BigDecimal getAddupDepre() {
        return addupDepre;
    }

    public void setAddupDepre(BigDecimal addupDepre) {
        this.addupDepre = addupDepre;
    }

    public BigDecimal getDecVal() {
        return decVal;
    }

    public void setDecVal(BigDecimal decVal) {
        this.decVal = decVal;
    }

    public BigDecimal getNetAmount() {
        return netAmount;
    }

    public void setNetAmount(BigDecimal netAmount) {
        this.netAmount = netAmount;
    }

    public BigDecimal getPreresidualval() {
        return preresidualval;
    }

    public void setPreresidualval(BigDecimal preresidualval) {
        this.preresidualval = preresidualval;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public BigDecimal getClearIncome() {
        return clearIncome;
    }

    public void setClearIncome(BigDecimal clearIncome) {
        this.clearIncome = clearIncome;
    }

    public Object getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(Object measureunit) {
        this.measureunit = measureunit;
    }

    public BigDecimal getClearFare() {
        return clearFare;
    }

    public void setClearFare(BigDecimal clearFare) {
        this.clearFare = clearFare;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getDepreuseID() {
        return depreuseID;
    }

    public void setDepreuseID(Long depreuseID) {
        this.depreuseID = depreuseID;
    }
}
