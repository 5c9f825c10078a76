/*
 * Checks that a financial card's amounts fit the decimal places of their currency and returns the
 * failures as one string. checkFinAmountPrecision tests five amounts against the base currency and
 * the original amount against the card's own currency. Each check goes through checkPrecision,
 * which appends any message to a shared StringBuilder, so an empty result means every amount fits.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 财务卡片校验工具
 */
public class FaFinValidatorUtils {

    /**
     * 金额精度校验：本位币金额按本位币精度，原币金额按币别精度
     *
     * @return 所有精度错误拼接的提示，全部符合时为空串
     */
    public static String checkFinAmountPrecision(ExtendedDataEntity dataEntity) {
        DynamicObject finCard = dataEntity.getDataEntity();
        DynamicObject baseCurrency = finCard.getDynamicObject("basecurrency");
        StringBuilder sb = new StringBuilder();
        // Messages are appended with no separator between them. For example, originalval 1000.125
        // with precision 2 adds 原值[1000.125]格式不正确，小数部分不能大于[2]位。
        checkPrecision(sb, finCard, baseCurrency, "originalval", ResManager.loadKDString("原值", "FaFinValidatorUtils_0", "fi-fa-opplugin"));
        checkPrecision(sb, finCard, baseCurrency, "accumdepre", ResManager.loadKDString("累计折旧", "FaFinValidatorUtils_1", "fi-fa-opplugin"));
        checkPrecision(sb, finCard, baseCurrency, "decval", ResManager.loadKDString("减值准备", "FaFinValidatorUtils_2", "fi-fa-opplugin"));
        checkPrecision(sb, finCard, baseCurrency, "preresidualval", ResManager.loadKDString("预计净残值", "FaFinValidatorUtils_3", "fi-fa-opplugin"));
        checkPrecision(sb, finCard, baseCurrency, "addupyeardepre", ResManager.loadKDString("本年累计折旧", "FaFinValidatorUtils_4", "fi-fa-opplugin"));
        // originalamount is the only field checked against the card's currency instead of
        // basecurrency.
        checkPrecision(sb, finCard, finCard.getDynamicObject("currency"), "originalamount", ResManager.loadKDString("原币金额", "FaFinValidatorUtils_5", "fi-fa-opplugin"));
        return sb.toString();
    }

    private static void checkPrecision(StringBuilder sb, DynamicObject finCard, DynamicObject currency, String field, String fieldName) {
        BigDecimal amount = finCard.getBigDecimal(field);
        if (!FaCurrencyUtil.checkPrecisionByCurAmtPrecision(currency, amount)) {
            // toPlainString prints the amount without exponent notation, so the message shows
            // 1000.125 as stored; the allowed count comes from the currency's amtprecision.
            sb.append(String.format(ResManager.loadKDString("%1$s[%2$s]格式不正确，小数部分不能大于[%3$s]位。", "FaFinValidatorUtils_6", "fi-fa-opplugin"),
                    fieldName, amount.toPlainString(), currency.getInt("amtprecision")));
        }
    }
}
