/*
 * Keeps the JVM launch settings for the admin configurator and writes them back to disk, alongside
 * a few server-wide lookups. loadVMOptionsFile parses the service vmoptions file into two lists,
 * and the setters replace those lists from admin input and mark them changed. saveVMOptions then
 * rewrites both vmoptions files and the platform's welvedor startup script from templates and
 * clears the mark. Load, set and save all synchronize on this instance, so a save never sees a
 * half-replaced list. The other methods report local IP addresses, the admin module IDs and the
 * GeoIP database date.
 */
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class ServerAdminHelper implements IAdminHelper
{
    // Static ------------------------------------------------------------------
    
    private static final String VM_OPTIONS_TEMPLATE     = "config/templates/vmoptions.txt";
    /**
     * Startup script templates, one per platform; only the one for the running OS is used on save.
     */
    private static final String WELVEDOR_UNIX_TEMPLATE     = "config/templates/welvedor.unix.txt";
    private static final String WELVEDOR_WIN_TEMPLATE      = "config/templates/welvedor.windows.txt";
    
    /**
     * Tokens in the script templates that are replaced with the joined classpath and the joined
     * option list.
     */
    private static final String VM_CLASSPATH_PLACEHOLDER    = "<CLASSPATH_PLACEHOLDER>";
    private static final String VM_OPTIONS_PLACEHOLDER      = "<OPTIONS_PLACEHOLDER>";
    
    private static final String VM_OPTIONS_FILENAME_1   = "welvedor-service.vmoptions";
    /**
     * Both vmoptions files receive identical content on save, but only the first is read on load.
     */
    private static final String VM_OPTIONS_FILENAME_2   = "welvedor-standalone.vmoptions";
    
    private static final String WELVEDOR_UNIX_FILENAME     = "welvedor.sh";
    private static final String WELVEDOR_WIN_FILENAME      = "welvedor.bat";
    
    private static final String BACKUP_EXTENSION        = ".backup";
    /**
     * Prefix marking the vmoptions line that carries the classpath, which is stored in the file
     * with colon separators.
     */
    private static final String VM_CLASSPATH_PARAM      = "-classpath/p ";
    
    /**
     * The Windows separator is used only inside the Windows startup script; the vmoptions files
     * always use the colon form.
     */
    private static final String WINDOWS_CP_SEPARATOR    = ";";
    private static final String UNIX_CP_SEPARATOR       = ":";
    private static final String VM_OPTIONS_SEPARATOR    = " ";
    
    
    // Members -----------------------------------------------------------------
    
    private ServerConfigModuleReqHandler serverConfigModuleHandler;
    /**
     * One JVM option per element, e.g. -Xmx1g; null until loadVMOptionsFile or setVmOptions runs.
     */
    private List<String> vmOptions;
    private List<String> vmClasspath;
    /**
     * True after either setter runs. saveVMOptions writes nothing while it is false and clears it
     * only after both file groups are written, so a failed save is retried in full on the next
     * call.
     */
    private boolean vmSettingsUpdated;
    
    
    public ServerAdminHelper(ServerConfigModuleReqHandler serverConfigModuleHandler)
    {
        this.serverConfigModuleHandler = serverConfigModuleHandler;
    }
    
    
    
    // ---------------------------------------------------------------------------------------------
    // Methods used by configurator
    
    public void loadVMOptionsFile()
    {
        synchronized(this)
        {
            // The lists are reset before reading, so a missing or unreadable file leaves both
            // empty rather than keeping earlier values.
            vmOptions = new ArrayList<>();
            vmClasspath = new ArrayList<>();
    
            try
            {
                File file = new File(VM_OPTIONS_FILENAME_1);
                // FileUtils.readLines without a charset uses the platform default encoding.
                List<String> fileLines = FileUtils.readLines(file);
                
                for (String line : fileLines)
                {
                    String param = line.trim();
                    
                    // Exclude empty lines and comments
                    if (param.equals("") || param.startsWith("#"))
                        continue;
                    
                    // Store classpath
                    if (param.startsWith(VM_CLASSPATH_PARAM))
                    {
                        // Every classpath line is merged into one list; e.g. -classpath/p
                        // lib/a.jar:lib/b.jar adds lib/a.jar and lib/b.jar, and StringUtils.split
                        // drops empty segments from doubled colons.
                        String pathString = param.substring(VM_CLASSPATH_PARAM.length());
                        List<String> pathList = Arrays.asList(StringUtils.split(pathString, UNIX_CP_SEPARATOR));
                        vmClasspath.addAll(pathList);
                    }
                    else
                    {
                        // Any other line is kept as an option, in file order.
                        vmOptions.add(param);
                    }
                }
            }
            catch (IOException e)
            {
                // We failed to read the file. Ignore it
            }
        }
    }
    
    public void saveVMOptions(boolean doBackup) throws SettingUpdateException
    {
        synchronized(this)
        {
            if (vmSettingsUpdated)
            {
                // Update vmoptions files
                try
                {
                    File template = new File(VM_OPTIONS_TEMPLATE);
                    // The template's lines come first, then at most one joined classpath line,
                    // then the options, so the written file has the layout loadVMOptionsFile
                    // parses.
                    List<String> fileLines = FileUtils.readLines(template);
                    
                    // Add classpath
                    if (vmClasspath.size() > 0)
                        fileLines.add(new StringBuilder().append(VM_CLASSPATH_PARAM).append(StringUtils.join(vmClasspath, UNIX_CP_SEPARATOR)).toString());
                    
                    // Add params according to user's input
                    if (vmOptions.size() > 0)
                        fileLines.addAll(vmOptions);
                    
                    File file1 = new File(VM_OPTIONS_FILENAME_1);
                    File file2 = new File(VM_OPTIONS_FILENAME_2);
                    
                    // Backup existing vmoption files
                    if (doBackup && file1.exists())
                    {
                        File backup1 = new File(VM_OPTIONS_FILENAME_1 + BACKUP_EXTENSION);
                        FileUtils.copyFile(file1, backup1);
                    }
                    
                    if (doBackup && file2.exists())
                    {
                        File backup2 = new File(VM_OPTIONS_FILENAME_2 + BACKUP_EXTENSION);
                        FileUtils.copyFile(file2, backup2);
                    }

                    // Replace vmoptions with updated reference
                    FileUtils.writeLines(file1, fileLines);
                    // Both files are written after both backups, so each backup holds the previous
                    // content.
                    FileUtils.writeLines(file2, fileLines);
                }
                catch (IOException e)
                {
                    // An I/O failure here stops the save before the script is touched and leaves
                    // vmSettingsUpdated set.
                    throw new SettingUpdateException(e.getMessage());
                }
                
                
                // Update startup scripts
                try 
                {
                    boolean isWindows = isWindows();
                    
                    File template = new File(isWindows ? WELVEDOR_WIN_TEMPLATE : WELVEDOR_UNIX_TEMPLATE);
                    String script = FileUtils.readFileToString(template);
                    
                    // Replace template's place holders
                    script = StringUtils.replace(script, VM_CLASSPATH_PLACEHOLDER, StringUtils.join(vmClasspath, isWindows ? WINDOWS_CP_SEPARATOR : UNIX_CP_SEPARATOR));
                    // Options are space-joined into the script, so -Xms512m and -Xmx1g become
                    // -Xms512m -Xmx1g; the classpath above uses ; on Windows and : elsewhere.
                    script = StringUtils.replace(script, VM_OPTIONS_PLACEHOLDER, StringUtils.join(vmOptions, VM_OPTIONS_SEPARATOR));
                    
                    String filename = isWindows ? WELVEDOR_WIN_FILENAME : WELVEDOR_UNIX_FILENAME;
                    File file = new File(filename);
                    
                    // Backup current file
                    if (doBackup && file.exists())
                    {
                        File backup = new File(filename + BACKUP_EXTENSION);
                        FileUtils.copyFile(file, backup);
                        // The copy is marked executable like the script itself.
                        backup.setExecutable(true);
                    }
                    
                    FileUtils.writeStringToFile(file, script);
                    // After the write, so a script created by this save is executable too
                    file.setExecutable(true);
                }
                catch (IOException e)
                {
                    throw new SettingUpdateException(e.getMessage());
                }
                
                // Reached only when both the vmoptions files and the script were written.
                vmSettingsUpdated = false;
            }
        }
    }
    
    public String getAvailableSocketAddresses()
    {
        // Sets drop addresses that appear on several interfaces.
        HashSet<String> availableIP4s = new HashSet<>();
        HashSet<String> availableIP6s = new HashSet<>();
        
        try
        {
            // Add available addresses
            for (Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces(); list.hasMoreElements(); ) 
            {
                NetworkInterface iFace = list.nextElement();
                
                for (Enumeration<InetAddress> addresses = iFace.getInetAddresses(); addresses.hasMoreElements(); ) 
                {
                    String address = addresses.nextElement().getHostAddress();
                    
                    // A colon marks the IPv6 text form; dotted IPv4 addresses contain none.
                    if (address.indexOf(":") == -1)
                        availableIP4s.add(address);
                    else
                        availableIP6s.add(address);
                }
            }
        }
        catch (SocketException e)
        {
            // Ignore
        }
        
        // Always add autobind options
        availableIP4s.add("0.0.0.0");
        // Wildcard addresses for both families are always offered, even if interface enumeration
        // failed.
        availableIP6s.add("::");
        
        ArrayList<String> availableIPs = new ArrayList<>();
        availableIPs.addAll(availableIP6s);
        availableIPs.addAll(availableIP4s);
        // The list is built IPv6 first, then IPv4, so reversing puts IPv4 addresses first; order
        // within each family follows HashSet iteration and is not fixed.
        Collections.reverse(availableIPs);
        
        return StringUtils.join(availableIPs, ",");
    }

    public String getAllModules()
    {
        // The handler's parent extension is cast to AdminExtension to read its module IDs, which
        // are returned comma-joined.
        List<String> modules = ((AdminExtension)this.serverConfigModuleHandler.getParentExtension()).getModuleIDs();
        return StringUtils.join(modules, ",");
    }
    
    public List<String> getVmOptions()
    {
        // Returns the live list, not a copy; the setters and the loader replace it with a new list
        // rather than mutating it.
        return vmOptions;
    }

    public List<String> getVmClasspath()
    {
        return vmClasspath;
    }
    
    
    /**
     * Replaces the whole option list from admin input and marks the settings changed; nothing
     * reaches disk until saveVMOptions runs.
     */
    public synchronized void setVmOptions(Object value)
    {
        ISFSArray list = (ISFSArray)value;
        vmOptions = new ArrayList<>();
        
        for (int i=0; i < list.size(); i++)
        {
            String opt = list.getUtfString(i).trim();
            
            // Entries are made to start with a dash, e.g. Xmx1g becomes -Xmx1g; entries that
            // already have one are only trimmed.
            if (!opt.startsWith("-"))
                opt = "-" + opt;
            
            vmOptions.add(opt);
        }
        
        this.vmSettingsUpdated = true;
    }

    /**
     * Same replace-and-mark behaviour as setVmOptions, but entries are only trimmed.
     */
    public synchronized void setVmClasspath(Object value)
    {
        ISFSArray list = (ISFSArray)value;
        vmClasspath = new ArrayList<>();
        
        for (int i=0; i < list.size(); i++)
        {
            vmClasspath.add(list.getUtfString(i).trim());
        }
        
        this.vmSettingsUpdated = true;
    }
    
    public String getGeoDbReleaseDate()
    {
        // Relative path, resolved against the working directory.
        Path path = Paths.get("data/GeoLite2-Country.mmdb");
        
        try
        {
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
            // updGeoDb sets the file's modification time to the database's release date
            FileTime fileTime = attr.lastModifiedTime();

            SimpleDateFormat
            df = new SimpleDateFormat ("dd MMM yyyy", Locale.US);
            // Formatted as day, English month abbreviation and four-digit year, in the JVM default
            // time zone.
            return df.format(fileTime.toMillis());
        }
        catch (IOException e)
        {
            // Any failure reading the attributes, including a missing file, yields this text
            // instead of an exception.
            return "Database not found";
        }
    }
    
    private boolean isWindows()
    {
        String osName = System.getProperty("os.name");
        
        // Substring match on the lower-cased os.name, so any name containing windows counts.
        if (osName.toLowerCase().indexOf("windows") != -1)
            return true;
        
        return false;
    }
    
    
}
