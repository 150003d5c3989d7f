package com.smartfoxserver.v2.util;

/**
 * Stand-in for the host server: JSON text helpers.
 */
public class JSONUtil
{
	/**
	 * Removes // line comments and /* block comments *&#47; that are not inside a string.
	 */
	public static String stripComments(String json)
	{
		StringBuilder out = new StringBuilder();
		boolean inString = false;
		
		for (int i = 0; i < json.length(); i++)
		{
			char c = json.charAt(i);
			
			if (inString)
			{
				out.append(c);
				if (c == '\\' && i + 1 < json.length())
					out.append(json.charAt(++i));
				else if (c == '"')
					inString = false;
			}
			else if (c == '"')
			{
				inString = true;
				out.append(c);
			}
			else if (c == '/' && json.startsWith("//", i))
			{
				while (i < json.length() && json.charAt(i) != '\n')
					i++;
				out.append('\n');
			}
			else if (c == '/' && json.startsWith("/*", i))
			{
				int end = json.indexOf("*/", i + 2);
				i = end < 0 ? json.length() : end + 1;
			}
			else
				out.append(c);
		}
		
		return out.toString();
	}
}
