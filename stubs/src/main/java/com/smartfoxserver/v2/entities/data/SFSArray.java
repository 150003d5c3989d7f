package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;

/**
 * Stand-in for the host server: a list of typed values with JSON and binary forms.
 */
public class SFSArray implements ISFSArray
{
	private final List<SFSDataWrapper> data = new ArrayList<SFSDataWrapper>();
	
	public static ISFSArray newFromJsonData(String json)
	{
		return SFSDataCodec.fromJsonArray(JSONArray.fromObject(json));
	}
	
	public static ISFSArray newFromBinaryData(byte[] data)
	{
		return (ISFSArray) SFSDataCodec.fromBinary(data);
	}
	
	@Override public int size() { return data.size(); }
	@Override public SFSDataWrapper get(int index) { return data.get(index); }
	@Override public Object getElementAt(int index) { return data.get(index).getObject(); }
	@Override public boolean isNull(int index) { return getElementAt(index) == null; }
	@Override public Iterator<SFSDataWrapper> iterator() { return data.iterator(); }
	
	@Override public Boolean getBool(int index) { return (Boolean) getElementAt(index); }
	/**
	 * Any stored number is converted here, so a long or double read with getInt gives its int
	 * value; SmartFoxServer's SFSArray casts to the exact type and throws ClassCastException
	 * instead.
	 */
	@Override public Integer getInt(int index) { Object o = getElementAt(index); return o == null ? null : ((Number) o).intValue(); }
	@Override public Long getLong(int index) { Object o = getElementAt(index); return o == null ? null : ((Number) o).longValue(); }
	@Override public String getUtfString(int index) { Object o = getElementAt(index); return o == null ? null : o.toString(); }
	@Override public ISFSArray getSFSArray(int index) { return (ISFSArray) getElementAt(index); }
	@Override public ISFSObject getSFSObject(int index) { return (ISFSObject) getElementAt(index); }
	
	@Override public void addBool(boolean value) { add(new SFSDataWrapper(SFSDataType.BOOL, value)); }
	@Override public void addInt(int value) { add(new SFSDataWrapper(SFSDataType.INT, value)); }
	@Override public void addLong(long value) { add(new SFSDataWrapper(SFSDataType.LONG, value)); }
	@Override public void addDouble(double value) { add(new SFSDataWrapper(SFSDataType.DOUBLE, value)); }
	@Override public void addUtfString(String value) { add(new SFSDataWrapper(value == null ? SFSDataType.NULL : SFSDataType.UTF_STRING, value)); }
	@Override public void addSFSArray(ISFSArray value) { add(new SFSDataWrapper(SFSDataType.SFS_ARRAY, value)); }
	@Override public void addSFSObject(ISFSObject value) { add(new SFSDataWrapper(SFSDataType.SFS_OBJECT, value)); }
	@Override public void add(SFSDataWrapper wrapper) { data.add(wrapper); }
	
	@Override
	public String toJson()
	{
		List<String> items = new ArrayList<String>();
		for (SFSDataWrapper w : data)
			items.add(SFSDataCodec.toJson(w));
		return "[" + String.join(",", items) + "]";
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
