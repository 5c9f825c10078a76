/*
 * Business states of a real card, as read and set by the real-card DAO.
 */
package kd.fi.fa.business;

/**
 * 实物卡片业务状态，按名称存储（fa_card_real.bizstatus）
 */
public enum BizStatusEnum {
	READY, CHG, SPLIT, DEPRE, DELETE, TRANSFERING, DRAWBACKING
}
