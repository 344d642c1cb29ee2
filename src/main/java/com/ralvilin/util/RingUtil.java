/*
 * Builds folder paths under external storage, or under /data when it is not mounted, creating each
 * folder before returning it, and copies files byte for byte. getSubFolder and getTempFolder go
 * through getParentFolder, so the parent folder is made first. strRingSubFolder is shared static
 * state that setSubFolder changes for every later getSubFolder call.
 */
package com.ralvilin.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RingUtil 
{
	public static final String strRingParentFolder = "/MagicRing";
	public static final String strNotificationFolder = "/Notification";//通知
	public static final String strAlarmFolder = "/Alarm";//闹铃
	public static final String strRingtoneFolder = "/Ringtone";//铃声
	public static final String strRingTmp = "/temp";
	
	public static String strRingSubFolder = "/Ring";//分类存储
	
	public static void setSubFolder(String sub)
	{
		// The leading slash is added here, so sub should be a bare name: "Pop" gives "/Pop".
		strRingSubFolder = "/" + sub;
	}
	
	public static void copyFile(String oldPath, String newPath) throws Exception 
	{
		try 
		{
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			// A missing source copies nothing and throws nothing.
			if (oldfile.exists()) { //文件存在时
				// Both streams close even when a read or write fails.
				try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
						FileOutputStream fs = new FileOutputStream(newPath))
				{
					byte[] buffer = new byte[1444];
					while ( (byteread = inStream.read(buffer)) != -1)
					{
						bytesum += byteread; //字节数 文件大小
						fs.write(buffer, 0, byteread);
					}
				}
			}
		} catch (Exception e) {

			throw e;

		}

	}

	private static void createFolders(String folderPath)throws Exception
	{
		File myFilePath = new File(folderPath) ;
	    try
	    {
	      if(!myFilePath.exists())
	      {
	          // Only a path that does not exist is created; an existing path passes even if it is
	          // a file.
	          if(!myFilePath.mkdirs())
	          {
	             throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+ folderPath + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	          }
	      }
	    }catch (Exception e)
	    {
	      throw e;
	    }
	}
	
	private static void createFoldersA(String folderPath)
	{
	    try
	    {
	      createFolders(folderPath);
	    }
	    catch(Exception e)
	    {
	    	// Errors are printed and dropped, so the getters below return their path whether or
	    	// not the folder exists.
	    	e.printStackTrace();
	    }
	}
	
	public static String getRootPath()
	{
	    String rootPath ;
	    boolean sdCardExist;
	    sdCardExist = Environment.getExternalStorageState().
	                                      equals(Environment.MEDIA_MOUNTED );
	    // Only MEDIA_MOUNTED counts; any other state, such as read-only, falls back to /data.
	    if (sdCardExist)
	    	rootPath=Environment.getExternalStorageDirectory().toString();
	    else
	        rootPath ="/data";
	    
	    return rootPath;
	}
	
	public static String getParentFolder()
	{
		String ret;
		ret = getRootPath() + strRingParentFolder;
		createFoldersA(ret);
		return ret;
	}

	public static String getSubFolder()
	{
		String ret;
		ret = getParentFolder() + strRingSubFolder;
		Log.v("myring", "getSubFolder = "+ret);
		createFoldersA(ret);
		return ret;
	}
	
	public static String getTempFolder()
	{
		String ret;
		ret = getParentFolder() + strRingTmp;
		Log.v("myring", "getTempFolder = "+ret);
		createFoldersA(ret);
		return ret;
	}
}
