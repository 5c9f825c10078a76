package kd.fi.fa.business.model;

/**
 * 部分清理的值（清理单处理器中按财务卡片ID存放）
 */
public class FaPartClearValue {
}
