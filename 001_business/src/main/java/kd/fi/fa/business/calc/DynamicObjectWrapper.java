/*
 * Adapts a DynamicObject to IObjWrapper so that FinCardCalc can work on it. Each read or write is
 * forwarded unchanged, by property name, to the wrapped object.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以DynamicObject为数据的IObjWrapper
 */
public class DynamicObjectWrapper implements IObjWrapper {

	private final DynamicObject obj;

	public DynamicObjectWrapper(DynamicObject obj) {
		this.obj = obj;
	}

	@Override
	public BigDecimal getBigDecimal(String prop) {
		return obj.getBigDecimal(prop);
	}

	@Override
	public void set(String prop, Object value) {
		obj.set(prop, value);
	}
}
