/*
 * Reads the named field through the base analyzer and emits the enum constant's name as a quoted
 * JSON string.
 */
package com.smartfoxserver.v2.admin.binding.analyzer;

import com.smartfoxserver.v2.admin.binding.IExpressionBinder;

import java.util.Arrays;

import net.sf.json.util.JSONUtils;

/**
 * {$EnumToString=instance,field=name}: the name of an enum field (or getter) as a string.
 */
public class EnumToStringAnalyzer extends AbstractExpressionAnalyzer
{
	public EnumToStringAnalyzer(IExpressionBinder engine)
	{
		super(engine);
	}
	
	@Override
	public String analyze() throws ExpressionException
	{
		validateParams(Arrays.asList(exp.getName(), "field"));
		Object value = getFieldValue(getParam(exp.getName()), getParam("field"));
		
		// A null field is allowed and becomes JSON null, while any non-enum value is an error.
		if (value != null && !(value instanceof Enum))
			throw new ExpressionException(String.format("Expression '%s': field '%s' is not an enum", exp, getParam("field")));
		
		// Uses name(), so an enum that overrides toString still yields its declared constant name.
		return value == null ? "null" : JSONUtils.quote(((Enum<?>) value).name());
	}
}
