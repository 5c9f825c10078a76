package kd.fi.fa.business.clear.data;

import java.util.List;
import java.util.Map;

/**
 * What a clear bill is generated from: its head, its details per asset book pk, and the source entity.
 */
public class ClearBillData {
    private ClearBillHeadData headData;
    private Map<Object, List<ClearBillDetailData>> detailDataMap;
    private String srcEntityName;

    public ClearBillHeadData getHeadData() {
        return headData;
    }

    public void setHeadData(ClearBillHeadData headData) {
        this.headData = headData;
    }

    public Map<Object, List<ClearBillDetailData>> getDetailDataMap() {
        return detailDataMap;
    }

    public void setDetailDataMap(Map<Object, List<ClearBillDetailData>> detailDataMap) {
        this.detailDataMap = detailDataMap;
    }

    public String getSrcEntityName() {
        return srcEntityName;
    }

    public void setSrcEntityName(String srcEntityName) {
        this.srcEntityName = srcEntityName;
    }
}
