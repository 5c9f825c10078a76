package kd.fi.fa.business.model;

/**
 * 卡片变更内容（变更单按JSON更新卡片时使用）
 */
public class FaCard {
}
