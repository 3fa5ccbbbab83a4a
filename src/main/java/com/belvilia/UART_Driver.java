/*
 * Opens a serial device at 115200 baud after confirming its path appears among the devices listed
 * by SerialPortFinder, then keeps the port's input and output streams for sending and receiving.
 * Open must succeed before Send or Receive; until then the stream fields are null and both return
 * 33025. Receive polls with 10 ms sleeps until the requested count arrives or its poll budget runs
 * out. Each method reports status as an int, with 0 for success.
 */
package com.belvilia;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import com.ralralin.DmtLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class UART_Driver {
	/**
	 * Device path given at construction; Open and check_port both require it to appear in the
	 * finder's list.
	 */
	private String devpath=null;
	private SerialPort mSerialPort = null;
	private InputStream mPortIn;
    private OutputStream mPortOut;

	public UART_Driver(String path)
	{
		this.devpath = path;
	}
	
	/**
	 * Receive divides this by 10 to get its poll budget: 20000 / 10 = 2000 polls of 10 ms, roughly
	 * 20 seconds of sleeping.
	 */
	private static int TRANSFER_TIMEOUT = 200*100;
	public int Open()
	{
		if (devpath == null)
		{
			return 33030;
		}
		
		SerialPortFinder finder = new SerialPortFinder();
		// Matching is by exact string, so an equivalent path spelled differently is rejected.
		List<String> uartlist = Arrays.asList(finder.getAllDevicesPath());
		if(!uartlist.contains(devpath))
		{
			DmtLog.Byte_Log("DMT_OpenUart cannot find path:" + devpath);
			return 33029;
		}
		try {
			mSerialPort = new SerialPort(new File(devpath), 115200, 0);
		} 
		catch (SecurityException e) {
			e.printStackTrace();
			DmtLog.Byte_Log("DMT_OpenUart SecurityException" + e.getMessage());
			return 33028;
		} 
		catch (IOException e) {
			e.printStackTrace();
			DmtLog.Byte_Log("DMT_OpenUart IOException" + e.getMessage());
			return 33030;
		}

		mPortIn = mSerialPort.getInputStream();
		mPortOut = mSerialPort.getOutputStream();
		
		return 0;
	}
	public int Close()
	{
		try {
			mPortIn.close();
			mPortOut.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// Clearing the streams makes later Send and Receive return 33025 instead of touching
		// closed streams.
		mPortIn = null;
		mPortOut = null;
		
		mSerialPort.close();
		
		return 0;
	}
	
	public int Send(byte[] pInbuf,int size)
	{
		int ret = 0;
		
		if (pInbuf == null)
		{
			return 33030;
		}
		else
		{
			// Only the first size bytes are written, so the buffer may be longer but not shorter.
			if(pInbuf.length < size)
				return 33031;
		}
		
		if (mPortOut == null)
		{
			return 33025;
		}
		
		try {
			mPortOut.write(pInbuf,0,size);
			mPortOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			ret = 33026;
		}
		return ret;
	}
	
	public int Receive(byte[] pOutbuf,int size)
	{
		int ret = 0;
		int timeout = TRANSFER_TIMEOUT/10;
		int i=0;
		
		if (pOutbuf == null)
		{
			return 33030;
		}
		else
		{
			if(pOutbuf.length < size)
				return 33031;
		}
		
		if (mPortIn == null)
		{
			return 33025;
		}
		
		try {
			// poll every 10 ms until the requested size is read or the timeout runs out
			while ((timeout >= 0) && (i < size)) {
				// Reads into the unfilled tail at offset i, so partial reads accumulate in order.
				int rxlen = mPortIn.read(pOutbuf, i, size - i);
				if (rxlen < 0)
				{
					ret = 33026;
					break;
				}
				i += rxlen;
				// The sleep runs even after a successful read, so each pass costs at least 10 ms.
				Thread.sleep(10);
				timeout--;
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
			ret = 33026;
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = 33026;
		}
		// A negative budget means the polls ran out, and this status replaces any earlier one.
		if (timeout < 0)
			ret = 27784;
		return ret;
	}
	
	/**
	 * Runs the same device-list check as Open without opening anything.
	 */
	public int check_port()
	{
		if (this.devpath == null)
		{
			return 33030;
		}
		
		SerialPortFinder finder = new SerialPortFinder();
		List<String> uartlist = Arrays.asList(finder.getAllDevicesPath());
		if(!uartlist.contains(devpath))
		{
			DmtLog.Byte_Log("DMT_OpenUart cannot find path:" + devpath);
			return 33029;
		}
		
		return 0;
	}
}
