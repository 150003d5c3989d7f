package com.smartfoxserver.v2.entities.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

/**
 * Stand-in for the host server: the JSON and binary forms of SFSObject and SFSArray. The binary
 * form is a type byte per value, then the value (strings in modified UTF-8, containers with an
 * entry count first).
 */
class SFSDataCodec
{
	// ---- JSON ---------------------------------------------------------------------------------
	
	static String toJson(SFSDataWrapper w)
	{
		Object o = w.getObject();
		
		switch (w.getTypeId())
		{
			case NULL: return "null";
			case UTF_STRING: return JSONUtils.quote((String) o);
			case SFS_OBJECT: return ((ISFSObject) o).toJson();
			case SFS_ARRAY: return ((ISFSArray) o).toJson();
			case BOOL_ARRAY: case INT_ARRAY: case LONG_ARRAY: case UTF_STRING_ARRAY:
				List<String> items = new ArrayList<String>();
				for (Object item : (Collection<?>) o)
					items.add(item instanceof String ? JSONUtils.quote((String) item) : String.valueOf(item));
				return "[" + String.join(",", items) + "]";
			default: return String.valueOf(o);
		}
	}
	
	static SFSDataWrapper fromJsonValue(Object value)
	{
		if (value == null || value instanceof JSONNull) return new SFSDataWrapper(SFSDataType.NULL, null);
		if (value instanceof Boolean) return new SFSDataWrapper(SFSDataType.BOOL, value);
		if (value instanceof Integer) return new SFSDataWrapper(SFSDataType.INT, value);
		if (value instanceof Long) return new SFSDataWrapper(SFSDataType.LONG, value);
		if (value instanceof Number) return new SFSDataWrapper(SFSDataType.DOUBLE, ((Number) value).doubleValue());
		if (value instanceof JSONObject) return new SFSDataWrapper(SFSDataType.SFS_OBJECT, fromJsonObject((JSONObject) value));
		if (value instanceof JSONArray) return new SFSDataWrapper(SFSDataType.SFS_ARRAY, fromJsonArray((JSONArray) value));
		return new SFSDataWrapper(SFSDataType.UTF_STRING, value.toString());
	}
	
	static SFSObject fromJsonObject(JSONObject json)
	{
		SFSObject obj = new SFSObject();
		for (Object key : json.keySet())
			obj.put((String) key, fromJsonValue(json.get(key)));
		return obj;
	}
	
	static SFSArray fromJsonArray(JSONArray json)
	{
		SFSArray arr = new SFSArray();
		for (int i = 0; i < json.size(); i++)
			arr.add(fromJsonValue(json.get(i)));
		return arr;
	}
	
	// ---- Binary -------------------------------------------------------------------------------
	
	static byte[] toBinary(Object container)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			write(out, new SFSDataWrapper(container instanceof ISFSObject ? SFSDataType.SFS_OBJECT : SFSDataType.SFS_ARRAY, container));
			out.flush();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	static Object fromBinary(byte[] data)
	{
		try
		{
			return read(new DataInputStream(new ByteArrayInputStream(data))).getObject();
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Invalid SFS binary data: " + e.getMessage());
		}
	}
	
	private static void write(DataOutputStream out, SFSDataWrapper w) throws IOException
	{
		// The type byte written here is the enum's ordinal. The byte layout is this stub's own and
		// is not SmartFoxServer's binary format, which has its own type ids, so data encoded by
		// one can't be decoded by the other.
		out.writeByte(w.getTypeId().ordinal());
		Object o = w.getObject();
		
		switch (w.getTypeId())
		{
			case NULL: break;
			case BOOL: out.writeBoolean((Boolean) o); break;
			case INT: out.writeInt((Integer) o); break;
			case LONG: out.writeLong((Long) o); break;
			case FLOAT: out.writeFloat((Float) o); break;
			case DOUBLE: out.writeDouble((Double) o); break;
			case UTF_STRING: out.writeUTF((String) o); break;
			case SFS_OBJECT:
				ISFSObject obj = (ISFSObject) o;
				out.writeInt(obj.size());
				for (String key : obj.getKeys())
				{
					out.writeUTF(key);
					write(out, obj.get(key));
				}
				break;
			case SFS_ARRAY:
				ISFSArray arr = (ISFSArray) o;
				out.writeInt(arr.size());
				for (SFSDataWrapper item : arr)
					write(out, item);
				break;
			default:
				Collection<?> list = (Collection<?>) o;
				out.writeInt(list.size());
				for (Object item : list)
					write(out, new SFSDataWrapper(itemType(w.getTypeId()), item));
		}
	}
	
	private static SFSDataType itemType(SFSDataType arrayType)
	{
		switch (arrayType)
		{
			case BOOL_ARRAY: return SFSDataType.BOOL;
			case INT_ARRAY: return SFSDataType.INT;
			case LONG_ARRAY: return SFSDataType.LONG;
			default: return SFSDataType.UTF_STRING;
		}
	}
	
	private static SFSDataWrapper read(DataInputStream in) throws IOException
	{
		SFSDataType type = SFSDataType.values()[in.readByte()];
		
		switch (type)
		{
			case NULL: return new SFSDataWrapper(type, null);
			case BOOL: return new SFSDataWrapper(type, in.readBoolean());
			case INT: return new SFSDataWrapper(type, in.readInt());
			case LONG: return new SFSDataWrapper(type, in.readLong());
			case FLOAT: return new SFSDataWrapper(type, in.readFloat());
			case DOUBLE: return new SFSDataWrapper(type, in.readDouble());
			case UTF_STRING: return new SFSDataWrapper(type, in.readUTF());
			case SFS_OBJECT:
				SFSObject obj = new SFSObject();
				for (int i = in.readInt(); i > 0; i--)
				{
					String key = in.readUTF();
					obj.put(key, read(in));
				}
				return new SFSDataWrapper(type, obj);
			case SFS_ARRAY:
				SFSArray arr = new SFSArray();
				for (int i = in.readInt(); i > 0; i--)
					arr.add(read(in));
				return new SFSDataWrapper(type, arr);
			default:
				List<Object> list = new ArrayList<Object>();
				for (int i = in.readInt(); i > 0; i--)
					list.add(read(in).getObject());
				return new SFSDataWrapper(type, list);
		}
	}
}
