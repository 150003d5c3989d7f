package com.smartfoxserver.v2.admin.helper;

import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.configurator.SettingUpdateException;
import com.smartfoxserver.v2.admin.handlers.requests.ServerConfigModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.util.IAdminHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps the JVM options and classpath used to start the server, and answers admin lookups for
 * local addresses and module IDs. loadVMOptionsFile parses the service options file into two
 * lists. The setters replace those lists from SFS arrays and set a changed flag. saveVMOptions
 * acts only when that flag is set: it rebuilds both options files from a template and regenerates
 * the startup script for the current OS, then clears the flag.
 */
public class ServerAdminHelper implements IAdminHelper
{
	private static final String VM_OPTIONS_TEMPLATE						= "config/templates/vmoptions.txt";
	private static final String WELVEDOR_UNIX_TEMPLATE						= "config/templates/welvedor.unix.txt";
	private static final String WELVEDOR_WIN_TEMPLATE						= "config/templates/welvedor.windows.txt";
	
	/**
	 * These tokens in the script template are replaced by the joined classpath and the
	 * space-joined options.
	 */
	private static final String VM_CLASSPATH_PLACEHOLDER				= "<CLASSPATH_PLACEHOLDER>";
	private static final String VM_OPTIONS_PLACEHOLDER					= "<OPTIONS_PLACEHOLDER>";
	
	/**
	 * Both files receive identical content, but only the first is read back.
	 */
	private static final String VM_OPTIONS_FILENAME_1					= "welvedor-service.vmoptions";
	private static final String VM_OPTIONS_FILENAME_2					= "welvedor-standalone.vmoptions";
	private static final String WELVEDOR_UNIX_FILENAME						= "welvedor.sh";
	private static final String WELVEDOR_WIN_FILENAME						= "welvedor.bat";
	private static final String BACKUP_EXTENSION						= ".backup";
	
	/**
	 * The trailing space is part of the prefix; everything after it is a colon-separated path
	 * list.
	 */
	private static final String VM_CLASSPATH_PARAM						= "-classpath/p ";
	/**
	 * The options files always use ':', while the script uses the separator for the current OS.
	 */
	private static final String WINDOWS_CP_SEPARATOR					= ";";
	private static final String UNIX_CP_SEPARATOR						= ":";
	private static final String VM_OPTIONS_SEPARATOR					= " ";
	
	private ServerConfigModuleReqHandler	serverConfigModuleHandler;
	private List<String>					vmOptions;
	private List<String>					vmClasspath;
	/**
	 * Set by either setter and cleared only after a fully successful save.
	 */
	private boolean							vmSettingsUpdated;
	
	public ServerAdminHelper(ServerConfigModuleReqHandler serverConfigModuleHandler)
	{
		this.serverConfigModuleHandler = serverConfigModuleHandler;
	}

	public void loadVMOptionsFile()
	{
		synchronized (this)
		{
			// The lists are replaced before reading, so if the file is missing both stay empty;
			// the changed flag is left as it was.
			vmOptions = new ArrayList<String>();
			vmClasspath = new ArrayList<String>();
			
			try
			{
				File file = new File(VM_OPTIONS_FILENAME_1);
				List<String> fileLines = FileUtils.readLines(file);
				
				for (String line : fileLines)
				{
					String param = line.trim();
					
					// Blank and comment lines are dropped; on save the template supplies the
					// file's fixed lines.
					if (param.equals("") || param.startsWith("#")) continue;
					
					if (param.startsWith(VM_CLASSPATH_PARAM))
					{
						String pathString = param.substring(VM_CLASSPATH_PARAM.length());
						// For example, "-classpath/p lib/a.jar:lib/b.jar" adds lib/a.jar and
						// lib/b.jar. Adjacent colons produce no empty entries.
						List<String> pathList = Arrays.asList(StringUtils.split(pathString, UNIX_CP_SEPARATOR));
						
						vmClasspath.addAll(pathList);
					}
					else
					{
						vmOptions.add(param);
					}
				}
			}
			catch (IOException e)
			{
			}
		}
	}
	
	public void saveVMOptions(boolean doBackup) throws SettingUpdateException
	{
		synchronized (this)
		{
			if (vmSettingsUpdated)
			{
				// Write .vmoptions files
				try
				{
					File template = new File(VM_OPTIONS_TEMPLATE);
					List<String> fileLines = FileUtils.readLines(template);
					
					// The output is the template lines, then one classpath line, then each option
					// on its own line.
					if (vmClasspath.size() > 0)
						fileLines.add(VM_CLASSPATH_PARAM + StringUtils.join(vmClasspath, UNIX_CP_SEPARATOR));
					
					if (vmOptions.size() > 0)
						fileLines.addAll(vmOptions);
					
					File serviceOptionsFile = new File(VM_OPTIONS_FILENAME_1); 
					File standaloneOptionsFile = new File(VM_OPTIONS_FILENAME_2); 
					
					// A backup copy replaces any earlier .backup file of the same name.
					if (doBackup && serviceOptionsFile.exists())
					{
						FileUtils.copyFile(serviceOptionsFile, new File(VM_OPTIONS_FILENAME_1 + BACKUP_EXTENSION));
					}
					
					if (doBackup && standaloneOptionsFile.exists())
					{
						FileUtils.copyFile(standaloneOptionsFile, new File(VM_OPTIONS_FILENAME_2 + BACKUP_EXTENSION));
					}
					
					FileUtils.writeLines(serviceOptionsFile, fileLines);
					FileUtils.writeLines(standaloneOptionsFile, fileLines);
				}
				catch (IOException e)
				{
					// Failing here skips the script step and leaves the flag set, so the next save
					// writes everything again.
					throw new SettingUpdateException(e.getMessage());
				}
				
				// write the startup shell script
				try
				{
					boolean isWindows = isWindows();
					
					File template = new File(isWindows ? WELVEDOR_WIN_TEMPLATE : WELVEDOR_UNIX_TEMPLATE);
					String script = FileUtils.readFileToString(template);
					
					// For example, classpath [a.jar, b.jar] becomes "a.jar;b.jar" on Windows and
					// "a.jar:b.jar" elsewhere.
					script = StringUtils.replace(script, VM_CLASSPATH_PLACEHOLDER, StringUtils.join(vmClasspath, (isWindows ? WINDOWS_CP_SEPARATOR : UNIX_CP_SEPARATOR)));
					script = StringUtils.replace(script, VM_OPTIONS_PLACEHOLDER, StringUtils.join(vmOptions, VM_OPTIONS_SEPARATOR));
					
					String filename = isWindows ? WELVEDOR_WIN_FILENAME : WELVEDOR_UNIX_FILENAME;
					File file = new File(filename);
					
					if (doBackup && file.exists())
					{
						File backup = new File (filename + BACKUP_EXTENSION);
						FileUtils.copyFile(file, backup);
						backup.setExecutable(true);
					}
					
					FileUtils.writeStringToFile(file, script);
					file.setExecutable(true);
				}
				catch (IOException e)
				{
					throw new SettingUpdateException(e.getMessage());
				}
				
				// Reached only if both the options files and the script were written.
				vmSettingsUpdated = false;
			}
		}
	}

	@Override
	public String getAvailableSocketAddresses()
	{
		// Enumerate eligible interface addresses
		HashSet<String> availableIP4s = new HashSet<String>();
		// Sets remove duplicates but give no fixed order within each address family.
		HashSet<String> availableIP6s = new HashSet<String>();
		
		// If interface enumeration fails, only the two wildcard addresses are returned.
		try
		{
			Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
			
			while (list.hasMoreElements())
			{
				NetworkInterface iFace = list.nextElement();
				
				Enumeration<InetAddress> addresses  = iFace.getInetAddresses();
				
				while (addresses.hasMoreElements())
				{
					String address = addresses.nextElement().getHostAddress();
					
					// Any address containing a colon is treated as IPv6.
					if (address.indexOf(":") == -1)
						availableIP4s.add(address);
					else
						availableIP6s.add(address);
				}
			}
		}
		catch (SocketException e)
		{}
		
		// Wildcard addresses are always available
		availableIP4s.add("0.0.0.0");
		availableIP6s.add("::");
		
		// IP6 addresses are added first, then IP4 ones;
		// the list is then reversed, so IP4 addresses come first
		
		ArrayList<String> availableIPs = new ArrayList<String>();
		availableIPs.addAll(availableIP6s);
		availableIPs.addAll(availableIP4s);
		
		Collections.reverse(availableIPs);
		return StringUtils.join(availableIPs, ",");
	}

	@Override
	public String getAllModules()
	{
		// The cast requires that the handler's parent extension is an AdminExtension.
		AdminExtension ext = (AdminExtension) serverConfigModuleHandler.getParentExtension();
		List<String> modules = ext.getModuleIDs();
		
		return StringUtils.join(modules, ",");
	}


	/**
	 * Both getters return the lists this helper holds, which are null until loadVMOptionsFile or a
	 * setter has run.
	 */
	public List<String> getVmOptions()
	{
		return vmOptions;
	}

	public List<String> getVmClasspath()
	{
		return vmClasspath;
	}

	/**
	 * The value must be an ISFSArray of strings. Each entry is trimmed and given a leading dash if
	 * it lacks one, so " Xmx512m " becomes "-Xmx512m", while "-server" is kept as it is.
	 */
	public synchronized void setVmOptions(Object value)
	{
		ISFSArray list = (ISFSArray)value;
		
		vmOptions = new ArrayList<String>();
		
		for (int i = 0; i < list.size(); i++)
		{
			String opt = list.getUtfString(i).trim();
			
			if (!opt.startsWith("-")) 
				opt = "-" + opt;
			
			vmOptions.add(opt);
		}
		
		vmSettingsUpdated = true;
	}

	/**
	 * Entries are only trimmed; the whole list is replaced.
	 */
	public synchronized void setVmClasspath(Object value)
	{
		ISFSArray list = (ISFSArray)value;
		
		vmClasspath = new ArrayList<String>();
		
		for (int i = 0; i < list.size(); i++)
			vmClasspath.add(list.getUtfString(i).trim());
		
		vmSettingsUpdated = true;
	}

	/**
	 * True when the os.name property contains "windows" in any letter case.
	 */
	private boolean isWindows()
	{
		/* Get the operating system name */
		String osName = System.getProperty("os.name");
		 
		/* To determine what the OS is. */
		if (osName.toLowerCase().indexOf("windows") != -1)
		{
			return true;
		}
		
		return false;
	}
}
