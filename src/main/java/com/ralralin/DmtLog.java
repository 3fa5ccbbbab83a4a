/*
 * Holds the logging and hex-formatting helpers used by the USB code. Every Byte_Log overload
 * returns at once while debuglog_on is false. When it is on, each overload writes to the Android
 * log under DMT_LOG and, if savelog_on is also true, appends a line through SaveLog. SaveLog and
 * CreatLog work on one file per day named "<yyyy-MM-dd> Log.txt" in a DmtLog folder on external
 * storage, created as needed. The hex helpers turn ints and byte arrays into lowercase text with
 * two digits per byte, and turn such text back into bytes.
 */
package com.ralralin;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class DmtLog {
	/**
	 * The path ends in a slash so that file names can be appended to it directly.
	 */
	private static final String filepath = Environment.getExternalStorageDirectory().getPath()+"/DmtLog/";
	//Set app tag
	private static final String DMTLogTAG = "DMT_LOG";
	//Switch log state
	private static final boolean debuglog_on = false;
	//Set save log
	public static final boolean savelog_on = false;

	/**
	 * Returns the full path of today's log file, creating the folder and the file as needed, or ""
	 * when the folder cannot be made; mkdir creates only the last folder level.
	 */
	private static String CheckFile()
	{
		File file;
		boolean rl;
		file= new File(filepath);
		rl=true;
		if(!file.exists()){
			rl=file.mkdir();
		}
		if(!rl)
		{
			return "";
		}
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd");
		Date curDate=new Date(System.currentTimeMillis());
		String Filename=formatter.format(curDate)+" Log.txt";
		file=new File(filepath+Filename);
		if(!file.exists()){
			try {
				rl=file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String savepath="";
		if(rl)
		{
			savepath=filepath+Filename;
		}
		return savepath;
	}
	/**
	 * Writes the title and CRLF only when today's file does not exist yet, so the title heads a
	 * new day's file and later calls on the same day do nothing. The storage-state checks above
	 * have no effect.
	 */
	public static void CreatLog(String title)
	{
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media

        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
        }
		FileOutputStream fs;
		File file;
		file= new File(filepath);
		if(!file.exists()){
			file.mkdir();
		}
		
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd");
		Date curDate=new Date(System.currentTimeMillis());
		String Filename=formatter.format(curDate)+" Log.txt";
		file = new File(filepath+Filename);		
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			fs = null;
			try {
				fs = new FileOutputStream(file);
			} catch (FileNotFoundException e) {			
				e.printStackTrace();
			}
			try {
				fs.write(title.getBytes());
				fs.write("\r\n".getBytes());
				fs.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try { fs.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			return;
		}
	}
	/**
	 * Opens the file read-write and seeks to its current length, so each call appends one line of
	 * the form "yyyy-MM-dd HH:mm:ss text" followed by CRLF. writeBytes keeps only the low byte of
	 * each char, so non-ASCII text is not stored as typed.
	 */
	public static void SaveLog(String logbuf)
	{
		String savepath=CheckFile();
		if(savepath=="")
			return;
		File logfile = new File(savepath);
        RandomAccessFile rf = null;
        try {
             rf = new RandomAccessFile(logfile,"rw");
        } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
        }
        try {
            SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
			Date curDate=new Date(System.currentTimeMillis());
			rf.seek(logfile.length());
			rf.writeBytes(formatter.format(curDate)+logbuf);
			rf.write("\r\n".getBytes());
        } catch (IOException e) {
             e.printStackTrace();
        } finally {
             try { rf.close(); } catch (IOException e) { e.printStackTrace(); }
        }
	}

    /**
     * Big-endian and always 8 digits: 0x1A2B gives "00001a2b", and -1 gives "ffffffff".
     */
    public static String intToHexString(int b)       
    {       
        StringBuffer sb = new StringBuffer();       
        byte[] result = new byte[4];
        result[0] = (byte) ((b >> 24) & 0xff);
        result[1] = (byte) ((b >> 16) & 0xff);      
        result[2] = (byte) ((b >> 8) & 0xff);  
        result[3] = (byte) (b & 0xff);
        for(int i=0;i<result.length;i++)       
        {       
            String stmp=Integer.toHexString(result[i] & 0xFF);       
            sb.append((stmp.length()==1)? "0"+stmp : stmp);                    
        }       
        return sb.toString();       
    }
	/**
	 * Uses only the low 16 bits: 0x12345 gives "2345".
	 */
	public static String ShortToHexString(int b)
	{
		StringBuffer sb = new StringBuffer();
		byte[] result = new byte[2];
		result[0] = (byte) ((b >> 8) & 0xff);
		result[1] = (byte) (b & 0xff);
		for(int i=0;i<result.length;i++)
		{
			String stmp=Integer.toHexString(result[i] & 0xFF);
			sb.append((stmp.length()==1)? "0"+stmp : stmp);
		}
		return sb.toString();
	}
    /**
     * Reads two characters per byte and drops an odd trailing character; for example, "7f80" gives
     * {127, -128}.
     */
    public static byte[] hexToBytes(String hexString) {
		if (hexString == null || hexString.length() == 0) 
			return null;

		char[] hex = hexString.toCharArray();
		byte[] rawData = new byte[hex.length / 2];
		
		for (int i = 0; i < rawData.length; i++) {
			int high = Character.digit(hex[i * 2], 16);
			int low = Character.digit(hex[i * 2 + 1], 16);
			int value = (high << 4) | low;
			
			if (value > 127)
				value -= 256;
			
			rawData[i] = (byte) value;
		}

		return rawData;
	}
    public static int getUnsignedByte(byte data){
        return data&0xFF;
    }
    /**
     * buf must be non-null, because its length is read before the null check in the overload.
     */
    public static final String bytesToHexString(byte[] buf) {
    	return bytesToHexString(buf,buf.length);
    }	
    /**
     * Returns null for a null buf, a zero length or a length beyond the array; {0x0A, (byte)0xFF}
     * gives "0aff".
     */
    public static final String bytesToHexString(byte[] buf,int length) 
	{
		if(buf==null||buf.length<length||length==0)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder(length * 2);		
		String tmp = "";
		for (int i = 0; i < length; i++) 
		{
			tmp = Integer.toHexString(0xff&buf[i]);

			tmp=tmp.length() == 1?"0"+tmp:tmp;
			sb.append(tmp);
		}
		return sb.toString();
	}
    
    /**
     * Returns null only for a null or empty array; len must not exceed src.length, and len 0 gives
     * an empty string.
     */
    private static String bytestoHexString(byte[] src, int len){  
        StringBuilder stringBuilder = new StringBuilder("");  
        if (src == null || src.length <= 0) {  
            return null;  
        }  
        for (int i = 0; i < len; i++) {  
            int v = src[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2) {  
                stringBuilder.append(0);  
            }  
            stringBuilder.append(hv);  
        }
        return stringBuilder.toString();  
    }  
	public static final void Byte_Log(String inf, byte[] data) 
	{
		if (debuglog_on == false)
			return;
		if(data==null)
			return;
		String hexdata = bytesToHexString(data);
		if (hexdata != null && hexdata != "")
			Log.i(DMTLogTAG, inf + "==" + hexdata);
		if (DmtLog.savelog_on == true)
			DmtLog.SaveLog(inf+ "==" + hexdata);
	}

	public static final void Byte_Log(String inf, byte[] data, int len)
	{
		if (debuglog_on == false)
			return;
		if(data==null)
			return;
		String hexdata = bytestoHexString(data, len);
		if (hexdata != null && hexdata != "")
			Log.i(DMTLogTAG, inf + "==" + hexdata);
		if (DmtLog.savelog_on == true)
			DmtLog.SaveLog(inf + "==" + hexdata);
	}

	/**
	 * The value is not padded: 0x05 logs as "5".
	 */
	public static final void Byte_Log(String inf, byte data) 
	{
		if (debuglog_on == false)
			return;
		String hexdata = Integer.toHexString(0xff & data);
		if (hexdata != null && hexdata != "")
			Log.i(DMTLogTAG, inf + "==" + hexdata);
		if (DmtLog.savelog_on == true)
			DmtLog.SaveLog(inf + "==" + hexdata);
	}

	/**
	 * Only the low byte is shown, without padding: 0x1234 logs as "34".
	 */
	public static final void Byte_Log(String inf, int data) 
	{
		if (debuglog_on == false)
			return;
		String hexdata = Integer.toHexString(0xff & data);
		if (hexdata != null && hexdata != "")
			Log.i(DMTLogTAG, inf + "==" + hexdata);
		if (DmtLog.savelog_on == true)
			DmtLog.SaveLog(inf + "==" + hexdata);
	}

	/**
	 * For example, data {01,02,03,04} with pos 1 and len 2 logs "inf==01->0203", and the saved
	 * line leaves out the "01->" part. Nothing is logged when pos+len exceeds the array length.
	 */
	public static final void Byte_Log(String inf, byte[] data, int pos, int len)
	{
		if (debuglog_on == false)
			return;
		if(data==null||data.length<pos+len)
			return;
		String hexdata = bytestoHexString(Arrays.copyOfRange(data, pos, pos + len), len);
		if (hexdata != null && hexdata != "")
		{
			// filter is the first pos bytes and hexdata the len bytes from pos.
			String filter = bytestoHexString(data, pos);
			filter = filter != null ? filter : "";
			Log.i(DMTLogTAG, inf + "==" + filter + "->" + hexdata);
		}
		if (DmtLog.savelog_on == true)
			DmtLog.SaveLog(inf + "==" + hexdata);
	}

	/**
	 * Plain-message form, the one USB_Driver and CryptoEngineUSB use throughout.
	 */
	public static final void Byte_Log(String inf)
	{
		if (debuglog_on == false)
			return;
		Log.i(DMTLogTAG, inf);
		if (DmtLog.savelog_on == true)
			DmtLog.SaveLog(inf);
	}
	
}
