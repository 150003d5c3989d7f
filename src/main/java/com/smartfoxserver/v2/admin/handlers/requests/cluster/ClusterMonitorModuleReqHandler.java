/*
 * Admin module that reports cluster game-node status to the admin tool. It dispatches on the
 * sub-command read from "__[[REQUEST_ID]]__" to one of three commands: a node list with totals,
 * batched time-series stats for several nodes, or one chart for one node. Node state and samplers
 * come from the ClusterLobbyService singleton's game node manager. getSamples turns one named
 * sampler into an object holding its sample values and last sample time. Each command replies with
 * its own response id. An unrecognised command gets no reply.
 */
package com.smartfoxserver.v2.admin.handlers.requests.cluster;

import com.smartfoxserver.cluster.core.server.ClusterLobbyService;
import com.smartfoxserver.cluster.core.server.stats.ISampler;
import com.smartfoxserver.cluster.data.NodeRunMode;
import com.smartfoxserver.cluster.data.SFSGameNode;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.util.Collection;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ClusterMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
    public static final String MODULE_ID = "ClusterMonitor";
    private static final String COMMANDS_PREFIX = "clusterMon";

    /**
     * Sub-command names the admin tool sends. Each is answered with the matching RESP_ id below.
     */
    private final String REQ_GET_NODES = "getNodes";
    private final String REQ_GET_NODES_DATA = "getDataN";
    private final String REQ_GET_CHART_DATA = "getDataC";

    private final String RESP_NODES = "nodes";
    private final String RESP_NODES_DATA = "dataN";
    private final String RESP_CHART_DATA = "dataC";

    /**
     * Keys of the chart objects. CHART_NETWORK is only a requested chart type: it is answered
     * under the CHART_NETWORK_IN and CHART_NETWORK_OUT keys.
     */
    private static final String CHART_CCU = "ccu";
    private static final String CHART_CPU = "cpu";
    private static final String CHART_THREADS = "thd";
    private static final String CHART_MEMORY = "mem";
    private static final String CHART_NETWORK = "net";
    private static final String CHART_NETWORK_IN = "netIn";
    private static final String CHART_NETWORK_OUT = "netOut";


    public ClusterMonitorModuleReqHandler()
    {
        super(COMMANDS_PREFIX, MODULE_ID);
    }

    @Override
    public void handleAdminRequest(User sender, ISFSObject params)
    {
        String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        ISFSObject outParams = new SFSObject();

        trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

        if (cmd.equals(REQ_GET_NODES))
        {
            Collection<SFSGameNode> nodes = ClusterLobbyService.getInstance().getGameNodeManager().getAllNodes();
            // Lobby CCU counts only real users, so NPCs are subtracted from the user count.
            int totalCcuLobby = SmartFoxServer.getInstance().getUserManager().getUserCount() - SmartFoxServer.getInstance().getUserManager().getNPCCount();
            int totalCcuNodes = 0;
            int totalRooms = 0;

            ISFSArray outNodes = new SFSArray();

            for (SFSGameNode node : nodes)
            {
                // Standalone nodes are left out of both the listed nodes and the room and user
                // totals.
                if (node.getRunMode() == NodeRunMode.STANDALONE)
                    continue;

                int roomCount = node.getState().getRoomCount();
                int userCount = node.getState().getUserCount();

                totalRooms += roomCount;
                totalCcuNodes += userCount;

                // The node row is positional, so the client must read it in exactly this order.
                // The fields are SID, alias, public address, rooms, users, threads, CPU (double),
                // used heap, allocated heap, net in, net out, join time, then the healthy, active,
                // recyclable and terminable flags.
                ISFSArray outNode = new SFSArray();
                outNode.addUtfString(node.getSID());
                outNode.addUtfString(node.getAlias());
                outNode.addUtfString(node.getPublicAddress());

                outNode.addInt(roomCount);
                outNode.addInt(userCount);
                outNode.addInt(node.getState().getSystemStats().threadCount);
                outNode.addDouble(node.getState().getSystemStats().cpuUsage);

                outNode.addLong(node.getState().getSystemStats().usedHeap);
                outNode.addLong(node.getState().getSystemStats().allocatedHeap);

                outNode.addLong(node.getState().getSystemStats().netInTransferRate);
                outNode.addLong(node.getState().getSystemStats().netOutTransferRate);

                outNode.addLong(node.getJoinTime());
                outNode.addBool(node.isHealthy());
                outNode.addBool(node.isActive());

                outNode.addBool(node.canBeRecycled());
                // Whether a node can be terminated is judged against the lobby's configured
                // instance recycling interval.
                outNode.addBool(node.canBeTerminated(ClusterLobbyService.getInstance().getSettings().getInstanceRecyclingInterval()));


                outNodes.addSFSArray(outNode);
            }

            // Summary data
            outParams.putSFSArray("nodes", outNodes);

            // Lobby and node CCU are sent separately rather than summed.
            outParams.putInt("ccuLobby", totalCcuLobby);
            outParams.putInt("ccuNodes", totalCcuNodes);
            outParams.putInt("rooms", totalRooms);

            sendResponse(RESP_NODES, outParams, sender);
        }
        else if (cmd.equals(REQ_GET_NODES_DATA))
        {
            // Each requested entry carries a node "id", a sampling interval "int" in milliseconds
            // and a point count "pts", so different nodes can use different intervals and point
            // counts.
            ISFSArray nodes = params.getSFSArray("nodes");
            ISFSArray nodesData = new SFSArray();

            for (int i = 0; i < nodes.size(); i++)
            {
                ISFSObject obj = nodes.getSFSObject(i);

                String id = obj.getUtfString("id");
                Long intervalMillis = obj.getLong("int");
                int dataPoints = obj.getInt("pts");

                SFSGameNode node = ClusterLobbyService.getInstance().getGameNodeManager().getNodeById(id);

                // Ids with no matching node are skipped silently, so "stats" can hold fewer
                // entries than were requested.
                if (node != null)
                {
                    ISFSObject nodeData = new SFSObject();
                    nodeData.putUtfString("id", id);

                    // These are the same six samplers used by the single-chart request below.
                    nodeData.putSFSObject(CHART_CCU, getSamples(node, "CCU_Count", intervalMillis, dataPoints));
                    nodeData.putSFSObject(CHART_CPU, getSamples(node, "CPU_Usage", intervalMillis, dataPoints));
                    nodeData.putSFSObject(CHART_THREADS, getSamples(node, "Thread_Count", intervalMillis, dataPoints));
                    nodeData.putSFSObject(CHART_MEMORY, getSamples(node, "Memory_Usage", intervalMillis, dataPoints));
                    // In this batched reply, network in and out are always sent as two separate
                    // entries.
                    nodeData.putSFSObject(CHART_NETWORK_IN, getSamples(node, "Network_In", intervalMillis, dataPoints));
                    nodeData.putSFSObject(CHART_NETWORK_OUT, getSamples(node, "Network_Out", intervalMillis, dataPoints));

                    nodesData.addSFSObject(nodeData);
                }
            }

            outParams.putSFSArray("stats", nodesData);
            sendResponse(RESP_NODES_DATA, outParams, sender);
        }
        else if (cmd.equals(REQ_GET_CHART_DATA))
        {
            // Single-chart request. "type" is one of the chart keys, and the same interval and
            // point-count parameters apply.
            String id = params.getUtfString("id");
            String type = params.getUtfString("type");
            Long intervalMillis = params.getLong("int");
            int dataPoints = params.getInt("pts");

            SFSGameNode node = ClusterLobbyService.getInstance().getGameNodeManager().getNodeById(id);

            // An unknown node id produces no response at all for this request.
            if (node != null)
            {
                ISFSObject chartData = new SFSObject();
                chartData.putUtfString("id", id);
                chartData.putUtfString("type", type);

                // Each type fills one key, except "net", which fills both "netIn" and "netOut".
                switch (type)
                {
                    case CHART_CCU:
                        chartData.putSFSObject(CHART_CCU, getSamples(node, "CCU_Count", intervalMillis, dataPoints));
                        break;

                    case CHART_CPU:
                        chartData.putSFSObject(CHART_CPU, getSamples(node, "CPU_Usage", intervalMillis, dataPoints));
                        break;

                    case CHART_THREADS:
                        chartData.putSFSObject(CHART_THREADS, getSamples(node, "Thread_Count", intervalMillis, dataPoints));
                        break;

                    case CHART_MEMORY:
                        chartData.putSFSObject(CHART_MEMORY, getSamples(node, "Memory_Usage", intervalMillis, dataPoints));
                        break;

                    case CHART_NETWORK:
                        chartData.putSFSObject(CHART_NETWORK_IN, getSamples(node, "Network_In", intervalMillis, dataPoints));
                        chartData.putSFSObject(CHART_NETWORK_OUT, getSamples(node, "Network_Out", intervalMillis, dataPoints));
                        break;
                    // An unrecognised type still sends a chart holding only "id" and "type".
                    default:
                        break;
                }

                outParams.putSFSObject("chart", chartData);
                sendResponse(RESP_CHART_DATA, outParams, sender);
            }
        }
    }


    /**
     * Looks up the sampler by id in the node's stats manager. It returns an object whose "data"
     * holds the long samples for the given interval and point count, and whose "last" holds the
     * sampler's last sample time.
     */
    private ISFSObject getSamples(SFSGameNode node, String samplerId, Long intervalMillis, int dataPoints)
    {
        ISFSObject data = new SFSObject();

        ISampler sampler = node.getStatsManager().getSampler(samplerId);
        // The interval and point count are passed through unchanged, so each request decides the
        // resolution and length of the series.
        data.putLongArray("data", sampler.getSamples(intervalMillis, dataPoints));
        data.putLong("last", sampler.getLastSampleTime());

        return data;
    }
}
