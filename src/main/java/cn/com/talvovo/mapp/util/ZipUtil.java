/*
 * Extracts a ZIP archive into the directory that holds it, and deletes a file or directory tree
 * recursively. unzip walks each entry and skips any whose canonical path falls outside the target
 * directory. It creates directories, and copies each file's bytes through a 2 KB buffer. The first
 * exception is logged and makes it return false.
 */
package cn.com.talvovo.mapp.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	/**
	 * 2048 bytes, used for both the read buffer and the BufferedOutputStream.
	 */
	private static final int BUFFER_SIZE = 2 * 1024;
	
	/**
	 * Deletes children depth-first before the directory itself, and stops at the first failure,
	 * leaving the remaining entries in place.
	 */
	public static boolean deleteFile(File dir){
		if(dir.isDirectory()){
			String[] children = dir.list();
			for(int i=0; i<children.length; i++){
				boolean success = deleteFile(new File(dir, children[i]));
				if(!success){
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * 解压zip到其所在的目录
	 * @param zipfilestring ZIP文件的路径
	 * @return 解压成功返回true
	 */
	@SuppressWarnings("resource")
	public static boolean unzip(String zipfilestring){
		// The trailing separator lets entry names be appended directly, e.g. /sdcard/a.zip with
		// entry x/y.txt gives /sdcard/x/y.txt.
		String outpathstring = new File(zipfilestring).getParent() + File.separator;
		File outpathFile = new File(outpathstring);
		if (!outpathFile.exists()){
			outpathFile.mkdirs();
		}
		
		ZipFile zipfile = null;
		ZipEntry zipentry;
		File file;
		InputStream input = null;

		FileOutputStream output = null;
		BufferedOutputStream out = null;
		try{
			zipfile = new ZipFile(zipfilestring);
			Enumeration<?> entries = zipfile.entries();
			while (entries.hasMoreElements()){
				byte[] buffer = new byte[BUFFER_SIZE];
				zipentry = (ZipEntry) entries.nextElement();

				String entryName = zipentry.getName();
				// True when the name contains "/", meaning the entry sits in a subfolder, not that
				// it is a directory.
				boolean isDir = entryName.lastIndexOf("/") != -1;
				// The check below appends a separator so that a sibling path such as /out2 cannot
				// pass as inside /out.
				String outFileString = outpathstring + entryName;

				//跳过会解压到目标目录之外的条目
				if (!new File(outFileString).getCanonicalPath()
						.startsWith(outpathFile.getCanonicalPath() + File.separator)) {
					continue;
				}

				if (zipentry.isDirectory()){
					file = new File(outFileString);
					file.mkdirs();
					continue;
				}
				file = new File(outFileString);

				//当父目录不存在时，截取路径名中最后一个分隔符"/"之前字符串作为目录径创建目录
				//注意: 一定要以正斜线"/"作为分隔符，否则上面zipentry.isDirectory()无法正确判断目录
				if (!file.exists() && isDir) {
					// For x/y.txt this creates the parent folder .../x.
					new File(outFileString.substring(0, outFileString.lastIndexOf("/"))).mkdirs();
				}
				file.createNewFile();

				input = zipfile.getInputStream(zipentry);
				output = new FileOutputStream(file);
				out = new BufferedOutputStream(output,
						BUFFER_SIZE);

				int readLen = 0;
				while ((readLen = input.read(buffer)) > -1){
					out.write(buffer, 0, readLen);
				}
				out.flush();
				out.close();
				input.close();
			}
			// Also returns true when entries were skipped by the path check.
			return true;
		} catch (Exception e){
			Log.e("ZipUtil", "unZip Exception", e);
			return false;
		} finally{
			// Only the streams from the last entry are still referenced here.
			try{
				if(out != null) out.close();
				if(output != null) output.close();
				if(input != null) input.close();
				if(zipfile != null ) zipfile.close();
			} catch (Exception e){
				Log.e("ZipUtil", "unZip Exception", e);
			}
		}
	}
}
