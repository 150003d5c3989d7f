package com.smartfoxserver.v2.entities.data;

import java.util.Collection;
import java.util.Set;

/**
 * Stand-in for the host server: a map of typed values, the body of every request and response.
 */
public interface ISFSObject
{
	boolean containsKey(String key);
	boolean isNull(String key);
	Set<String> getKeys();
	int size();
	boolean removeElement(String key);
	SFSDataWrapper get(String key);
	
	Boolean getBool(String key);
	Integer getInt(String key);
	Long getLong(String key);
	String getUtfString(String key);
	Collection<Boolean> getBoolArray(String key);
	Collection<Long> getLongArray(String key);
	Collection<String> getUtfStringArray(String key);
	ISFSArray getSFSArray(String key);
	ISFSObject getSFSObject(String key);
	/** The raw value, whatever its type. */
	Object getClass(String key);
	
	void putNull(String key);
	void putBool(String key, boolean value);
	void putInt(String key, int value);
	void putLong(String key, long value);
	void putFloat(String key, float value);
	void putDouble(String key, double value);
	void putUtfString(String key, String value);
	void putBoolArray(String key, Collection<Boolean> value);
	void putIntArray(String key, Collection<Integer> value);
	void putLongArray(String key, Collection<Long> value);
	void putUtfStringArray(String key, Collection<String> value);
	void putSFSArray(String key, ISFSArray value);
	void putSFSObject(String key, ISFSObject value);
	void put(String key, SFSDataWrapper wrapper);
	
	String toJson();
	byte[] toBinary();
}
