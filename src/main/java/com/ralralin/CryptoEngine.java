package com.ralralin;

import com.cryptosdk.CryptoEngineIntf;

public abstract class CryptoEngine extends CryptoEngineProtocol
        implements CryptoEngineIntf {

	
	/**
	 * Both constants are 1, so GetMasterComSel() always equals SPI_HIGHSPEED_DATA and
	 * Dmt_Recv_Total_Data always reads the header and the payload as separate transfers. Setting
	 * g_MasterComSel to 0 would switch it to one read of the whole frame.
	 */
	private static final int SPI_HIGHSPEED_DATA = 1;
	private static final int g_MasterComSel = 1;//0 simple spi, 1 high-speed transfer
    /**
     * Returns the compile-time selector. Dmt_Recv_Total_Data checks it on every receive, while
     * Dmt_Send_Total_Data always splits the frame without looking at it.
     */
    private static int GetMasterComSel(){
    	return g_MasterComSel;
    }
	
	
	
	/**
	 * The open, release and status calls do no device work here and always report 0.
	 */
	public int Dmt_Open_Deivce(){
		return 0;
	}
	public int Dmt_Release_Deivce(){return 0;}
	public int Dmt_Deivce_Status(){
		return 0;}

	/**
	 * Subclasses provide the raw transport. Every caller in this class treats a nonzero return
	 * from these three methods as failure. Dmt_Waiting_Complete sits between each send and
	 * receive, so an implementation must block until the device has a response ready.
	 */
	public abstract int Dmt_Send_Data(byte[] cmdInBuf,int inBufLen);
	public abstract int Dmt_Recv_Data(byte[] outBuf, int outBufLen);
	public abstract int Dmt_Waiting_Complete();
	

	
	/**
	 * Allocation is a plain Java array and Dmt_Free does nothing, so buffers are reclaimed by the
	 * garbage collector. A negative size throws NegativeArraySizeException instead of returning
	 * null.
	 */
	private byte[] Dmt_Malloc(int size){return new byte[size];}
	private void Dmt_Free(byte[] buf){}
	/**
	 * Sends a frame in two transfers: the first SPI_PACKET_SIZE bytes, then whatever follows.
	 * txbuf must hold at least SPI_PACKET_SIZE bytes even when size is smaller. The first nonzero
	 * transport code is returned unchanged, and the payload is skipped if the header fails.
	 */
	private int Dmt_Send_Total_Data(byte[] txbuf,int size){
        int ret = 0;
    	
    	// Only the header is logged: payloads carry keys and plaintext.
    	DmtLog.Byte_Log("cmd: ",txbuf,SPI_PACKET_SIZE);
    	ret=Dmt_Send_Data(txbuf,SPI_PACKET_SIZE);
    	if(ret!=0)
    	{
    		DmtLog.Byte_Log("Dmt_Send_Data head fail");
    		return ret;
    	}
    	// If the frame is only a header, the difference is zero or negative and only one transfer
    	// happens. For example, a 25-byte frame sends the header and then 25 minus SPI_PACKET_SIZE
    	// more bytes.
    	int payload_size=size-SPI_PACKET_SIZE;
    	if(payload_size>0)
    	{
    		 // The payload is copied into its own array because Dmt_Send_Data takes a buffer that
    		 // starts at offset 0.
    		 byte[] payload = new byte[payload_size];
    		 System.arraycopy(txbuf, SPI_PACKET_SIZE, payload, 0, payload_size);
    		 ret=Dmt_Send_Data(payload,payload_size);
    		 if(ret!=0)
        	{
        		DmtLog.Byte_Log("Dmt_Send_Data payload fail");
        		return ret;
        	}
    	}
    	
    	return ret;
		}
	/**
	 * Fills buffer with the header at offset 0 and any payload right after it, reading at most
	 * totalsize bytes in all. Every command method below calls this after Dmt_Waiting_Complete and
	 * passes the result to the matching Dmt_Response_ parser. Transport failures return 0x6c83;
	 * otherwise it returns 0.
	 */
	private int Dmt_Recv_Total_Data(byte[] buffer, int totalsize){
		
		int PayLoadLen = 0;
		int flag = 0xffff;
		byte[] head = new byte[SPI_PACKET_SIZE];
		// In simple mode the whole expected length is read in one call, and the result of
		// Dmt_Recv_Data is returned as it is.
		if(GetMasterComSel()!=SPI_HIGHSPEED_DATA)
		{
		    return (Dmt_Recv_Data(buffer, totalsize));
		}
    	if(Dmt_Recv_Data(head, SPI_PACKET_SIZE)!= 0){
    		DmtLog.Byte_Log("Dmt_Recv_Data head fail");
    		return(0x6c83);
    	}
    	// The header is copied before it is checked, so buffer always holds it even when no
    	// payload follows.
    	System.arraycopy(head, 0, buffer, 0, SPI_PACKET_SIZE); 
    	// 7-byte header: bytes 2-3 status flag, bytes 4-5 payload length
    	flag =head[2]<<8|head[3];
    	// Byte 4 is shifted without a mask and byte 5 is masked. Header bytes 0x01 and 0x20 give
    	// 0x100 | 0x20 = 288.
    	PayLoadLen = head[4]<<8|head[5]&0xff;
    	// The flag is zero only when bytes 2 and 3 are both zero, because a nonzero byte 3
    	// sign-extends or sets low bits. Any other flag, a zero length, or a caller expecting only
    	// a header means no payload read.
    	if(flag==0 && PayLoadLen>0 && totalsize>SPI_PACKET_SIZE)
    	{
    		// Clamping keeps the read within what the caller sized for. If the header announces
    		// 288 bytes but totalsize leaves room for 34 after the header, only 34 are read and
    		// the rest stays on the device side.
    		if(PayLoadLen>totalsize-SPI_PACKET_SIZE)
    		{
    			PayLoadLen=totalsize-SPI_PACKET_SIZE;
    		}
    		byte[] payload = new byte[PayLoadLen];
        	if(Dmt_Recv_Data(payload, PayLoadLen)!= 0){
        		DmtLog.Byte_Log("Dmt_Recv_Data payload fail");
        		return(0x6c83);
        	}
    		System.arraycopy(payload, 0, buffer, SPI_PACKET_SIZE, PayLoadLen); 
    	}
    	// Only the header is logged: payloads carry keys and decrypted data.
    	DmtLog.Byte_Log("rsp: ",buffer,SPI_PACKET_SIZE);
    	// A nonzero status flag is not reported here. The header still reaches buffer, and the
    	// caller's response parser is the only code that sees it.
    	return(0);

		}
	
	/**
	 * Both library hooks are stubs that return 0.
	 */
	int Dmt_FuncLib_Open(int ComSel){return 0;};
	int Dmt_FuncLib_Close(){return 0;};

	/**
	 * Every device command below follows the same sequence on one scratch buffer: build the frame,
	 * send it, wait, receive, then parse. The buffer is sized for the larger of the outgoing and
	 * incoming frames plus one byte. Here it sends 7 bytes and reads 41, so 42 is enough.
	 */
	public int Dmt_Get_SN(byte[] snbuf){
	    byte[] tmpbuf =new byte[42];
	    int ret=0;

	    Dmt_Command_Get_SN(tmpbuf);
	    // A send failure always becomes 0x6c82, whatever the transport returned.
	    if(Dmt_Send_Total_Data(tmpbuf,7)!= 0){return(0x6c82);}
	    // Unlike send and receive failures, a nonzero wait code is returned to the caller
	    // unchanged.
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}
	    // A receive failure becomes 0x6c83. Only a clean receive reaches the parser that fills
	    // snbuf.
	    if(Dmt_Recv_Total_Data( tmpbuf,41)!= 0){return(0x6c83);}
	    return Dmt_Response_Get_SN(tmpbuf, snbuf);
		}

	/**
	 * The request is header-only, so the buffer is sized for the reply: the header, rndbytelen
	 * random bytes and 2 more, plus one spare. For rndbytelen 16 that is 26 bytes, and 25 are
	 * read.
	 */
	public int Dmt_Get_Random(byte[] rndbuf, int rndbytelen){
	    byte[] tmpbuf =Dmt_Malloc(7+rndbytelen+2+1);
	    int ret=0;
	    // A zero length is rejected with 0x6c85 before anything is sent. The buffer has already
	    // been allocated by this point.
	    if(rndbytelen==0){return 0x6c85;}
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_Get_Random(tmpbuf, rndbytelen);
	    if(Dmt_Send_Total_Data(tmpbuf, 7)!= 0){Dmt_Free(tmpbuf);	return(0x6c82);}
	    ret =Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}
	    if(Dmt_Recv_Total_Data( tmpbuf,7+rndbytelen+2)!= 0){Dmt_Free(tmpbuf); return(0x6c83);}

	    ret=Dmt_Response_Get_Random(tmpbuf, rndbuf);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * The index is reduced to its low 8 bits, so 257 reaches the device as slot 1. Both the
	 * request and the reply are header-only, so 8 bytes are enough.
	 */
	public int Dmt_SM2_GenKeyPair(int KeyPairIndex){
	    byte[] tmpbuf =new byte[8];
	    int ret=0;

	    Dmt_Command_SM2_GenKeyPair(tmpbuf, (byte) (KeyPairIndex&0xff));
	    if(Dmt_Send_Total_Data(tmpbuf,7)!= 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data( tmpbuf,7)!= 0){return(0x6c83);}
	    return Dmt_Response_SM2_GenKeyPair(tmpbuf);
		}

	public int Dmt_SM2_DeleteKeyPair(int KeyPairIndex){
	    byte[] tmpbuf =new byte[8];
	    int ret=0;

	    Dmt_Command_SM2_DeleteKeyPair(tmpbuf, (byte) (KeyPairIndex&0xff));
	    if(Dmt_Send_Total_Data(tmpbuf,7)!= 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data( tmpbuf,7)!= 0){return(0x6c83);}
	    return Dmt_Response_SM2_DeleteKeyPair(tmpbuf);
		}

	/**
	 * The frame carries a 32-byte private key and a 64-byte public key, the SM2 sizes: 7+32+64+2 =
	 * 105 bytes sent, with only a header coming back.
	 */
	public int Dmt_Import_SM2KeyPair(byte[] Prikeybuf, byte[] Pubkeybuf, int KeyPairIndex){
		byte[] tmpbuf =new byte[7+32+64+2+1];
	    int ret=0;

	    Dmt_Command_Import_SM2KeyPair(tmpbuf, Prikeybuf, Pubkeybuf, (byte) (KeyPairIndex&0xff));
	    if(Dmt_Send_Total_Data(tmpbuf,7+32+64+2) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data( tmpbuf,7)!= 0){return(0x6c83);}
	    return Dmt_Response_Import_SM2KeyPair(tmpbuf);
		}

	public int Dmt_Import_SM2PubKey(byte[] Pubkeybuf, int KeyPairIndex){
		byte[] tmpbuf =new byte[7+64+2+1];
	    int ret=0;

	    Dmt_Command_Import_SM2PubKey(tmpbuf, Pubkeybuf, (byte) (KeyPairIndex&0xff));
	    if(Dmt_Send_Total_Data(tmpbuf,7+64+2) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data( tmpbuf,7)!= 0){return(0x6c83);}
		return Dmt_Response_Import_SM2PubKey(tmpbuf);
		}

	/**
	 * The request is header-only, and the reply holds the 64-byte public key between the header
	 * and 2 trailing bytes. That is 73 bytes read into a 74-byte buffer.
	 */
	public int Dmt_Export_SM2PubKey(byte[] Pubkeybuf, int KeyPairIndex){
		byte[] tmpbuf =new byte[7+64+2+1];
	    int ret=0;

	    Dmt_Command_Export_SM2PubKey(tmpbuf, (byte) (KeyPairIndex&0xff));
	    if(Dmt_Send_Total_Data(tmpbuf,7) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data( tmpbuf,7+64+2) != 0){return(0x6c83);}
		return Dmt_Response_Export_SM2PubKey(tmpbuf, Pubkeybuf);
		}

	/**
	 * The reply is larger than the message by DMT_SM2_ENCRYPT_MORE_SIZE, so the buffer is sized
	 * for the reply, not for the 7+msgbytelen+2 bytes sent.
	 */
	public int Dmt_SM2_Encrypt(byte[] cipher, byte[] msg, int msgbytelen, int KeyPairIndex){
	    byte[] tmpbuf =Dmt_Malloc(7+msgbytelen+DMT_SM2_ENCRYPT_MORE_SIZE+2+1);
	    int ret=0;
	    if(msgbytelen==0){return 0x6c85;}
	    if(tmpbuf==null){return 0x6c84;}
	    Dmt_Command_SM2_Encrypt(tmpbuf, msg, msgbytelen, (byte) (KeyPairIndex&0xff));
	    if(Dmt_Send_Total_Data(tmpbuf,7+msgbytelen+2) != 0){Dmt_Free(tmpbuf);	return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){	Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data( tmpbuf,7+msgbytelen+DMT_SM2_ENCRYPT_MORE_SIZE+2) != 0){Dmt_Free(tmpbuf);	return(0x6c83);}
	    ret=Dmt_Response_SM2_Encrypt(tmpbuf, cipher, msgbytelen);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * Ciphertext no longer than DMT_SM2_ENCRYPT_MORE_SIZE is rejected because it cannot hold a
	 * message. The key index is cast to byte without the 0xff mask used by the other SM2 calls,
	 * which gives the same low 8 bits.
	 */
	public int Dmt_SM2_Decrypt(byte[] msg, byte[] cipher, int cipherbytelen, int KeyPairIndex){
	    byte[] tmpbuf =Dmt_Malloc(7+cipherbytelen+2+1);
	    int ret=0;
	    if(cipherbytelen<=DMT_SM2_ENCRYPT_MORE_SIZE){return 0x6c85;}
	    if(tmpbuf==null){return 0x6c84;}
	    Dmt_Command_SM2_Decrypt(tmpbuf, cipher, cipherbytelen, (byte) KeyPairIndex);
	    if(Dmt_Send_Total_Data(tmpbuf,7+cipherbytelen+2) != 0){Dmt_Free(tmpbuf);	return(0x6c82);}
	    ret=Dmt_Waiting_Complete();

	    if(ret!=0){	Dmt_Free(tmpbuf);return ret;}

	    // The expected reply shrinks by DMT_SM2_ENCRYPT_MORE_SIZE: the header, the recovered
	    // message and 2 bytes. It always fits in the buffer sized for the larger outgoing frame.
	    if(Dmt_Recv_Total_Data( tmpbuf,7+cipherbytelen-DMT_SM2_ENCRYPT_MORE_SIZE+2) != 0){Dmt_Free(tmpbuf);	return(0x6c83);}
	    ret=Dmt_Response_SM2_Decrypt(tmpbuf, msg, cipherbytelen);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * The reply is always 73 bytes, room for a 64-byte signature between the header and 2 trailing
	 * bytes, while the request grows with the message.
	 */
	public int Dmt_SM2_Sign(byte[] signbuf, byte[] msg, int msgbytelen, int KeyPairIndex, int IDIndex){
	    byte[] tmpbuf ;
	    int ret=0;
	    if(msgbytelen==0){return 0x6c85;}

	    // For 100 message bytes the request needs 7+100+2 plus one spare, so 110 bytes. For 20
	    // bytes the request needs only 29, so 74 is allocated to fit the 73-byte reply.
	    if(msgbytelen>64){tmpbuf = Dmt_Malloc(7+msgbytelen+2+1);}
	    else{tmpbuf = Dmt_Malloc(74);}
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_SM2_Sign(tmpbuf, msg, msgbytelen, (byte) KeyPairIndex, (byte) IDIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,7+msgbytelen+2) != 0){Dmt_Free(tmpbuf);	return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,73) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret=Dmt_Response_SM2_Sign(tmpbuf, signbuf);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * The request places the 64-byte signature after the header, which is why the fixed part is 71
	 * (7+64). The reply is header-only, with the result left in the header for the parser.
	 */
	public int Dmt_SM2_Verify(byte[] signbuf, byte[] msg, int msgbytelen, int KeyPairIndex, int IDIndex){
	    byte[] tmpbuf;
	    int ret=0;
	    if(msgbytelen==0){return 0x6c85;}

	    tmpbuf = Dmt_Malloc(71+msgbytelen+2+1);

	    if(tmpbuf==null){return 0x6c84;}
	    Dmt_Command_SM2_Verify(tmpbuf, signbuf, msg, msgbytelen, (byte) KeyPairIndex, (byte) IDIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,71+msgbytelen+2) != 0){Dmt_Free(tmpbuf);	return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){ Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret=Dmt_Response_SM2_Verify(tmpbuf);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * The digest is a fixed 32 bytes, so the request is 41 bytes and the reply is the 73-byte
	 * signature frame. The 74-byte buffer covers both.
	 */
	public int Dmt_SM2_Sign_Digest(byte[] signbuf, byte[] digest, int KeyPairIndex){
		byte[] tmpbuf =new byte[41+1+32];
	    int ret=0;
	    Dmt_Command_SM2_Sign_Digest(tmpbuf, digest, (byte) KeyPairIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,41) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,73) != 0){return(0x6c83);}
	    return Dmt_Response_SM2_Sign_Digest(tmpbuf, signbuf);
		}

	public int Dmt_SM2_Verify_Digest(byte[] signbuf, byte[] digest, int KeyPairIndex){
		byte[] tmpbuf =new byte[7+32+64+2+1];
	    int ret=0;
	    Dmt_Command_SM2_Verify_Digest(tmpbuf, signbuf, digest, (byte) KeyPairIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,7+32+64+2) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
	    return Dmt_Response_SM2_Verify_Digest(tmpbuf);
		}

	/**
	 * The buffer is 266 bytes so that the longest possible reply, 7+255+2 = 264 bytes, fits. The
	 * request is always 17 bytes.
	 */
	public int Dmt_SM2_KeyExchange(byte[] pAgreedKey, int AgreedKeyByteLen, int SelfKeypairIndex, int SelfTempKeypairIndex, int SelfIDIndex, int OtherKeypairIndex, int OtherTempKeypairIndex, int OtherIDIndex, int Mode){
		byte[] tmpbuf =new byte[7+255+2+2];
	    int ret=0;
	    // Only upper bounds are checked, so negative indexes pass and are cast to byte. The other
	    // party's ID index allows up to 64, while every other index stops at 5.
	    if(SelfKeypairIndex>5
				||SelfTempKeypairIndex>5
				||SelfIDIndex>5
				||OtherKeypairIndex>5
				||OtherTempKeypairIndex>5
				||OtherIDIndex>64
			    ||Mode>1)
		{
			return(0x6c85);
		}
	    // The length must be 1 to 255 so that the single byte sent with AgreedKeyByteLen&0xff
	    // equals the full value.
	    if(AgreedKeyByteLen<=0||AgreedKeyByteLen>255){return 0x6c85;}

	    Dmt_Command_SM2_KeyExchange(tmpbuf, (byte) (AgreedKeyByteLen&0xff), (byte) SelfKeypairIndex, (byte) SelfTempKeypairIndex, (byte)SelfIDIndex, (byte)OtherKeypairIndex, (byte)OtherTempKeypairIndex, (byte)OtherIDIndex, (byte)Mode);

	    if(Dmt_Send_Total_Data(tmpbuf,17) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    // The reply carries exactly the agreed key: for 16 bytes, 7+16+2 = 25 bytes are read.
	    if(Dmt_Recv_Total_Data(tmpbuf,7+AgreedKeyByteLen+2) != 0){return(0x6c83);}
	    return Dmt_Response_SM2_KeyExchange(tmpbuf, pAgreedKey, (byte) (AgreedKeyByteLen&0xff));
		}

	/**
	 * The ID length must be 1 to DMT_ID_SIZE. The request is 7+idbytelen+2 bytes and must fit the
	 * fixed 266-byte buffer.
	 */
	public int Dmt_Import_ID(byte[] idbuf, int idbytelen, int IDIndex){
		byte[] tmpbuf =new byte[7+255+2+2];
	    int ret=0;
	    if(idbytelen==0 ||
	                   idbytelen >DMT_ID_SIZE)
		{
			return(0x6c85);
		}

	    Dmt_Command_Import_ID(tmpbuf, idbuf, idbytelen, (byte) IDIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,7+idbytelen+2) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
	    return Dmt_Response_Import_ID(tmpbuf);
		}

	/**
	 * The request is header-only, and the reply is read as the largest ID frame, 265 bytes. The
	 * clamp in Dmt_Recv_Total_Data limits the read to what the header announces. The one-element
	 * length array goes to the parser along with the buffer.
	 */
	public int Dmt_Export_ID(byte[] idbuf, int[] idbytelen, int IDIndex){
		byte[] tmpbuf =new byte[7+255+2+2];
	    int ret=0;

	    Dmt_Command_Export_ID(tmpbuf, (byte) IDIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,7) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){
	    	return ret;
	    	}

	    if(Dmt_Recv_Total_Data(tmpbuf,7+255+2+1) != 0){return(0x6c83);}
	    return Dmt_Response_Export_ID(tmpbuf, idbuf, idbytelen);
		}

	/**
	 * Slots 0 to 16 are allowed, and the length must be 1 to DMT_CERTDATA_SIZE. The request is
	 * 7+length+2 bytes and must fit the 1034-byte buffer.
	 */
	public int Dmt_Import_CertData(byte[] pCertData, int CertDataBytelen, int CertDataIndex){
		byte[] tmpbuf =new byte[7+1024+2+1];
	    int ret=0;
	    if(CertDataBytelen==0 ||
	                   CertDataBytelen >DMT_CERTDATA_SIZE)
		{
			return(0x6c85);
		}
	    if(CertDataIndex>16)
		{
			return(0x6c85);
		}

	    Dmt_Command_Import_CertData(tmpbuf, pCertData, CertDataBytelen, (byte) CertDataIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,7+CertDataBytelen+2) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
	    return Dmt_Response_Import_CertData(tmpbuf);
		}

	/**
	 * The request is header-only. The reply is read as up to 1033 bytes, and the header's length
	 * field determines how much is copied.
	 */
	public int Dmt_Export_CertData(byte[] pCertData, int[] CertDataBytelen, int CertDataIndex){
		byte[] tmpbuf =new byte[7+1024+2+1];
	    int ret=0;
	    // The length array is checked for null because the parser receives it.
	    if(CertDataBytelen==null)
		{
			return(0x6c85);
		}
	    if(CertDataIndex>16)
		{
			return(0x6c85);
		}

	    Dmt_Command_Export_CertData(tmpbuf, (byte) CertDataIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,7) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7+1024+2) != 0){return(0x6c83);}
	    return Dmt_Response_Export_CertData(tmpbuf, pCertData, CertDataBytelen);
		}


	//sm3
	public int Dmt_SM3_Init(){
		// Nothing is kept in this class between the SM3 Init, Update and Final calls. Each call is
		// a separate exchange, and any running hash state lives on the device side.
		byte[] tmpbuf =new byte[8];
	    int ret=0;

	    Dmt_Command_SM3_Init(tmpbuf);

	    if(Dmt_Send_Total_Data(tmpbuf,7) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
	   return Dmt_Response_SM3_Init(tmpbuf);
		}

	/**
	 * Each update sends one frame of 7+msgbytelen+2 bytes and gets back only a header, so larger
	 * inputs need larger scratch buffers rather than extra transfers.
	 */
	public int Dmt_SM3_Update(byte[] msgbuf, int msgbytelen){
        byte[] tmpbuf;
	    int ret=0;
	    if(msgbytelen==0){return 0x6c85;}

   		tmpbuf = Dmt_Malloc(7+msgbytelen+2+1);
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_SM3_Update(tmpbuf, msgbuf, msgbytelen);

	    if(Dmt_Send_Total_Data(tmpbuf,7+msgbytelen+2) != 0){	Dmt_Free(tmpbuf);return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){	Dmt_Free(tmpbuf);	return(0x6c83);}
	    ret=Dmt_Response_SM3_Update(tmpbuf);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * The reply holds the 32-byte SM3 digest: 41 bytes read into a 42-byte buffer.
	 */
	public int Dmt_SM3_Final(byte[] hashbuf){
		byte[] tmpbuf =new byte[7+32+2+1];
	    int ret=0;

	    Dmt_Command_SM3_Final(tmpbuf);

	    if(Dmt_Send_Total_Data(tmpbuf,7) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7+32+2) != 0){return(0x6c83);}
	    return Dmt_Response_SM3_Final(tmpbuf, hashbuf);
		}

	/**
	 * The request grows with the message, while the reply is always the 41-byte digest frame. The
	 * buffer must cover whichever is larger.
	 */
	public int Dmt_SM3_Hash(byte[] msgbuf, int msgbytelen, byte[] hashbuf){
	    byte[] tmpbuf ;
	    int ret=0;
	    if(msgbytelen==0){return 0x6c85;}

	    // For 100 bytes the request needs 7+100+2 plus one spare, so 110 bytes. For 10 bytes the
	    // request needs only 19, so 42 is allocated to fit the 41-byte reply.
	    if(msgbytelen>32){ tmpbuf=Dmt_Malloc(7+msgbytelen+2+1);}
	    else{tmpbuf=Dmt_Malloc(7+32+2+1);}

	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_SM3_Hash(tmpbuf, msgbuf, msgbytelen);

	    if(Dmt_Send_Total_Data(tmpbuf,7+msgbytelen+2) != 0){Dmt_Free(tmpbuf);	return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){ Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7+32+2) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret=Dmt_Response_SM3_Hash(tmpbuf, hashbuf);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * The key travels in a frame of 7+KeyByteLen+2 bytes, and the reply is header-only. A
	 * zero-length key is rejected before allocation.
	 */
	public int Dmt_SM3_HMAC_Init(byte[] InputKey, int KeyByteLen){
	    int ret=0;
	    if(KeyByteLen==0){return 0x6c85;}

	    byte[]tmpbuf = Dmt_Malloc(7+KeyByteLen+2+1);

	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_SM3_HMAC_Init(tmpbuf, InputKey, KeyByteLen);

	    if(Dmt_Send_Total_Data(tmpbuf,7+KeyByteLen+2) != 0){Dmt_Free(tmpbuf);	return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){	Dmt_Free(tmpbuf);	return(0x6c83);}
	    ret= Dmt_Response_SM3_HMAC_Init(tmpbuf);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * Same framing as the SM3 update: one request sized to the message and a header-only reply.
	 */
	public int Dmt_SM3_HMAC_Update(byte[] msgbuf, int msgbytelen){
	    byte[] tmpbuf ;
	    int ret=0;
	    if(msgbytelen==0){return 0x6c85;}

		tmpbuf = Dmt_Malloc(7+msgbytelen+2+1);

	    if(tmpbuf==null){return 0x6c84;}
	    Dmt_Command_SM3_HMAC_Update(tmpbuf, msgbuf, msgbytelen);

	    if(Dmt_Send_Total_Data(tmpbuf,7+msgbytelen+2) != 0){Dmt_Free(tmpbuf); return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){	Dmt_Free(tmpbuf);	return(0x6c83);}
	    ret =Dmt_Response_SM3_HMAC_Update(tmpbuf);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * The reply holds the 32-byte result: 41 bytes read into 42.
	 */
	public int Dmt_SM3_HMAC_Final(byte[] hmacbuf){
		byte[] tmpbuf =new byte[7+32+2+1];
	    int ret=0;

	    Dmt_Command_SM3_HMAC_Final(tmpbuf);

	    if(Dmt_Send_Total_Data(tmpbuf,7) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7+32+2) != 0){return(0x6c83);}
	    return Dmt_Response_SM3_HMAC_Final(tmpbuf, hmacbuf);
		}

	/**
	 * The one-shot request carries the key and the message with 2 extra bytes before each. The
	 * check below compares that payload size against the 32-byte result to choose the buffer size.
	 */
	public int Dmt_SM3_Hmac(byte[] InputKey, int KeyByteLen, byte[] msgbuf, int msgbytelen, byte[] hmacbuf){
		byte[] tmpbuf ;

	    int ret=0;


	    if(msgbytelen==0){return 0x6c85;}

	   // With a 16-byte key and 20-byte message the payload is 40, so 50 bytes are allocated and
	   // 49 sent. With 4 and 4 the payload is 12, so 42 bytes cover the 21-byte request and the
	   // 41-byte reply.
	   if(2+KeyByteLen+2+msgbytelen>32 )
		  {
		  tmpbuf = Dmt_Malloc(7+2+KeyByteLen+2+msgbytelen+2+1);
		  }
	    else
	    {
	    tmpbuf = Dmt_Malloc(7+32+2+1);
	    }
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_SM3_Hmac(tmpbuf, InputKey, KeyByteLen, msgbuf, msgbytelen);
	    if(Dmt_Send_Total_Data(tmpbuf,7+2+KeyByteLen+2+msgbytelen+2) != 0){Dmt_Free(tmpbuf); return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7+32+2) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret= Dmt_Response_SM3_Hmac(tmpbuf, hmacbuf);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * KeyType must be 0 or 1 and KeyIndex at most 5. The request is a fixed 25 bytes, within the
	 * 26-byte buffer.
	 */
	public int Dmt_Set_SymmetryMKey(int KeyIndex, byte[] Mkey, int KeyType){
		byte[] tmpbuf =new byte[1+8+16+1];
	    int ret=0;

	    if(KeyType>1 ||
	    KeyIndex>5)
		{
			return(0x6c85);
		}

	    Dmt_Command_Set_SymmetryMKey(tmpbuf, (byte) KeyIndex, Mkey, (byte) KeyType);

	    if(Dmt_Send_Total_Data(tmpbuf,25) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
	    return Dmt_Response_Set_SymmetryMKey(tmpbuf);
		}

	/**
	 * type is limited to 0 or 1, mode to 0 to 3, and KeyIndex to 0 to 5. The request is a fixed 25
	 * bytes, and the reply is a header.
	 */
	public int Dmt_SM1_Init(int KeyIndex, int type, int mode, byte[] icv){
		byte[] tmpbuf =new byte[26];
	    int ret=0;

	    if(type>1 ||
	        mode>3 ||
	        KeyIndex>5)
		{
			return(0x6c85);
		}

	    Dmt_Command_SM1_Init(tmpbuf, (byte) KeyIndex, (byte) type, (byte) mode, icv);

	    if(Dmt_Send_Total_Data(tmpbuf,25) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
	    return Dmt_Response_SM1_Init(tmpbuf);
		}

	/**
	 * Only the data length varies: 23 bytes precede it and 2 follow it in the request.
	 */
	public int Dmt_SM1_Update(int KeyIndex, byte[] inputbuf, int msgbytelen, byte[] outputbuf){
	    byte[] tmpbuf ;
	    int ret=0;
	    // The length must be a nonzero multiple of 16: 32 passes, and 20 fails because 20&0xf is
	    // 4.
	    if(msgbytelen==0 || (msgbytelen&0xf)!=0 || KeyIndex>5){return 0x6c85;}

	    tmpbuf = Dmt_Malloc(23+msgbytelen+2+1);
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_SM1_Update(tmpbuf, (byte) KeyIndex, inputbuf, msgbytelen);
	    if(Dmt_Send_Total_Data(tmpbuf,23+msgbytelen+2) != 0){Dmt_Free(tmpbuf); return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}

	    // The reply returns as many bytes as were sent, in the usual header, data and 2-byte
	    // layout: for 32 bytes, 41 are read.
	    if(Dmt_Recv_Total_Data(tmpbuf,4+3+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret=Dmt_Response_SM1_Update(tmpbuf, outputbuf, msgbytelen);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * Only the key index is range-checked before the header-only exchange.
	 */
	public int Dmt_SM1_Final(int KeyIndex){
		byte[] tmpbuf =new byte[8];
	    int ret=0;

	    if(KeyIndex>5)
		{
			return(0x6c85);
		}

	    Dmt_Command_SM1_Final(tmpbuf, (byte) KeyIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,7) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
	    return Dmt_Response_SM1_Final(tmpbuf);
		}

	/**
	 * This combines the Init parameters with one data block in a single exchange, so all the Init
	 * and Update checks apply together. For 16 data bytes, 41 bytes are sent and 25 read into a
	 * 42-byte buffer.
	 */
	public int Dmt_SM1_Crypto(int KeyIndex, int type, int mode, byte[] icv, byte[] inputbuf, int msgbytelen, byte[] outputbuf){
	    byte[] tmpbuf ;
	    int ret=0;
	    if(type>1 ||
	        mode>3 ||
	        KeyIndex>5||
	        msgbytelen==0 ||
	        (msgbytelen&0xf)!=0)
		{
			return(0x6c85);
		}

	    tmpbuf = Dmt_Malloc(23+msgbytelen+2+1);
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_SM1_Crypto(tmpbuf, (byte) KeyIndex, (byte) type, (byte) mode, icv, inputbuf, msgbytelen);
	    if(Dmt_Send_Total_Data(tmpbuf,23+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,4+3+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret=Dmt_Response_SM1_Crypto(tmpbuf, outputbuf, msgbytelen);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	//sm4
	public int Dmt_SM4_Init(int KeyIndex, int type, int mode, byte[] icv){
	    // Checks and framing match Dmt_SM1_Init: a 25-byte request and a header-only reply.
	    byte[] tmpbuf =new byte[26];
	    int ret=0;


	    if(type>1 ||
	        mode>3 ||
	        KeyIndex>5)
		{
			return(0x6c85);
		}

	    Dmt_Command_SM4_Init(tmpbuf, (byte) KeyIndex, (byte) type, (byte) mode, icv);

	    if(Dmt_Send_Total_Data(tmpbuf,25) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
	    return Dmt_Response_SM4_Init(tmpbuf);
		}

	/**
	 * The length must be a nonzero multiple of 16. The request is 23+msgbytelen+2 bytes, and the
	 * reply carries the same number of data bytes back.
	 */
	public int Dmt_SM4_Update(int KeyIndex, byte[] inputbuf, int msgbytelen, byte[] outputbuf){
	    byte[] tmpbuf ;
	    int ret=0;
	    if(msgbytelen==0 || (msgbytelen&0xf)!=0 || KeyIndex>5){return 0x6c85;}

   		tmpbuf = Dmt_Malloc(23+msgbytelen+2+1);
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_SM4_Update(tmpbuf, (byte) KeyIndex, inputbuf, msgbytelen);
	    if(Dmt_Send_Total_Data(tmpbuf,23+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){ Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,4+3+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret=Dmt_Response_SM4_Update(tmpbuf, outputbuf, msgbytelen);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * Only the key index is checked before the header-only exchange.
	 */
	public int Dmt_SM4_Final(int KeyIndex){
		byte[] tmpbuf =new byte[8];
	    int ret=0;

	    if(KeyIndex>5)
		{
			return(0x6c85);
		}

	    Dmt_Command_SM4_Final(tmpbuf, (byte) KeyIndex);

	    if(Dmt_Send_Total_Data(tmpbuf,7) != 0){return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
	    return Dmt_Response_SM4_Final(tmpbuf);
		}

	/**
	 * This is the one-shot form. For 48 data bytes the buffer is 74 bytes, 73 are sent and 57
	 * read.
	 */
	public int Dmt_SM4_Crypto(int KeyIndex, int type, int mode, byte[] icv, byte[] inputbuf, int msgbytelen, byte[] outputbuf){
	    byte[] tmpbuf ;
	    int ret=0;
	    if(type>1 ||
	        mode>3 ||
	        KeyIndex>5 ||
	         msgbytelen==0 ||
	        (msgbytelen&0xf)!=0)
		{
			return(0x6c85);
		}

	    tmpbuf = Dmt_Malloc(23+msgbytelen+2+1);
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_SM4_Crypto(tmpbuf, (byte) KeyIndex, (byte) type, (byte) mode, icv, inputbuf, msgbytelen);
	    if(Dmt_Send_Total_Data(tmpbuf,23+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,4+3+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret=Dmt_Response_SM4_Crypto(tmpbuf, outputbuf, msgbytelen);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * Framing matches Dmt_Get_Random, but the zero-length check comes before allocation here.
	 */
	public int Dmt_Get_PostedRandom(byte[] rndbuf, int rndbytelen)
	{
	    byte[] tmpbuf ;
	    int ret=0;


	    if(rndbytelen==0){return 0x6c85;}
	    tmpbuf =Dmt_Malloc(7+rndbytelen+2+1);
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_Get_PostedRandom(tmpbuf, rndbytelen);
	    if(Dmt_Send_Total_Data(tmpbuf, 7)!= 0){	Dmt_Free(tmpbuf);return(0x6c82);	}
	    ret =Dmt_Waiting_Complete();
	    if(ret!= 0){Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,7+rndbytelen+2)!= 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret=Dmt_Response_Get_PostedRandom(tmpbuf, rndbuf);
	    Dmt_Free(tmpbuf);
	    return ret;
		}

	/**
	 * bootType is only cast to byte, with no range check. Both the request and the reply are
	 * header-only.
	 */
	public int Dmt_Return_Boot(int bootType)
		{
	        byte[] tmpbuf =new byte[8];
			int ret = 0;



			Dmt_Command_Return_Boot(tmpbuf,(byte)bootType);

			if(Dmt_Send_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c82);
			}
		ret = Dmt_Waiting_Complete();
			if(ret != 0)
			{

                return ret;
			}
			if(Dmt_Recv_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c83);
			}
			return Dmt_Response_Return_Boot(tmpbuf);

		}

	/**
	 * Header-only request and reply. The parser's result is returned only if all three transfers
	 * succeed.
	 */
	public int Dmt_Soft_Reset()
		{
	        byte[] tmpbuf =new byte[8];
			int ret = 0;


			Dmt_Command_Soft_Reset(tmpbuf);

			if(Dmt_Send_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c82);
			}
		ret = Dmt_Waiting_Complete();
			if(ret != 0)
			{

                return ret;
			}
			if(Dmt_Recv_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c83);
			}
			return Dmt_Response_Soft_Reset(tmpbuf);

		}

	/**
	 * Same header-only exchange as the soft reset, with its own command builder and parser.
	 */
	public int Dmt_Chip_Sleep()
		{
	        byte[] tmpbuf =new byte[8];
			int ret = 0;



			Dmt_Command_Chip_Sleep(tmpbuf);

			if(Dmt_Send_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c82);
			}
		ret = Dmt_Waiting_Complete();
			if(ret != 0)
			{

                return ret;
			}
			if(Dmt_Recv_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c83);
			}
			return Dmt_Response_Chip_Sleep(tmpbuf);

		}

	/**
	 * The reply is 13 bytes, read into a 14-byte buffer that also holds the 7-byte request.
	 */
	public int Dmt_Get_ChipFirmwareVersion(byte[] ChipFirmwareVersion)
		{
	        byte[] tmpbuf =new byte[4+4+4+2];

			int ret = 0;

	
			Dmt_Command_Get_ChipFirmwareVersion(tmpbuf);

			if(Dmt_Send_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c82);
			}
		ret = Dmt_Waiting_Complete();
			if(ret != 0)
			{
                return ret;
			}
			if(Dmt_Recv_Total_Data(tmpbuf,13)!= 0)
			{
				return(0x6c83);
			}
			return Dmt_Response_Get_ChipFirmwareVersion(tmpbuf,ChipFirmwareVersion);

		}

	/**
	 * The reply is 15 bytes, read into a 16-byte buffer.
	 */
	public int Dmt_Get_ChipFirmwareBuild(byte[] ChipFirmwareBuild)
		{
	        byte[] tmpbuf =new byte[4+4+6+2];

			int ret = 0;



			Dmt_Command_Get_ChipFirmwareBuild(tmpbuf);

			if(Dmt_Send_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c82);
			}
		ret = Dmt_Waiting_Complete();
			if(ret != 0)
			{

                return ret;
			}
			if(Dmt_Recv_Total_Data(tmpbuf,15)!= 0)
			{
				return(0x6c83);
			}
			return Dmt_Response_Get_ChipFirmwareBuild(tmpbuf,ChipFirmwareBuild);

		}

	/**
	 * A header-only round trip that runs the whole send, wait and receive path. The parser decides
	 * the result.
	 */
	public int Dmt_Com_Test()
		{
	        byte[] tmpbuf =new byte[8];
			int ret = 0;



			Dmt_Command_Com_Test(tmpbuf);

			if(Dmt_Send_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c82);
			}
		ret = Dmt_Waiting_Complete();
			if(ret != 0)
			{

                return ret;
			}
			if(Dmt_Recv_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c83);
			}
			return Dmt_Response_Com_Test(tmpbuf);

		}


	/**
	 * Same header-only exchange as the communication test.
	 */
	public int Dmt_Issue_Config()
		{
	        byte[] tmpbuf =new byte[8];
			int ret = 0;



			Dmt_Command_Issue_Config(tmpbuf);

			if(Dmt_Send_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c82);
			}
		
			ret = Dmt_Waiting_Complete();
			if(ret != 0)
			{

                return ret;
			}
			if(Dmt_Recv_Total_Data(tmpbuf,7)!= 0)
			{
				return(0x6c83);
			}
			return Dmt_Response_Issue_Config(tmpbuf);
		}

	/**
	 * Writes the four characters v, 1, ., 1 into SDKVersion[0] to SDKVersion[3] with no device
	 * exchange, so the array needs at least four elements. It always returns 0.
	 */
	public int Dmt_Get_SDK_Version(byte[] SDKVersion)
	{

		      SDKVersion[0] = 'v';

			SDKVersion[1] = '1';
			SDKVersion[2] = '.';
			SDKVersion[3] = '1';

			return 0;
        }


	/**
	 * The buffer is a fixed 42 bytes, while the request is 7+MkeyLen+2, so MkeyLen must be at most
	 * 33 for the frame to fit.
	 */
	public int Dmt_Set_IDEA_MKey(int KeyIndex, byte[] Mkey, int MkeyLen, int KeyType)
	{
		byte[] tmpbuf =new byte[42];
		 int ret=0;
		 if(KeyType>1 ||
		    KeyIndex>5)
		   {
		  	 return(0x6c85);
		   }

		 Dmt_Command_Set_IDEA_MKey(tmpbuf, KeyIndex, Mkey, MkeyLen, KeyType);

		 if(Dmt_Send_Total_Data(tmpbuf,7+MkeyLen+2) != 0){return(0x6c82);}
		 ret=Dmt_Waiting_Complete();

		if(ret!=0){return ret;}



		 if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
		return Dmt_Response_Set_IDEA_MKey(tmpbuf);
    }

    /**
     * Same checks as the SM1 and SM4 Init calls, but the int parameters go to the command builder
     * without casts to byte.
     */
    public int Dmt_AES_Init(int KeyIndex, int type, int mode, byte[] icv)
    {
		            byte[] tmpbuf =new byte[26];
				    int ret=0;


				    if(type>1 ||
				        mode>3 ||
				        KeyIndex>5)
					{
						return(0x6c85);
					}

				    Dmt_Command_AES_Init(tmpbuf, KeyIndex, type, mode, icv);

				    if(Dmt_Send_Total_Data(tmpbuf,25) != 0){return(0x6c82);}
				    ret=Dmt_Waiting_Complete();
				    if(ret!=0){return ret;}
				    if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
				    return Dmt_Response_AES_Init(tmpbuf);
    }

    /**
     * The length must be a nonzero multiple of 16. For 16 bytes the buffer is 42, 41 bytes are
     * sent and 25 read.
     */
    public int Dmt_AES_Update(int KeyIndex, byte[] inputbuf, int msgbytelen, byte[] outputbuf)
    {
    	byte[] tmpbuf ;
     	int ret=0;
     	if(msgbytelen==0 || (msgbytelen&0xf)!=0 || KeyIndex>5){return 0x6c85;}

     	tmpbuf = Dmt_Malloc(23+msgbytelen+2+1);
  	    if(tmpbuf==null){return 0x6c84;}

  	    Dmt_Command_AES_Update(tmpbuf, KeyIndex, inputbuf, msgbytelen);
  	    if(Dmt_Send_Total_Data(tmpbuf,23+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c82);}
  	    ret=Dmt_Waiting_Complete();
  	    if(ret!=0){ Dmt_Free(tmpbuf);return ret;}

  	    if(Dmt_Recv_Total_Data(tmpbuf,4+3+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
  	    ret=Dmt_Response_AES_Update(tmpbuf, outputbuf, msgbytelen);
  	    Dmt_Free(tmpbuf);
  	    return ret;
    }

	/**
	 * Only the key index is checked, and the index is passed uncast to the builder.
	 */
	public int Dmt_AES_Final(int KeyIndex)
	{
		byte[] tmpbuf =new byte[8];
		int ret=0;

        if(KeyIndex>5)
       	{
       		return(0x6c85);
       	}

        Dmt_Command_AES_Final(tmpbuf, KeyIndex);

        if(Dmt_Send_Total_Data(tmpbuf,7) != 0){return(0x6c82);}
       	ret=Dmt_Waiting_Complete();
       	if(ret!=0){return ret;}

       	if(Dmt_Recv_Total_Data(tmpbuf,7) != 0){return(0x6c83);}
       	return Dmt_Response_AES_Final(tmpbuf);
	}

	/**
	 * One-shot AES: the same sizes and checks as Dmt_SM4_Crypto.
	 */
	public int Dmt_AES_Crypto(int KeyIndex, int type, int mode, byte[] icv, byte[] inputbuf, int msgbytelen, byte[] outputbuf)
	{
	    byte[] tmpbuf ;
	    int ret=0;
	    if(type>1 ||
	        mode>3 ||
	        KeyIndex>5||
	         msgbytelen==0 ||
	        (msgbytelen&0xf)!=0)
		{
			return(0x6c85);
		}

	    tmpbuf = Dmt_Malloc(23+msgbytelen+2+1);
	    if(tmpbuf==null){return 0x6c84;}

	    Dmt_Command_AES_Crypto(tmpbuf, KeyIndex, type, mode, icv, inputbuf, msgbytelen);
	    if(Dmt_Send_Total_Data(tmpbuf,23+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c82);}
	    ret=Dmt_Waiting_Complete();
	    if(ret!=0){Dmt_Free(tmpbuf);return ret;}

	    if(Dmt_Recv_Total_Data(tmpbuf,4+3+msgbytelen+2) != 0){Dmt_Free(tmpbuf);return(0x6c83);}
	    ret=Dmt_Response_AES_Crypto(tmpbuf, outputbuf, msgbytelen);
	    Dmt_Free(tmpbuf);
	    return ret;
	}

	/**
	 * From here on, a wait failure always returns 0x6c8a instead of the wait's own code, and a
	 * receive failure returns the receive code, which is 0x6c83 for a failed transfer.
	 */
	public int Dmt_Gen_RSAKey(int KeyByteLen, int Index, int Type)
	{
	    int ret=0;

	    if(Index>MAX_RSA_KEY_INDEX)
		{
			return(0x6c85);
		}

	    byte[] tmpbuf = Dmt_Malloc(0x10);

	    if(tmpbuf==null)
		{
			return 0x6c84;
		}

	    Dmt_Command_Gen_RSAKey(tmpbuf, KeyByteLen, Index, Type);

	    // The request is a fixed 15 bytes in the 16-byte buffer, and the reply is header-only.
	    if(Dmt_Send_Total_Data(tmpbuf,0x0f)!= 0)
		{
			Dmt_Free(tmpbuf);
			return(0x6c82);
		}

	    if(Dmt_Waiting_Complete() != 0)
	    {
	    			Dmt_Free(tmpbuf);
	    			return(0x6c8a);
	    }

	    ret=Dmt_Recv_Total_Data(tmpbuf, 7);
	    if(ret!=0)
		{
			Dmt_Free(tmpbuf);
			return ret;
		}

	    ret=Dmt_Response_Gen_RSAKey(tmpbuf);

	    Dmt_Free(tmpbuf);
	    return ret;
	}


	/**
	 * The request is 7+KeyByteLen+2 bytes, so KeyByteLen must be at most 1281 to fit the 1290-byte
	 * buffer. A send failure returns the transport code here, not 0x6c82.
	 */
	public int Dmt_Import_RSAKey(byte[] KeyData, int KeyByteLen, int type, int Index)
	{
	    int ret=0;

	    if(Index>MAX_RSA_KEY_INDEX)
		{
			return(0x6c85);
		}

	    byte[] tmpbuf = Dmt_Malloc(1284+6);

	    if(tmpbuf==null)
		{
			return 0x6c84;
		}

	    Dmt_Command_Import_RSAKey(tmpbuf, KeyData, KeyByteLen, type, Index);

		ret= Dmt_Send_Total_Data(tmpbuf, 7+KeyByteLen+2 );

	    if(ret!= 0)
		{	Dmt_Free(tmpbuf);
			return ret;
		}

	    if(Dmt_Waiting_Complete() != 0)
		{
			Dmt_Free(tmpbuf);
			return(0x6c8a);
		}

	    ret=Dmt_Recv_Total_Data(tmpbuf, 7);
	    if(ret!= 0)
		{
			Dmt_Free(tmpbuf);
			return ret;
		}

		ret=Dmt_Response_Import_RSAKey(tmpbuf);

		Dmt_Free(tmpbuf);
		return ret;
	}

	/**
	 * KeyByteLen is a one-element array: the expected length in, the copied length out.
	 */
	public int Dmt_Export_RSAKey(byte[] KeyData, int[] KeyByteLen, int type, int Index)
	{
	    // Only the slot index is checked before the exchange.
	    int ret=0;
	    if(Index>MAX_RSA_KEY_INDEX){return(0x6c85);}
	    // The read length comes from KeyByteLen[0], so that value must be at most RSA_N_MAX_SIZE
	    // for the payload copy to stay inside this buffer.
	    byte[] tmpbuf = Dmt_Malloc(7+RSA_N_MAX_SIZE+2);

	    Dmt_Command_Export_RSAKey(tmpbuf, type, Index);
	    ret=Dmt_Send_Total_Data(tmpbuf, 7);
	    if(ret!=0){return ret;}
	    if(Dmt_Waiting_Complete() != 0){return(0x6c8a);}

	    // For a 256-byte key, 265 bytes are expected. The clamp in Dmt_Recv_Total_Data still
	    // limits the read to what the header announces.
	    ret=Dmt_Recv_Total_Data(tmpbuf, 7+KeyByteLen[0]+2);
	    if(ret!=0){return ret;}
	    return Dmt_Response_Export_RSAKey(tmpbuf, KeyData, KeyByteLen, type);
	}

	/**
	 * mode must be 0 to 2 and Index at most MAX_RSA_KEY_INDEX. The request and the reply are both
	 * 7+NByteLen+2 bytes.
	 */
	public int Dmt_RSA_Crypto(byte[] outbuf, byte[] inbuf,  int mode, int Index, int NByteLen)
	{
	    int ret = 0;

	    if(Index>MAX_RSA_KEY_INDEX)
		{
			return(0x6c85);
		}

		if(mode > 2)
		{
			return(0x6c85);
		}

	    // The buffer is 522 bytes, so NByteLen can be up to 513. With a 256-byte modulus, 265
	    // bytes go each way.
	    byte[] tmpbuf = Dmt_Malloc(512+5+5);

	    if(tmpbuf==null)
		{
			return 0x6c84;

		}

		Dmt_Command_RSA_Crypto(tmpbuf,inbuf,mode,Index,NByteLen);

		ret= Dmt_Send_Total_Data(tmpbuf, 7+NByteLen+2 );
	    if(ret!= 0)
		{	Dmt_Free(tmpbuf);
			return ret;
		}

	   if(Dmt_Waiting_Complete() != 0)
		{
			Dmt_Free(tmpbuf);
			return(0x6c8a);
		}

	    ret=Dmt_Recv_Total_Data(tmpbuf, 7+NByteLen+2 );
	    if(ret!= 0)
		{	Dmt_Free(tmpbuf);
			return ret;
		}

		ret=Dmt_Response_RSA_Crypto(tmpbuf, outbuf, NByteLen);
		Dmt_Free(tmpbuf);
		return ret;
	}

	/**
	 * type must be 0 or 1. The request and the reply are header-only in a 10-byte buffer, with the
	 * same 0x6c8a wait-failure code as the RSA calls.
	 */
	public int Dmt_Tear_Down(int type)
	{
	    int ret=0;

		if(type > 1)
		{
			return(0x6c85);
		}

	    byte[] tmpbuf = Dmt_Malloc(10);

	    if(tmpbuf==null)
		{
			return 0x6c84;
		}

	    Dmt_Command_Tear_Down(tmpbuf,type);

	    ret=Dmt_Send_Total_Data(tmpbuf, 7 );

	    if(ret!= 0)
	    {	Dmt_Free(tmpbuf);
			return ret;
		}

	    if(Dmt_Waiting_Complete() != 0)
		{
			Dmt_Free(tmpbuf);
			return(0x6c8a);
		}

	    ret=Dmt_Recv_Total_Data(tmpbuf, 7 );
	    if(ret!= 0)
	    {	Dmt_Free(tmpbuf);
			return ret;
		}

	   	ret=Dmt_Response_Tear_Down(tmpbuf);

	   	Dmt_Free(tmpbuf);
	   	return ret;
	}
}
