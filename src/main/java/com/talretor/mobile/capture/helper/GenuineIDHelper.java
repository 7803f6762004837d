package com.talretor.mobile.capture.helper;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A simply helper class, providing static utility functions involving GenuineID
 * specific things such as resources, etc.
 * 
 * 
 */
public class GenuineIDHelper {

	static final String TAG = "GenuineIDHelper";

	 /**
	   * Helper function, copying the asset folders starting with "talretor" into the
	   * app's files directory, skipping files that already exist.<br>
	   * 
	   * @param activity the activity which corresponding resources will be copied
	   */
	static public void configureResources(Activity activity) {
		if(activity!=null){
			AssetManager am = activity.getAssets();
			String filesDirPath = "";
			File app_filespath = activity.getFilesDir();
			Log.d(TAG,"app files directory: "+app_filespath);
			filesDirPath = app_filespath.getPath();
			File filespath = new File(filesDirPath);
			Log.d(TAG,"exists: "+filespath.exists());
			filespath.mkdirs();
			String externalStorageState = Environment.getExternalStorageState();
			Log.d(TAG,externalStorageState);
				try {
					String[] fileList = am.list("");
					ArrayList<String> dirs = new ArrayList<>();
				    for(int i = 0; i < fileList.length; i++)
				        if(fileList[i].startsWith("talretor"))
				            dirs.add(fileList[i]);			
					for (String dir : dirs) {
						// replace removes every occurrence of "talretor_", not only the prefix. For
						// example, "talretor_abc" becomes "abc", while a folder named "jenidabc"
						// keeps its full name.
						String lib = dir.replace("talretor_", "");
						Log.d(TAG,"dirs: "+dirs);
						if (filespath.exists()) {
							String[] assetListOfDir = am.list(dir);
							File libFolder = new File(filespath + "/" + lib);
							Log.d(TAG,"folder exists: "+libFolder.exists());
							Log.d(TAG, filespath + "/" + lib);
							if (!libFolder.exists()) {
								libFolder.mkdir();
							}
							for (String s : assetListOfDir) {
								Log.d(TAG, lib + " - " + s);
								Log.d(TAG, filespath + "/" + lib + "/" + s);
								File f = new File(filespath + "/" + lib + "/" + s);
								if (!f.exists()) {
									// The copy goes to a .part file that takes the file's name only when
									// complete, so a copy that fails partway is made again on the next call.
									File part = new File(f.getPath() + ".part");
									try (InputStream in = am.open(dir + "/" + s);
											OutputStream out = new FileOutputStream(part)) {
										Log.d(TAG, "inputstream: " + in);
										Log.d(TAG, "copy file, as it does not exist");
										// Copies in 1 KB chunks until read returns -1.
										byte[] buffer = new byte[1024];
										int read;
										while ((read = in.read(buffer)) != -1) {
											out.write(buffer, 0, read);
										}
										out.flush();
									}
									part.renameTo(f);
								} else {
									Log.d(TAG, "do not copy file, as id already does exist");
								}
							}
						}
					}
				} catch (IOException e) {
					Log.e("ERROR","Failed to get asset file list.", e);
				}
		}
	}
	
	/**
	 * Returns true when the point lies inside or on the circle. For example, circle (0, 0) with
	 * radius 5 and point (3, 4) give a distance of 5, so the result is true.
	 */
	static public boolean isInCircle(int circleX, int circleY, int pointX,
			int pointY, double radius) {
		Double X = (double) pointX - circleX;
		Double Y = (double) pointY - circleY;

		return Math.sqrt((X * X) + (Y * Y)) <= radius;
	}
}
