package com.smartfoxserver.v2.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the host server: SHA-256 digests.
 */
public class SHA256
{
	private final MessageDigest digest;
	
	private SHA256() throws NoSuchAlgorithmException
	{
		digest = MessageDigest.getInstance("SHA-256");
	}
	
	public static SHA256 newInstance() throws NoSuchAlgorithmException
	{
		return new SHA256();
	}
	
	/** The lower-case hex digest. */
	public String getHash(String text)
	{
		return String.format("%064x", new java.math.BigInteger(1, digest.digest(text.getBytes(StandardCharsets.UTF_8))));
	}
}
