/*
 * A lazily created singleton that writes and reads image files in Memory.cacheDir on external
 * storage. The constructor creates that folder and sets folderPath only when storage is mounted;
 * otherwise folderPath stays empty and every name resolves relative to the working directory.
 * Every method just prefixes folderPath to the name it is given, so callers pass bare file names.
 */
package com.obmelix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.obmelix.dataaccess.Memory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtil {

	private String folderPath = "";
	
	private static FileUtil singleInstance;
	
	/**
	 * Mounted state is checked only once, when the singleton is built; a later mount or unmount
	 * leaves folderPath unchanged.
	 */
	private FileUtil() {
		if(this.isSdcardEnable()){
			File folder = new File(Memory.cacheDir);
			if(!folder.exists()){
				folder.mkdirs();
			}
			folderPath = Memory.cacheDir + "/";
		}
		
	}
	
	public static FileUtil getInstance(){
		if(singleInstance==null){
			singleInstance = new FileUtil();
		}
		
		return singleInstance;
	}
	
	public boolean isSdcardEnable(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public String saveImage(Bitmap bm,String fileName) throws IOException{
		
		// An IOException from opening or writing the file reaches the caller; on success the
		// absolute path of the written PNG is returned.
		File file = new File(folderPath+fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
		bos.flush(); 
		bos.close();
		return file.getAbsolutePath();	
	}
	
	public String saveImage(Bitmap bm,String fileName,int quality) throws IOException{
		
		File file = new File(folderPath+fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		bm.compress(Bitmap.CompressFormat.PNG, quality, bos);
		bos.flush();
		bos.close();
		return file.getAbsolutePath();	
	}
	
	public Bitmap loadImage(String fileName){
		return BitmapFactory.decodeFile(folderPath+fileName);
	}
	
	public Bitmap loadImage(String fileName,int dstWidth,int dstHeight){
		// decodeFile returns null for a missing or unreadable file, and only a decoded bitmap is
		// passed to ImageUtil.getCenterDropImage for sizing to dstWidth by dstHeight.
		Bitmap bm = BitmapFactory.decodeFile(folderPath+fileName);
		if(bm!=null){
			bm = ImageUtil.getCenterDropImage(bm, dstWidth, dstHeight);
		}
		return bm;
	}
	
	public boolean isFileExist(String fileName){
		File f = new File(folderPath+fileName);
		return f.exists();
	}
	
	public String getFileFullName(String fileName){
		return folderPath+fileName;
	}
}
