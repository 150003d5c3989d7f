package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the outside log backup program (lib/logs-backup-app.jar, which the build makes from
 * this class). Arguments: backup type, source file or folder, target folder, whether the source
 * is a folder. It zips the source (a folder with its sub-folders, paths kept) into
 * target/&lt;type&gt;_&lt;date&gt;.zip and exits with 0 when done, 10 when the source does not exist,
 * 20 on any other I/O failure, 30 when some files of a folder could not be read (the zip holds
 * the others).
 */
public class LogsBackupApp
{
	public static void main(String[] args)
	{
		System.exit(backup(args[0], new File(args[1]), new File(args[2]), Boolean.parseBoolean(args[3])));
	}
	
	static int backup(String type, File source, File targetFolder, boolean isFolderZip)
	{
		if (!source.exists())
		{
			System.out.println("Backup source not found: " + source);
			return 10;
		}
		
		File zip = new File(targetFolder, type + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date()) + ".zip");
		int failed = 0;
		
		try
		{
			targetFolder.mkdirs();
			
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
			{
				failed = isFolderZip ? zipFolder(out, source, "") : zipFile(out, source, source.getName());
			}
			
			System.out.println("Backup written: " + zip);
			return failed > 0 ? 30 : 0;
		}
		catch (IOException e)
		{
			System.out.println("Backup failed: " + e);
			return 20;
		}
	}
	
	/**
	 * Zips the folder's files and sub-folders under the entry path prefix; returns how many files
	 * could not be read.
	 */
	private static int zipFolder(ZipOutputStream out, File folder, String prefix) throws IOException
	{
		int failed = 0;
		
		for (File file : folder.listFiles())
			failed += file.isDirectory() ? zipFolder(out, file, prefix + file.getName() + "/") : zipFile(out, file, prefix + file.getName());
		
		return failed;
	}
	
	private static int zipFile(ZipOutputStream out, File file, String entryName) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			out.putNextEntry(new ZipEntry(entryName));
			in.transferTo(out);
			out.closeEntry();
			return 0;
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Skipped " + file + ": " + e.getMessage());
			return 1;
		}
	}
}
