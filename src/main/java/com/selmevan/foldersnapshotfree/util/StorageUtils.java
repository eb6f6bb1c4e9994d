/*
 * Provides storage helpers: finding mounted storage roots, recognising file types from their
 * leading bytes, naming and listing snapshot files, and small path and extension utilities.
 * getStoragePaths merges three sources: mount points scraped from /proc/mounts through matchPrefix
 * and parseMountEntry, volume paths from the storage service, and the primary external storage
 * directory. It then canonicalises and prunes them. Snapshots are files whose names start with "p"
 * and whose first line holds a path; newSnapshotName, hasSnapshot and listSnapshots scan the
 * directory the same way.
 */
package com.selmevan.foldersnapshotfree.util;

import android.content.Context;
import android.os.Environment;

import com.selmevan.foldersnapshotfree.FileItem;
import com.selmevan.foldersnapshotfree.model.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class StorageUtils
{
	// printf "/dev/block/vold/" | xxd -g 1
	private static final byte[] mountPathPattern = new byte[] { 0x2f, 0x64, 0x65, 0x76, 0x2f, 0x62, 0x6c, 0x6f, 0x63, 0x6b, 0x2f, 0x76, 0x6f, 0x6c, 0x64, 0x2f };

	// printf "/dev/fuse" | xxd -g 1
	private static final byte[] fusePathPattern = new byte[] { 0x2f, 0x64, 0x65, 0x76, 0x2f, 0x66, 0x75, 0x73, 0x65 };
	
	// printf "dev_mount" | xxd -g 1
	private static final byte[] devMountTag = new byte[] { 0x64, 0x65, 0x76, 0x5f, 0x6d, 0x6f, 0x75, 0x6e, 0x74 };
	
	// printf "fuse_mount" | xxd -g 1
	private static final byte[] fuseMountTag = new byte[] { 0x66, 0x75, 0x73, 0x65, 0x5f, 0x6d, 0x6f, 0x75, 0x6e, 0x74 };
	
	// printf "/system/bin/su" | xxd -g 1
	private static final byte[] suPathPrimary = new byte[] { 0x2f, 0x73, 0x79, 0x73, 0x74, 0x65, 0x6d, 0x2f, 0x62, 0x69, 0x6e, 0x2f, 0x73, 0x75 };
	
	// printf "/system/xbin/su" | xxd -g 1
	private static final byte[] suPathSecondary = new byte[] { 0x2f, 0x73, 0x79, 0x73, 0x74, 0x65, 0x6d, 0x2f, 0x78, 0x62, 0x69, 0x6e, 0x2f, 0x73, 0x75 };
	
	// printf "/proc/self/mountinfo" | xxd -g 1
	private static final byte[] mountInfoPath = new byte[] { 0x2f, 0x70, 0x72, 0x6f, 0x63, 0x2f, 0x73, 0x65, 0x6c, 0x66, 0x2f, 0x6d, 0x6f, 0x75, 0x6e, 0x74, 0x69, 0x6e, 0x66, 0x6f };
	
	// printf "\\040" | xxd -g 1
	private static final byte[] escapedSpace = new byte[] { 0x5c, 0x30, 0x34, 0x30 };
	
	// printf "/.android_secure" | xxd -g 1
	private static final byte[] secureDirPath = new byte[] { 0x2f, 0x2e, 0x61, 0x6e, 0x64, 0x72, 0x6f, 0x69, 0x64, 0x5f, 0x73, 0x65, 0x63, 0x75, 0x72, 0x65 };
	
	/**
	 * Returns the byte count from one read at the start of the file, which can be less than the
	 * file size. An empty file gives -1; null or empty arguments and any error give 0.
	 */
	public static int readInto(File file, byte[] buffer)
	{
    if (file == null || buffer == null || buffer.length == 0)
    	return 0;
    
    
    int length = 0;
    FileInputStream fis = null;
    try
    {
    	fis = new FileInputStream(file);
    	length = fis.read(buffer, 0, buffer.length);
    }
    catch (Exception e)
    {
    	length = 0;
    	// do nothing
    }
    finally
    {
    	try
    	{
    		fis.close();
    	}
    	catch (Exception e)
    	{
    		// do nothing
    	}
    }
    
    return length;
	}
	
	// public API
	public static String canonicalPathOf(File file)
	{
		// Resolves relative parts and links; any failure, including a null file, yields an empty
		// string.
		try
		{
			return file.getCanonicalPath();
		}
		catch (final Exception ex)
		{
			// do nothing
		}
		
		return "";
	}

	// public API
	public static String newSnapshotName(File snapshotDir, String snapshot)
	{
		// Prunes snapshot files and returns a fresh name made of "p" plus the current time in
		// milliseconds; a null or unlistable directory just gets "p0".
		if (snapshotDir == null)
			return "p0";
		
		final String[] names = snapshotDir.list();
		if (names == null)
			return "p0";
		
		final HashMap<String, Integer> map = new HashMap<String, Integer>();
		if (names != null)
			Arrays.sort(names);
		
		BufferedReader reader = null;
		for (int index = names.length - 1; index > -1; --index)
		{
			if (names[index] == null || !names[index].startsWith("p"))
				continue;
			
			final File file = new File(snapshotDir, names[index]);
			String str = null;
			try
			{
				reader = new BufferedReader(new FileReader(file));
				str = reader.readLine();
			}
			catch (Exception e)
			{
				str = null;
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
			
			if (!StringUtils.isBlank(str))
			{
				final String pathCanonical = new File(str).getAbsolutePath();
				Integer value = map.get(pathCanonical);
				final int count;
				if (value == null)
				{
					// The first file seen for a path starts at 1 if its raw first line equals
					// snapshot, otherwise at 0. Each further file adds 1, and once the stored
					// count reaches 2 the file is deleted. Example: four files for one path give
					// 0, 1, 2, then a delete, so three are kept. When the line equals snapshot,
					// the counts run 1, 2, then two deletes, keeping two.
					count = str.equals(snapshot) ? 1 : 0;
				}
				else
				{
					if (value.intValue() >= 2)
					{
						map.put(pathCanonical, value + 1);
						file.delete();
						continue;
					}
					
					count = value.intValue() + 1;
				}
				
				map.put(pathCanonical, count);
			}
		}
		
		return "p" + System.currentTimeMillis();
	}
	
	// public API
	public static String getExtension(String filename, boolean lowerCase)
	{
		// Keeps the leading dot. Example: "a.JPG" with lowerCase gives ".jpg"; ".profile" (dot
		// first) and "a." (dot last) both give null.
		if (filename == null)
			return null;
		
		final int index = filename.lastIndexOf('.');
		if (index > 0 && index < filename.length() - 1)
			return lowerCase ? filename.substring(index).toLowerCase() : filename.substring(index);
    
		return null;
	}

	// Returns true if both paths are equal, ignoring one trailing '/' on either of them.
	//
	// public API
	public static boolean isPathPrefix(String parentPath, String subjectPath)
	{
		if (parentPath == null || subjectPath == null)
			return false;
		
		final int parentPathLength = parentPath.length();
		final int subjectPathLength = subjectPath.length();

		if (parentPathLength < 1 || subjectPathLength < 1)
			return false;

		// Only lengths that are equal or one apart can match. Example: "/a/b" and "/a/b/" give
		// true. "/a/b" and "/a/bc" give false, because the extra character is not '/'. "/a" and
		// "/a/b" give false by length alone.
		if (parentPathLength > subjectPathLength)
			if (parentPathLength - subjectPathLength > 1)
				return false;
			else
				if (parentPath.charAt(subjectPathLength) == '/')
					return parentPath.regionMatches(0, subjectPath, 0, subjectPathLength);
				else
					return false;
		else if (subjectPathLength > parentPathLength)
			if (subjectPathLength - parentPathLength > 1)
				return false;    		
			else
				if (subjectPath.charAt(parentPathLength) == '/')
					return subjectPath.regionMatches(0, parentPath, 0, parentPathLength);
				else
					return false;
		else
			return parentPath.regionMatches(0, subjectPath, 0, subjectPathLength);
	}

	// public API
	public static boolean isImageData(byte[] data, int length)
	{
    // The length argument must report at least 16 valid bytes, so short reads are rejected even
    // when the signature bytes are present.
    if (data == null || data.length < 16 || length < 16)
    	return false;
    	
    switch (data[0])
    {
    case 0x42:
    	// BMP example:
    	//
    	//   00000000: 42 4d 56 f5 08 00 00 00 00 00 36 00 00 00 28 00  BMVÕ......6...(.
    	//
    	if (data[1] == 0x4d && !(data[2] == 0 && data[3] == 0 && data[4] == 0 && data[5] == 0) && data[6] == 0x00 && data[7] == 0x00 && data[8] == 0x00 && data[9] == 0x00)
    		return true;
    	
    	return false;
      
    case 0x47:
    	// GIF example:
    	//
    	//   00000000: 47 49 46 38 37 61 60 02 c6 00 f7 ff 00 00 00 00  GIF87a`.Æ.÷...
    	//
    	if (data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x38 && (data[4] == 0x39 || data[4] == 0x37) && data[5] == 0x61)
    		return true;
    	
    	return false;
      
    // The high four bits of the fourth byte must be 0xd or 0xe; the shift and mask extract them
    // correctly even though the byte is sign-extended.
    case (byte) 0xff:
    	// JPG example:
    	//
    	//   00000000: ff d8 ff db 00 84 00 10 0b 0b 0b 0c 0b 10 0c 0c  ÿØÿÛ..........
    	//
    	if (data[1] == (byte) 0xd8 && data[2] == (byte) 0xff && (((data[3] >>> 4) & 0x0f) == 0x0e || ((data[3] >>> 4) & 0x0f) == 0x0d))
    		return true;
    	
    	return false;
        
    case (byte) 0x89:
    	// PNG example:
    	//
    	//   00000000: 89 50 4e 47 0d 0a 1a 0a 00 00 00 0d 49 48 44 52  .PNG........IHDR
    	//
    	if (data[1] == 0x50 && data[2] == 0x4e && data[3] == 0x47 && data[4] == 0x0d && data[5] == 0x0a && data[6] == 0x1a && data[7] == 0x0a)
    		return true;
    	
      return false;
      
    // Bytes 4 to 7 are not compared, so any value there is accepted.
    case 0x52:
    	// WEBP example:
    	//
    	//   00000000: 52 49 46 46 48 82 00 00 57 45 42 50 56 50 38 58  RIFFH...WEBPVP8X
    	//
    	if (data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46 && data[8] == 0x57 && data[9] == 0x45 && data[10] == 0x42 && data[11] == 0x50)
    		return true;
    	
    	return false;

    default:
    	break;
    }
    
    return false;
	}

	// public API
	public static boolean isZipData(byte[] data, int length)
	{
    // Only the four-byte header is tested, but 16 valid bytes are still required.
    if (data == null || data.length < 16 || length < 16)
    	return false;
    
    // ZIP example:
    //
    //   00000000: 50 4b 03 04 0a 00 00 00 00 00 eb 77 53 44 f0 ab  PK.........ëwSDð«
    //
    // Also can be JAR.
    if (data[0] == (byte) 'P' && data[1] == (byte) 'K' && data[2] == 0x03 && data[3] == 0x04)
    	return true;
    
    return false;
	}
	
	/**
	 * Returns canonical root paths ending in '/', sorted; pruned entries stay in place as null, so
	 * callers must skip nulls.
	 */
	public static String[] getStoragePaths(final Context context)
	{
		// /proc/mounts分区，比如：
		// /dev/block/vold/179:65 /storage/C426-2851 vfat rw,uid=1023,fmask=0000,dmask=0000,codepage=cp437,iocharset=utf8,shortname=mixed,umask=0000,utf8,errors=remount-ro 0 0
		// /dev/fuse /storage/sdcard fuse rw,relatime,user_id=1023,group_id=1023,default_permissions,allow_other 0 0
		// /dev/fuse /mnt/secure/asec fuse rw,relatime,user_id=1023,group_id=1023,default_permissions,allow_other 0 0
		// /dev/fuse /mnt/asec fuse rw,relatime,user_id=1000,group_id=1000,default_permissions,allow_other 0 0
		
		final HashMap<File, String> map = new HashMap<File, String>();
		
		// Only what a single read returns is parsed; mount lines beyond it are not seen, and a
		// failed read leaves length 0 so the loop is skipped.
		byte[] line = new byte[12911];
		int length = 0;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream("/proc/mounts");
			length = fis.read(line);   
		}
	  catch (Exception e)
	  {
	  	// do nothing
	  }
	  finally
	  {
	  	try
	  	{
	  		fis.close();
	  	}
	  	catch (Exception e)
	  	{
	  		// do nothing
	  	}
	  }
		
		// Each pass begins at a line start. A matching device prefix hands the line to
		// parseMountEntry to take its second column. The inner loop then skips to the line break,
		// which the outer increment steps past.
		for (int index = 0; index < length; ++index)
		{
			int offset = -1;
			// mountPathPattern may be followed directly by more device text, while fusePathPattern
			// must be followed by whitespace (see matchPrefix).
			if ((offset = matchPrefix(line, mountPathPattern, index, true)) > -1 || (offset = matchPrefix(line, fusePathPattern, index, false)) > -1)
				index = parseMountEntry(line, length, offset, 1, map);
			
			for ( ; index < length; ++index)
			{
				if (line[index] == '\r' || line[index] == '\n')
					break;
			}
		}
		
    // A null context or manager makes the reflective call throw; the exception is ignored, so only
    // the mounts entries remain.
    final Object manager = context == null ? null : context.getSystemService(Context.STORAGE_SERVICE);
		@SuppressWarnings("rawtypes")
		final Class clsManager = manager == null ? null : manager.getClass();
    Object volumePaths = null;
    try
    {
    	final Method method = clsManager.getDeclaredMethod("getVolumePaths");
    	method.setAccessible(true);
    	volumePaths = method.invoke(manager);
    }
    catch (Exception e)
    {
    	// do nothing
    }
    
    if (volumePaths instanceof String[])
    {
    	for (int index = 0, strings = ((String[]) volumePaths).length; index < strings; ++index)
    	{
    		if (((String[]) volumePaths)[index] == null)
    			continue;
    		
    		final File file = new File(((String[]) volumePaths)[index]);
    		map.put(file, "EXIST");
    	}
    }
    
    // The primary path string is kept for the pruning below, with "/sdcard/" as the fallback. Its
    // File also goes into the map, where a null key is later skipped.
    final File storageVolume = Environment.getExternalStorageDirectory();
    String storageVolumePath = storageVolume == null ? "" : storageVolume.getPath();
    if (StringUtils.isEmpty(storageVolumePath))
    	storageVolumePath = "/sdcard/";
    map.put(storageVolume, "EXIST");
        
    // The File-keyed map collapses duplicates. Paths that do not exist are skipped, so only the
    // first index slots are filled and sorted, leaving trailing nulls.
    final String[] paths = new  String[map.size()]; 
    final Iterator<Map.Entry<File, String>> iterator = map.entrySet().iterator();
    int index = 0;
    while (iterator.hasNext() && index < paths.length)
    {
    	final Map.Entry<File, String> entry = iterator.next();
    	if (entry == null)
    		continue;
    	
    	final File file = entry.getKey();
    	if (file == null || !file.exists())
    		continue;
    	
    	paths[index++] = canonicalPathOf(file);
    }
    
    Arrays.sort(paths, 0, index);
    for (index = 0; index < paths.length; ++index)
    {
    	if (paths[index] == null)
    		continue;
    	
    	// Root and empty paths are dropped. Every kept path then gets a trailing '/', so prefix
    	// tests match whole directory names.
    	final int last = paths[index].length() - 1;
    	if (last < 1)
    	{
    		paths[index] = null;
    		continue;
    	}
    	
    	if (paths[index].charAt(last) != '/')
    		paths[index] += '/';
    	
    	if (paths[index].endsWith("/legacy/") || paths[index].endsWith("/obb/"))
    	{
    		paths[index] = null;
    		continue;
    	}
    	
    	// A path is dropped when the primary path starts with it, or when an earlier kept entry is
    	// its prefix; sorting puts parents first. Example: "/mnt/a/" and "/mnt/a/b/" keep only
    	// "/mnt/a/".
    	if (storageVolumePath.startsWith(paths[index]))
    		paths[index] = null;
    	else
    		for (int subIndex = index - 1; subIndex > -1; --subIndex)
    		{
    			if (paths[subIndex] == null)
    				continue;
    			
    			if (paths[index].startsWith(paths[subIndex]))
    			{
    				paths[index] = null;
    				break;
    			}
    		}
    }
    
    return paths;
	}
	
	/**
	 * Works like getExtension but without the dot: "a.JPG" with lowerCase gives "jpg".
	 */
	public static String getExtensionName(String filename, boolean lowerCase)
	{
		if (filename == null)
			return null;
		
		final int index = filename.lastIndexOf('.');
		String extension = null;
		if (index > 0 && index < filename.length() - 1)
			if (lowerCase)
				extension = filename.substring(index + 1).toLowerCase();
			else
				extension = filename.substring(index + 1);
		
		return extension;
	}

	/**
	 * Returns true when any name starts with "p"; no file is opened.
	 */
	public static boolean hasSnapshot(File snapshotDir)
	{
		if (snapshotDir == null)
			return false;
		
		final String[] names = snapshotDir.list();
		if (names == null)
			return false;
		
		for (int index = names.length - 1; index > -1; --index)
		{
			if (names[index] == null)
				continue;
			
			if (names[index].startsWith("p"))
				return true;
		}
		
		return false;
	}

	// Puts the given whitespace-separated column of the line (cut at a colon inside it) into the map.
	private static int parseMountEntry(byte[] line, int length, int offset, int entry, HashMap<File, String> map)
	{
		// Starting at offset, a column is counted each time a non-space follows whitespace, and
		// only the first colon after offset is recorded. Example: on the vold line, offset lands
		// inside the device field, so the colon in 179:65 is recorded first. That colon lies
		// before the mount point, so /storage/C426-2851 is stored uncut. Returns the index of the
		// ending whitespace or line break.
		int nameIndex = 0;
		int index = offset;
		int column = 0;
		int colon = 0;
		for ( ; index < length; ++index)
		{
			if (line[index] == '\r' || line[index] == '\n')
				break;
			
			if (line[index] != ' ' && line[index] != '\t')
			{
				if (line[index] == ':')
				{
					if (colon == 0)
						colon = index;
				}
				else if ((line[index - 1] == ' ' || line[index - 1] == '\t') && ++column == entry)
					nameIndex = index;
			}
			else if (column == entry)
			{
				final int end = nameIndex < colon && colon < index ? colon : index;
				map.put(new File(new String(line, nameIndex, end - nameIndex)), "EXIST");
				return index;
			}
		}
		
		return index;
	}
	
	/**
	 * Matches only at a line start and returns -1 on failure. With includesLeadingSlash it returns
	 * j + 1, skipping the byte right after the prefix whatever it is. Otherwise that byte must be
	 * a space or tab, and the index after it is returned.
	 */
	private static int matchPrefix(byte[] line, byte[] prefix, int index, boolean includesLeadingSlash)
	{
		if (line[index] == prefix[0])
		{
			if (!(index == 0 || line[index - 1] == '\r' || line[index - 1] == '\n'))
				return -1;
			
			int length = 0;
			int j = index;
			for ( ; length < prefix.length && line[j] == prefix[length]; ++j, ++length) ;
				
			if (length == prefix.length)
				if (includesLeadingSlash || line[j] == ' ' || line[j] == '\t')
					return j + 1;
		}
	
		return -1;
	}
	
	/**
	 * Creates a FileItem for each p-named file whose first line is not blank, passing its name,
	 * modification time and that line, then sorts by FileItem's own ordering. A null or unlistable
	 * directory gives an empty list.
	 */
	public static ArrayList<FileItem> listSnapshots(File snapshotDir)
	{
		final ArrayList<FileItem> list = new ArrayList<FileItem>();
		
		if (snapshotDir == null)
			return list;		
		
		final String[] names = snapshotDir.list();
		if (names == null)
			return list;
		
		BufferedReader reader = null;
		for (int index = names.length - 1; index > -1; --index)
		{
			if (names[index] == null || !names[index].startsWith("p"))
				continue;
			
			final File file = new File(snapshotDir, names[index]);
			String str = null;
			try
			{
				reader = new BufferedReader(new FileReader(file));
				str = reader.readLine();
			}
			catch (Exception e)
			{
				str = null;
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
			
			if (!StringUtils.isBlank(str))
				list.add(new FileItem(file, names[index], file.lastModified(), str));
		}
		
		Collections.sort(list);
		
    return list;
	}
	
	/**
	 * Returns null instead of throwing when the archive cannot be parsed.
	 */
	public static AppInfo loadAppInfo(String filePath)
	{
		try
		{
			return BitmapUtils.parseApkInfo(filePath);	
		}
		catch (Exception e)
		{
			// do nothing
		}
		
		return null;
	}
}
