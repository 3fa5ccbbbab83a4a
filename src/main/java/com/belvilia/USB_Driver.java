/*
 * Finds one USB device by vendor and product id, opens it through Android's UsbManager and moves
 * bytes over the bulk endpoints of its first interface. USB_Device_Register must run first: it
 * stores the ids, registers the attach/detach receiver and fetches the UsbManager, and without
 * that manager USB_OpenDevice returns 33025. Device, interface, connection, endpoints, context and
 * the open flag are static, so all instances share one open device, while the ids belong to each
 * instance. Send and receive work only between a successful open and USB_CloseDevice, and the
 * receiver opens or closes the device as it is plugged in or removed.
 */
package com.belvilia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ralralin.DmtLog;

import java.util.HashMap;
import java.util.Iterator;

public class USB_Driver {
    public enum Direction {
        IN,
        OUT,
        NONE
    }

    /**
     * Static, so whichever instance last called USB_Device_Register sets it for all of them; it
     * stays null until that call.
     */
    private static UsbManager mManager = null;
    private static UsbDevice mUsbDevice = null;
    private static UsbInterface mInterface = null;
    private static UsbDeviceConnection mDeviceConnection = null;
    private static UsbEndpoint epOut = null;
    private static UsbEndpoint epIn = null;
    private static Context mContext = null;
    /**
     * Set only after openDevice returns a connection, so a repeated USB_OpenDevice returns 0 at
     * once; USB_CloseDevice clears it.
     */
    private static boolean bOpen = false;
    /**
     * Wait budget in milliseconds for the permission poll in USB_OpenDevice; polling in 10 ms
     * steps turns 3000 into up to 300 checks.
     */
    int usb_permission_authorize_timeout = 3000;
    /**
     * Milliseconds that each bulkTransfer in send or receive may block.
     */
    private static int TRANSFER_TIMEOUT = 20000;
    private PendingIntent mPermissionIntent = null;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * The defaults 255 and 8263 equal 0xff and 0x2047, the ids that CryptoEngineUSB passes;
     * USB_Device_Register overwrites both.
     */
    private int mDevice_VID = 255;
    private int mDevice_PID = 8263;

    /**
     * The ids are stored before the receiver is registered, so broadcasts are matched against
     * them. The manager is fetched before the open attempt, and that attempt passes 0, so it never
     * waits for permission. Returns 0 whatever the open attempt returns.
     */
    public int USB_Device_Register(int vid, int pid) {
        mDevice_VID = vid;
        mDevice_PID = pid;
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mbroadcastRecv, intentfilter);
        mManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        USB_OpenDevice(0);
        return 0;
    }

    /**
     * The context is static and serves registerReceiver, getSystemService and the permission
     * PendingIntent.
     */
    public USB_Driver(Context context) {
        mContext = context;
    }
    /**
     * An interruption is printed and ends the sleep early.
     */
    public void MySleep(long milliseconds)
    {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public int GetCount(){
        return check_device();
    }
    /**
     * Counts attached devices whose vendor and product ids both match. It returns 0 while the
     * manager is null, so before USB_Device_Register GetCount reports no device.
     */
    private int check_device() {
        if(mManager==null)
        {
            DmtLog.Byte_Log("USB_OpenDevice mManager is null.");
            return 0;
        }

        int get_device_count = 0;
        HashMap<String, UsbDevice> hMapDevice = mManager.getDeviceList();
        Iterator<UsbDevice> iterator = hMapDevice.values().iterator();
        UsbDevice device = null;
        int vid = 0;
        int pid = 0;

        while (iterator.hasNext()) {
            device = iterator.next();
            vid = device.getVendorId();
            pid = device.getProductId();
            if (vid == mDevice_VID && pid == mDevice_PID) {
                get_device_count++;
            }
        }
        return get_device_count;
    }
    /**
     * Returns 0 when the device is opened or already open, 33025 with no manager or no matching
     * device, 33027 when openDevice gives no connection, and 33028 when permission is missing.
     * With Hdevice 0 it requests permission and returns 33028 at once; a later call, such as the
     * one on the attach broadcast, succeeds once the user has granted it. A nonzero Hdevice makes
     * the caller block while it polls for the grant.
     */
    public int USB_OpenDevice(int Hdevice) {
        if(mManager==null)
        {
            DmtLog.Byte_Log("USB_OpenDevice mManager is null.");
            return 33025;
        }
        if (bOpen)
        {
            DmtLog.Byte_Log("USB_OpenDevice device has open.");
            return 0;
        }

        HashMap<String, UsbDevice> hMapDevice = mManager.getDeviceList();
        Iterator<UsbDevice> iterator = hMapDevice.values().iterator();
        UsbDevice device = null;
        int vid = 0;
        int pid = 0;
        int ep_cnt = 0;

        // Each matching device overwrites mUsbDevice, so with several matches the last one in the
        // map's order is used; only interface 0 is inspected.
        while (iterator.hasNext())
        {
            device = iterator.next();
            vid = device.getVendorId();
            pid = device.getProductId();
            if (vid == mDevice_VID && pid == mDevice_PID) {
                mUsbDevice = device;
                mInterface = mUsbDevice.getInterface(0);
                ep_cnt = mInterface.getEndpointCount();

                for (int j = 0; j < ep_cnt; j++) {
                    UsbEndpoint endpoint = mInterface.getEndpoint(j);
                    // Any endpoint that is not OUT is taken as IN, and when two share a direction
                    // the later one wins unless the loop has already stopped.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        epOut = mInterface.getEndpoint(j);
                    } else {
                        epIn = mInterface.getEndpoint(j);
                    }
                    // Stops scanning as soon as both static endpoints are non-null.
                    if (epOut!=null&&epIn!=null)
                    {
                        break;
                    }
                }
            }
        }

        if (mUsbDevice != null) {
            // This result is discarded; the branch below uses the check made after the 100 ms
            // pause.
            mManager.hasPermission(mUsbDevice);
            MySleep(100);
            if (mManager.hasPermission(mUsbDevice)) {
                // An existing connection is reused rather than opened again.
                if (mDeviceConnection == null)
                {
                    mDeviceConnection = mManager.openDevice(mUsbDevice);
                }
                if (mDeviceConnection != null) {
                    bOpen = true;
                    DmtLog.Byte_Log("USBOpenDevice pass.");
                    return 0;
                } else {
                    DmtLog.Byte_Log("MyUSBOpenDevice mDeviceConnection is null.");
                    return 33027;
                }

            }
            // No permission yet: ask the user for it
            else {
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action, so each
                // request gets a fresh one.
                mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mManager.requestPermission(mUsbDevice, mPermissionIntent);
                if (Hdevice != 0) {
                    // Poll for the grant every 10 ms until the timeout runs out
                    int timeout=usb_permission_authorize_timeout/10;
                    boolean bGranted = false;
                    do {
                        bGranted = mManager.hasPermission(mUsbDevice);
                        if(bGranted)
                        {
                            break;
                        }
                        MySleep(10);
                    } while (--timeout > 0);
                    if (bGranted) {
                        // Unlike the branch above, this path opens a connection without checking
                        // for an existing one.
                        mDeviceConnection = mManager.openDevice(mUsbDevice);
                        if (mDeviceConnection == null) {
                            DmtLog.Byte_Log("mDeviceConnection is null.");
                            return 33027;
                        }
                        bOpen = true;
                        DmtLog.Byte_Log("USBOpenDevice pass.");
                        return 0;
                    }
                }
                // Reached when Hdevice is 0 or when the grant did not arrive within the poll.
                DmtLog.Byte_Log("MyUSBOpenDevice mPermissionIntent is null.");
                return 33028;
            }
        }
        DmtLog.Byte_Log("MyUSBOpenDevice mUsbDevice is null.");
        return 33025;
    }

    /**
     * Releases the interface and closes the connection if one exists, then clears the connection,
     * the device and the open flag, and always returns 0. mInterface and the endpoints keep their
     * values, but send and receive still return 33027 because the connection is null.
     */
    public int USB_CloseDevice(int Hdevice) {
        if (mDeviceConnection != null) {
            mDeviceConnection.claimInterface(mInterface, false);
            mDeviceConnection.releaseInterface(mInterface);
            mDeviceConnection.close();
        }

        mDeviceConnection = null;
        mUsbDevice = null;
        bOpen = false;

        return 0;
    }

    /**
     * Claims interface 0 with force before the transfer and calls claimInterface again with force
     * false on both paths. Blocks for up to TRANSFER_TIMEOUT. Any result other than exactly nSize
     * bytes returns 33026, including a negative failure value or a short write such as 32 of 64
     * bytes. Returns 33027 before an open.
     */
    public int USB_Port_Send(byte[] pInbuf, int nSize) {
        if (mDeviceConnection != null&&mInterface!=null) {
            mDeviceConnection.claimInterface(mInterface, true);

            int nRet = mDeviceConnection.bulkTransfer(epOut, pInbuf, nSize, TRANSFER_TIMEOUT);
            if (nRet != nSize) {
                mDeviceConnection.claimInterface(mInterface, false);
                DmtLog.Byte_Log("USB send error,ret=" + nRet);
                return 33026;
            }
            mDeviceConnection.claimInterface(mInterface, false);
            return 0;
        }
        DmtLog.Byte_Log("mDeviceConnection or mInterface is null");
        return 33027;
    }

    /**
     * Works like send but on the IN endpoint. A reply shorter than nSize counts as an error, so
     * callers must request exactly the length the device sends.
     */
    public int USB_Port_Receive(byte[] pOutbuf, int nSize)
    {
        if (mDeviceConnection != null&&mInterface!=null) {
            mDeviceConnection.claimInterface(mInterface, true);
            int nRet = mDeviceConnection.bulkTransfer(epIn, pOutbuf, nSize, TRANSFER_TIMEOUT);
            if (nRet != nSize) {
                mDeviceConnection.claimInterface(mInterface, false);
                DmtLog.Byte_Log("USB recv error,ret=" + nRet);
                return 33026;
            }
            mDeviceConnection.claimInterface(mInterface, false);
            return 0;
        }
        DmtLog.Byte_Log("mDeviceConnection or mInterface is null");
        return 33027;
    }
    private final BroadcastReceiver mbroadcastRecv = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            UsbDevice tmpdev = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
            // Broadcasts for any other device are ignored.
            if (tmpdev != null && (tmpdev.getProductId() == mDevice_PID&&tmpdev.getVendorId()==mDevice_VID))
            {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
                {
                    DmtLog.Byte_Log("device attach.");
                    // Passes 0, so when permission is missing the attach only triggers the request
                    // and returns without waiting; the result code is discarded.
                    USB_OpenDevice(0);
                }
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                {
                    DmtLog.Byte_Log("device detached.");
                    USB_CloseDevice(0);
                }
            }

        }
    };
}
