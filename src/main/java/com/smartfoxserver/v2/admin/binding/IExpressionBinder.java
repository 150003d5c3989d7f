package com.smartfoxserver.v2.admin.binding;

import com.smartfoxserver.v2.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.v2.admin.binding.analyzer.IExpressionAnalyzer;

/**
 * Binds the expressions of a descriptor to the values of named object instances.
 */
public interface IExpressionBinder
{
	void addAnalyzer(String name, IExpressionAnalyzer analyzer);
	
	void addObjectInstance(String name, Object instance);
	
	Object getObjectInstance(String name);
	
	String parse(String expressionLiteral) throws ExpressionException;
}
