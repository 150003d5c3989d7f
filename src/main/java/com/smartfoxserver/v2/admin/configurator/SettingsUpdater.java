package com.smartfoxserver.v2.admin.configurator;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SettingsUpdater
{
	private ClassLoader		classLoader;
	
	public SettingsUpdater()
	{
		classLoader = SettingsUpdater.class.getClassLoader();
	}
	
	public void update(Object settingsContainer, ISFSArray settings) throws SettingUpdateException, InvocationTargetException
	{
		for (int i=0; i < settings.size(); i++)
		{
			parseSettingData(settings.getSFSObject(i), settingsContainer);
		}
	}
	
	/**
	 * Recursive method to loop for possible internal members of the main settings members
	 * EG: mainObject(Settings) -> subObject (SubSettings) -> field = value  
	 */

	private void parseSettingData(ISFSObject setting, Object instance) throws SettingUpdateException, InvocationTargetException
	{
		String 	settingName = setting.getUtfString("name");
		List<String> fieldNames = Arrays.asList(settingName.split("\\."));
		
		Object value = setting.getClass("value");
		String fieldName = null;
		
		// Get the last element in the list, which is the field name
		Iterator<String> iter = fieldNames.iterator();
		while(iter.hasNext())
		{
			fieldName = iter.next();
			
			if (iter.hasNext())
				instance = getInstance(fieldName, instance);
		}
		
		// We finally got the instance and the field name: try to update the field value
		try
		{
			Field theField = instance.getClass().getField(fieldName);
			
			// Handle list parsing
			if (value instanceof ISFSArray)
			{
				ISFSArray list = (ISFSArray)value;
				List<Object> valueList = new ArrayList<Object>();
				
				for (int i=0; i < list.size(); i++)
				{
					// A list item can be either a simple value or a complex object
					if (list.getElementAt(i) instanceof ISFSArray)
						valueList.add(parseComplexListItem((ISFSArray)list.getElementAt(i), setting.getUtfString("clazz")));
					else
						valueList.add(list.getElementAt(i));
				}
				
				theField.set(instance, valueList);
			}
			
			// Assign any other type of value
			else 				
				theField.set(instance, value);
		}
		catch (SecurityException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch (IllegalAccessException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch (SettingListItemException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be written due to an issue with its list items. Reason: %s", fieldName, e));
		}
		
		// Try to call Java Bean's setter method
		catch (NoSuchFieldException e)
		{
			assignViaSetter(instance, fieldName, value);
		}
	}
	
	/**
	 * Walk to the next child through the fields
	 */
	private Object getInstance(String fieldName, Object instance) throws SettingUpdateException
	{
		// Go for the next hierarchical level
		Field theField = null;
		Class<?> theClass = instance.getClass(); 
		
		try
		{
			try
			{
				theField = theClass.getField(fieldName);
				instance = theField.get(instance);
			}
			
			// Try to call Java Bean's getter method
			catch (NoSuchFieldException e1)
			{
				Method theMethod = getGetterMethod(instance, fieldName);
				
				if (theMethod == null)
					throw new SettingUpdateException(String.format("Field '%s' not found. Also no public getter found", fieldName));
				else
					instance = theMethod.invoke(instance);
			}
		}
		catch (SecurityException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch (IllegalArgumentException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch (IllegalAccessException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch (InvocationTargetException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		
		return instance;
	}
	
	
	/**
	 * Lookup for a valid setter method
	 */
	private void assignViaSetter(Object instance, String fieldName, Object value) throws SettingUpdateException, InvocationTargetException
	{
		Method theMethod = getSetterMethod(instance, fieldName);
		
		if (theMethod == null)
			throw new SettingUpdateException(String.format("Field not found: %s. Also no public setter found", fieldName));
		else
		{
			try 
			{
				theMethod.invoke(instance, value);
			}
			catch (IllegalArgumentException e)
			{
				throw new SettingUpdateException(String.format("Field not found: %s. Also no public setter found", fieldName));
			} 
			catch (IllegalAccessException e)
			{
				throw new SettingUpdateException(String.format("Field not found: %s. Also no public setter found", fieldName));
			}
			
				
		}
	}

	/**
	 * Lookup for a Java Bean getter method
	 */
	private Method getGetterMethod(Object instance, String fieldName)
	{
		Method theMethod = null;
		String capitalizedFieldName = new StringBuilder(fieldName.substring(0, 1).toUpperCase(new Locale("en"))).append(fieldName.substring(1)).toString();
		
		// Lookup for getter
		try
		{
			String methodName = new StringBuilder("get").append(capitalizedFieldName).toString();
			theMethod = instance.getClass().getMethod(methodName);
		}
		catch (NoSuchMethodException e1) 
		{
			try
			{
				String methodName = new StringBuilder("is").append(capitalizedFieldName).toString();
				theMethod = instance.getClass().getMethod(methodName);
			}
			catch (NoSuchMethodException e) {}
		}
		
		return theMethod;
	}
	
	/**
	 * Lookup for a Java Bean setter method
	 */
	private Method getSetterMethod(Object instance, String fieldName)
	{
		Method theMethod = null;
		String capitalizedFieldName = new StringBuilder(fieldName.substring(0, 1).toUpperCase(new Locale("en"))).append(fieldName.substring(1)).toString();
		String methodName = new StringBuilder("set").append(capitalizedFieldName).toString();
		
		// Lookup for setter method with the same return value of the getter
		try
		{
			Method getter = getGetterMethod(instance, fieldName);
			
			if (getter != null)
			{
				theMethod = instance.getClass().getMethod(methodName, getter.getReturnType());
			}
			
		}
		catch (NoSuchMethodException e) {}
		
		// Lookup for a setter method accepting Object
		try
		{
			theMethod = instance.getClass().getMethod(methodName, Object.class);
		}
		catch (NoSuchMethodException e) {}
		
		return theMethod;
	}
	
	private Object parseComplexListItem(ISFSArray item, String className) throws SettingListItemException, InvocationTargetException
	{
		try
		{
			// If package omitted, assume it's for WELVEDOR config package
			if (!className.contains("."))
				className = new StringBuilder("com.smartfoxserver.v2.config.").append(className).toString();
			
			Class<?> itemClass = classLoader.loadClass(className);
			Object itemInstance = itemClass.newInstance();
			
			// Assign values
			for (int i=0; i < item.size(); i++)
			{
				parseSettingData(item.getSFSObject(i), itemInstance);
			}
			
			return itemInstance;
		}
		catch (ClassNotFoundException e)
		{
			throw new SettingListItemException(String.format("Class '%s' cannot be found", className));
		}
		catch (InstantiationException e)
		{
			throw new SettingListItemException(String.format("Class '%s' cannot be instantiated", className));
		}
		catch (IllegalAccessException e)
		{
			throw new SettingListItemException(String.format("Instance of class '%s' cannot be accessed", className));
		}
		catch (SettingUpdateException e)
		{
			throw new SettingListItemException(String.format("Unable to set one of the list item fields on class '%s'. Reason: %s", className, e));
		}
	}
}
