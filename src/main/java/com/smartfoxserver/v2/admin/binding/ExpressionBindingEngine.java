package com.smartfoxserver.v2.admin.binding;

import com.smartfoxserver.v2.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.v2.admin.binding.analyzer.IExpressionAnalyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The binding engine that replaces the expressions found in a string with the values
 * returned by the matching analyzers.
 * <br/><br/>
 * The engine supports multiple analyzers of Expression objects, selected by the expression name.
 * 
 * @see Expression
 * @see IExpressionAnalyzer
 */
public class ExpressionBindingEngine extends AbstractBindingEngine
{
	private final Map<String, String> valuesByExpressions = new HashMap<String, String>();
	
	@Override
	public String parse(String expressionLiteral) throws ExpressionException
	{
		// Do we have analyzers?
		if (analyzers.size() < 1)
			throw new IllegalStateException("No analyzers configured, cannot parse anything!");
		
		// Find all expressions literals in the input string
		List<String> expressionLiterals = findExpressions(expressionLiteral);
		
		// Evaluate each expression and get its value
		for (String literal : expressionLiterals)
		{
			Expression expression = getExpressionParams(literal);
			// Analyzers are chosen by the expression name, which is the key of its first pair.
			IExpressionAnalyzer analyzer = getAnalyzer(expression.getName());
			
			if (analyzer == null)
				throw new ExpressionException("No Analyzer found for " + expression);
			
			analyzer.setExpression(expression);
			String boundElement = analyzer.analyze();
			
			// Results are kept in a field that is never cleared, so values from earlier parse
			// calls are also substituted by later calls.
			valuesByExpressions.put(expression.getLiteral(), boundElement);
		}
		
		return buildBoundExpression(expressionLiteral);
	}
	
	/**
	 * Generates a new expression string by replacing all the found expressions with literal values
	 * obtained from the analyzers.
	 * 
	 * @param originalExpression	the original expression string as written by the user
	 * @return						the new expression string with literal values defined by the user
	 */
	private String buildBoundExpression(String originalExpression)
	{
		for (Map.Entry<String, String> item : valuesByExpressions.entrySet())
		{
			// Replacement is plain text, not regex, and runs over every stored entry; iteration
			// order of the HashMap is unspecified if one literal contains another.
			originalExpression = originalExpression.replace(item.getKey(), item.getValue());
		}
		
		return originalExpression;
	}

	/**
	 * Parses the expression string and searches for all occurrencies of expressions that can
	 * be handled by this binding engine.
	 * 
	 * @param expression	the expression string provided by the user
	 * @return		a list of expressions literals
	 */
	private List<String> findExpressions(String expression)
	{
		List<String> tokens = new ArrayList<String>();
		// Matches "{$" followed by one or more characters other than "}" and then "}", so nested
		// braces are not supported.
		Pattern regExp = Pattern.compile("\\{\\$([^}]+)\\}");
		Matcher matcher = regExp.matcher(expression);
		
		while (matcher.find())
		{
			tokens.add(expression.substring(matcher.start(), matcher.end()));
		}
		
		return tokens;
	}
	
	/**
	 * Constructs an Expression descriptor from the expression string in its literal representation.
	 * 
	 * @param expressionLiteral		the expression in string format, complete with $ { } symbols
	 * @return						the Expression object representing the expression
	 */
	private Expression getExpressionParams(String expressionLiteral)
	{
		Map<String, String> params = new HashMap<String, String>();
		
		// Clear away $ and { }
		String expression = expressionLiteral.substring(2, expressionLiteral.length() -1 );
		// All spaces are removed, so names and values can never contain spaces.
		expression = expression.replace(" ", "");
		
		// Separate name from parameters sub-expression; a name with no "=" has no parameters
		int nameEnd = expression.indexOf('=');
		String expName = nameEnd < 0 ? expression : expression.substring(0, nameEnd);
		
		// Separate parameters
		String[] keyPairValues = expression.split("\\,");
		
		if (keyPairValues.length > 0)
		{
			for (int i = 0; i < keyPairValues.length; i++)
			{
				String[] keyAndValue = keyPairValues[i].split("\\=");
				
				// Pairs without exactly one "=" are skipped silently.
				if (keyAndValue.length == 2)
					params.put(keyAndValue[0], keyAndValue[1]);
			}
		}
		
		return new Expression(expName, params, expressionLiteral);
	}
}
