package com.smartfoxserver.v2.entities.match;

/**
 * Stand-in for the host server: how a string value is compared in a match expression.
 */
public enum StringMatch
{
	EQUALS("=="), NOT_EQUALS("!="), CONTAINS("contains"), STARTS_WITH("startsWith"), ENDS_WITH("endsWith");
	
	private final String symbol;
	
	StringMatch(String symbol)
	{
		this.symbol = symbol;
	}
	
	public static StringMatch fromSymbol(String symbol)
	{
		for (StringMatch m : values())
		{
			if (m.symbol.equals(symbol))
				return m;
		}
		
		throw new IllegalArgumentException("Unknown match condition: " + symbol);
	}
	
	boolean matches(String value, String pattern)
	{
		switch (this)
		{
			case EQUALS: return value.equals(pattern);
			case NOT_EQUALS: return !value.equals(pattern);
			case CONTAINS: return value.contains(pattern);
			case STARTS_WITH: return value.startsWith(pattern);
			default: return value.endsWith(pattern);
		}
	}
}
