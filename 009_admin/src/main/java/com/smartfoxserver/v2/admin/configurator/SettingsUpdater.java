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

/**
 * Writes setting values onto a settings object by reflection, following dotted names through
 * public fields or getters and setters.
 */
public class SettingsUpdater
{

	private ClassLoader classLoader;
	
	public SettingsUpdater()
	{
		classLoader = SettingsUpdater.class.getClassLoader();
	}
	
	public void update(Object settingsContainer, ISFSArray settings) throws SettingUpdateException, InvocationTargetException
	{
		// Entries are applied in order and the first failure stops the loop, so earlier entries
		// stay applied.
		for (int i=0; i<settings.size(); i++)
		{
			parseSettingData(settings.getSFSObject(i), settingsContainer);
		}
	}
	
	private void parseSettingData(ISFSObject settingData, Object instance) throws SettingUpdateException, InvocationTargetException
	{
		// Get the full setting variable name (e.g. "webServer.userName")
		String settingName = settingData.getUtfString("name");
		
		// Split the dotted variable expression
		List<String> fieldNames = Arrays.asList(settingName.split("\\."));

		// The value's type is kept as sent; an ISFSArray is turned into a List before assignment,
		// anything else is assigned unchanged.
		Object value = settingData.getClass("value");
		String fieldName = null;
		
		// Locate the final object to be watched and according field name
		Iterator<String> iter = fieldNames.iterator();
		
		// Every segment but the last is resolved to an object; the last stays as the field name to
		// write. For "webServer.userName", webServer is resolved and userName is written.
		while(iter.hasNext())
		{
			// Get the field name of one level deep
			fieldName = iter.next();
			
			// Get the instance of the object to be watched
			if (iter.hasNext()) instance = getInstance(fieldName, instance);
		}
		
		try
		{
			try
			{
				// Get the field of the incoming instance
				Field theField = instance.getClass().getField(fieldName);
				
				// Assign a List<?> if the value is an ISFSArray
				if (value instanceof ISFSArray)
				{
					List<Object> valueList = sfsArrayToList((ISFSArray)value, settingData.getUtfString("clazz"));
					theField.set(instance, valueList);
				}
				// Assign value as it is
				else
				{
					theField.set(instance, value);
				}
			}
			// Try using a setter
			catch(NoSuchFieldException e)
			{
				// The list conversion and the setter lookup happen inside assignViaSetter, so a
				// setter receives the same List a public field would.
				assignViaSetter(instance, fieldName, value, settingData.getUtfString("clazz"));
			}
		}
		catch(SecurityException e)
		{
			throw new SettingUpdateException( String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch(IllegalAccessException e)
		{
			throw new SettingUpdateException( String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch(SettingListItemException e)
		{
			throw new SettingUpdateException( String.format("Field '%s' cannot be written due to an issue with its list items. Reason: %s", fieldName, e));
		}
	}
	
	/**
	 * Moves one level down the dotted path. It reads the public field first and falls back to a
	 * getter. A null result is returned as is, and the next step then fails on it.
	 */
	private Object getInstance(String fieldName, Object instance) throws SettingUpdateException
	{
		Field theField = null;
		Class<?> theClass = instance.getClass();
		
		try
		{
			try
			{
				// Get the field of the incoming instance
				theField = theClass.getField(fieldName);
				
				// The value of the field is the next instance
				instance = theField.get(instance);
			}
			// Try getting a getter
			catch(NoSuchFieldException e)
			{
				Method theMethod = getGetterMethod(instance, fieldName);
				
				if (theMethod == null)
					throw new SettingUpdateException(String.format("Field '%s' not found. Also no public getter found", fieldName));
				
				// The value of the invoked getter is the next instance
				instance = theMethod.invoke(instance);
			}
		}
		catch(SecurityException e)
		{
			throw new SettingUpdateException( String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch(IllegalArgumentException e)
		{
			throw new SettingUpdateException( String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch(IllegalAccessException e)
		{
			throw new SettingUpdateException( String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch(InvocationTargetException e){
			throw new SettingUpdateException( String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		
		return instance;
	}
	
	private void assignViaSetter(Object instance, String fieldName, Object value, String className) throws SettingUpdateException, InvocationTargetException, SettingListItemException
	{
		Method theMethod = getSetterMethod(instance, fieldName);
		Object val = value;
		
		// Assign a List<?> if the value is an ISFSArray
		if (value instanceof ISFSArray)
		{
			val = (Object)sfsArrayToList((ISFSArray)value, className);
		}
		
		if (theMethod != null)
		{
			// Set the new field value using the setter method
			try
			{	
            	theMethod.invoke(instance, val);
			}
			catch(IllegalArgumentException e)
			{
				throw new SettingUpdateException(String.format("Field not found: %s. Also no public setter found", fieldName));
			}
			catch(IllegalAccessException e)
			{
				throw new SettingUpdateException(String.format("Field not found: %s. Also no public setter found", fieldName));
			}			
		}
		else
		{
			throw new SettingUpdateException(String.format("Field not found: %s. Also no public setter found", fieldName));			
		}
	}
	
	
	/**
	 * Tries "get" first, then "is", both with no parameters. Returns null when neither exists.
	 */
	private Method getGetterMethod(Object instance, String fieldName)
	{
		Method theMethod = null;
		// Only the first character is capitalised, with a fixed English locale so the result
		// doesn't depend on the server's default locale. An empty field name throws here.
		String capitalizedFieldName = fieldName.substring(0, 1).toUpperCase(new Locale("en")) + fieldName.substring(1);
		
		// Try getter with "get" prefix
		try
		{
			String methodName = "get" + capitalizedFieldName;
			theMethod = instance.getClass().getMethod(methodName);
		}
		catch (NoSuchMethodException e1)
		{
			// Try getter with "is" prefix
			try
			{
				String methodName = "is" + capitalizedFieldName;
				theMethod = instance.getClass().getMethod(methodName);
			}
			catch (NoSuchMethodException e)
			{
				// the flow will return null
			}
		}
		
		return theMethod;
	}
	
	
	/**
	 * Returns null when neither setter signature exists, and callers report that as a missing
	 * field.
	 */
	private Method getSetterMethod(Object instance, String fieldName)
	{
		Method theMethod = null;
		String capitalizedFieldName = fieldName.substring(0, 1).toUpperCase(new Locale("en")) + fieldName.substring(1);
		String methodName = "set" + capitalizedFieldName;
		
		// Try to get the setter using the same type as the getter's return type
		try
		{
			// A setter is only found through the getter's return type, so a property with no
			// getter must have a setter that takes Object.
			Method getter = getGetterMethod(instance, fieldName);
			if (getter != null)
				theMethod = instance.getClass().getMethod(methodName, getter.getReturnType());
		}
		catch (NoSuchMethodException e)
		{
			// the flow will keep trying...
		}
		
		// Then try with Object as a parameter; if found, it takes precedence
		try
		{
			// This overwrites any match from the getter-typed lookup, so an Object setter always
			// wins when both exist.
			theMethod = instance.getClass().getMethod(methodName, Object.class);
		}
		catch (NoSuchMethodException e)
		{
			// the flow will proceed...
		}
		
		return theMethod;
	}
	
	
	private List<Object> sfsArrayToList(ISFSArray list, String className) throws InvocationTargetException, SettingListItemException
	{
		List<Object> valueList = new ArrayList<Object>();
		
		for (int i=0; i<list.size(); i++)
		{
			// A nested ISFSArray is one object described by name/value pairs, and is built as an
			// instance of the class given in "clazz". Other elements are added unchanged.
			if (list.getElementAt(i) instanceof ISFSArray)
			{
				valueList.add(parseComplexListItem((ISFSArray)list.getElementAt(i), className));
			}
			else
			{
				valueList.add(list.getElementAt(i));
			}
		}
		
		return valueList;
	}
	
	
	/**
	 * Builds one list item through a no-argument constructor, then fills it by recursion through
	 * parseSettingData. Names inside the item are resolved against the new instance.
	 */
	private Object parseComplexListItem(ISFSArray item, String className) throws SettingListItemException, InvocationTargetException
	{
		try
		{
			// Autocomplete the fully qualified class name if necessary
			if (!className.contains("."))
				className = "com.smartfoxserver.v2.config." + className;
			
			// Get the class from the ClassLoader
			Class<?> itemClass = classLoader.loadClass( className );
			
			// Instantiate the new object for this list item
			Object itemInstance = itemClass.newInstance();
			
			// Loop through each field and assign the related value
			for (int i=0; i<item.size(); i++)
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
		// This error occurs when a field name and its value is not correctly handled
		catch (SettingUpdateException e)
		{
			throw new SettingListItemException(String.format("Unable to set one of the list item fields on class '%s'. Reason: %s", className, e));
		}
	}
	
}
