/*
 * Serves an admin dashboard module for the grid, answering either a request for the local node's
 * member id or a data request that reads stored node, map or executor statistics through JPA
 * queries bounded by a timestamp window. Each retrieval method opens its own EntityManager from
 * the grid manager, runs one query, closes it, then reshapes the rows into SFS structures.
 * Detailed results are grouped by node name, and each group pairs live node details with a
 * chronological stats array. List requests return one entry per map or executor name, and a
 * "selected" name also adds that item's per-node series.
 */
package com.smartfoxserver.grid.admin.handlers.requests;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.data.BaseStats;
import com.smartfoxserver.grid.admin.data.ExecutorStats;
import com.smartfoxserver.grid.admin.data.MapStats;
import com.smartfoxserver.grid.admin.data.NodeStats;
import com.smartfoxserver.grid.model.IGridNode;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.grid.IGridManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class GridDashboardModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "GridDashboard";
	
	private static final String COMMANDS_PREFIX = "gridDashboard";
	
	private final String REQ_GET_NODE_ID = "getNodeId";
	
	private final String REQ_GET_DATA = "getData";
	
	private final String RESP_NODE_ID = "nodeId";
	
	private final String RESP_DATA = "data";
	
	/**
	 * Set once in the constructor; every query and every live-node lookup goes through it.
	 */
	private final IGridManager gridManager;
	
	public GridDashboardModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
		
		gridManager = SFSGrid.manager();
	}
	
	@SuppressWarnings("unused")
	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// The two command checks are separate ifs, not else-if; a command matching neither sends
		// no response at all.
		if (cmd.equals(REQ_GET_NODE_ID))
		{
			outParams.putUtfString("id", gridManager.getLocalNode().getMemberId());
			sendResponse(RESP_NODE_ID, outParams, sender);
		}
		
		if (cmd.equals(REQ_GET_DATA))
		{
			String dataGroup = params.getUtfString("dataGroup");
			long dataFrom = params.getLong("from");
			long dataTo = params.getLong("to");
			
			// An unrecognised dataGroup still produces a response, carrying only the echoed group
			// and window with no "list" or "data" key.
			if (dataGroup.equals("nodes"))
			{
				outParams.putSFSObject("data", retrieveNodesStats(dataFrom, dataTo));
			}
			else if (dataGroup.equals("maps"))
			{
				outParams.putSFSArray("list", retrieveMapsList(dataFrom, dataTo));
				
				// Without "selected" the client gets only the name list, which lets it fetch names
				// first and ask for one item's series later.
				if (params.containsKey("selected"))
				{
					String mapName = params.getUtfString("selected");
					
					outParams.putSFSObject("data", retrieveMapStats(mapName, dataFrom, dataTo));
					outParams.putUtfString("selected", mapName);
				}
			}
			else if (dataGroup.equals("executors"))
			{
				outParams.putSFSArray("list", retrieveExecutorsList(dataFrom, dataTo));
				
				if (params.containsKey("selected"))
				{
					String execName = params.getUtfString("selected");
					
					outParams.putSFSObject("data", retrieveExecutorStats(execName, dataFrom, dataTo));
					outParams.putUtfString("selected", execName);
				}
			}
			
			// Echoing the group and window lets the client match this response to the request that
			// caused it.
			outParams.putUtfString("dataGroup", dataGroup);
			outParams.putLong("from", dataFrom);
			outParams.putLong("to", dataTo);
			
			sendResponse(RESP_DATA, outParams, sender);
		}
	}
	
	@SuppressWarnings("unchecked")
	private ISFSObject retrieveNodesStats(long timestampFrom, long timestampTo)
	{
		EntityManager em = gridManager.getNewEntityManager();
		// The window is half-open: with from=1000 and to=2000, a row stamped 1000 is excluded and
		// one stamped 2000 is included, so consecutive windows never return a row twice. Ascending
		// order keeps each node's stats array chronological.
		String qStr = "SELECT ns FROM NodeStats ns WHERE ns.timestamp>:from AND ns.timestamp<=:to ORDER BY ns.timestamp ASC";
		
		Query q = em.createQuery(qStr);
		q.setParameter("from", timestampFrom);
		q.setParameter("to", timestampTo);
		
		List<NodeStats> data = q.getResultList();
		// Closed right after the fetch, so each call uses and releases its own EntityManager and
		// nothing is held between requests.
		em.close();
		ISFSObject nodes = new SFSObject();
		
		for (NodeStats nodeData: data)
		{
			ISFSObject node;
			String nodeName = nodeData.getNodeName();
			
			// The first row seen for a node name builds its base object, and later rows for that
			// name reuse it.
			if (nodes.containsKey(nodeName))
				node = nodes.getSFSObject(nodeName);
			else
			{
				node = buildNodeBaseObject(nodeData);
				nodes.putSFSObject(nodeName, node);
			}
			
			// Overwritten on every row, so because rows arrive in ascending time order the flag
			// ends up holding the latest value in the window.
			node.putBool("isMaster", nodeData.getIsNodeMaster());
			node.getSFSArray("stats").addSFSArray(nodeData.toSFSArray());
		}
	
		return nodes;
	}
	
	/**
	 * Name, type and group come from the stored row. Id, host and ports come from the node
	 * currently in the grid, so a node that is no longer present gets "" and -1 instead.
	 */
	private ISFSObject buildNodeBaseObject(BaseStats baseData)
	{
		ISFSObject node = new SFSObject();
		
		node.putUtfString("name", baseData.getNodeName());
		node.putInt("type", baseData.getNodeType());
		node.putUtfString("group", baseData.getNodeGroup());
		
		IGridNode activeNode = gridManager.getNodeByName(baseData.getNodeName());
		
		node.putUtfString("id", activeNode != null ? activeNode.getMemberId() : "");
		node.putUtfString("host", activeNode != null ? activeNode.getClientSettings().getIp() : "");
		node.putInt("port", activeNode != null ? activeNode.getClientSettings().getTCPPort() : -1);
		node.putInt("httpsPort", activeNode != null ? activeNode.getClientSettings().getHTTPSPort() : -1);
		node.putSFSArray("stats", new SFSArray());
		
		return node;
	}
	
	@SuppressWarnings("unchecked")
	private ISFSArray retrieveMapsList(long timestampFrom, long timestampTo)
	{
		EntityManager em = gridManager.getNewEntityManager();
		// Produces one row per map name with its most recent timestamp inside the window. For
		// example, rows (a,1500), (a,1800) and (b,1200) give [a,1800] and [b,1200]. With no ORDER
		// BY, the order of the list is not fixed.
		String qStr = "SELECT ns.mapName, MAX(ns.timestamp) FROM MapStats ns WHERE ns.timestamp>:from AND ns.timestamp<=:to GROUP BY ns.mapName";
		
		Query q = em.createQuery(qStr);
		q.setParameter("from", timestampFrom);
		q.setParameter("to", timestampTo);
		
		List<Object[]> list = q.getResultList();
		em.close();
		ISFSArray array = new SFSArray();
		
		for (Object[] obj: list)
		{
			ISFSArray item = new SFSArray();
			// Column 0 is the grouped name and column 1 is the MAX timestamp, in the order of the
			// SELECT clause.
			item.addUtfString((String)obj[0]);
			item.addLong((Long)obj[1]);
			
			array.addSFSArray(item);
		}
		
		return array;
	}
	
	@SuppressWarnings("unchecked")
	private ISFSObject retrieveMapStats(String mapName, long timestampFrom, long timestampTo)
	{
		EntityManager em = gridManager.getNewEntityManager();
		// Uses the same half-open window as the node query, narrowed to the one chosen map.
		String qStr = "SELECT ns FROM MapStats ns WHERE ns.mapName=:name AND ns.timestamp>:from AND ns.timestamp<=:to ORDER BY ns.timestamp ASC";
		
		Query q = em.createQuery(qStr);
		q.setParameter("name", mapName);
		q.setParameter("from", timestampFrom);
		q.setParameter("to", timestampTo);
		
		List<MapStats> data = q.getResultList();
		em.close();
		ISFSObject nodesPerMap = new SFSObject();
		
		for (MapStats mapData: data)
		{
			ISFSObject node;
			String nodeName = mapData.getNodeName();
			
			if (nodesPerMap.containsKey(nodeName))
				node = nodesPerMap.getSFSObject(nodeName);
			else
			{
				node = buildNodeBaseObject(mapData);
				nodesPerMap.putSFSObject(nodeName, node);
			}
			
			// Unlike node stats, no master flag is recorded per map row; only the row's own array
			// is appended.
			node.getSFSArray("stats").addSFSArray(mapData.toSFSArray());
		}
	
		return nodesPerMap;
	}
	
	@SuppressWarnings("unchecked")
	private ISFSArray retrieveExecutorsList(long timestampFrom, long timestampTo)
	{
		EntityManager em = gridManager.getNewEntityManager();
		// Follows the map list logic, grouping by executor name instead of map name.
		String qStr = "SELECT ns.execName, MAX(ns.timestamp) FROM ExecutorStats ns WHERE ns.timestamp>:from AND ns.timestamp<=:to GROUP BY ns.execName";
		
		Query q = em.createQuery(qStr);
		q.setParameter("from", timestampFrom);
		q.setParameter("to", timestampTo);
		
		List<Object[]> list = q.getResultList();
		em.close();
		ISFSArray array = new SFSArray();
		
		for (Object[] obj: list)
		{
			ISFSArray item = new SFSArray();
			item.addUtfString((String)obj[0]);
			item.addLong((Long)obj[1]);
			
			array.addSFSArray(item);
		}
		
		return array;
	}
	
	@SuppressWarnings("unchecked")
	private ISFSObject retrieveExecutorStats(String execName, long timestampFrom, long timestampTo)
	{
		EntityManager em = gridManager.getNewEntityManager();
		// Restricted to a single executor and ordered by ascending time, so each node's array
		// reads oldest to newest.
		String qStr = "SELECT ns FROM ExecutorStats ns WHERE ns.execName=:name AND ns.timestamp>:from AND ns.timestamp<=:to ORDER BY ns.timestamp ASC";
		
		Query q = em.createQuery(qStr);
		q.setParameter("name", execName);
		q.setParameter("from", timestampFrom);
		q.setParameter("to", timestampTo);
		
		List<ExecutorStats> data = q.getResultList();
		em.close();
		ISFSObject nodesPerExec = new SFSObject();
		
		for (ExecutorStats execData: data)
		{
			ISFSObject node;
			String nodeName = execData.getNodeName();
			
			if (nodesPerExec.containsKey(nodeName))
				node = nodesPerExec.getSFSObject(nodeName);
			else
			{
				node = buildNodeBaseObject(execData);
				nodesPerExec.putSFSObject(nodeName, node);
			}
			
			node.getSFSArray("stats").addSFSArray(execData.toSFSArray());
		}
	
		return nodesPerExec;
	}
}
