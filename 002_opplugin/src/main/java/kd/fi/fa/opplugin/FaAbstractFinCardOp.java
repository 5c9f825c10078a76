package kd.fi.fa.opplugin;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 财务卡片操作插件基类：加载财务卡片操作读写的字段
 */
public abstract class FaAbstractFinCardOp extends AbstractOperationServicePlugIn {

    private static final String[] FIN_CARD_FIELDS = {"billno", "billstatus", "isimport", "realcard", "assetbook", "period", "bizperiod",
            "assetcat", "depremethod", "depredept", "basecurrency", "currency", "finaccountdate", "originalval", "accumdepre", "decval",
            "networth", "netamount", "preresidualval", "addupyeardepre", "originalamount", "preusingamount", "depredamount"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(Arrays.asList(FIN_CARD_FIELDS));
    }
}
