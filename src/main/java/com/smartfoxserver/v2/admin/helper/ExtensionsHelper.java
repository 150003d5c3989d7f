/*
 * Scans each visible subfolder of the extensions directory and records which script files and
 * which Java classes it holds. loadExtensionsData rebuilds two public lists in one pass.
 * extClasses gets one ExtensionClasses entry for a folder's .py files, one for its .js files, and
 * one for each matching JAR that holds classes. extNames gets each folder name once if any of
 * those entries was made. JAR contents are read by getClassNamesInPackage, which turns class
 * entries into dotted names, so callers should read the lists only after the scan returns.
 */
package com.smartfoxserver.v2.admin.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class is used to retrieve extension classes from the disk.
 */
public class ExtensionsHelper
{
	/**
	 * The shared library folder is skipped by the Python and JavaScript scans but is still
	 * searched for extension JARs, so it can appear in extNames through Java classes alone.
	 */
	public static final String LIB_FOLDER_NAME = "__lib__";
	public static final String EXTENSIONS_FOLDER_NAME = "extensions";
	
	/**
	 * A fixed locale for toLowerCase makes the suffix checks below independent of the JVM default
	 * locale.
	 */
	private final Locale locale = new Locale("en");
    private final Logger logger = LoggerFactory.getLogger("Extensions");
	
	public List<String> extNames;		// A list of no-duplicate extension names
	/**
	 * Holds entries for every extension type, and one folder can contribute several of them, for
	 * example a .py entry plus one entry per JAR.
	 */
	public List<ExtensionClasses> extClasses;
	
	
	public void loadExtensionsData()
	{
		FilenameFilter folderFilter = new FilenameFilter()
		{
			public boolean accept(File thisFolder, String name)
			{
				File f = new File(thisFolder, name);

				// Check possible extension folders (skipping hidden ones, i.e. starting with a dot)
				if (f.isDirectory() && !name.startsWith("."))
					return true;
			
				return false;
			}
		};
		
		
		FilenameFilter pyFilter = new FilenameFilter()
		{
			public boolean accept(File thisFolder, String name)
			{
				if (!name.startsWith(".") && name.toLowerCase(locale).endsWith(".py"))
					return true;
			
				return false;
			}
		};
		
		
		FilenameFilter jsFilter = new FilenameFilter()
		{
			public boolean accept(File thisFolder, String name)
			{
				if (!name.startsWith(".") && name.toLowerCase(locale).endsWith(".js"))
					return true;
			
				return false;
			}
		};
		
		
		FilenameFilter jarFilter = new FilenameFilter()
		{
			public boolean accept(File thisFolder, String name)
			{
				// Case-insensitive suffix match, so MyExtension.jar and ZONE-EXTENSION.JAR qualify
				// while helpers.jar does not; dot-prefixed files are ignored.
				if (!name.startsWith(".") && name.toLowerCase(locale).endsWith("extension.jar"))
					return true;
			
				return false;
			}
		};
		
		
		// Init both arrays ------------
		
		extNames = new ArrayList<>();
		// Seeded with one empty entry before any folder name, so the list is never empty even when
		// no extension is found.
		extNames.add("");
		
		extClasses = new ArrayList<>();
		
		
		// Relative path, resolved against the process working directory.
		File mainExtFolder = new File("extensions/");
		String[] folderNames = mainExtFolder.list(folderFilter);
		
		// Run thru all extension folders (excluding hidden ones, i.e starting with ".")
		for (int i = 0; i < folderNames.length; i++)
		{
			// Set by any of the three scans; at the end it decides whether the folder name is
			// listed.
			Boolean addExtension = false;
			String extName = folderNames[i];
			File extFolder = new File( "extensions//".concat(extName) );
			
			// Look for python extensions
			if (!extName.equals(LIB_FOLDER_NAME))
			{
				String[] pyFileNames = extFolder.list(pyFilter);
				
				if (pyFileNames.length > 0)
				{
					ArrayList<String> pyClassesNames = new ArrayList<>();
					pyClassesNames.addAll( Arrays.asList(pyFileNames) );
					
					ExtensionClasses pyClasses = new ExtensionClasses();
					pyClasses.name = extName;
					pyClasses.type = "PYTHON";
					pyClasses.classes = pyClassesNames;
					extClasses.add(pyClasses);
					
					addExtension = true;
				}
			}
			
			// Look for javascript extensions
            if (!extName.equals(LIB_FOLDER_NAME))
            {
                String[] jsFileNames = extFolder.list(jsFilter);
                
                if (jsFileNames.length > 0)
                {
                    ArrayList<String> jsClassesNames = new ArrayList<>();
                    jsClassesNames.addAll( Arrays.asList(jsFileNames) );
                    
                    ExtensionClasses jsClasses = new ExtensionClasses();
                    jsClasses.name = extName;
                    jsClasses.type = "JAVASCRIPT";
                    jsClasses.classes = jsClassesNames;
                    extClasses.add(jsClasses);
                    
                    addExtension = true;
                }
            }

            
			// Look for java extensions
			String[] jarFileNames = extFolder.list(jarFilter);
			
			if (jarFileNames.length > 0)
			{
				for (int j = 0; j < jarFileNames.length; j++)
				{
					// Each JAR is read separately and gets its own entry, so two matching JARs in
					// one folder give two JAVA entries with the same name.
					List<String> jarClassesNames = getClassNamesInPackage(extFolder + "/" + jarFileNames[j]);

					// A JAR with no .class entries, or one that could not be opened, adds nothing.
					if (jarClassesNames.size() > 0)
					{
						ExtensionClasses jarClasses = new ExtensionClasses();
						jarClasses.name = extName;
						jarClasses.type = "JAVA";
						jarClasses.classes = jarClassesNames;
						extClasses.add(jarClasses);
						
						addExtension = true;
					}
				}
			}
			
			// Added once per folder however many entries it produced, which keeps extNames free of
			// duplicates.
			if (addExtension)
				extNames.add(extName);
		}
	}
	
	
	/**
	 * One group of classes found for an extension folder: name is the folder, type is the scan
	 * that found it, and classes holds file names for scripts or dotted class names for JARs.
	 */
	public static final class ExtensionClasses
	{
		public String name = "";
		public String type = "";			// PYTHON, JAVA, JAVASCRIPT
		public List<String> classes;
		
		public String getClassesString()
		{
			// Comma-joined, e.g. a list of a.py and b.py gives a.py,b.py.
			return StringUtils.join(classes, ",");
		}
	}
	

	/**
	 * Reads the JAR sequentially and collects every entry ending in .class, including inner and
	 * anonymous classes. On an open or read error it logs a warning and returns what was gathered
	 * before the failure, possibly an empty list, instead of throwing.
	 */
	private List<String> getClassNamesInPackage(String jarName)
	{
		ArrayList<String> classes = new ArrayList<>();
		
		try (JarInputStream jarFile = new JarInputStream(new FileInputStream(jarName)))
		{
			JarEntry jarEntry;
	
			while(true)
			{
				jarEntry = jarFile.getNextJarEntry();
				
				if (jarEntry == null)
					break;
				
				if (jarEntry.getName().toLowerCase(locale).endsWith(".class"))
				{
					// Converts a path to a dotted name: com/acme/MyExt.class becomes
					// com.acme.MyExt once the suffix is removed on the next line.
					String className = jarEntry.getName().replaceAll("/", "\\.");
					className = StringUtils.removeEnd(className, ".class");
					classes.add(className);
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			logger.warn("Unable to retrieve class names from the '" + jarName + "' JAR file, due to the following error: " + fnfe.getMessage());
		}
		catch (IOException ioe)
		{
			logger.warn("Unable to retrieve class names from the '" + jarName + "' JAR file, due to the following error: " + ioe.getMessage());
		}
		
		return classes;
	}
	
}
