/*
 * Helpers that read the app's bundled assets through the Context's AssetManager: counting the
 * entries in an asset folder, checking whether a name exists at the asset root, and loading a text
 * asset as a string. getFileString first asks getCode for a charset, and because getCode closes
 * the stream it reads, the asset is then opened a second time for the text itself.
 */
package com.qk.plugin.customservice.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class QGGetAssetsUtils {
	public static int getFolderSize(Context mContext, String path) {
		int size=0;
		String[] fileNames;
		try {
			// A failed lookup leaves the count at 0, so 0 means either an empty folder or an
			// unreadable one.
			fileNames = mContext.getAssets().list(path);
			size=fileNames.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}
	// The asset root lists folders and files alike
	public static boolean containsDir(Context mContext, String dirName) {
		return containsFile(mContext, dirName);
	}
	
	public static boolean containsFile(Context mContext,String fileName){
		try {
			// Only the root listing is searched, with an exact name match, so a nested path such
			// as "a/b.txt" is never found.
			List<String> assets=Arrays.asList((mContext.getAssets().list("")));
			return assets.contains(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Reads at most the first 200 lines of an asset, using the charset detected from its BOM
	public static String getFileString(Context mContext,String path){
		StringBuffer buffer =new StringBuffer();
		AssetManager am=mContext.getAssets();
		BufferedReader read;
		try {
			String code=getCode(am.open(path));
			InputStream open = am.open(path);
			read = new BufferedReader(new InputStreamReader(open,code));
			String bufferStr="";
			int  i=0;
			while((bufferStr=read.readLine())!=null){
				i++;
				// A newline goes before every line after the first, so there is no trailing
				// newline; an IOException partway through returns the lines read so far.
				if (i>=2) {
					buffer.append("\n");
				}
				buffer.append(bufferStr);
				if (i==200) {
					break;
				}
			}
			read.close();
		} catch (IOException e) {
		}
		return buffer.toString();
	}
    // Guesses the charset from the first two bytes; closes the given stream
    public static String getCode(InputStream is){
        String code="";
        try {
            BufferedInputStream in=new BufferedInputStream(is);
            // A stream shorter than two bytes gets -1 from read; an empty one gives (-1 << 8) +
            // (-1) = -257, which falls to the GBK default.
            int cc=in.read()<<8;
            cc+=in.read();
            switch(cc){
	        case 0xfffe:code="Unicode";
	            break;
	        case 0xfeff:code="UTF-16BE" ;
	            break;
	        case 0xefbb:code="UTF-8" ;
	            break;
	        default: code="GBK"; 
	            break;
            }
            is.close();
        } catch (IOException e) {
            code="";
        }
        return code;
    }
}
