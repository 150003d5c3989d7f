package com.smartfoxserver.v2.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the host server: MD5 digests.
 */
public class MD5
{
	private static final MD5 _instance = new MD5();
	
	public static MD5 getInstance()
	{
		return _instance;
	}
	
	public byte[] getBytes(String text)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	/** The lower-case hex digest. */
	public String getHash(String text)
	{
		return String.format("%032x", new java.math.BigInteger(1, getBytes(text)));
	}
}
