package com.smartfoxserver.v2.admin.binding.analyzer;

import com.smartfoxserver.v2.admin.binding.Expression;

/**
 * Turns one expression into the JSON value that replaces it in the descriptor.
 */
public interface IExpressionAnalyzer
{
	void setExpression(Expression expression);
	
	String analyze() throws ExpressionException;
}
