/*
 * Answers the AdminTool Dashboard's requests, picking the command from the "__[[REQUEST_ID]]__"
 * key. "getData" gathers CPU load, JVM memory, per-thread CPU time, network traffic and session
 * and user counts into one object sent back only to the sender. "test" starts a background thread
 * running Fibo to put load on the CPU, and sends no reply. The PerformanceMonitor and stats
 * manager are made once in the constructor and reused by every later request.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.v2.admin.utils.PerformanceMonitor;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.Instantiation.InstantiationMode;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.managers.ConnectionStats;
import com.smartfoxserver.v2.entities.managers.IStatsManager;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

@MultiHandler
@Instantiation(InstantiationMode.SINGLE_INSTANCE)
public class DashboardModuleReqHandler extends BaseAdminModuleReqHandler
{
    public static final String MODULE_ID = "Dashboard";
    public static final String COMMANDS_PREFIX = "dashboard";
    
    // Requests
    private final String REQ_GET_DATA = "getData";
    private final String REQ_THREAD_TEST = "test";
    
    // Responses
    private final String RESP_DATA = "data";
    
    private PerformanceMonitor cpuMonitor;
    private IStatsManager statsManager;
    
    public DashboardModuleReqHandler()
    {
        super(COMMANDS_PREFIX, MODULE_ID);
        
        cpuMonitor = new PerformanceMonitor();
        // Called here with the result discarded, so the first "getData" request is not the
        // monitor's first call.
        cpuMonitor.getCpuUsage();
        
        statsManager = sfs.getStatsManager();
    }

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        ISFSObject outParams = new SFSObject();
        
        trace(ExtensionLogLevel.DEBUG, "Dashboard module request received >> " + cmd);
        
        // Any command other than the two known ones is ignored with no reply.
        if (cmd.equals(REQ_GET_DATA))
        {
            // Converts the CPU fraction to a percentage cut to two decimals: 0.123456 becomes
            // 12.3456, then 12.34.
            outParams.putDouble("cpu", roundToDecimals(cpuMonitor.getCpuUsage() * 100, 2));
            outParams.putLong("freeMem", Runtime.getRuntime().freeMemory());
            outParams.putLong("maxMem", Runtime.getRuntime().maxMemory());
            outParams.putLong("totalMem", Runtime.getRuntime().totalMemory());
            
            // Threads data
            ISFSArray threadsList = new SFSArray();
            // Sum of the threads' CPU times as reported by ThreadMXBean, in nanoseconds; stays 0
            // when the JVM cannot measure or has disabled thread CPU time.
            long totalThreadsCpuTime = 0;
            
            // The ids are a snapshot, so a thread listed here may be gone by the time its info is
            // read.
            long[] threadIds = ManagementFactory.getThreadMXBean().getAllThreadIds();
            for (int i = 0; i < threadIds.length; i++)
            {
                long id = threadIds[i];
                
                ISFSObject thread = new SFSObject();
                thread.putLong("id", id);
                ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(id);
                
                // A thread that ended after the ids were listed has no info and is left out
                if (info == null)
                    continue;
                
                thread.putUtfString("name", info.getThreadName());
                
                long cpuTime = 0;
                // Checked for every thread; if measurement is off, every thread reports a "cpu" of
                // 0.
                if (ManagementFactory.getThreadMXBean().isThreadCpuTimeSupported() && ManagementFactory.getThreadMXBean().isThreadCpuTimeEnabled())
                {
                    cpuTime = ManagementFactory.getThreadMXBean().getThreadCpuTime(id);
                    totalThreadsCpuTime += cpuTime;
                }
                
                thread.putLong("cpu", cpuTime);
                threadsList.addSFSObject(thread);
            }
            
            outParams.putSFSArray("thList", threadsList);
            outParams.putLong("thCpu", totalThreadsCpuTime);
            
            // Network traffic
            if (params.containsKey("history") && params.getBool("history"))
            {
                outParams.putLongArray("ntOutHistory", statsManager.getOutgoingTrafficMeter().getDataPoints());
                outParams.putLongArray("ntInHistory", statsManager.getIncomingTrafficMeter().getDataPoints());
                // The traffic history arrays and the rate are sent only when the client asks with
                // "history" set to true, keeping routine polls small.
                outParams.putInt("ntRate", statsManager.getOutgoingTrafficMeter().getSamplingRateMinutes());
                
                // Seconds elapsed since the last traffic meter update
                outParams.putInt("ntShift", Math.round(((System.currentTimeMillis() - statsManager.getOutgoingTrafficMeter().getLastUpdateMillis()) / 1000)));
            }
            
            // Byte totals sent in kilobytes by integer division, e.g. 2047 bytes gives 1.
            outParams.putLong("ntOut", statsManager.getTotalOutBytes() / 1024);
            outParams.putLong("ntIn", statsManager.getTotalInBytes() / 1024);
            outParams.putLong("pktOutDrop", statsManager.getTotalOutgoingDroppedPackets());
            outParams.putLong("pktInDrop", statsManager.getTotalIncomingDroppedPackets());
            outParams.putLong("pktOut", statsManager.getTotalOutPackets());
            outParams.putLong("pktIn", statsManager.getTotalInPackets());
            
            // Session stats
            ConnectionStats sessionStats = statsManager.getSessionStats();
            outParams.putInt("sSocket", sessionStats.getSocketCount());
            // Tunnelled connections are reported under the "Http" keys, apart from socket ones.
            outParams.putInt("sHttp", sessionStats.getTunnelledCount());
            
            // Users stats
            ConnectionStats userStats = statsManager.getUserStats();
            outParams.putInt("uSocket", userStats.getSocketCount());
            outParams.putInt("uHttp", userStats.getTunnelledCount());
            outParams.putInt("uNpc", userStats.getNpcCount());
            
            sendResponse(RESP_DATA, outParams, sender);
        }
        else if (cmd.equals(REQ_THREAD_TEST))
        {
        	// Defaults to 47 when "i" is absent; recursive Fibonacci time grows by about 1.6 times
        	// per step of i, so larger values run much longer.
        	int i = 47;
        	if (params.containsKey("i")) i = params.getInt("i");
        	Thread t = new Thread(new Fibo(i), "Fibonacci-" + i);
        	t.start();
        }
	}
    
    private static double roundToDecimals(double d, int c)
    {
        // Truncates toward zero instead of rounding: 12.3499 with c = 2 gives 1234.99, then 1234,
        // then 12.34.
        int temp = (int) (d * Math.pow(10, c));
        return temp / Math.pow(10, c);
    }
}
