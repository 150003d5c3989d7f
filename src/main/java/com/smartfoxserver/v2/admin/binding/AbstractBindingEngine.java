/*
 * Keeps two name-keyed registries, one of analyzers and one of object instances, and leaves parse
 * to subclasses. Adding an existing name replaces the earlier entry. Looking up an unknown name
 * returns null.
 */
package com.smartfoxserver.v2.admin.binding;

import com.smartfoxserver.v2.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.v2.admin.binding.analyzer.IExpressionAnalyzer;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractBindingEngine implements IExpressionBinder
{
	protected final Map<String, IExpressionAnalyzer> analyzers = new HashMap<String, IExpressionAnalyzer>();
	protected final Map<String, Object> objectInstances = new HashMap<String, Object>();
	
	@Override
	public void addAnalyzer(String name, IExpressionAnalyzer analyzer)
	{
		analyzers.put(name, analyzer);
	}
	
	public IExpressionAnalyzer getAnalyzer(String name)
	{
		return analyzers.get(name);
	}
	
	@Override
	public void addObjectInstance(String name, Object instance)
	{
		objectInstances.put(name, instance);
	}
	
	@Override
	public Object getObjectInstance(String name)
	{
		return objectInstances.get(name);
	}
	
	@Override
	public abstract String parse(String expressionLiteral) throws ExpressionException;
}
