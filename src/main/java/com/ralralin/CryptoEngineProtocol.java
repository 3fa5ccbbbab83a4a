/*
 * Builds request packets for a cryptographic chip and checks its replies, covering serial number,
 * random numbers, SM2, SM3, SM3 HMAC, SM1, SM4, AES, RSA, certificate data and control commands.
 * Every request starts with a 7-byte header written by CMD_PKT: head byte, command code, two
 * argument bytes, a big-endian payload length and an XOR check byte. When there is data, it
 * follows the header and is closed by a big-endian CRC16 from calcrc16. Each Dmt_Command_ method
 * fills a caller-supplied buffer, and the matching Dmt_Response_ method runs the reply through
 * Check_Response_Packet, checks the data length, copies the data into a caller buffer and returns
 * the chip's status or a local 0x8F0x code. The class holds only constants and does no I/O, so the
 * caller sends each packet and must parse the reply with the Response method of the same command,
 * because a reply naming another command is refused.
 */
package com.ralralin;

public class CryptoEngineProtocol {
    /**
     * Length of the fixed header in both directions, and so the offset at which payload data
     * begins in every command and reply buffer.
     */
    protected static final int SPI_PACKET_SIZE = 7;

    /**
     * Byte 0 of every request; a reply must begin with SPI_RESPONSE_HEAD instead, or
     * Check_Response_Packet returns 0x8F01.
     */
    protected static final int SPI_COMMAND_HEAD = 0x3A;
    protected static final int SPI_RESPONSE_HEAD = 0x3B;

    /**
     * Starting value for calcrc16 both when a request's CRC is written and when a reply's CRC is
     * checked.
     */
    protected static final int DMT_CRC16_INIT_VAL = 0x6363;

    /**
     * Fixed data sizes that the serial number and firmware queries demand; a reply carrying any
     * other amount yields 0x8F04.
     */
    protected static final int DMT_SN_SIZE = 32;
    protected static final int DMT_CHIP_FIRMWAREVERSION_SIZE = 4;
    protected static final int DMT_CHIP_FIRMWAREBUILD_SIZE = 6;

    /**
     * An imported key pair is sent as the 32-byte private key and then the 64-byte public key, 96
     * data bytes plus 2 CRC bytes.
     */
    protected static final int DMT_SM2_PRIKEY_SIZE = 32;
    protected static final int DMT_SM2_PUBKEY_SIZE = 64;
    /**
     * The ciphertext must be exactly this much longer than the plaintext: encrypting a 20-byte
     * message must return 116 bytes, and decrypting 116 bytes must return 20.
     */
    protected static final int DMT_SM2_ENCRYPT_MORE_SIZE = 96;
    /**
     * Signature replies must carry exactly 64 data bytes, and Verify requests put the 64-byte
     * signature ahead of the message or digest.
     */
    protected static final int DMT_SM2_SIGN_SIZE = 64;

    protected static final int DMT_ID_SIZE = 64;

    protected static final int DMT_CERTDATA_SIZE = 1000;

    /**
     * Digest and HMAC replies are accepted only with exactly 32 data bytes.
     */
    protected static final int SM3_HASH_SIZE = 32;
    protected static final int SM3_HMAC_SIZE = 32;

    /**
     * SM4 Init, Update and Crypto requests reserve this many bytes for the ICV ahead of any data;
     * the slot is zero-filled in ECB mode and on every Update.
     */
    protected static final int SM4_ICV_SIZE = 16;
    protected static final int SM4_MKEY_SIZE = 16;
    protected static final int SM4_BLOCK_SIZE = 16;

    protected static final int SM1_ICV_SIZE = 16;

    protected static final int SM1_BLOCK_SIZE = 16;

    /**
     * Set_SymmetryMKey always sends a key of this length, so Mkey must hold at least 16 bytes.
     */
    protected static final int SYMMETRY_KEY_SIZE = 16;
    protected static final int SYMMETRY_ICV_SIZE = 16;
    protected static final int SYMMETRY_BLOCK_SIZE = 16;

    protected static final int DMT_ENCRYPT_MODE = 0;
    protected static final int DMT_DECRYPT_MODE = 1;

    /**
     * Only DMT_ECB_MODE is tested in this class: it makes the Init and Crypto commands send a zero
     * ICV instead of copying icv. Any other mode value copies icv and is passed through in header
     * byte 3.
     */
    protected static final int DMT_ECB_MODE = 0;
    protected static final int DMT_CBC_MODE = 1;
    protected static final int DMT_CFB_MODE = 2;
    protected static final int DMT_OFB_MODE = 3;

    /**
     * The flags Set_SymmetryMKey sends for KeyType 0 and 1.
     */
    protected static final int SM1_MKEY_FLAG = 0x5A;
    protected static final int SM4_MKEY_FLAG = 0xA5;

    /*CMD*/
    //Public Cmd
    private static final int SPI_CMD_GET_CHIPSN = 0x01;
    private static final int SPI_CMD_GET_RANDOM = 0x02;
    private static final int SPI_CMD_SWITCH_TO_BOOT = 0x03;
    private static final int SPI_CMD_SYSTEM_SOFT_RESET = 0x04;
    private static final int SPI_CMD_GET_CHIP_FIRMWARE_VERSION = 0x05;


    //SM2 Cmd
    private static final int SPI_CMD_SM2_GEN_KEYPAIR = 0x06;
    private static final int SPI_CMD_SM2_DELETE_KEYPAIR = 0x07;
    private static final int SPI_CMD_SM2_IMPORT_PUBKEY = 0x08;
    private static final int SPI_CMD_SM2_EXPORT_PUBKEY = 0x09;
    private static final int SPI_CMD_SM2_ENCRYPT = 0x0A;
    private static final int SPI_CMD_SM2_DECRYPT = 0x0B;
    private static final int SPI_CMD_SM2_SIGN = 0x0C;
    private static final int SPI_CMD_SM2_VERIFY = 0x0D;


    private static final int SPI_CMD_SM2_IMPORT_ID = 0x0E;
    private static final int SPI_CMD_SM2_EXPORT_ID = 0x0F;
    //SM3 Cmd
    private static final int SPI_CMD_SM3_INIT = 0x10;
    private static final int SPI_CMD_SM3_UPDATE = 0x11;
    private static final int SPI_CMD_SM3_FINAL = 0x12;
    private static final int SPI_CMD_SM3_SINGLE_BLOCK = 0x13;

    //SM4 SM1 Cmd
    private static final int SPI_CMD_SET_SYMMETRY_MKEY = 0x14;

    private static final int SPI_CMD_SM4_INIT = 0x15;
    private static final int SPI_CMD_SM4_UPDATE = 0x16;
    private static final int SPI_CMD_SM4_FINAL = 0x17;
    private static final int SPI_CMD_SM4_CRYPTO = 0x18;

    private static final int SPI_CMD_SM1_INIT = 0x19;
    private static final int SPI_CMD_SM1_UPDATE = 0x1A;
    private static final int SPI_CMD_SM1_FINAL = 0x1B;
    private static final int SPI_CMD_SM1_CRYPTO = 0x1C;

    //Others Cmd
    private static final int SPI_CMD_GET_POSTPROCESS_RANDOM = 0x1D;

    //SM3 HMAC Cmd
    private static final int SPI_CMD_SM3_HMAC_INIT = 0x1E;
    private static final int SPI_CMD_SM3_HMAC_UPDATE = 0x1F;
    private static final int SPI_CMD_SM3_HMAC_FINAL = 0x20;
    private static final int SPI_CMD_SM3_HMAC_SINGLE_BLOCK = 0x21;

    private static final int SPI_CMD_GET_CHIP_FIRMWARE_BUILD = 0x22;

    private static final int SPI_CMD_SM2_SIGN_DIGEST = 0x23;
    private static final int SPI_CMD_SM2_VERIFY_DIGEST = 0x24;
    private static final int SPI_CMD_SM2_KEYEXCHANGE = 0x25;

    private static final int SPI_CMD_SM2_IMPORT_KEYPAIR = 0x26;
    private static final int SPI_CMD_CHIP_SLEEP = 0x27;
    private static final int SPI_CMD_IMPORT_CERTDATA = 0x28;
    private static final int SPI_CMD_EXPORT_CERTDATA = 0x29;

    private static final int SPI_CMD_RSA_GENKEY = 0x30;
    private static final int SPI_CMD_IMPORT_RSAKEY = 0x31;
    private static final int SPI_CMD_EXPORT_RSAKEY = 0x32;
    private static final int SPI_CMD_RSA_CRYPTO = 0x33;

    private static final int SPI_CMD_SET_IDEA_MKEY = 0x34;
    private static final int SPI_CMD_AES_INIT = 0x35;
    private static final int SPI_CMD_AES_UPDATE = 0x36;
    private static final int SPI_CMD_AES_FINAL = 0x37;
    private static final int SPI_CMD_AES_CRYPTO = 0x38;

    /**
     * Set_IDEA_MKey sends this value in byte 2 for KeyType 0 and sends 0 for every other KeyType.
     */
    protected static final int AES_MKEY_FLAG = 0x5a;

    protected static final int AES_ICV_SIZE = 16;

    protected static final int AES_MKEY_MAX_SIZE = 32;

    protected static final int AES_BLOCK_SIZE = 16;

    protected static final int MAX_RSA_KEY_INDEX = 2;

    protected static final int RSA_N_MAX_SIZE = 512;
    protected static final int RSA_P_MAX_SIZE = 256;

    /**
     * These codes lie outside the 0x01..0x38 range but travel in header byte 1 and must be echoed
     * in replies like all the others.
     */
    private static final int SPI_CMD_ISSUE_CONFIG=0xFD;
    private static final int SPI_CMD_COM_TEST=0xFF;

    private static final int PRI_CMD_TEAR_DOWN=0xFA;


    /**
     * XORs the first size bytes together. CMD_PKT and Check_Response_Packet apply it to header
     * bytes 0..5, so a correct byte 6 makes the XOR of all seven header bytes zero.
     */
    private static byte Calc_XOR(byte[] buf, int size) {
        byte tmp = 0;
        int i = 0;
        for (; i < size; i++) {
            tmp ^= buf[i];
        }

        return tmp;
    }

    /**
     * Folds one byte into a running 16-bit CRC. The byte is XORed into the low byte of the running
     * value, mixed with itself shifted left by 4, and spread over the running value shifted right
     * by 8. Because tmp is cut to 8 bits before the final shifts, a 16-bit input gives a result
     * within 0..0xFFFF, so callers need no extra mask.
     */
    private int UpdateCrc(byte ch, int lpwCrc)
    {
        int tmp = 0;
        // The mask turns the signed byte into 0..255, so a data byte of 0x80 contributes 0x80
        // rather than a sign-extended negative value.
        tmp = ch & 0xFF;
        tmp ^= (lpwCrc & 0xFF);
        tmp &= 0xFF;
        tmp ^= tmp << 4;
        // The second mask drops the bits shifted above bit 7, keeping tmp a single byte for the
        // final mix.
        tmp &= 0xFF;
        lpwCrc = ((lpwCrc >> 8) ^ (tmp << 8)
                ^ (tmp << 3) ^ (tmp >> 4));
        return lpwCrc;
    }

    /**
     * Runs UpdateCrc over len bytes starting at SPI_PACKET_SIZE, never at index 0, so the header
     * is outside the CRC and the data must sit directly after it. With len 0 it returns init_value
     * unchanged. Every builder writes the result high byte first at offset SPI_PACKET_SIZE + len.
     */
    private int calcrc16(int init_value, byte[] data,int len) {
        int i = 0, crc = init_value;
        byte ch = 0;
        for (; i < len; i++) {
            ch = data[SPI_PACKET_SIZE + i];
            crc = UpdateCrc(ch, crc);
        }
        return crc;
    }

    /**
     * Writes the 7-byte header into cmdbuf: byte 0 head, 1 cmd, 2 arg1, 3 arg2, 4..5 payload_len
     * high byte first, and 6 the XOR check. Each argument keeps only its low 8 bits and
     * payload_len its low 16 bits. payload_len counts data plus the 2 CRC bytes: a 64-byte key
     * gives 66, sent as 0x00 0x42. Header-only commands pass 0 and leave every byte after byte 6
     * alone.
     */
    private void CMD_PKT(byte[] cmdbuf,int cmd, int arg1,int arg2, int payload_len) {
        cmdbuf[0] = (byte)(SPI_COMMAND_HEAD & 0xff);
        cmdbuf[1] = (byte) (cmd & 0xff);
        cmdbuf[2] = (byte) (arg1 & 0xff);
        cmdbuf[3] = (byte) (arg2 & 0xff);
        cmdbuf[4] = (byte) ((payload_len >> 8 )& 0xff);
        cmdbuf[5] = (byte) (payload_len & 0xff);
        // The XOR is taken last, after bytes 0..5 are final; writing any header byte after this
        // line would leave byte 6 stale.
        cmdbuf[6] = Calc_XOR(cmdbuf, SPI_PACKET_SIZE - 1);
    }

    /**
     * Returns 0 only when the chip reports 0 in bytes 2..3 and every local check passes. A failed
     * local check returns its own code: 0x8F01 for a wrong head byte, 0x8F02 for a reply to
     * another command, 0x8F05 for a header XOR mismatch, 0x8F04 for a payload length that runs
     * past rspbuf or is negative, 0x8F06 for a payload CRC mismatch. The checks run in that order
     * and the first failure wins. Callers that pass payload_len 0 skip the payload CRC check.
     */
    private int Check_Response_Packet(byte[] rspbuf,int cmd, int payload_len) {
        int status = ((rspbuf[2] & 0xff) << 8) | (rspbuf[3] & 0xff);
        if (rspbuf[0] == SPI_RESPONSE_HEAD) {
            if (rspbuf[1] == (byte) (cmd & 0xff)) {
                // Byte 6 must equal the XOR of reply bytes 0..5, the same rule CMD_PKT uses for
                // requests.
                if (rspbuf[6] == Calc_XOR(rspbuf, SPI_PACKET_SIZE - 1)) {
                    // A payload of 2 bytes or fewer carries no data, so the CRC is read only when
                    // data is present, and a length that leaves rspbuf is refused.
                    if (payload_len < 0 || SPI_PACKET_SIZE + payload_len > rspbuf.length) {
                        status = 0x8F04;//"ArgumentSizeError";
                    } else if (payload_len > 2) {
                        int RspDataLen = payload_len - 2;
                        // The two CRC bytes follow the data high byte first. For payload_len 34,
                        // the data occupies rspbuf[7..38], and the CRC is rspbuf[39] << 8 |
                        // rspbuf[40], compared against calcrc16 over those 32 bytes.
                        int payload_crc = ((rspbuf[SPI_PACKET_SIZE + RspDataLen] << 8) & 0xff00) | (rspbuf[SPI_PACKET_SIZE + RspDataLen + 1] & 0xff);
                        if (payload_crc != calcrc16(DMT_CRC16_INIT_VAL,rspbuf, RspDataLen))
                            status = 0x8F06;//"PayloadCrcError";
                    }
                } else {
                    status = 0x8F05;//"XorError";
                }
            } else {
                status = 0x8F02;//"CMDError";
            }
        } else {
            status = 0x8F01;//"RspError";
        }
        return status;
    }

    /**
     * Header-only request with both argument bytes 0.
     */
    void Dmt_Command_Get_SN(byte[] cmdbuf)  {
        CMD_PKT(cmdbuf,SPI_CMD_GET_CHIPSN, 0x00, 0x00, 0);
    }

    /**
     * Reads the payload length from bytes 4..5, checks the packet, and accepts only 32 data bytes
     * (payload_len 34), copied from offset 7 into snbuf. Byte 4 is used as a signed value, so a
     * high byte of 0x80 or more makes payload_len negative, and Check_Response_Packet returns
     * 0x8F04; every Response method below reads the length the same way.
     */
    int Dmt_Response_Get_SN(byte[] rspbuf,byte[] snbuf)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_GET_CHIPSN, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == DMT_SN_SIZE) {
                System.arraycopy(rspbuf,SPI_PACKET_SIZE, snbuf,0, DMT_SN_SIZE);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }
        return status;
    }

    /**
     * The requested count travels in the argument bytes, high byte in byte 2 and low byte in byte
     * 3, with no payload: 300 bytes gives 0x01 and 0x2C.
     */
    void Dmt_Command_Get_Random(byte[] cmdbuf,int rndsize) {
        CMD_PKT(cmdbuf,SPI_CMD_GET_RANDOM, (rndsize >> 8) & 0xff, rndsize & 0xff, 0);
    }

    /**
     * Copies payload_len - 2 bytes, however many the chip returned, without comparing them to the
     * count requested, so rndbuf must be large enough for the whole reply.
     */
    int Dmt_Response_Get_Random(byte[] rspbuf,  byte[] rndbuf)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_GET_RANDOM, payload_len);

        if (status == 0) {
            System.arraycopy(rspbuf,SPI_PACKET_SIZE, rndbuf, 0,payload_len - 2);
        }
        return status;
    }

    /**
     * The key slot goes in byte 2. Index is a signed byte, but CMD_PKT keeps its low 8 bits, so
     * slot 0x80 still goes out as 0x80.
     */
    void Dmt_Command_SM2_GenKeyPair(byte[] cmdbuf,  byte Index)  {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_GEN_KEYPAIR, Index, 0, 0);

    }

    /**
     * Passes payload_len 0, so only the header and the chip's status decide the result, and any
     * data in the reply is ignored.
     */
    int Dmt_Response_SM2_GenKeyPair(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_GEN_KEYPAIR, 0);
        return status;
    }

    /**
     * Header-only request carrying the key slot in byte 2; the reply is checked for status only.
     */
    void Dmt_Command_SM2_DeleteKeyPair(byte[] cmdbuf,byte Index) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_DELETE_KEYPAIR, Index, 0, 0);
    }

    int Dmt_Response_SM2_DeleteKeyPair(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_DELETE_KEYPAIR, 0);
        return status;
    }

    /**
     * Sends the 32-byte private key and then the 64-byte public key, with one CRC over all 96
     * bytes, so cmdbuf needs at least 105 bytes. Byte 3 carries the fixed value 0x5A, and
     * Prikeybuf and Pubkeybuf must hold at least 32 and 64 bytes.
     */
    void Dmt_Command_Import_SM2KeyPair(byte[] cmdbuf,byte[] Prikeybuf,byte[] Pubkeybuf, byte Index)  {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_IMPORT_KEYPAIR, Index, 0x5A, DMT_SM2_PRIKEY_SIZE + DMT_SM2_PUBKEY_SIZE + 2);
        System.arraycopy(Prikeybuf,0, cmdbuf,SPI_PACKET_SIZE, DMT_SM2_PRIKEY_SIZE);
        System.arraycopy(Pubkeybuf,0, cmdbuf,SPI_PACKET_SIZE + DMT_SM2_PRIKEY_SIZE, DMT_SM2_PUBKEY_SIZE);
        // The CRC is computed after both copies so that it covers the whole data; it lands at
        // offsets 103 and 104.
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, DMT_SM2_PRIKEY_SIZE + DMT_SM2_PUBKEY_SIZE);
        cmdbuf[SPI_PACKET_SIZE + DMT_SM2_PRIKEY_SIZE + DMT_SM2_PUBKEY_SIZE] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + DMT_SM2_PRIKEY_SIZE + DMT_SM2_PUBKEY_SIZE + 1] = (byte) (crc & 0xff);

    }

    int Dmt_Response_Import_SM2KeyPair(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_IMPORT_KEYPAIR, 0);
        return status;
    }

    /**
     * Sends 64 key bytes plus the CRC, payload_len 66, so cmdbuf needs 73 bytes; the target slot
     * is in byte 2.
     */
    void Dmt_Command_Import_SM2PubKey(byte[] cmdbuf,byte[] Pubkeybuf, byte Index) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_IMPORT_PUBKEY, Index, 0, DMT_SM2_PUBKEY_SIZE + 2);
        System.arraycopy(Pubkeybuf,0, cmdbuf,SPI_PACKET_SIZE, DMT_SM2_PUBKEY_SIZE);
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, DMT_SM2_PUBKEY_SIZE);
        cmdbuf[SPI_PACKET_SIZE + DMT_SM2_PUBKEY_SIZE] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + DMT_SM2_PUBKEY_SIZE + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_Import_SM2PubKey(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_IMPORT_PUBKEY, 0);
        return status;
    }

    void Dmt_Command_Export_SM2PubKey(byte[] cmdbuf,byte Index) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_EXPORT_PUBKEY, Index, 0, 0);
    }

    /**
     * Accepts only a 64-byte key (payload_len 66); any other length returns 0x8F04, with Pubkeybuf
     * untouched.
     */
    int Dmt_Response_Export_SM2PubKey(byte[] rspbuf, byte[] Pubkeybuf)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_EXPORT_PUBKEY, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == DMT_SM2_PUBKEY_SIZE) {
                System.arraycopy(rspbuf, SPI_PACKET_SIZE, Pubkeybuf,0, DMT_SM2_PUBKEY_SIZE);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * The payload is msgbytelen bytes of plaintext followed by their CRC, so cmdbuf needs 7 +
     * msgbytelen + 2 bytes, and msg must hold msgbytelen bytes.
     */
    void Dmt_Command_SM2_Encrypt(byte[] cmdbuf,byte[] msg, int msgbytelen, byte Index) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_ENCRYPT, Index, 0, msgbytelen + 2);
        System.arraycopy(msg,0,cmdbuf, SPI_PACKET_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen + 1] = (byte) (crc & 0xff);
    }

    /**
     * msgbytelen must be the plaintext length sent with the command. The reply is accepted only
     * when it is exactly 96 bytes longer, and cipher must hold that many bytes.
     */
    int Dmt_Response_SM2_Encrypt(byte[] rspbuf,byte[] cipher, int msgbytelen)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_ENCRYPT, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == msgbytelen + DMT_SM2_ENCRYPT_MORE_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,cipher,0, payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }

        }
        return status;
    }




    /**
     * Same layout as Dmt_Command_SM2_Encrypt, with the ciphertext as data and the key slot in byte
     * 2.
     */
    void Dmt_Command_SM2_Decrypt(byte[] cmdbuf,byte[] cipher, int cipherbytelen, byte Index) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_DECRYPT, Index, 0, cipherbytelen + 2);
        System.arraycopy(cipher,0,cmdbuf, SPI_PACKET_SIZE,cipherbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,cipherbytelen);
        cmdbuf[SPI_PACKET_SIZE + cipherbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + cipherbytelen + 1] = (byte) (crc & 0xff);
    }

    /**
     * Expects exactly cipherbytelen - 96 data bytes, so a 116-byte ciphertext must yield 20 bytes
     * in msg.
     */
    int Dmt_Response_SM2_Decrypt(byte[] rspbuf,byte[] msg, int cipherbytelen)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_DECRYPT, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == cipherbytelen - DMT_SM2_ENCRYPT_MORE_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,msg,0, payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }

        }
        return status;
    }

    /**
     * Index goes in byte 2 and IDIndex in byte 3; only the message itself is payload.
     */
    void Dmt_Command_SM2_Sign(byte[] cmdbuf,byte[] msg, int msgbytelen, byte Index, byte IDIndex) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_SIGN, Index, IDIndex, msgbytelen + 2);
        System.arraycopy(msg,0,cmdbuf, SPI_PACKET_SIZE,msgbytelen);

        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen + 1] = (byte) (crc & 0xff);
    }

    /**
     * Accepts only a 64-byte signature (payload_len 66).
     */
    int Dmt_Response_SM2_Sign(byte[] rspbuf,byte[] signbuf)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_SIGN, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == DMT_SM2_SIGN_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,signbuf,0, payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * The payload is the 64-byte signature followed by the message, with one CRC over both. For a
     * 20-byte message, payload_len is 86 and cmdbuf needs 93 bytes.
     */
    void Dmt_Command_SM2_Verify(byte[] cmdbuf,byte[] signbuf,byte[] msg, int msgbytelen, byte Index,byte IDIndex){
        CMD_PKT(cmdbuf,SPI_CMD_SM2_VERIFY, Index, IDIndex,
                DMT_SM2_SIGN_SIZE + msgbytelen + 2);
        System.arraycopy(signbuf,0,cmdbuf, SPI_PACKET_SIZE,DMT_SM2_SIGN_SIZE);
        System.arraycopy(msg,0,cmdbuf, SPI_PACKET_SIZE+DMT_SM2_SIGN_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,DMT_SM2_SIGN_SIZE + msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + DMT_SM2_SIGN_SIZE + msgbytelen] =(byte)((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + DMT_SM2_SIGN_SIZE + msgbytelen + 1] = (byte)(crc & 0xff);
    }

    /**
     * The result is carried by the status bytes alone; 0 means the chip reported 0 and every local
     * header check passed.
     */
    int Dmt_Response_SM2_Verify(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_VERIFY, 0);
        return status;
    }

    /**
     * Sends a fixed 32-byte digest, payload_len 34. Unlike Dmt_Command_SM2_Sign, no ID index is
     * sent, so byte 3 is 0.
     */
    void Dmt_Command_SM2_Sign_Digest(byte[] cmdbuf,byte[] digest, byte Index) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_SIGN_DIGEST, Index, 0, 0 + 32 + 2);
        System.arraycopy(digest,0,cmdbuf, SPI_PACKET_SIZE,32);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,32);
        cmdbuf[SPI_PACKET_SIZE + 32] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + 32 + 1] =  (byte) (crc & 0xff);
    }

    /**
     * Same acceptance rule as Dmt_Response_SM2_Sign, checked against the digest-signing command
     * code.
     */
    int Dmt_Response_SM2_Sign_Digest(byte[] rspbuf,byte[] signbuf)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_SIGN_DIGEST, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == DMT_SM2_SIGN_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,signbuf,0, payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * The signature (64 bytes) comes first and then the 32-byte digest, giving payload_len 98,
     * with the CRC at offsets 103 and 104.
     */
    void Dmt_Command_SM2_Verify_Digest(byte[] cmdbuf,byte[] signbuf,byte[] digest, byte Index){
        CMD_PKT(cmdbuf,SPI_CMD_SM2_VERIFY_DIGEST, Index, 0, DMT_SM2_SIGN_SIZE + 32 + 2);
        System.arraycopy(signbuf,0,cmdbuf, SPI_PACKET_SIZE,DMT_SM2_SIGN_SIZE);
        System.arraycopy(digest,0,cmdbuf, SPI_PACKET_SIZE+DMT_SM2_SIGN_SIZE,32);

        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,DMT_SM2_SIGN_SIZE + 32);
        cmdbuf[SPI_PACKET_SIZE + DMT_SM2_SIGN_SIZE + 32] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + DMT_SM2_SIGN_SIZE + 32 + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_SM2_Verify_Digest(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_VERIFY_DIGEST, 0);
        return status;
    }

    /**
     * All parameters travel in an 8-byte payload rather than in the header, whose argument bytes
     * stay 0. payload_len is 10, so cmdbuf needs 17 bytes. Positions are fixed: AgreedKeyByteLen,
     * the three Self indexes, the three Other indexes, then Mode.
     */
    void Dmt_Command_SM2_KeyExchange(byte[] cmdbuf,
                                     byte AgreedKeyByteLen,
                                     byte SelfKeypairIndex,
                                     byte SelfTempKeypairIndex,
                                     byte SelfIDIndex,

                                     byte OtherKeypairIndex,
                                     byte OtherTempKeypairIndex,
                                     byte OtherIDIndex,
                                     byte Mode) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_KEYEXCHANGE, 0, 0, 8 + 2);
        cmdbuf[SPI_PACKET_SIZE + 0] = AgreedKeyByteLen;

        cmdbuf[SPI_PACKET_SIZE + 1] = SelfKeypairIndex;
        cmdbuf[SPI_PACKET_SIZE + 2] = SelfTempKeypairIndex;
        cmdbuf[SPI_PACKET_SIZE + 3] = SelfIDIndex;

        cmdbuf[SPI_PACKET_SIZE + 4] = OtherKeypairIndex;
        cmdbuf[SPI_PACKET_SIZE + 5] = OtherTempKeypairIndex;
        cmdbuf[SPI_PACKET_SIZE + 6] = OtherIDIndex;
        cmdbuf[SPI_PACKET_SIZE + 7] = Mode;
        // The CRC covers all eight parameter bytes and is written at offsets 15 and 16.
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,8);
        cmdbuf[SPI_PACKET_SIZE + 8] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + 8 + 1] = (byte) (crc & 0xff);
    }

    /**
     * AgreedKeyByteLen is masked to 0..255 before comparing, so a requested length of 200, held as
     * the byte -56, still matches 200 returned bytes.
     */
    int Dmt_Response_SM2_KeyExchange(byte[] rspbuf,byte[] pAgreedKey,  byte AgreedKeyByteLen){
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_KEYEXCHANGE, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == (AgreedKeyByteLen & 0xff)) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,pAgreedKey,0, payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * The ID bytes and their CRC form the payload, with the ID slot in byte 2; idbuf must hold
     * idbytelen bytes.
     */
    void Dmt_Command_Import_ID(byte[] cmdbuf,byte[] idbuf, int idbytelen, byte Index) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_IMPORT_ID, Index, 0, idbytelen + 2);
        System.arraycopy(idbuf,0,cmdbuf, SPI_PACKET_SIZE,idbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,idbytelen);
        cmdbuf[SPI_PACKET_SIZE + idbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + idbytelen + 1] = (byte) (crc & 0xff);

    }

    int Dmt_Response_Import_ID(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_IMPORT_ID, 0);
        return status;
    }

    /**
     * Header-only request carrying the ID slot in byte 2.
     */
    void Dmt_Command_Export_ID(byte[] cmdbuf,byte Index) {
        CMD_PKT(cmdbuf,SPI_CMD_SM2_EXPORT_ID, Index, 0, 0);
    }

    /**
     * A valid reply always carries 256 data bytes, whatever the real ID length; idbytelen is an
     * output holder, and its element 0 is set only on success.
     */
    int Dmt_Response_Export_ID(byte[] rspbuf,byte[] idbuf,  int[] idbytelen)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM2_EXPORT_ID, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == 256) {
                // The last two of the 256 data bytes hold the real ID length, high byte first:
                // with payload_len 258, they are rspbuf[261] and rspbuf[262].
                int RecvIdlen = ((rspbuf[SPI_PACKET_SIZE + payload_len - 4] & 0xff) << 8) | (rspbuf[SPI_PACKET_SIZE + payload_len - 4 + 1] & 0xff);
                // Capping at 254 keeps the copy inside the data area, ahead of the length field,
                // so idbuf must hold up to 254 bytes.
                if (RecvIdlen > 254) {
                    RecvIdlen = 254;
                }
                System.arraycopy(rspbuf, SPI_PACKET_SIZE, idbuf,0, RecvIdlen);
                idbytelen[0] = RecvIdlen;
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * Same layout as the other data commands: CertDataBytelen bytes and their CRC, with the slot
     * in byte 2.
     */
    void Dmt_Command_Import_CertData(byte[] cmdbuf,byte[] pCertData, int CertDataBytelen, byte CertDataIndex) {
        CMD_PKT(cmdbuf,SPI_CMD_IMPORT_CERTDATA, CertDataIndex, 0, CertDataBytelen + 2);
        System.arraycopy(pCertData,0,cmdbuf, SPI_PACKET_SIZE,CertDataBytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,CertDataBytelen);
        cmdbuf[SPI_PACKET_SIZE + CertDataBytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + CertDataBytelen + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_Import_CertData(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_IMPORT_CERTDATA, 0);
        return status;
    }

    /**
     * Header-only request carrying the certificate slot in byte 2.
     */
    void Dmt_Command_Export_CertData(byte[] cmdbuf,byte CertDataIndex) {
        CMD_PKT(cmdbuf,SPI_CMD_EXPORT_CERTDATA, CertDataIndex, 0, 0);
    }

    /**
     * A valid reply carries 1024 data bytes, whose last two give the certificate length, read from
     * rspbuf[1029] and rspbuf[1030]. That many bytes are copied into pCertData, and the length is
     * stored in CertDataBytelen[0].
     */
    int Dmt_Response_Export_CertData(byte[] rspbuf,byte[] pCertData,  int[] CertDataBytelen)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_EXPORT_CERTDATA, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == 1024) {
                int RecvCertDatalen = (rspbuf[SPI_PACKET_SIZE + payload_len - 4] << 8) | (rspbuf[SPI_PACKET_SIZE + payload_len - 4 + 1] & 0xff);
                System.arraycopy(rspbuf, SPI_PACKET_SIZE, pCertData,0, RecvCertDatalen);
                CertDataBytelen[0] = RecvCertDatalen;
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * Header-only request; the reply is checked for status only.
     */
    void Dmt_Command_SM3_Init(byte[] cmdbuf) {
        CMD_PKT(cmdbuf,SPI_CMD_SM3_INIT, 0, 0, 0);
    }

    int Dmt_Response_SM3_Init(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM3_INIT, 0);
        return status;
    }

    /**
     * Each call sends one chunk of the message as payload. No hash state is held here, so the
     * chunks are tied together only by the order in which the caller sends them between Init and
     * Final.
     */
    void Dmt_Command_SM3_Update(byte[] cmdbuf,byte[] msgbuf, int msgbytelen) {
        CMD_PKT(cmdbuf,SPI_CMD_SM3_UPDATE, 0, 0, msgbytelen + 2);
        System.arraycopy(msgbuf,0,cmdbuf, SPI_PACKET_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_SM3_Update(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM3_UPDATE, 0);
        return status;
    }

    void Dmt_Command_SM3_Final(byte[] cmdbuf) {
        CMD_PKT(cmdbuf,SPI_CMD_SM3_FINAL, 0, 0, 0);
    }

    /**
     * Accepts only a 32-byte digest (payload_len 34).
     */
    int Dmt_Response_SM3_Final(byte[] rspbuf,byte[] hashbuf)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM3_FINAL, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == SM3_HASH_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,hashbuf,0, SM3_HASH_SIZE);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * One-shot hash of msgbytelen bytes under its own command code; its reply must be parsed with
     * Dmt_Response_SM3_Hash, which checks that code.
     */
    void Dmt_Command_SM3_Hash(byte[] cmdbuf,byte[] msgbuf, int msgbytelen) {
        CMD_PKT(cmdbuf,SPI_CMD_SM3_SINGLE_BLOCK, 0, 0, msgbytelen + 2);
        System.arraycopy(msgbuf,0,cmdbuf, SPI_PACKET_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_SM3_Hash(byte[] rspbuf, byte[]  hashbuf) {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM3_SINGLE_BLOCK, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == SM3_HASH_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,hashbuf,0, SM3_HASH_SIZE);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * The key is the whole payload, and its length reaches the chip only through payload_len.
     */
    void Dmt_Command_SM3_HMAC_Init(byte[] cmdbuf,byte[] InputKey, int KeyByteLen) {
        CMD_PKT(cmdbuf,SPI_CMD_SM3_HMAC_INIT, 0, 0, KeyByteLen + 2);
        System.arraycopy(InputKey,0,cmdbuf, SPI_PACKET_SIZE,KeyByteLen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,KeyByteLen);
        cmdbuf[SPI_PACKET_SIZE + KeyByteLen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + KeyByteLen + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_SM3_HMAC_Init(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM3_HMAC_INIT, 0);
        return status;
    }

    /**
     * Same layout as Dmt_Command_SM3_Update, under the HMAC update code.
     */
    void Dmt_Command_SM3_HMAC_Update(byte[] cmdbuf,byte[] msgbuf, int msgbytelen) {
        CMD_PKT(cmdbuf,SPI_CMD_SM3_HMAC_UPDATE, 0, 0, msgbytelen + 2);
        System.arraycopy(msgbuf,0,cmdbuf, SPI_PACKET_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + msgbytelen + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_SM3_HMAC_Update(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM3_HMAC_UPDATE, 0);
        return status;
    }

    void Dmt_Command_SM3_HMAC_Final(byte[] cmdbuf) {
        CMD_PKT(cmdbuf,SPI_CMD_SM3_HMAC_FINAL, 0, 0, 0);
    }

    /**
     * Accepts only a 32-byte HMAC (payload_len 34).
     */
    int Dmt_Response_SM3_HMAC_Final(byte[] rspbuf,byte[] hmacbuf)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM3_HMAC_FINAL, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == SM3_HMAC_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,hmacbuf,0, SM3_HMAC_SIZE);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * A 16-byte key and a 10-byte message give payload_len 2 + 16 + 2 + 10 + 2 = 32 and a CRC over
     * the first 30 payload bytes, so cmdbuf needs 39 bytes.
     */
    void Dmt_Command_SM3_Hmac(byte[] cmdbuf,byte[] InputKey, int KeyByteLen,byte[] msgbuf, int msgbytelen) {
        CMD_PKT(cmdbuf,SPI_CMD_SM3_HMAC_SINGLE_BLOCK, 0, 0, 2 + KeyByteLen + 2 + msgbytelen + 2);

        // payload: key length, key, message length, message
        cmdbuf[SPI_PACKET_SIZE + 0] = (byte) ((KeyByteLen >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + 1] = (byte) (KeyByteLen & 0xff);

        System.arraycopy(InputKey,0,cmdbuf, SPI_PACKET_SIZE+2,KeyByteLen);

        cmdbuf[SPI_PACKET_SIZE + 2 + KeyByteLen] = (byte) ((msgbytelen >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + 2 + KeyByteLen + 1] = (byte) (msgbytelen & 0xff);

        System.arraycopy(msgbuf,0,cmdbuf, SPI_PACKET_SIZE + 2 + KeyByteLen + 2,msgbytelen);

        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,2 + KeyByteLen + 2 + msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + 2 + KeyByteLen + 2 + msgbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + 2 + KeyByteLen + 2 + msgbytelen + 1] = (byte)(crc & 0xff);
    }

    int Dmt_Response_SM3_Hmac(byte[] rspbuf, byte[] hmacbuf)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM3_HMAC_SINGLE_BLOCK, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == SM3_HMAC_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,hmacbuf,0, SM3_HMAC_SIZE);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    void Dmt_Command_Set_SymmetryMKey(byte[] cmdbuf,byte KeyIndex, byte[] Mkey, byte KeyType) {
        byte flag = 0;
        // KeyType 0 sends SM1_MKEY_FLAG and KeyType 1 sends SM4_MKEY_FLAG. Any other KeyType
        // sends 0.
        if (KeyType == 0) {
            flag = (byte) SM1_MKEY_FLAG;
        }else if (KeyType == 1) {
            flag = (byte) SM4_MKEY_FLAG;
        }
        // flag goes in byte 2 and the key slot in byte 3, the reverse of the commands that put an
        // index in byte 2. The 16-byte key follows with its CRC, payload_len 18.
        CMD_PKT(cmdbuf,SPI_CMD_SET_SYMMETRY_MKEY, flag, KeyIndex, SYMMETRY_KEY_SIZE + 2);
        System.arraycopy(Mkey,0,cmdbuf, SPI_PACKET_SIZE,SYMMETRY_KEY_SIZE);
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, SYMMETRY_KEY_SIZE);
        cmdbuf[SPI_PACKET_SIZE + SYMMETRY_KEY_SIZE] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + SYMMETRY_KEY_SIZE + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_Set_SymmetryMKey(byte[] rspbuf)  {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SET_SYMMETRY_MKEY, 0);
        return status;
    }

    /**
     * Byte 2 packs KeyIndex into its high nibble and type into its low nibble, so KeyIndex 3 with
     * type 1 gives 0x31, and values above 15 lose their upper bits. Byte 3 carries mode, and the
     * payload is a 16-byte ICV plus its CRC.
     */
    void Dmt_Command_SM4_Init(byte[] cmdbuf,byte KeyIndex, byte type, byte mode, byte[] icv) {
        CMD_PKT(cmdbuf,SPI_CMD_SM4_INIT, ((KeyIndex & 0xF) << 4) | (type & 0xF), mode, SM4_ICV_SIZE + 2);
        // In ECB mode icv is not read, so it may be null, and 16 zero bytes are sent in its place.
        if (mode == DMT_ECB_MODE) {
            int i = 0;
            for (; i < SM4_ICV_SIZE; i++) {
                cmdbuf[i + SPI_PACKET_SIZE] = 0x00;
            }
        }else {
            System.arraycopy(icv,0,cmdbuf, SPI_PACKET_SIZE,SM4_ICV_SIZE);
        }
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, SM4_ICV_SIZE);
        cmdbuf[SPI_PACKET_SIZE + SM4_ICV_SIZE] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + SM4_ICV_SIZE + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_SM4_Init(byte[] rspbuf){
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM4_INIT, 0);
        return status;
    }

    /**
     * Unlike Init, byte 2 holds the raw KeyIndex rather than a packed nibble, and the ICV slot is
     * always zero-filled ahead of the data; payload_len is 16 + msgbytelen + 2.
     */
    void Dmt_Command_SM4_Update(byte[] cmdbuf,byte KeyIndex, byte[] inputbuf,int msgbytelen) {
        CMD_PKT(cmdbuf,SPI_CMD_SM4_UPDATE, KeyIndex, 0, SM4_ICV_SIZE + msgbytelen + 2);
        int i = 0;
        for (; i < SM4_ICV_SIZE; i++) {
            cmdbuf[i + SPI_PACKET_SIZE] = 0x00;
        }
        System.arraycopy(inputbuf,0,cmdbuf, SPI_PACKET_SIZE + SM4_ICV_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, SM4_ICV_SIZE + msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + SM4_ICV_SIZE + msgbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + SM4_ICV_SIZE + msgbytelen + 1] =  (byte)(crc & 0xff);
    }

    /**
     * The output must be as long as the input: exactly msgbytelen data bytes, that is, payload_len
     * msgbytelen + 2.
     */
    int Dmt_Response_SM4_Update(byte[] rspbuf, byte[] outputbuf, int msgbytelen) {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM4_UPDATE, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == msgbytelen) {
                System.arraycopy(rspbuf,SPI_PACKET_SIZE,outputbuf,0,payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * Header-only request carrying the raw KeyIndex in byte 2.
     */
    void Dmt_Command_SM4_Final(byte[] cmdbuf,byte KeyIndex) {
        CMD_PKT(cmdbuf,SPI_CMD_SM4_FINAL, KeyIndex, 0, 0);
    }

    int Dmt_Response_SM4_Final(byte[] rspbuf){
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM4_FINAL, 0);
        return status;
    }

    /**
     * One-shot form with the same packed byte 2 and ICV rule as Dmt_Command_SM4_Init, followed by
     * the data. For 32 data bytes, payload_len is 50 and the CRC covers 48 bytes.
     */
    void Dmt_Command_SM4_Crypto(byte[] cmdbuf, byte KeyIndex, byte type,byte mode, byte[] icv,byte[] inputbuf, int msgbytelen) {
        CMD_PKT(cmdbuf,SPI_CMD_SM4_CRYPTO, ((KeyIndex & 0xF) << 4) | (type & 0xF), mode,
        SM4_ICV_SIZE + msgbytelen + 2);
        if (mode == DMT_ECB_MODE) {
            int i = 0;
            for (; i < SM4_ICV_SIZE; i++) {
                cmdbuf[i + SPI_PACKET_SIZE] = 0x00;
            }
        }else{
            System.arraycopy(icv,0,cmdbuf, SPI_PACKET_SIZE,SM4_ICV_SIZE);
        }
        System.arraycopy(inputbuf,0,cmdbuf, SPI_PACKET_SIZE + SM4_ICV_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, SM4_ICV_SIZE + msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + SM4_ICV_SIZE + msgbytelen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + SM4_ICV_SIZE + msgbytelen + 1] =  (byte)(crc & 0xff);
    }

    /**
     * Same length rule as Dmt_Response_SM4_Update, under the SM4 one-shot code.
     */
    int Dmt_Response_SM4_Crypto(byte[] rspbuf, byte[] outputbuf, int msgbytelen){
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM4_CRYPTO, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == msgbytelen) {
                System.arraycopy(rspbuf,SPI_PACKET_SIZE,outputbuf,0,payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }

        }
        return status;
    }

    /**
     * Same layout as Dmt_Command_SM4_Init. SYMMETRY_ICV_SIZE and SM1_ICV_SIZE are both 16, so the
     * zero fill and the copy cover the same 16 bytes.
     */
    void Dmt_Command_SM1_Init(byte[] cmdbuf,byte KeyIndex, byte type,byte mode, byte[] icv) {
        CMD_PKT(cmdbuf,SPI_CMD_SM1_INIT, ((KeyIndex & 0xF) << 4) | (type & 0xF), mode, SYMMETRY_ICV_SIZE + 2);
        if (mode == DMT_ECB_MODE) {
            int i = 0;
            for (; i < SYMMETRY_ICV_SIZE; i++) {
                cmdbuf[i + SPI_PACKET_SIZE] = 0x00;
            }
        }else{
            System.arraycopy(icv,0,cmdbuf, SPI_PACKET_SIZE, SM1_ICV_SIZE);
        }
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, SM1_ICV_SIZE);
        cmdbuf[SPI_PACKET_SIZE + SM1_ICV_SIZE] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + SM1_ICV_SIZE + 1] =  (byte)(crc & 0xff);
    }

    int Dmt_Response_SM1_Init(byte[] rspbuf) {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM1_INIT, 0);
        return status;
    }

    /**
     * Same layout as Dmt_Command_SM4_Update, under the SM1 update code: raw KeyIndex in byte 2 and
     * a zeroed 16-byte ICV slot.
     */
    void Dmt_Command_SM1_Update(byte[] cmdbuf, byte KeyIndex, byte[] inputbuf, int msgbytelen) {
        CMD_PKT(cmdbuf,SPI_CMD_SM1_UPDATE, KeyIndex, 0, SM1_ICV_SIZE + msgbytelen + 2);
        int i = 0;
        for (; i < SM1_ICV_SIZE; i++) {
            cmdbuf[i + SPI_PACKET_SIZE] = 0x00;
        }
        System.arraycopy(inputbuf,0,cmdbuf, SPI_PACKET_SIZE + SM1_ICV_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, SM1_ICV_SIZE + msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + SM1_ICV_SIZE + msgbytelen] = (byte)((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + SM1_ICV_SIZE + msgbytelen + 1] = (byte)(crc & 0xff);
    }

    /**
     * The output must be exactly msgbytelen bytes long, as for SM4.
     */
    int Dmt_Response_SM1_Update(byte[] rspbuf, byte[] outputbuf, int msgbytelen) {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM1_UPDATE, payload_len );
        if (status == 0) {
            if ((payload_len - 2) == msgbytelen) {
                System.arraycopy(rspbuf,SPI_PACKET_SIZE,outputbuf,0,payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * Header-only request carrying the raw KeyIndex in byte 2.
     */
    void Dmt_Command_SM1_Final(byte[] cmdbuf,byte KeyIndex) {
        CMD_PKT(cmdbuf,SPI_CMD_SM1_FINAL, KeyIndex, 0, 0);
    }

    int Dmt_Response_SM1_Final(byte[] rspbuf) {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM1_FINAL, 0);
        return status;
    }

    /**
     * One-shot SM1 request laid out like Dmt_Command_SM4_Crypto: packed byte 2, mode in byte 3,
     * then the ICV and the data.
     */
    void Dmt_Command_SM1_Crypto(byte[] cmdbuf,byte KeyIndex, byte type,byte mode, byte[] icv,byte[] inputbuf, int msgbytelen){
        CMD_PKT(cmdbuf,SPI_CMD_SM1_CRYPTO, ((KeyIndex & 0xF) << 4) | (type & 0xF), mode, SM1_ICV_SIZE + msgbytelen + 2);
        if (mode == DMT_ECB_MODE) {
            int i = 0;
            for (; i < SM1_ICV_SIZE; i++) {
                cmdbuf[i + SPI_PACKET_SIZE] = 0x00;
            }
        }else{
            System.arraycopy(icv,0,cmdbuf, SPI_PACKET_SIZE, SM1_ICV_SIZE);
        }
        System.arraycopy(inputbuf,0,cmdbuf, SPI_PACKET_SIZE + SM1_ICV_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, SM1_ICV_SIZE + msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + SM1_ICV_SIZE + msgbytelen] = (byte)((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + SM1_ICV_SIZE + msgbytelen + 1] = (byte)(crc & 0xff);
    }

    /**
     * Same length rule as Dmt_Response_SM1_Update, under the SM1 one-shot code.
     */
    int Dmt_Response_SM1_Crypto(byte[] rspbuf, byte[] outputbuf, int msgbytelen){
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SM1_CRYPTO, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == msgbytelen) {
                System.arraycopy(rspbuf,SPI_PACKET_SIZE,outputbuf,0,payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }

        }
        return status;
    }

    /**
     * Same argument layout as Dmt_Command_Get_Random, under the post-processed random code.
     */
    void Dmt_Command_Get_PostedRandom(byte[] cmdbuf,int rndsize) {
        CMD_PKT(cmdbuf,SPI_CMD_GET_POSTPROCESS_RANDOM, (rndsize >> 8) & 0xff, rndsize & 0xff, 0);
    }

    /**
     * Like Dmt_Response_Get_Random, copies all returned bytes without comparing them to the
     * requested count.
     */
    int Dmt_Response_Get_PostedRandom(byte[] rspbuf,byte[] rndbuf) {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_GET_POSTPROCESS_RANDOM, payload_len);
        if (status == 0) {
            System.arraycopy(rspbuf,SPI_PACKET_SIZE,rndbuf,0,payload_len - 2);

        }
        return status;
    }

    /**
     * arg1 is passed through in byte 2, with no payload.
     */
    void Dmt_Command_Return_Boot(byte[] cmdbuf,  byte arg1) {
        CMD_PKT(cmdbuf, SPI_CMD_SWITCH_TO_BOOT, arg1, 0, 0);
    }

    int Dmt_Response_Return_Boot(byte[] rspbuf) {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SWITCH_TO_BOOT, 0);
        return status;
    }

    /**
     * Header-only request with no arguments; the reply is checked for status only.
     */
    void Dmt_Command_Soft_Reset(byte[] cmdbuf) {
        CMD_PKT(cmdbuf, SPI_CMD_SYSTEM_SOFT_RESET, 0, 0, 0);
    }

    int Dmt_Response_Soft_Reset(byte[] rspbuf) {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SYSTEM_SOFT_RESET, 0);
        return status;
    }

    /**
     * Header-only request with no arguments; the reply is checked for status only.
     */
    void Dmt_Command_Chip_Sleep(byte[] cmdbuf) {
        CMD_PKT(cmdbuf, SPI_CMD_CHIP_SLEEP, 0, 0, 0);
    }

    int Dmt_Response_Chip_Sleep(byte[] rspbuf) {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_CHIP_SLEEP, 0);
        return status;
    }

    void Dmt_Command_Get_ChipFirmwareVersion(byte[] cmdbuf) {
        CMD_PKT(cmdbuf, SPI_CMD_GET_CHIP_FIRMWARE_VERSION, 0, 0, 0);
    }

    /**
     * Accepts only a 4-byte version (payload_len 6).
     */
    int Dmt_Response_Get_ChipFirmwareVersion(byte[] rspbuf,byte[] ChipFirmwareVersion) {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status =Check_Response_Packet(rspbuf,SPI_CMD_GET_CHIP_FIRMWARE_VERSION, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == DMT_CHIP_FIRMWAREVERSION_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,ChipFirmwareVersion,0, DMT_CHIP_FIRMWAREVERSION_SIZE);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    void Dmt_Command_Get_ChipFirmwareBuild(byte[] cmdbuf) {
        CMD_PKT(cmdbuf, SPI_CMD_GET_CHIP_FIRMWARE_BUILD, 0, 0, 0);
    }

    /**
     * Accepts only a 6-byte build field (payload_len 8).
     */
    int Dmt_Response_Get_ChipFirmwareBuild(byte[] rspbuf, byte[] ChipFirmwareBuild) {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status =Check_Response_Packet(rspbuf,SPI_CMD_GET_CHIP_FIRMWARE_BUILD, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == DMT_CHIP_FIRMWAREBUILD_SIZE) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,ChipFirmwareBuild,0, DMT_CHIP_FIRMWAREBUILD_SIZE);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    void Dmt_Command_Com_Test(byte[] cmdbuf) {
        CMD_PKT(cmdbuf,SPI_CMD_COM_TEST, 0, 0, 0);
    }

    /**
     * Accepts only an empty reply. The header check passes 0, so no CRC is read, and a nonzero
     * length then turns a success into 0x8F04.
     */
    int Dmt_Response_Com_Test(byte[] rspbuf)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_COM_TEST, 0);
        if ((status == 0) && (payload_len != 0))  {
            status = 0x8F04;//"ArgumentSizeError";
        }

        return status;
    }

    /**
     * Header-only request; the reply is checked for status only.
     */
    void Dmt_Command_Issue_Config(byte[] cmdbuf)  {
        CMD_PKT(cmdbuf,SPI_CMD_ISSUE_CONFIG, 0, 0, 0);
    }

    int Dmt_Response_Issue_Config(byte[] rspbuf) {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_ISSUE_CONFIG, 0);
        return status;
    }

    /**
     * Index goes in byte 2 and type in byte 3, then KeyByteLen key bytes with their CRC. Both ints
     * are cut to 8 bits, so Index 256 goes out as 0.
     */
    void Dmt_Command_Import_RSAKey(byte[] cmdbuf,byte[] KeyData,int KeyByteLen,  int type, int Index)  {
        CMD_PKT(cmdbuf,SPI_CMD_IMPORT_RSAKEY, (Index&0xFF), (type&0xFF), KeyByteLen + 2);
        System.arraycopy(KeyData,0,cmdbuf, SPI_PACKET_SIZE,KeyByteLen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,KeyByteLen);
        cmdbuf[SPI_PACKET_SIZE + KeyByteLen] =(byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + KeyByteLen + 1] = (byte) (crc & 0xff);
    }

    int Dmt_Response_Import_RSAKey(byte[] rspbuf){
        int status = Check_Response_Packet(rspbuf,SPI_CMD_IMPORT_RSAKEY, 0);
        return status;
    }

    /**
     * Header-only request with Index in byte 2 and type in byte 3.
     */
    void Dmt_Command_Export_RSAKey(byte[] cmdbuf, int type, int Index) {
        CMD_PKT(cmdbuf,SPI_CMD_EXPORT_RSAKEY, (Index&0xFF), (type&0xFF), 0);
    }

    /**
     * KeyByteLen[0] is read before parsing as the expected length and is written back unchanged on
     * success. Only type 0..3 is length-checked and copied; for any other type, the checked status
     * is returned and Keybuf is left untouched.
     */
    int  Dmt_Response_Export_RSAKey(byte[] rspbuf,byte[] Keybuf, int[] KeyByteLen,int type) {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_EXPORT_RSAKEY, payload_len);
        int expectedKeyByteLen = KeyByteLen[0];
        if (status == 0) {
            if(type >= 0 && type <=3)
            {
                if ((payload_len - 2) == expectedKeyByteLen) {

                    System.arraycopy(rspbuf, SPI_PACKET_SIZE, Keybuf,0, expectedKeyByteLen);

                    KeyByteLen[0] = expectedKeyByteLen;
                } else {
                    status = 0x8F04;//"ArgumentSizeError";
                }
            }
        }

        return status;
    }

    /**
     * inbuf must hold NByteLen bytes; Index goes in byte 2 and mode in byte 3, each cut to 8 bits.
     */
    void Dmt_Command_RSA_Crypto(byte[] cmdbuf,byte[] inbuf, int mode,  int Index,int NByteLen)
    {
        CMD_PKT(cmdbuf,SPI_CMD_RSA_CRYPTO, (Index&0xFF), (mode&0xFF), NByteLen + 2);

        System.arraycopy(inbuf,0,cmdbuf, SPI_PACKET_SIZE,NByteLen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,NByteLen);
        cmdbuf[SPI_PACKET_SIZE + NByteLen] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + NByteLen + 1] = (byte)(crc & 0xff);
    }

    /**
     * The output is accepted only when it is exactly NByteLen bytes long.
     */
    int Dmt_Response_RSA_Crypto(byte[] rspbuf,byte[] outbuf,int NByteLen) {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_RSA_CRYPTO, payload_len);
        if (status == 0) {

            if ((payload_len - 2) == NByteLen) {
                System.arraycopy(rspbuf, SPI_PACKET_SIZE, outbuf, 0, NByteLen);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    void Dmt_Command_Gen_RSAKey(byte[] cmdbuf, int KeyByteLen, int Index, int Type) {
        // Six data bytes. The first two are replaced below by the key length; the last four are
        // the public exponent 65537 (0x00010001), sent as they stand.
        byte[] Edata={0x00,0x00,0x00,0x01,0x00,0x01};
        // payload_len 8 depends only on Edata's length, so the header can be written before the
        // key length is placed into Edata.
        CMD_PKT(cmdbuf,SPI_CMD_RSA_GENKEY, (Index&0xFF), (Type&0xFF),2+Edata.length);
        // The key length is stored high byte first: KeyByteLen 256 gives Edata[0] 0x01 and
        // Edata[1] 0x00.
        Edata[0]=(byte)((KeyByteLen>>8)&0xff);
        Edata[1]=(byte)(KeyByteLen&0xff);
        System.arraycopy(Edata,0,cmdbuf, SPI_PACKET_SIZE,Edata.length);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,Edata.length);
        cmdbuf[SPI_PACKET_SIZE + Edata.length] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + Edata.length + 1] = (byte)(crc & 0xff);
    }

    int Dmt_Response_Gen_RSAKey(byte[] rspbuf) {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_RSA_GENKEY, 0);
        return status;
    }

    /**
     * Unlike Set_SymmetryMKey, the key length is variable (MkeyLen bytes). The flag goes in byte 2
     * and the key slot in byte 3.
     */
    void Dmt_Command_Set_IDEA_MKey(byte[] cmdbuf,int KeyIndex, byte[] Mkey, int MkeyLen, int KeyType) {
        int flag = 0;
        if(KeyType==0)
        {
            flag = AES_MKEY_FLAG;
        }

        CMD_PKT(cmdbuf,SPI_CMD_SET_IDEA_MKEY, (flag&0xFF), (KeyIndex&0xFF), MkeyLen + 2);
        System.arraycopy(Mkey,0,cmdbuf, SPI_PACKET_SIZE,MkeyLen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL, cmdbuf,MkeyLen);
        cmdbuf[SPI_PACKET_SIZE + MkeyLen] =(byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + MkeyLen + 1] = (byte)(crc & 0xff);

    }

    int Dmt_Response_Set_IDEA_MKey(byte[] rspbuf) {
        int status = Check_Response_Packet(rspbuf,SPI_CMD_SET_IDEA_MKEY, 0);
        return status;
    }

    /**
     * Same packing and ICV rule as Dmt_Command_SM4_Init. mode is an int here, and CMD_PKT keeps
     * its low byte, while the ECB test compares the full int.
     */
    void Dmt_Command_AES_Init(byte[] cmdbuf,int KeyIndex, int type, int mode, byte[] icv) {
        CMD_PKT(cmdbuf,SPI_CMD_AES_INIT, ((KeyIndex & 0xF) << 4) | (type & 0xF), mode, AES_ICV_SIZE + 2);

        if (mode == DMT_ECB_MODE) {
            int i = 0;
            for (; i < AES_ICV_SIZE; i++) {
                cmdbuf[i + SPI_PACKET_SIZE] = 0x00;
            }
        }else{
            System.arraycopy(icv,0,cmdbuf, SPI_PACKET_SIZE, AES_ICV_SIZE);

        }
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, AES_ICV_SIZE);
        cmdbuf[SPI_PACKET_SIZE + AES_ICV_SIZE] = (byte) ((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + AES_ICV_SIZE + 1] =  (byte)(crc & 0xff);

    }

    int Dmt_Response_AES_Init(byte[] rspbuf){
        int status = Check_Response_Packet(rspbuf,SPI_CMD_AES_INIT, 0);
        return status;
    }

    /**
     * KeyIndex is sent raw in byte 2, and the 16-byte ICV slot is zero-filled ahead of the data,
     * as in the SM4 and SM1 updates.
     */
    void Dmt_Command_AES_Update(byte[] cmdbuf,int KeyIndex, byte[] inputbuf,int msgbytelen) {
        CMD_PKT(cmdbuf,SPI_CMD_AES_UPDATE, KeyIndex, 0, AES_ICV_SIZE + msgbytelen + 2);
        int i = 0;
        for (; i < AES_ICV_SIZE ; i++) {
            cmdbuf[i + SPI_PACKET_SIZE] = 0x00;
        }

        System.arraycopy(inputbuf,0,cmdbuf, SPI_PACKET_SIZE + AES_ICV_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, AES_ICV_SIZE + msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + AES_ICV_SIZE + msgbytelen] =(byte)((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + AES_ICV_SIZE + msgbytelen + 1] =  (byte)(crc & 0xff);

    }

    /**
     * The output must be exactly msgbytelen bytes long.
     */
    int Dmt_Response_AES_Update(byte[] rspbuf, byte[] outputbuf, int msgbytelen)  {
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_AES_UPDATE, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == msgbytelen) {
                System.arraycopy(rspbuf,  SPI_PACKET_SIZE,outputbuf,0, payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }
        }

        return status;
    }

    /**
     * Header-only request carrying the raw KeyIndex in byte 2.
     */
    void Dmt_Command_AES_Final(byte[] cmdbuf,int KeyIndex) {

        CMD_PKT(cmdbuf,SPI_CMD_AES_FINAL, KeyIndex, 0, 0);
    }

    int Dmt_Response_AES_Final(byte[] rspbuf){
        int status = Check_Response_Packet(rspbuf,SPI_CMD_AES_FINAL, 0);
        return status;
    }

    /**
     * One-shot AES request: packed byte 2, mode in byte 3, then the ICV (zeros in ECB) and the
     * data, with one CRC over both.
     */
    void Dmt_Command_AES_Crypto(byte[] cmdbuf, int KeyIndex, int type, int mode, byte[] icv, byte[] inputbuf, int msgbytelen){
        CMD_PKT(cmdbuf,SPI_CMD_AES_CRYPTO, ((KeyIndex & 0xF) << 4) | (type & 0xF), mode, AES_ICV_SIZE + msgbytelen + 2);
        if (mode == DMT_ECB_MODE) {
            int i = 0;
            for (; i < AES_ICV_SIZE; i++) {
                cmdbuf[i + SPI_PACKET_SIZE] = 0x00;
            }
        }else{
            System.arraycopy(icv,0,cmdbuf, SPI_PACKET_SIZE, AES_ICV_SIZE);
        }
        System.arraycopy(inputbuf,0,cmdbuf, SPI_PACKET_SIZE + AES_ICV_SIZE,msgbytelen);
        int crc = calcrc16(DMT_CRC16_INIT_VAL,cmdbuf, AES_ICV_SIZE + msgbytelen);
        cmdbuf[SPI_PACKET_SIZE + AES_ICV_SIZE + msgbytelen] =(byte)((crc >> 8) & 0xff);
        cmdbuf[SPI_PACKET_SIZE + AES_ICV_SIZE + msgbytelen + 1] =  (byte)(crc & 0xff);

    }

    /**
     * Same length rule as Dmt_Response_AES_Update, under the AES one-shot code.
     */
    int Dmt_Response_AES_Crypto(byte[] rspbuf, byte[] outputbuf, int msgbytelen){
        int payload_len = (rspbuf[4] << 8) | (rspbuf[5] & 0xff);
        int status = Check_Response_Packet(rspbuf,SPI_CMD_AES_CRYPTO, payload_len);
        if (status == 0) {
            if ((payload_len - 2) == (msgbytelen)) {
                System.arraycopy(rspbuf,SPI_PACKET_SIZE ,outputbuf,0,payload_len - 2);
            } else {
                status = 0x8F04;//"ArgumentSizeError";
            }

        }
        return status;
    }

    /**
     * Header-only request carrying the low byte of Type in byte 2.
     */
    void Dmt_Command_Tear_Down(byte[] cmdbuf, int Type) {
        CMD_PKT(cmdbuf,PRI_CMD_TEAR_DOWN, (Type&0xff), 0, 0);
    }

    /**
     * Checked for status only, like the other header-only replies.
     */
    int Dmt_Response_Tear_Down(byte[] rspbuf) {
        int status = Check_Response_Packet(rspbuf,PRI_CMD_TEAR_DOWN, 0);
        return status;
    }
}
