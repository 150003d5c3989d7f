package com.smartfoxserver.bitswarm.core.security;

/**
 * Stand-in for the host server: an IPv4 address range in CIDR form, e.g. 192.168.1.0/24.
 */
public class IPV4Range
{
	private final long network;
	private final long mask;
	
	public IPV4Range(String cidr)
	{
		String[] parts = cidr.trim().split("/");
		int bits = Integer.parseInt(parts[1]);
		
		this.mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
		this.network = toLong(parts[0]) & mask;
	}
	
	public boolean contains(String address)
	{
		return (toLong(address) & mask) == network;
	}
	
	static long toLong(String address)
	{
		String[] octets = address.trim().split("\\.");
		
		if (octets.length != 4)
			throw new IllegalArgumentException("Not an IPv4 address: " + address);
		
		long value = 0;
		for (String octet : octets)
			value = (value << 8) | Integer.parseInt(octet);
		
		return value;
	}
}
