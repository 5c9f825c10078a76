package kd.fi.fa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 财务卡片操作插件基类
 */
public abstract class FaAbstractFinCardOp extends AbstractOperationServicePlugIn {
}
