/*
 * Adapts the CryptoEngine device hooks to a serial port: each hook forwards to a UART_Driver built
 * from the constructor's path and returns its status unchanged. No completion wait is needed
 * because Receive already blocks.
 */
package com.ralralin;

import com.belvilia.UART_Driver;

public class CryptoEngineUART extends CryptoEngine {
	UART_Driver mport = null;
	
	@Override
	public int Dmt_Send_Data(byte[] txbuf,int size) {
		if(mport==null){
			DmtLog.Byte_Log("mport is null.");
			return 33027;
		}
		return mport.Send(txbuf, size);
	}

	@Override
	public int Dmt_Recv_Data(byte[] rxbuf,int size) {
		if(mport==null){
			DmtLog.Byte_Log("mport is null.");
			return 33027;
		}
		return mport.Receive(rxbuf, size);
	}

	@Override
	public int Dmt_Waiting_Complete() {
		return 0;
	}

	public CryptoEngineUART(String path) {
	 mport = new UART_Driver(path);
	}

	@Override
	public int Dmt_Open_Deivce() {
		if(mport==null){
			DmtLog.Byte_Log("mport is null.");
			return 33027;
		}
		return mport.Open();
	}

	@Override
	public int Dmt_Release_Deivce() {
		// A missing driver counts as already released, unlike the other hooks, which return 33027.
		if(mport==null)
			return 0;
		return mport.Close();
	}

	@Override
	public int Dmt_Deivce_Status() {
		return mport.check_port();
	}
}
