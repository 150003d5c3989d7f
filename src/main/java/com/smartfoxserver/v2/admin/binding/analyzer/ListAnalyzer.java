package com.smartfoxserver.v2.admin.binding.analyzer;

import com.smartfoxserver.v2.admin.binding.IExpressionBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * {$List=instance,field=name}: a list field (or getter) as a JSON array. Simple items are written
 * as values; any other item as an array of {"name","value"} settings, one per public field, which
 * is the form the SettingsUpdater reads back into a new item.
 */
public class ListAnalyzer extends AbstractExpressionAnalyzer
{
	public ListAnalyzer(IExpressionBinder engine)
	{
		super(engine);
	}
	
	@Override
	public String analyze() throws ExpressionException
	{
		validateParams(Arrays.asList(exp.getName(), "field"));
		return toJsonArray(getFieldValue(getParam(exp.getName()), getParam("field")));
	}
	
	private String toJsonArray(Object list) throws ExpressionException
	{
		if (list == null)
			return "[]";
		
		if (!(list instanceof Collection))
			throw new ExpressionException(String.format("Expression '%s': field '%s' is not a list", exp, getParam("field")));
		
		List<String> items = new ArrayList<String>();
		
		for (Object item : (Collection<?>) list)
			items.add(isSimple(item) ? BasicValueAnalyzer.toJsonValue(item) : toJsonSettings(item));
		
		return "[" + StringUtils.join(items, ",") + "]";
	}
	
	private String toJsonSettings(Object item) throws ExpressionException
	{
		List<String> settings = new ArrayList<String>();
		
		for (Field field : item.getClass().getFields())
		{
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			
			Object value = getFieldValue(item, field.getName());
			String jsonValue = value instanceof Collection ? toJsonArray(value) : BasicValueAnalyzer.toJsonValue(value);
			settings.add("{\"name\":\"" + field.getName() + "\",\"value\":" + jsonValue + "}");
		}
		
		return "[" + StringUtils.join(settings, ",") + "]";
	}
	
	private boolean isSimple(Object item)
	{
		return item == null || item instanceof String || item instanceof Number || item instanceof Boolean;
	}
}
