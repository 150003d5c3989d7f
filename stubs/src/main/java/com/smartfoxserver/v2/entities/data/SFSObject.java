package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

/**
 * Stand-in for the host server: an ordered map of typed values with JSON and binary forms.
 */
public class SFSObject implements ISFSObject
{
	private final Map<String, SFSDataWrapper> data = new LinkedHashMap<String, SFSDataWrapper>();
	
	public static ISFSObject newFromJsonData(String json)
	{
		return SFSDataCodec.fromJsonObject(JSONObject.fromObject(json));
	}
	
	public static ISFSObject newFromBinaryData(byte[] data)
	{
		return (ISFSObject) SFSDataCodec.fromBinary(data);
	}
	
	private Object value(String key)
	{
		SFSDataWrapper w = data.get(key);
		return w == null ? null : w.getObject();
	}
	
	@SuppressWarnings("unchecked")
	private <T> Collection<T> list(String key)
	{
		Object o = value(key);
		
		// A JSON array arrives as an SFSArray of values
		if (o instanceof ISFSArray)
		{
			List<Object> items = new ArrayList<Object>();
			for (SFSDataWrapper item : (ISFSArray) o)
				items.add(item.getObject());
			return (Collection<T>) items;
		}
		
		return (Collection<T>) o;
	}
	
	@Override public boolean containsKey(String key) { return data.containsKey(key); }
	@Override public boolean isNull(String key) { return value(key) == null; }
	@Override public Set<String> getKeys() { return data.keySet(); }
	@Override public int size() { return data.size(); }
	@Override public boolean removeElement(String key) { return data.remove(key) != null; }
	@Override public SFSDataWrapper get(String key) { return data.get(key); }
	
	@Override public Boolean getBool(String key) { return (Boolean) value(key); }
	/**
	 * Any stored number is converted here, so a long or double read with getInt or getLong gives
	 * the converted value; SmartFoxServer's SFSObject casts to the exact type and throws
	 * ClassCastException instead.
	 */
	@Override public Integer getInt(String key) { Object o = value(key); return o == null ? null : ((Number) o).intValue(); }
	@Override public Long getLong(String key) { Object o = value(key); return o == null ? null : ((Number) o).longValue(); }
	@Override public String getUtfString(String key) { Object o = value(key); return o == null ? null : o.toString(); }
	@Override public Collection<Boolean> getBoolArray(String key) { return list(key); }
	@Override public Collection<Long> getLongArray(String key) { return list(key); }
	@Override public Collection<String> getUtfStringArray(String key) { return list(key); }
	@Override public ISFSArray getSFSArray(String key) { return (ISFSArray) value(key); }
	@Override public ISFSObject getSFSObject(String key) { return (ISFSObject) value(key); }
	/**
	 * Gives back the stored value of any type. In SmartFoxServer this reads an object stored with
	 * putClass.
	 */
	@Override public Object getClass(String key) { return value(key); }
	
	@Override public void putNull(String key) { put(key, new SFSDataWrapper(SFSDataType.NULL, null)); }
	@Override public void putBool(String key, boolean value) { put(key, new SFSDataWrapper(SFSDataType.BOOL, value)); }
	@Override public void putInt(String key, int value) { put(key, new SFSDataWrapper(SFSDataType.INT, value)); }
	@Override public void putLong(String key, long value) { put(key, new SFSDataWrapper(SFSDataType.LONG, value)); }
	@Override public void putFloat(String key, float value) { put(key, new SFSDataWrapper(SFSDataType.FLOAT, value)); }
	@Override public void putDouble(String key, double value) { put(key, new SFSDataWrapper(SFSDataType.DOUBLE, value)); }
	/**
	 * A null string is stored here as a NULL entry, whereas SmartFoxServer's SFSObject rejects a
	 * null value with IllegalArgumentException and expects putNull for that.
	 */
	@Override public void putUtfString(String key, String value) { put(key, new SFSDataWrapper(value == null ? SFSDataType.NULL : SFSDataType.UTF_STRING, value)); }
	@Override public void putBoolArray(String key, Collection<Boolean> value) { put(key, new SFSDataWrapper(SFSDataType.BOOL_ARRAY, value)); }
	@Override public void putIntArray(String key, Collection<Integer> value) { put(key, new SFSDataWrapper(SFSDataType.INT_ARRAY, value)); }
	@Override public void putLongArray(String key, Collection<Long> value) { put(key, new SFSDataWrapper(SFSDataType.LONG_ARRAY, value)); }
	@Override public void putUtfStringArray(String key, Collection<String> value) { put(key, new SFSDataWrapper(SFSDataType.UTF_STRING_ARRAY, value)); }
	@Override public void putSFSArray(String key, ISFSArray value) { put(key, new SFSDataWrapper(SFSDataType.SFS_ARRAY, value)); }
	@Override public void putSFSObject(String key, ISFSObject value) { put(key, new SFSDataWrapper(SFSDataType.SFS_OBJECT, value)); }
	@Override public void put(String key, SFSDataWrapper wrapper) { data.put(key, wrapper); }
	
	@Override
	public String toJson()
	{
		List<String> items = new ArrayList<String>();
		for (Map.Entry<String, SFSDataWrapper> e : data.entrySet())
			items.add(JSONUtils.quote(e.getKey()) + ":" + SFSDataCodec.toJson(e.getValue()));
		return "{" + String.join(",", items) + "}";
	}
	
	@Override
	public byte[] toBinary()
	{
		return SFSDataCodec.toBinary(this);
	}
	
	@Override
	public String toString()
	{
		return toJson();
	}
}
