package testutil;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Run as its own process: opens the statistics database of the working folder, prints "held" and
 * keeps it (and its lock) until its input closes.
 */
public class HoldDatabase
{
	public static void main(String[] args) throws Exception
	{
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:data/statsdb/statsData;shutdown=true", "SA", ""))
		{
			System.out.println("held");
			System.out.flush();
			System.in.read();
		}
	}
}
