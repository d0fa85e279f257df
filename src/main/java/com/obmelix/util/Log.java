/*
 * A logging wrapper that sends each message to Android's log and also writes it to a file on
 * external storage: e goes to error.log, while i, v and d go to debug.log. The static block
 * creates the log folder, or turns file logging off for good when storage isn't mounted at class
 * load.
 */
package com.obmelix.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class Log {

	private static final String LOG_FOLDER_PATH = "/mnt/sdcard/obmelix/log";
	private static final String DEBUG_FILE_PATH = "/mnt/sdcard/obmelix/log/debug.log";
	private static final String ERROR_FILE_PATH = "/mnt/sdcard/obmelix/log/error.log";
	
	private static boolean isLog = true;
	
	static{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File folder = new File(LOG_FOLDER_PATH);
			if(!folder.exists()){
				folder.mkdirs();
			}
		}else{
			isLog = false;
		}
	}

	public static void e(String tag,String msg){
		log(ERROR_FILE_PATH,tag,msg,true);
		android.util.Log.e(tag, msg);
	}
	
	public static void i(String tag,String msg){
		log(DEBUG_FILE_PATH,tag,msg,false);
		android.util.Log.i(tag, msg);
	}
	
	public static void v(String tag,String msg){
		log(DEBUG_FILE_PATH,tag,msg,false);
		android.util.Log.v(tag, msg);
	}
	
	public static void d(String tag,String msg){
		log(DEBUG_FILE_PATH,tag,msg,false);
		android.util.Log.d(tag, msg);
	}
	/**
	 * Each call opens the file, writes a timestamped block and closes it. With isAppend false,
	 * used by every level except e, the file is truncated, so debug.log holds only the latest
	 * message while error.log keeps growing. Write failures are ignored.
	 */
	private static void log(String filePath,String tag,String msg,boolean isAppend){
		if(isLog){
			PrintWriter pw = null;
			try {
				pw  = new PrintWriter(new FileWriter(filePath, isAppend));
				pw.println("--------------------");
				pw.println(TimeUtil.getCurrentDateStr());
				pw.println("--------------------");
				pw.println(tag+":"+msg);
			}catch(IOException e){
				
			} finally {
				if (pw != null) {
					pw.close();
				}
			}
		}
	}
	
}
