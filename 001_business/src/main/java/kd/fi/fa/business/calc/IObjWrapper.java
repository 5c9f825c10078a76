/*
 * A property-name view for reading and writing card amounts, implemented by DynamicObjectWrapper.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

/**
 * 卡片金额计算读写的数据对象
 */
public interface IObjWrapper {

	BigDecimal getBigDecimal(String prop);

	void set(String prop, Object value);
}
