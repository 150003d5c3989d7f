/*
 * Scans the extensions folder and records, for each subfolder, the Python scripts and the class
 * names found in JARs whose names end in extension.jar. loadExtensionsData rebuilds both public
 * lists on each call. extNames holds an empty first entry followed by each folder that yielded at
 * least one record. extClasses holds one record per folder with Python files and one per JAR that
 * contains classes. getClassNamesInPackage turns JAR entry paths into dotted class names.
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

public class ExtensionsHelper
{
	public static final String LIB_FOLDER_NAME				= "__lib__";
	public static final String EXTENSIONS_FOLDER_NAME		= "extensions";

	/**
	 * The type field is "PYTHON" or "JAVA"; for Python the classes list holds script file names,
	 * not class names.
	 */
	public static final class ExtensionClasses
	{
		public String name = "";
		public String type = "";
		public List<String> classes;
		
		public ExtensionClasses() {}
		
		public String getClassesString()
		{
			// For example, ["a.B","c.D"] becomes "a.B,c.D".
			return StringUtils.join(classes, ",");
		}
	}

	/**
	 * A fixed locale keeps lower-casing independent of the JVM default, so suffix checks behave
	 * the same on every host.
	 */
	private final Locale locale = new Locale("en");
	private final Logger logger = LoggerFactory.getLogger("Extensions");
	
	/**
	 * Both lists are replaced with new instances on each load, so callers holding an old reference
	 * keep the previous scan.
	 */
	public List<String> extNames;
	public List<ExtensionClasses> extClasses;

	public void loadExtensionsData()
	{
		FilenameFilter folderFilter = new FilenameFilter()
		{
			public boolean accept(File folder, String name)
			{
				File file = new File(folder, name);
				// Hidden folders such as ".git" are skipped.
				if (file.isDirectory() && !name.startsWith("."))
					return true;
				
				return false;
			}
		};
		
		FilenameFilter pyFilter = new FilenameFilter()
		{
			public boolean accept(File folder, String name)
			{
				if (name.startsWith(".")) return false;
				// The match ignores case, so "Main.PY" is accepted.
				if (name.toLowerCase(locale).endsWith(".py")) return true;
				
				return false;
			}
		};
		
		FilenameFilter jarFilter = new FilenameFilter()
		{
			public boolean accept(File folder, String name)
			{
				if (name.startsWith(".")) return false;
				// "MyExtension.jar" and "extension.jar" pass, but "mylib.jar" does not.
				if (name.toLowerCase(locale).endsWith("extension.jar")) return true;
				
				return false;
			}
		};

		
		extNames = new ArrayList<String>();
		// The empty first entry is always present, even when no extension is found.
		extNames.add("");
		
		extClasses = new ArrayList<ExtensionClasses>();
		
		File mainExtFolder = new File(EXTENSIONS_FOLDER_NAME + "/");
		String[] folderNames = mainExtFolder.list(folderFilter);
		
		// Let's scan the extensions folder
		for (int i = 0; i < folderNames.length; i++)
		{
			Boolean addExtension = false;
			
			String extName = folderNames[i];
			// The __lib__ folder is excluded from the Python scan below but is still scanned for
			// JARs.
			File extFolder = new File(EXTENSIONS_FOLDER_NAME + "//" + extName);
			
			// Search python extension
			if (!extName.equals(LIB_FOLDER_NAME))
			{
				String[] pyFileNames = extFolder.list(pyFilter);
				
				// All scripts in a folder go into a single record.
				if (pyFileNames.length > 0)
				{
					ArrayList<String> pyClassesNames = new ArrayList<String>();
					pyClassesNames.addAll(Arrays.asList(pyFileNames));
					
					// Python will have always ONE object per Extension
					ExtensionClasses pyClasses = new ExtensionClasses();
					pyClasses.name = extName;
					pyClasses.type = "PYTHON";
					pyClasses.classes = pyClassesNames;
					
					extClasses.add(pyClasses);
					addExtension = true;
				}
			}
			
			// Look for java extensions
			String[] jarFileNames = extFolder.list(jarFilter);
			
			if (jarFileNames.length > 0)
			{
				// Each qualifying JAR gets its own record, so one folder with two JARs yields two
				// JAVA records with the same name.
				for (int j = 0; j < jarFileNames.length; j++)
				{
					List<String> jarClassesNames = getClassNamesInPackage(extFolder + "/" + jarFileNames[j]);
					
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
			
			// The flag makes the folder appear in extNames once, however many records it produced.
			if (addExtension)
			{
				extNames.add(extName);
			}
		}

	}
	
	/**
	 * For example, the entry "com/foo/Bar.class" becomes "com.foo.Bar". On a read error the
	 * failure is logged and the names collected so far are returned.
	 */
	private List<String> getClassNamesInPackage(String jarName)
	{
		ArrayList<String> classes = new ArrayList<String>();
		
		try (JarInputStream jarFile = new JarInputStream(new FileInputStream(jarName)))
		{
			while (true)
			{
				JarEntry jarEntry = jarFile.getNextJarEntry();
				
				if(jarEntry == null)
					break;
				
				if(jarEntry.getName().toLowerCase(locale).endsWith(".class"))
				{
					// The regex replacement "\\." inserts a literal dot.
					String className = jarEntry.getName().replaceAll("/", "\\.");
					className = StringUtils.removeEnd(className, ".class");
					
					classes.add(className);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			logger.warn("Unable to retrieve class names from the '" + jarName + "' JAR file, due to the following error: " + e.getMessage());
		}
		catch (IOException e)
		{
			logger.warn("Unable to retrieve class names from the '" + jarName + "' JAR file, due to the following error: " + e.getMessage());
		}
			
		return classes;
	}

}
