/*
 * Writes timestamped lines, optionally followed by a hex dump of a byte buffer, to a text file on
 * external storage, but only while m_Addlog is true. Each ADDLog overload builds one line of the
 * form time, colon, text, hex bytes, and passes it to writeToFile, which opens, appends to and
 * closes the file on every call. The flag and path are static, so one setting applies to all
 * callers.
 */
package com.milatro.bluetooth;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HSLOG {
	/**
	 * Off by default, and every ADDLog returns at once while it is false; writeToFile and
	 * DeleteLog do not check it.
	 */
	public static boolean m_Addlog = false;
	public static String m_Logfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib/HSLog.txt";
	
	//输出日志
	public static void ADDLog(String LogStr,byte[] LogBuf,int nLen)
	{
		if (m_Addlog == false) { return;}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String t_time = df.format(new java.util.Date());		
		String OutLog = t_time + ":" + LogStr;		
		// nLen must not exceed LogBuf.length, or the loop throws ArrayIndexOutOfBoundsException.
		// For example, bytes 0x0A and 0xFF with nLen 2 append "0A FF ".
		for (int i = 0; i < nLen; i++) {                       
			OutLog += String.format("%02X ", LogBuf[i]);
        }  
		OutLog += "\n";
		writeToFile(m_Logfilepath, OutLog);
	}
	
	//输出日志
	public static void ADDLog(String LogStr,byte[] LogBuf)
	{
		if (m_Addlog == false) { return;}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String t_time = df.format(new java.util.Date());		
		String OutLog = t_time + ":" + LogStr;		
		for (int i = 0; i < LogBuf.length; i++) {                       
			OutLog += String.format("%02X ", LogBuf[i]);
        }  
		OutLog += "\n";
		writeToFile(m_Logfilepath, OutLog);
	}
	
	
	//输出日志
	public static void ADDLog(String LogStr)
	{
		if (m_Addlog == false) { return;}		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String t_time = df.format(new java.util.Date());		
		String OutLog = t_time + ":" + LogStr;										
		OutLog += "\n";
		writeToFile(m_Logfilepath, OutLog);
	}
	
	
	//删除日志
	public static void DeleteLog()
	{				
			File file = new File(m_Logfilepath); 
		    if (file.isFile() && file.exists()) 
		    { 
		        file.delete();     
		    }							
	}
	
	//输出日志到文件
	public static void writeToFile(String filename, String logstr) {  
	    try {
	    	// Only this fixed folder is created, and mkdir makes just its last level, whatever
	    	// m_Logfilepath points to.
	    	String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/wltlib/";
	        File path = new File(savePath);
			if (!path.exists()) {
				path.mkdir();
			}	    	
	        // Passing true opens the file in append mode, so entries keep growing until DeleteLog
	        // removes the file.
	        FileOutputStream fos = new FileOutputStream(new File(filename), true);
	        fos.write(logstr.getBytes());
	        fos.close();
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    }  
	}  	

}
