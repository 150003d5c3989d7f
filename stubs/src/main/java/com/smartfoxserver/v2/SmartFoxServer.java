package com.smartfoxserver.v2;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.Session;
import com.smartfoxserver.bitswarm.sessions.SessionManager;
import com.smartfoxserver.cluster.core.server.ClusterLobbyService;
import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.config.DistributedConfigLoader;
import com.smartfoxserver.grid.model.IGridNode;
import com.smartfoxserver.grid.service.GridExtensionInitializer;
import com.smartfoxserver.grid.service.GridZoneManager;
import com.smartfoxserver.grid.service.storage.rdbms.ExtensionData;
import com.smartfoxserver.v2.api.APIManager;
import com.smartfoxserver.v2.api.SFSApi;
import com.smartfoxserver.v2.bluebox.BlueBoxServlet;
import com.smartfoxserver.v2.bluebox.SessionFilter;
import com.smartfoxserver.v2.config.SFSConfigurator;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.core.SFSEvent;
import com.smartfoxserver.v2.core.SFSEventManager;
import com.smartfoxserver.v2.core.SFSEventParam;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.WELVEDORVersion;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.managers.IBannedUserManager;
import com.smartfoxserver.v2.entities.managers.ILSManager;
import com.smartfoxserver.v2.entities.managers.IZoneManager;
import com.smartfoxserver.v2.entities.managers.SFSBannedUserManager;
import com.smartfoxserver.v2.entities.managers.SFSLSManager;
import com.smartfoxserver.v2.entities.managers.SFSStatsManager;
import com.smartfoxserver.v2.entities.managers.SFSUserManager;
import com.smartfoxserver.v2.entities.managers.SFSZoneManager;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.ISFSExtension;
import com.smartfoxserver.v2.extensions.SFSExtensionManager;
import com.smartfoxserver.v2.util.ServerUptime;
import com.smartfoxserver.v2.util.TaskScheduler;
import com.smartfoxserver.v2.util.UploadedFile;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: the server singleton that loads the admin extension. It runs in the
 * server root (WELVEDOR/), reads config/server.xml and config/zones/, starts each active Zone with
 * its Rooms and extension, and keeps everything in memory. There is no network protocol: clients
 * are sessions made by the caller (the console, or a test).
 */
public final class SmartFoxServer
{
	private static final SmartFoxServer _instance = new SmartFoxServer();
	
	private final Logger log = LoggerFactory.getLogger(SmartFoxServer.class);
	private final SFSConfigurator configurator = new SFSConfigurator();
	private final SFSZoneManager zoneManager = new SFSZoneManager();
	private final SFSUserManager userManager = new SFSUserManager();
	private final SFSBannedUserManager bannedUserManager = new SFSBannedUserManager();
	private final SFSExtensionManager extensionManager = new SFSExtensionManager();
	private final SFSStatsManager statsManager = new SFSStatsManager();
	private final SFSEventManager eventManager = new SFSEventManager();
	private final APIManager apiManager = new APIManager();
	private final SFSLSManager lsManager = new SFSLSManager();
	private volatile TaskScheduler taskScheduler = new TaskScheduler();
	private final ExecutorService extensionThreadPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "SFSWorker:Ext");
		t.setDaemon(true);
		return t;
	});
	private volatile long startTime;
	private volatile boolean grid;
	private volatile String gridGroup;
	private volatile boolean running;
	private volatile Server httpServer;
	
	private SmartFoxServer()
	{
	}
	
	public static SmartFoxServer getInstance()
	{
		return _instance;
	}
	
	/**
	 * Loads the configuration and starts the active Zones; then SERVER_READY goes to the extensions.
	 */
	public synchronized void start() throws Exception
	{
		log.info("Boot sequence starts: WELVEDOR " + getVersion());
		configurator.loadConfiguration();
		
		taskScheduler = new TaskScheduler();
		taskScheduler.scheduleAtFixedRate(() -> {
			statsManager.sample();
			zoneManager.sample();
		}, SFSStatsManager.SAMPLING_RATE_MINUTES, SFSStatsManager.SAMPLING_RATE_MINUTES, TimeUnit.MINUTES);
		
		if (grid)
			SFSGrid.start("node-" + ManagementFactory.getRuntimeMXBean().getPid(), gridGroup);
		
		for (ZoneSettings settings : configurator.getZoneSettings())
		{
			if (settings.isActive)
				zoneManager.addZone(zoneManager.createZone(settings));
		}
		
		if (grid)
			startGridZone();
		
		ServerSettings.WebServerSettings webServer = configurator.getServerSettings().webServer;
		
		if (webServer.isActive)
			startHttpServer(webServer.getHttpPort());
		
		startTime = System.currentTimeMillis();
		running = true;
		ClusterLobbyService.getInstance().start();
		log.info("WELVEDOR (" + getVersion() + ") READY!");
		
		// The boot log ends here
		org.apache.log4j.Logger.getRootLogger().removeAppender("bootFileAppender");
		eventManager.dispatchEvent(new SFSEvent(SFSEventType.SERVER_READY), null);
	}
	
	/**
	 * A grid node installs its group's extensions from the grid database and runs the Grid Zone
	 * with its group's Zone settings.
	 */
	private void startGridZone() throws Exception
	{
		IGridNode node = SFSGrid.manager().getLocalNode();
		GridExtensionInitializer initializer = new GridExtensionInitializer();
		
		for (ExtensionData ext : initializer.getExtensions(node.getType(), node.getGroup()))
			initializer.initExtension(node.getType(), node.getGroup(), ext.extensionName);
		
		ZoneSettings gridZone = new DistributedConfigLoader(node.getType(), node.getGroup()).loadZonesConfiguration().get(0);
		gridZone.name = GridZoneManager.GRID_ZONE;
		gridZone.id = -1;
		zoneManager.addZone(zoneManager.createZone(gridZone));
	}
	
	/**
	 * The embedded web server, on 127.0.0.1, with the BlueBox web app at /BlueBox and the static
	 * files of www/ (such as the log backups in www/logsBackup/) at /.
	 */
	private void startHttpServer(int port) throws Exception
	{
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		server.setHandler(contexts);
		
		Context blueBox = new Context(contexts, "/BlueBox");
		blueBox.addFilter(SessionFilter.class, "/*", Handler.DEFAULT);
		blueBox.addServlet(BlueBoxServlet.class, "/*");
		
		Context www = new Context(contexts, "/");
		www.setResourceBase("www");
		www.addServlet(DefaultServlet.class, "/");
		
		httpServer = server;
		server.start();
		log.info("Web server started on 127.0.0.1:" + port);
	}
	
	private void stop()
	{
		if (httpServer != null)
		{
			try
			{
				httpServer.stop();
			}
			catch (Exception e)
			{
				log.warn("Web server stop failed: " + e);
			}
			
			httpServer = null;
		}
		
		for (User user : userManager.getAllUsers())
			apiManager.getSFSApi().disconnectUser(user);
		
		zoneManager.removeAllZones();
		taskScheduler.shutdown();
		SFSGrid.stop();
		running = false;
	}
	
	public synchronized void halt()
	{
		log.info("Server halting");
		stop();
	}
	
	public synchronized void restart()
	{
		log.info("Server restarting");
		stop();
		
		try
		{
			start();
		}
		catch (Exception e)
		{
			log.error("Restart failed: " + e, e);
		}
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * A request from a client: counted, then handed to the extension of the Room it names, or else
	 * of the sender's Zone, on a thread of the extension thread pool, as requests run in parallel.
	 */
	public Future<?> handleClientRequest(User sender, String cmd, ISFSObject params, Room room)
	{
		int size = params.toBinary().length + cmd.length();
		statsManager.addIncoming(size);
		((Session) sender.getSession()).addReadBytes(size);
		
		return extensionThreadPool.submit(() -> {
			Zone zone = sender.getZone();
			ISFSExtension extension = room != null ? room.getExtension() : zone == null ? null : zone.getExtension();
			
			if (extension == null)
				throw new SFSException("No extension in " + (room != null ? room : "the Zone of " + sender.getName()));
			
			try
			{
				extension.handleClientRequest(cmd, sender, params);
				return null;
			}
			catch (Exception e)
			{
				log.warn("Request '" + cmd + "' of " + sender.getName() + " failed: " + e);
				throw e;
			}
		});
	}
	
	/**
	 * A request that came through a session rather than from a console client (a BlueBox client):
	 * "login" with params zone, user and pass, or a request to the extension of the user's Zone.
	 */
	public void handleSessionRequest(ISession session, String cmd, ISFSObject params)
	{
		try
		{
			if (cmd.equals("login"))
				apiManager.getSFSApi().login(session, params.getUtfString("user"), params.getUtfString("pass"), params.getUtfString("zone"), params);
			else if (userManager.getUserBySession(session) != null)
				handleClientRequest(userManager.getUserBySession(session), cmd, params, null);
			else
				throw new SFSException("Request '" + cmd + "' from a session that is not logged in");
		}
		catch (SFSException e)
		{
			ISFSObject error = new SFSObject();
			error.putUtfString("message", e.getMessage());
			((SFSApi) apiManager.getSFSApi()).write(session, cmd.equals("login") ? "loginError" : "error", error);
		}
	}
	
	/**
	 * Files a client uploaded over HTTP, with the request's parameters: FILE_UPLOAD goes to the
	 * extension of the uploader's Zone.
	 */
	public void handleFileUpload(User uploader, List<UploadedFile> files, Map<String, String> httpParams) throws Exception
	{
		eventManager.dispatchEvent(new SFSEvent(SFSEventType.FILE_UPLOAD, SFSEventParam.ZONE, uploader.getZone(), SFSEventParam.USER, uploader,
			SFSEventParam.UPLOAD_FILE_LIST, files, SFSEventParam.UPLOAD_HTTP_PARAMS, httpParams), uploader.getZone());
	}
	
	public String getVersion()
	{
		return new WELVEDORVersion().get();
	}
	
	public ServerUptime getUptime()
	{
		return new ServerUptime(System.currentTimeMillis() - startTime);
	}
	
	/** The stand-in can restart itself in-process. */
	public boolean isProcessControlAllowed()
	{
		return true;
	}
	
	public boolean isGrid()
	{
		return grid;
	}
	
	/**
	 * Before start: the server runs as a grid node, of the application group, or a Lobby node
	 * when the group is null.
	 */
	public void setGrid(String group)
	{
		this.grid = true;
		this.gridGroup = group;
	}
	
	public SFSConfigurator getConfigurator() { return configurator; }
	public IZoneManager getZoneManager() { return zoneManager; }
	public SFSUserManager getUserManager() { return userManager; }
	public IBannedUserManager getBannedUserManager() { return bannedUserManager; }
	public SFSExtensionManager getExtensionManager() { return extensionManager; }
	public SFSStatsManager getStatsManager() { return statsManager; }
	public SFSEventManager getEventManager() { return eventManager; }
	public APIManager getAPIManager() { return apiManager; }
	public ILSManager getLSManager() { return lsManager; }
	public TaskScheduler getTaskScheduler() { return taskScheduler; }
	public SessionManager getSessionManager() { return BitSwarmEngine.getInstance().getSessionManager(); }
	public Server getHttpServer() { return httpServer; }
}
