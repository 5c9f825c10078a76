/*
 * Converts change-bill text into a typed value for a card field, with the type chosen by the
 * field's property type in cardType.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 变动单工具：变动前后值（文本）与卡片字段值之间的转换
 */
public class FaChangeBillUtil {

	/**
	 * 把变动单上的文本值转换为卡片字段的值：金额为 BigDecimal，整数、长整数，基础资料为其ID，
	 * 布尔值（1/true），日期（yyyy-MM-dd[ HH:mm:ss]），其余为文本。空文本返回 null。
	 *
	 * @param cardType 卡片类型
	 * @param propName 字段名
	 * @param text 变动单上的值
	 */
	public static Object parseValue(DynamicObjectType cardType, String propName, String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String value = text.trim();
		IDataEntityProperty property = cardType.getProperties().get(propName);
		// Unknown field names fall back to text.
		Class<?> type = property == null ? String.class : property.getPropertyType();
		if (BigDecimal.class.equals(type)) {
			return new BigDecimal(value);
		}
		if (Integer.class.equals(type)) {
			return Integer.valueOf(value);
		}
		// Reference fields hold the referenced id as text, which is parsed to Long.
		if (Long.class.equals(type) || DynamicObject.class.equals(type)) {
			return Long.valueOf(value);
		}
		if (Boolean.class.equals(type)) {
			// "1", or "true" in any case, gives true; any other text gives false.
			return "1".equals(value) || Boolean.parseBoolean(value);
		}
		if (Date.class.equals(type)) {
			try {
				// Text longer than 10 characters uses the date-time pattern, and shorter text uses
				// the date-only pattern.
				return new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
			} catch (ParseException e) {
				throw new KDBizException(String.format(ResManager.loadKDString("日期格式不正确：%s", "FaChangeBillUtil_0", "fi-fa-business"), value));
			}
		}
		// Returns the original untrimmed text, not the trimmed value.
		return text;
	}
}
