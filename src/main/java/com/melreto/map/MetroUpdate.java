/*
 * Copies the bundled metro image to metro.png under shjtmap/metro on external storage, then stores
 * version in the "metro" preferences so later runs skip the copy. A stored version of 0 means no
 * copy has succeeded yet. If storage is not mounted or the copy throws, nothing is stored, and the
 * next call tries again.
 */
package com.melreto.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MetroUpdate
{
	public static int version = 1;
	/**
	 * new_version and url are set by Modify.GetModify from the downloaded config.
	 */
	public static int new_version = 0;
	public static String url = "";
	public static void Initialize(Context context)
	{
		write(context);
	}
	
	private static void write(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("metro", 0);
		int ver = settings.getInt("version", 0);
		if((ver == 0) && (hasExternalStorage() == true))
		{
			String strFilePath = Environment.getExternalStorageDirectory() + "/shjtmap"; 
			
			File dir = new File(strFilePath);  
			// Each level is made with mkdir, which creates one directory, so shjtmap must exist
			// before metro can be created.
			if(dir.exists() || dir.mkdir())  
			{  
				strFilePath = Environment.getExternalStorageDirectory() + "/shjtmap/metro";
			
				dir = new File(strFilePath);  
				if(dir.exists() || dir.mkdir())
				{
					InputStream is = context.getResources().openRawResource(R.drawable.metro_img);
					strFilePath += "/metro.png";
					FileOutputStream fos = null;
					try
					{
						fos = new FileOutputStream(strFilePath);
						byte[] buffer = new byte[8192];
						int count = 0;
						System.out.println("3");
						while ((count = is.read(buffer)) > 0)
						{
							fos.write(buffer, 0, count);
						}
						
						fos.close();
						is.close();
						
						settings = context.getSharedPreferences("metro", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("version", version);
						editor.commit();
						
					} 
					catch (FileNotFoundException e) {e.printStackTrace();}
					catch (IOException e) {e.printStackTrace();}			
					finally
					{
						try
						{
							if (fos != null)
								fos.close();
							is.close();
						}
						catch (IOException e) {e.printStackTrace();}
					}
				}
			}
		}
	}
	private static boolean hasExternalStorage()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
