/*
 * Reads the named field through the base analyzer and collapses a collection into one quoted JSON
 * string.
 */
package com.smartfoxserver.v2.admin.binding.analyzer;

import com.smartfoxserver.v2.admin.binding.IExpressionBinder;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

import net.sf.json.util.JSONUtils;

/**
 * {$ListToString=instance,field=name}: a list field (or getter) as one string, items separated by
 * commas.
 */
public class ListToStringAnalyzer extends AbstractExpressionAnalyzer
{
	public ListToStringAnalyzer(IExpressionBinder engine)
	{
		super(engine);
	}
	
	@Override
	public String analyze() throws ExpressionException
	{
		validateParams(Arrays.asList(exp.getName(), "field"));
		Object list = getFieldValue(getParam(exp.getName()), getParam("field"));
		
		// A null field is accepted, but any value that is not a Collection is rejected.
		if (list != null && !(list instanceof Collection))
			throw new ExpressionException(String.format("Expression '%s': field '%s' is not a list", exp, getParam("field")));
		
		// For example, the list [a, b] gives "a,b". A null list gives the empty quoted string ""
		// rather than JSON null.
		return JSONUtils.quote(list == null ? "" : StringUtils.join((Collection<?>) list, ","));
	}
}
