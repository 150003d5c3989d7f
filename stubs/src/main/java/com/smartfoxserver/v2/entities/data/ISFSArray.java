package com.smartfoxserver.v2.entities.data;

/**
 * Stand-in for the host server: a list of typed values.
 */
public interface ISFSArray extends Iterable<SFSDataWrapper>
{
	int size();
	SFSDataWrapper get(int index);
	/** The raw value at the index, whatever its type. */
	Object getElementAt(int index);
	boolean isNull(int index);
	
	Boolean getBool(int index);
	Integer getInt(int index);
	Long getLong(int index);
	String getUtfString(int index);
	ISFSArray getSFSArray(int index);
	ISFSObject getSFSObject(int index);
	
	void addBool(boolean value);
	void addInt(int value);
	void addLong(long value);
	void addDouble(double value);
	void addUtfString(String value);
	void addSFSArray(ISFSArray value);
	void addSFSObject(ISFSObject value);
	void add(SFSDataWrapper wrapper);
	
	String toJson();
	byte[] toBinary();
}
