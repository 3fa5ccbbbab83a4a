/*
 * Declares the chip calls that an app makes through CryptoEngineUSB or CryptoEngineUART. Results
 * go into arrays the caller supplies, and lengths that come back go into one-element int arrays.
 * State lives on the chip between calls: key, ID and certificate slots stay filled until deleted
 * or overwritten, and each Init/Update/Final group keeps a running context that a soft reset
 * drops.
 */
package com.cryptosdk;

/**
 * The SDK's interface: every call of a crypto engine, whatever port it reaches the chip over.
 * An app holds its engine by this type. Each call returns 0 on success or an error code.
 */
public interface CryptoEngineIntf {
	int Dmt_Open_Deivce();
	int Dmt_Release_Deivce();
	int Dmt_Deivce_Status();
	/**
	 * Every command travels through Dmt_Send_Data, Dmt_Recv_Data and Dmt_Waiting_Complete.
	 * CryptoEngineTest overrides these three, and a failed send surfaces from a command as 0x6c82,
	 * a failed receive as 0x6c83.
	 */
	int Dmt_Send_Data(byte[] cmdInBuf, int inBufLen);
	int Dmt_Recv_Data(byte[] outBuf, int outBufLen);
	int Dmt_Waiting_Complete();
	int Dmt_Get_SN(byte[] snbuf);
	int Dmt_Get_Random(byte[] rndbuf, int rndbytelen);
	int Dmt_SM2_GenKeyPair(int KeyPairIndex);
	int Dmt_SM2_DeleteKeyPair(int KeyPairIndex);
	int Dmt_Import_SM2KeyPair(byte[] Prikeybuf, byte[] Pubkeybuf, int KeyPairIndex);
	/**
	 * Public keys are 64 bytes, X then Y; Sm2Test builds them from the uncompressed point with its
	 * first byte dropped.
	 */
	int Dmt_Import_SM2PubKey(byte[] Pubkeybuf, int KeyPairIndex);
	int Dmt_Export_SM2PubKey(byte[] Pubkeybuf, int KeyPairIndex);
	int Dmt_SM2_Encrypt(byte[] cipher, byte[] msg, int msgbytelen, int KeyPairIndex);
	int Dmt_SM2_Decrypt(byte[] msg, byte[] cipher, int cipherbytelen, int KeyPairIndex);
	int Dmt_SM2_Sign(byte[] signbuf, byte[] msg, int msgbytelen, int KeyPairIndex, int IDIndex);
	int Dmt_SM2_Verify(byte[] signbuf, byte[] msg, int msgbytelen, int KeyPairIndex, int IDIndex);
	int Dmt_SM2_Sign_Digest(byte[] signbuf, byte[] digest, int KeyPairIndex);
	int Dmt_SM2_Verify_Digest(byte[] signbuf, byte[] digest, int KeyPairIndex);
	/**
	 * Mode 0 and 1 are the two sides, and the tests get the same key by calling once per side with
	 * self and other swapped. A Mode of 2, a length of 256, a temporary slot of 6 or an ID index
	 * of 65 is refused with 0x6c85 before anything is sent.
	 */
	int Dmt_SM2_KeyExchange(byte[] pAgreedKey, int AgreedKeyByteLen, int SelfKeypairIndex, int SelfTempKeypairIndex, int SelfIDIndex, int OtherKeypairIndex, int OtherTempKeypairIndex, int OtherIDIndex, int Mode);
	int Dmt_Import_ID(byte[] idbuf, int idbytelen, int IDIndex);
	/**
	 * idbytelen[0] receives the number of bytes written into idbuf.
	 */
	int Dmt_Export_ID(byte[] idbuf, int[] idbytelen, int IDIndex);
	int Dmt_Import_CertData(byte[] pCertData, int CertDataBytelen, int CertDataIndex);
	int Dmt_Export_CertData(byte[] pCertData, int[] CertDataBytelen, int CertDataIndex);
	int Dmt_SM3_Init();
	int Dmt_SM3_Update(byte[] msgbuf, int msgbytelen);
	int Dmt_SM3_Final(byte[] hashbuf);
	int Dmt_SM3_Hash(byte[] msgbuf, int msgbytelen, byte[] hashbuf);
	int Dmt_SM3_HMAC_Init(byte[] InputKey, int KeyByteLen);
	int Dmt_SM3_HMAC_Update(byte[] msgbuf, int msgbytelen);
	int Dmt_SM3_HMAC_Final(byte[] hmacbuf);
	int Dmt_SM3_Hmac(byte[] InputKey, int KeyByteLen, byte[] msgbuf, int msgbytelen, byte[] hmacbuf);
	int Dmt_Set_SymmetryMKey(int KeyIndex, byte[] Mkey, int KeyType);
	int Dmt_SM1_Init(int KeyIndex, int type, int mode, byte[] icv);
	int Dmt_SM1_Update(int KeyIndex, byte[] inputbuf, int msgbytelen, byte[] outputbuf);
	int Dmt_SM1_Final(int KeyIndex);
	int Dmt_SM1_Crypto(int KeyIndex, int type, int mode, byte[] icv, byte[] inputbuf, int msgbytelen, byte[] outputbuf);
	int Dmt_SM4_Init(int KeyIndex, int type, int mode, byte[] icv);
	int Dmt_SM4_Update(int KeyIndex, byte[] inputbuf, int msgbytelen, byte[] outputbuf);
	int Dmt_SM4_Final(int KeyIndex);
	int Dmt_SM4_Crypto(int KeyIndex, int type, int mode, byte[] icv, byte[] inputbuf, int msgbytelen, byte[] outputbuf);
	int Dmt_Get_PostedRandom(byte[] rndbuf, int rndbytelen);
	int Dmt_Return_Boot(int bootType);
	int Dmt_Soft_Reset();
	int Dmt_Chip_Sleep();
	int Dmt_Get_ChipFirmwareVersion(byte[] ChipFirmwareVersion);
	int Dmt_Get_ChipFirmwareBuild(byte[] ChipFirmwareBuild);
	int Dmt_Com_Test();
	int Dmt_Issue_Config();
	int Dmt_Get_SDK_Version(byte[] SDKVersion);
	int Dmt_Set_IDEA_MKey(int KeyIndex, byte[] Mkey, int MkeyLen, int KeyType);
	int Dmt_AES_Init(int KeyIndex, int type, int mode, byte[] icv);
	int Dmt_AES_Update(int KeyIndex, byte[] inputbuf, int msgbytelen, byte[] outputbuf);
	int Dmt_AES_Final(int KeyIndex);
	int Dmt_AES_Crypto(int KeyIndex, int type, int mode, byte[] icv, byte[] inputbuf, int msgbytelen, byte[] outputbuf);
	int Dmt_Gen_RSAKey(int KeyByteLen, int Index, int Type);
	int Dmt_Import_RSAKey(byte[] KeyData, int KeyByteLen, int type, int Index);
	/**
	 * Types 0, 1 and 2 are modulus, public exponent and private exponent, as RsaTest imports them.
	 * KeyByteLen[0] holds the exported length afterwards.
	 */
	int Dmt_Export_RSAKey(byte[] KeyData, int[] KeyByteLen, int type, int Index);
	int Dmt_RSA_Crypto(byte[] outbuf, byte[] inbuf, int mode, int Index, int NByteLen);
	int Dmt_Tear_Down(int type);
}
