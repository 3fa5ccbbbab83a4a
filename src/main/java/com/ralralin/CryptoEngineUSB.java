/*
 * Routes the send, receive, open, release and status hooks of CryptoEngine to one USB_Driver and
 * passes its integer codes straight back as the engine's results.
 */
package com.ralralin;

import android.content.Context;

import com.belvilia.USB_Driver;

public class CryptoEngineUSB extends CryptoEngine {
	USB_Driver mUSBport=null;
	@Override
	public int Dmt_Send_Data(byte[] txbuf, int size) {
		if(mUSBport==null)
		{
			DmtLog.Byte_Log("mUSBport is null.");
			return 33027;
		}
		return mUSBport.USB_Port_Send(txbuf, size);
	}

	@Override
	public int Dmt_Recv_Data(byte[] rxbuf, int size) {
		if(mUSBport==null)
		{
			DmtLog.Byte_Log("mUSBport is null.");
			return 33027;
		}
		return mUSBport.USB_Port_Receive(rxbuf, size);
	}

	/**
	 * Returns 0 at once because the driver's bulkTransfer already blocks until it finishes or
	 * times out.
	 */
	@Override
	public int Dmt_Waiting_Complete() {

		return 0;
	}

	/**
	 * Registering with 0xff and 0x2047 also makes the first open attempt, which does not wait for
	 * permission.
	 */
	public CryptoEngineUSB(Context context) {
		super();
		mUSBport=new USB_Driver(context);
		if(mUSBport!=null)
		{
			mUSBport.USB_Device_Register(0xff, 0x2047);
		}
	}

	@Override
	public int Dmt_Open_Deivce() {
		if(mUSBport==null)
		{
			DmtLog.Byte_Log("mUSBport is null.");
			return 33027;
		}
		return mUSBport.USB_OpenDevice(0);
	}

	@Override
	public int Dmt_Release_Deivce() {
		if(mUSBport==null)
		{
			return 0;
		}
		return mUSBport.USB_CloseDevice(0);
	}

	/**
	 * Returns 0 when at least one matching device is attached and 33029 otherwise; the count does
	 * not need the device to be open.
	 */
	@Override
	public int Dmt_Deivce_Status() {
		if(mUSBport.GetCount()>0)
		{
			return 0;
		}
		return 33029;
	}
	
}
