package com.smartfoxserver.v2.admin.binding.analyzer;

import com.smartfoxserver.v2.admin.binding.IExpressionBinder;

import java.util.Arrays;

import net.sf.json.util.JSONUtils;

/**
 * {$BasicValue=instance,field=name}: the JSON literal of a string, number or boolean field (or
 * getter) of a named instance.
 */
public class BasicValueAnalyzer extends AbstractExpressionAnalyzer
{
	public BasicValueAnalyzer(IExpressionBinder engine)
	{
		super(engine);
	}
	
	@Override
	public String analyze() throws ExpressionException
	{
		validateParams(Arrays.asList(exp.getName(), "field"));
		return toJsonValue(getFieldValue(getParam(exp.getName()), getParam("field")));
	}
	
	/**
	 * Numbers and booleans as they are, anything else as a quoted string, null as null.
	 */
	static String toJsonValue(Object value)
	{
		if (value == null)
			return "null";
		
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		
		return JSONUtils.quote(value.toString());
	}
}
