package com.smartfoxserver.v2;

import com.smartfoxserver.bitswarm.sessions.Session;
import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.variables.SFSUserVariable;
import com.smartfoxserver.v2.entities.variables.UserVariable;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.exceptions.SFSLoginException;
import com.smartfoxserver.v2.extensions.BaseClientRequestHandler;
import com.smartfoxserver.v2.extensions.SFSExtension;
import com.smartfoxserver.v2.util.MD5;
import com.smartfoxserver.v2.util.UploadedFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.PropertyConfigurator;

/**
 * Stand-in for the host server: the start of the program. Run in the server root (WELVEDOR/), it
 * boots the stand-in server, whose admin Zone loads the AdminExtension, and then plays the part of
 * the clients, one command a line:
 * <pre>
 *   login &lt;name&gt; &lt;password&gt;     an AdminTool login to the admin Zone
 *   user &lt;zone&gt; &lt;name&gt; [ip]       a plain user logs into a Zone
 *   &lt;prefix&gt;.&lt;cmd&gt; [json]        a request of the logged-in administrator to a module
 *   upload &lt;file&gt; [json]          the administrator uploads a file, with the HTTP parameters in json
 *                                 (a "__password" without "__iv" is encrypted as the AdminTool does)
 *   as &lt;name&gt; &lt;cmd&gt; [json]         a request of a plain user (logged in with "user") to its Zone's extension
 *   join &lt;name&gt; &lt;room&gt;            a plain user joins a Room of its Zone
 *   room &lt;name&gt; &lt;cmd&gt; [json]       a request of a plain user to the extension of the Room it joined last
 *   quit
 * </pre>
 * Every message the server sends to the administrator is printed as one line "&lt;cmd&gt; &lt;json&gt;";
 * those sent to a plain user as "[name] &lt;cmd&gt; &lt;json&gt;".
 */
public class ServerConsole
{
	public static final String ADMIN_ZONE = "--=={{{ AdminZone }}}==--";
	/** The AdminTool version the console logs in as (3.0.0). */
	public static final int CLIENT_VERSION = 30000;
	/** The server's port the console's clients connect to. */
	public static final int SERVER_PORT = 9933;
	/** How long the console waits for a request before it reads the next line. */
	public static final long REQUEST_WAIT_MILLIS = 2000;
	
	private final SmartFoxServer sfs = SmartFoxServer.getInstance();
	private final PrintStream out;
	private User admin;
	private String adminPassword;
	private final Map<String, User> users = new HashMap<String, User>();
	private int clientPorts = 50000;
	
	public ServerConsole(PrintStream out)
	{
		this.out = out;
	}
	
	/**
	 * "--grid [group]": the server runs as a grid node, of the application group or of the Lobby.
	 */
	public static void main(String[] args) throws Exception
	{
		PropertyConfigurator.configure("config/log4j.properties");
		
		if (args.length > 0 && args[0].equals("--grid"))
			SmartFoxServer.getInstance().setGrid(args.length > 1 ? args[1] : null);
		
		new ServerConsole(System.out).run(System.in);
		System.exit(0);
	}
	
	public void start() throws Exception
	{
		sfs.start();
		out.println("ready " + sfs.getVersion());
	}
	
	public void run(InputStream in) throws Exception
	{
		start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		
		while (sfs.isRunning() && (line = reader.readLine()) != null)
		{
			line = line.trim();
			
			if (line.equals("quit"))
				break;
			
			if (!line.equals("") && !line.startsWith("#"))
				execute(line);
		}
		
		if (sfs.isRunning())
			sfs.halt();
	}
	
	public void execute(String line)
	{
		String[] words = line.split("\\s+", 3);
		
		try
		{
			if (words[0].equals("login") && words.length == 3)
			{
				User user = login(ADMIN_ZONE, words[1], words[2].trim(), "127.0.0.1", "");
				if (user != null)
				{
					admin = user;
					adminPassword = words[2].trim();
				}
			}
			else if (words[0].equals("user") && words.length >= 3)
			{
				String[] rest = words[2].split("\\s+");
				User user = login(words[1], rest[0], "", rest.length > 1 ? rest[1] : "127.0.0.1", "[" + rest[0] + "] ");
				if (user != null)
					users.put(rest[0], user);
			}
			else if ((words[0].equals("as") || words[0].equals("room")) && words.length == 3)
			{
				String[] request = words[2].split("\\s+", 2);
				User user = plainUser(words[1]);
				Room room = null;
				
				if (words[0].equals("room"))
				{
					List<Room> joined = user.getJoinedRooms();
					if (joined.isEmpty())
						throw new SFSException(words[1] + " is in no Room");
					room = joined.get(joined.size() - 1);
				}
				
				wait(sfs.handleClientRequest(user, request[0], SFSObject.newFromJsonData(request.length > 1 ? request[1] : "{}"), room));
			}
			else if (words[0].equals("join") && words.length == 3)
			{
				User user = plainUser(words[1]);
				sfs.getAPIManager().getSFSApi().joinRoom(user, user.getZone().getRoomByName(words[2]), "", false, null);
			}
			else if (words[0].equals("upload") && words.length >= 2)
				upload(words[1], words.length > 2 ? words[2] : "{}");
			else if (words[0].contains("."))
				request(words[0], words.length > 1 ? line.substring(words[0].length()).trim() : "{}");
			else
				out.println("error unknown command: " + line);
		}
		catch (Exception e)
		{
			out.println("error " + e.getMessage());
		}
	}
	
	private User plainUser(String name) throws SFSException
	{
		User user = users.get(name);
		
		if (user == null || !user.isConnected())
			throw new SFSException("no user " + name + " logged in");
		
		return user;
	}
	
	private User login(String zone, String name, String password, String ip, String prefix)
	{
		// An NPC ("NO_IP") has a session with no connection
		Session session = new Session(ip.equals("NO_IP") ? SessionType.VOID : SessionType.DEFAULT, ip, clientPorts++, "127.0.0.1", SERVER_PORT);
		session.setListener((cmd, params) -> out.println(prefix + cmd + " " + params.toJson()));
		sfs.getSessionManager().addSession(session);
		
		// The client sends its password hashed with the session's hash id; the AdminTool also
		// sends it in clear for servers that keep hashed passwords
		ISFSObject params = new SFSObject();
		params.putInt("clientVer", CLIENT_VERSION);
		params.putUtfString("password", password);
		
		try
		{
			return sfs.getAPIManager().getSFSApi().login(session, name, MD5.getInstance().getHash(session.getHashId() + password), zone, params);
		}
		catch (SFSLoginException e)
		{
			sfs.getSessionManager().removeSession(session);
			out.println(prefix + "loginError " + e.getMessage() + (e.getErrorData() == null ? "" : " " + e.getErrorData().getParams()));
			return null;
		}
	}
	
	/**
	 * A request of the administrator; like the AdminTool, the console first tells the server
	 * (the "mod" user variable) which module it is using.
	 */
	private void request(String cmd, String json) throws SFSException
	{
		if (admin == null || !admin.isConnected())
			throw new SFSException("no administrator logged in");
		
		SFSExtension ext = (SFSExtension) admin.getZone().getExtension();
		BaseClientRequestHandler handler = ext.getRequestHandler(cmd.substring(0, cmd.indexOf('.')));
		
		if (handler instanceof BaseAdminModuleReqHandler)
		{
			List<UserVariable> vars = Arrays.asList(new SFSUserVariable("mod", ((BaseAdminModuleReqHandler) handler).getModuleId()));
			sfs.getAPIManager().getSFSApi().setUserVariables(admin, vars);
		}
		
		wait(sfs.handleClientRequest(admin, cmd, SFSObject.newFromJsonData(json), null));
	}
	
	private void wait(Future<?> request) throws SFSException
	{
		try
		{
			request.get(REQUEST_WAIT_MILLIS, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException e)
		{
			// Still running: its answers are printed when they come
		}
		catch (ExecutionException | InterruptedException e)
		{
			throw new SFSException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
	}
	
	/**
	 * Like the HTTP upload of the AdminTool: the file goes to a temporary file, then to the server.
	 */
	private void upload(String fileName, String json) throws Exception
	{
		if (admin == null || !admin.isConnected())
			throw new SFSException("no administrator logged in");
		
		File source = new File(fileName);
		File temp = File.createTempFile("upload", ".tmp");
		FileUtils.copyFile(source, temp);
		
		Map<String, String> httpParams = new HashMap<String, String>();
		ISFSObject params = SFSObject.newFromJsonData(json);
		for (String key : params.getKeys())
			httpParams.put(key, params.getUtfString(key));
		
		// The AdminTool's part: a password in clear goes AES-encrypted (CBC, a fresh IV) under the MD5
		// of the administrator's login password and the session's hash id, both Base64
		if (httpParams.containsKey("__password") && !httpParams.containsKey("__iv"))
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MD5.getInstance().getBytes(adminPassword + admin.getSession().getHashId()), "AES"), new IvParameterSpec(iv));
			httpParams.put("__password", Base64.getEncoder().encodeToString(cipher.doFinal(httpParams.get("__password").getBytes(StandardCharsets.UTF_8))));
			httpParams.put("__iv", Base64.getEncoder().encodeToString(iv));
		}
		
		sfs.handleFileUpload(admin, Arrays.asList(new UploadedFile(source.getName(), temp.getPath())), httpParams);
	}
	
	public User getAdmin()
	{
		return admin;
	}
}
