package com.smartfoxserver.v2.admin.binding.analyzer;

import com.smartfoxserver.v2.admin.binding.Expression;
import com.smartfoxserver.v2.admin.binding.IExpressionBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExpressionAnalyzer implements IExpressionAnalyzer
{
	protected final IExpressionBinder engine;
	protected final Logger logger;
	protected Expression exp;
	
	public AbstractExpressionAnalyzer(IExpressionBinder engine)
	{
		this.engine = engine;
		logger = LoggerFactory.getLogger(this.getClass());
	}
	
	@Override
	public void setExpression(Expression expression)
	{
		this.exp = expression;
	}
	
	/**
	 * Retrieve an expression parameter from the Expression instance
	 */
	protected String getParam(String exprParam)
	{
		// A missing key returns null.
		return exp.getParams().get(exprParam);
	}
	
	/**
	 * Checks if an expression parameter exists
	 */
	protected boolean paramExists(String exprParam)
	{
		return exp.getParams().containsKey(exprParam);
	}
	
	
	/**
	 * Make sure that the expression parameters contain the keys specified
	 */
	protected void validateParams(List<String> requiredKeys) throws ExpressionException
	{
		// Made only when a key is missing, so a null list means every key is present; all missing
		// keys are reported together.
		List<String> failedParams = null;
		
		for (String key : requiredKeys)
		{
			if (!exp.getParams().containsKey(key))
			{
				if (failedParams == null)
					failedParams = new ArrayList<String>();
				
				failedParams.add(key);
			}
		}
		
		if (failedParams != null)
			throw new ExpressionException(String.format("Expression '%s', requires the following parameters: %s", exp.getName(), failedParams));
		
	}

	/**
	 * Retrieves the simple field or method value for the instance specified
	 */
	protected Object getFieldValue(String instanceName, String fieldName) throws ExpressionException
	{
		// Looks the name up in the binder; a null result is reported as an undefined instance.
		Object instance = engine.getObjectInstance(instanceName);
		
		if (instance == null)
			throw new ExpressionException(String.format("No instance called '%s' is defined", instanceName));
		
		return getFieldValue(instance, fieldName);
	}
	
	/**
	 * Retrieves the simple field or method value for the instance specified
	 */
	protected Object getFieldValue(Object instance, String fieldName) throws ExpressionException
	{
		Object value = null;
		Class<?> theClass = instance.getClass();
		
		try
		{
			// Find accessible field
			Field theField = theClass.getField(fieldName);
			value = theField.get(instance);
		} 
		catch (SecurityException e)
		{
			throw new ExpressionException(String.format("Field cannot be accessed: %s; reason: %s ", fieldName, e));
		}
		catch (NoSuchFieldException e)
		{
			// Find a getter for the field
			value = findFieldGetter(instance, fieldName);
		}
		catch (IllegalArgumentException e)
		{
			throw new ExpressionException(String.format("Field cannot be accessed: %s; reason: %s ", fieldName, e));
		}
		catch (IllegalAccessException e)
		{
			throw new ExpressionException(String.format("Field cannot be accessed: %s; reason: %s ", fieldName, e));
		}
		
		return value;
	}
	
	/**
	 * Try to find a getter method for the field specified
	 */
	protected Object findFieldGetter(Object instance, String fieldName) throws ExpressionException
	{
		Object value = null;
		
		// Try to call a getter method on the bean
		Method method = getGetterMethod(instance, fieldName);
		
		try
		{
			// A null method (no get or is getter) throws here too, and that case is also reported
			// as "Field not found".
			value = method.invoke(instance);
		} 
		catch (Exception ex)
		{
			throw new ExpressionException(String.format("Field not found: %s. Also no public getter found", fieldName));
		}
		
		return value;
	}
	
	/**
	 * Find a getter method for the field name and instance provided. Check both
	 * getXxx() and isXxx() patterns
	 */
	private Method getGetterMethod(Object instance, String fieldName)
	{
		Method theMethod = null;
		
		// Cap the first letter of the field
		String capitalizedFieldName = fieldName.substring(0, 1).toUpperCase(new Locale("en")) + fieldName.substring(1);
		
		try
		{
			String methodName = "get" + capitalizedFieldName;
			// getXxx() is tried before isXxx(); a getter that needs arguments is not matched.
			theMethod = instance.getClass().getMethod(methodName);
		} 
		catch (NoSuchMethodException e1)
		{
			try
			{
				String methodName = "is" + capitalizedFieldName;
				theMethod = instance.getClass().getMethod(methodName);
			} 
			catch (NoSuchMethodException e)
			{
				// ignore it
			}
		}
		
		return theMethod;
	}
}
