package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.util.stats.TrafficMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host server: counts the bytes and messages the stand-in moves, and the sessions
 * and users it holds. The traffic meters sample the kilobytes moved in each interval.
 */
public class SFSStatsManager implements IStatsManager
{
	public static final int SAMPLING_RATE_MINUTES = 1;
	
	private final AtomicLong inBytes = new AtomicLong();
	private final AtomicLong outBytes = new AtomicLong();
	private final AtomicLong inPackets = new AtomicLong();
	private final AtomicLong outPackets = new AtomicLong();
	private final TrafficMeter<Long> inMeter = new TrafficMeter<Long>(new Delta(inBytes), SAMPLING_RATE_MINUTES);
	private final TrafficMeter<Long> outMeter = new TrafficMeter<Long>(new Delta(outBytes), SAMPLING_RATE_MINUTES);
	
	public void addIncoming(int bytes)
	{
		inBytes.addAndGet(bytes);
		inPackets.incrementAndGet();
	}
	
	public void addOutgoing(int bytes)
	{
		outBytes.addAndGet(bytes);
		outPackets.incrementAndGet();
	}
	
	/** Called by the server's scheduler every sampling interval. */
	public void sample()
	{
		inMeter.sample();
		outMeter.sample();
	}
	
	@Override public long getTotalInBytes() { return inBytes.get(); }
	@Override public long getTotalOutBytes() { return outBytes.get(); }
	@Override public long getTotalInPackets() { return inPackets.get(); }
	@Override public long getTotalOutPackets() { return outPackets.get(); }
	/**
	 * Both dropped-packet totals are fixed at 0 in this stub, unlike SmartFoxServer, which counts
	 * the messages it drops.
	 */
	@Override public long getTotalIncomingDroppedPackets() { return 0; }
	@Override public long getTotalOutgoingDroppedPackets() { return 0; }
	@Override public TrafficMeter<Long> getIncomingTrafficMeter() { return inMeter; }
	@Override public TrafficMeter<Long> getOutgoingTrafficMeter() { return outMeter; }
	
	@Override
	public ConnectionStats getSessionStats()
	{
		return count(SmartFoxServer.getInstance().getSessionManager().getAllSessions());
	}
	
	@Override
	public ConnectionStats getUserStats()
	{
		List<ISession> sessions = new ArrayList<ISession>();
		for (User user : SmartFoxServer.getInstance().getUserManager().getAllUsers())
			sessions.add(user.getSession());
		return count(sessions);
	}
	
	private ConnectionStats count(Collection<ISession> sessions)
	{
		int socket = 0, tunnelled = 0, npc = 0;
		
		for (ISession session : sessions)
		{
			if (session.getType() == SessionType.BLUEBOX) tunnelled++;
			else if (session.getType() == SessionType.VOID) npc++;
			else socket++;
		}
		
		return new ConnectionStats(socket, tunnelled, npc);
	}
	
	/** Kilobytes moved since the previous sample. */
	private static class Delta implements java.util.function.Supplier<Long>
	{
		private final AtomicLong total;
		private long last;
		
		Delta(AtomicLong total)
		{
			this.total = total;
		}
		
		@Override
		public synchronized Long get()
		{
			long now = total.get();
			long delta = now - last;
			last = now;
			return delta / 1024;
		}
	}
}
