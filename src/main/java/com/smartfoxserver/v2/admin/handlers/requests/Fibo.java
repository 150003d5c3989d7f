package com.smartfoxserver.v2.admin.handlers.requests;

/**
 * CPU load for the Dashboard's "test" command: computes the n-th Fibonacci number the slow,
 * recursive way.
 */
public class Fibo implements Runnable
{
	private final int n;
	
	public Fibo(int n)
	{
		this.n = n;
	}
	
	@Override
	public void run()
	{
		fibo(n);
	}
	
	private long fibo(int i)
	{
		return i < 2 ? i : fibo(i - 1) + fibo(i - 2);
	}
}
