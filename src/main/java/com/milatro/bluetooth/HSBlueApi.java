/*
 * Drives a card reader over a Bluetooth RFCOMM link: it enables the adapter, finds a bonded or
 * discovered device by a fixed name, opens a client socket and keeps its streams in fields that
 * every command method shares. Commands go through send2Recv, which expects a five-byte header, a
 * two-byte length and an XOR check, or through send2RecvFP for replies starting 0x55 0xAA; both
 * are synchronized on the instance, so exchanges do not interleave. Card reads run startFindIDCard
 * and selectIDCard before ReadCard, and isConn and isSlepp gate those calls. CPUThread probes with
 * the SAM request and reconnects to the stored address when it gets no answer.
 */
package com.milatro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.example.libdecodewlt.RAW2BMP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class HSBlueApi {
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket mSocket;
    private BluetoothServerSocket mServer;
    private InputStream mIn;
    private OutputStream mOut;

    /**
     * The same service UUID is used for the client socket and for the listening server record.
     */
    UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Address from the last connect(String) call; CPUThread reconnects to it and unInit resets it.
     */
    private String m_Mac = "";
    /**
     * Set by connect(String) and cleared by unInit; it keeps CPUThread looping, and GetBlueState
     * reports 3 while it is set and the link is down.
     */
    private boolean m_Auto = false;
    private boolean isConn = false;//是否连接设备
    /**
     * True after the sleep command is written; card calls then return -1, and unInit sends the
     * wake command before closing.
     */
    private boolean isSlepp = false;
    private boolean isRecevier = false;
    /**
     * True while ISPorobeFinger polls, so CPUThread skips its link probe meanwhile.
     */
    private boolean isPorobeFinger = false;
    private Context context;
    private String path;
    private static final String TAG = "HSBlueApi";
    /**
     * Time of the last good reply; getReadTime measures from it, and connect(String) may set it in
     * the future to delay the first probe.
     */
    private long m_ReadTime;


    public HSBlueApi(Context context1,String path) {
        context = context1;
        this.path = path;
    }

    /**
     * 接口回调
     */
    private HsInterface mInterface;
    private List<BluetoothDevice> bindDevices;
    private List<BluetoothDevice> notDevices;

    public void setmInterface(HsInterface f) {
        mInterface = f;
    }

    /**
     * 蓝牙初始化
     */
    public int init() {
        // Returns -1 when the device has no Bluetooth adapter; otherwise it asks the adapter to
        // enable and returns 0 without waiting for it to turn on.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        new Thread() {
            @Override
            public void run() {
                super.run();
            }
        }.start();
        if (bluetoothAdapter == null) {
            return -1;
        } else {
            bluetoothAdapter.enable();
        }
        return 0;
    }

    /**
     * 获取使用信息
     */
    public void aut() {
        // Sends a fixed frame with a 500 ms wait; the reply is not used.
        byte[] aut = ByteUtlis.hexStrToBytes("DD4E4C00000001C200C3");
        send2Recv(aut, 500);
    }

    /**
     * 扫描蓝牙
     */
    public int scanf(int timeOut, Handler handler) {
        // Returns 2 when the adapter is off, 3 when the bonded-device loop passes timeOut, 0 when
        // a bonded device with the matched name connects, and -1 otherwise. Discovery starts in
        // every case except 2, and recevier handles the devices it finds.
        int Eor = -1;
        long startTime = System.currentTimeMillis();
        if (!bluetoothAdapter.isEnabled()) {
            Utility.DOMag(handler, HandlerMsg.CONNECT_ERROR, "蓝牙未打开");
            return 2;
        } else {
            //注册广播接收者
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            //注册广播
            context.registerReceiver(recevier, filter);
            isRecevier = true;

            //创建已绑定蓝牙列表
            bluetoothAdapter.cancelDiscovery();
            // Fresh lists on each scan, so recevier's duplicate checks start empty.
            if (bindDevices != null && notDevices != null) {
                bindDevices = null;
                notDevices = null;
            }
            bindDevices = new ArrayList<>();
            notDevices = new ArrayList<>();
            Set<BluetoothDevice> set = bluetoothAdapter.getBondedDevices();
            Iterator<BluetoothDevice> iterator = set.iterator();
            //遍历已存在的设备信息
            while (iterator.hasNext()) {
                // The timeout is checked only between bonded devices, so one connect attempt can
                // run past it.
                if (System.currentTimeMillis() - startTime > timeOut) {
                    Utility.DOMag(handler, HandlerMsg.OverTime_ERROR, "连接超时");
                    Eor = 3;
                    break;
                }
                BluetoothDevice device = iterator.next();
                bindDevices.add(device);
                String tmp = device.getName();
                if (tmp != null && tmp.length() > 0) {
                    if (tmp.equals("CVR-100B")) {
                        // connect(String) also stores the address and turns on auto-reconnect.
                        if (connect(device.getAddress()) == 0) {
                            Eor = 0;
                            break;
                        }
                    }
                }
            }
            //搜索蓝牙

            bluetoothAdapter.startDiscovery();
            Log.i(TAG, "scanf: 开始搜索");
        }
        return Eor;
    }

    /**
     * 停止搜索
     */
    public void StopScanf() {
        Log.i(TAG, "run: 停止搜索");
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * 部分库拷贝so库
     */
    private void copy(Context context, String fileName, String saveName, String savePath) {
        // Creates one directory level, skips the copy when a non-empty file already exists, and
        // otherwise streams the asset in 1 KB chunks; any exception is logged and swallowed.
        File path = new File(savePath);
        if (!path.exists()) {
            path.mkdir();
        }
        try {
            File file = new File(savePath + "/" + saveName);
            if (file.exists() && file.length() > 0) {
                Log.i("LU", saveName + "存在了");
                return;
            }
            FileOutputStream fos = new FileOutputStream(file);
            //加载并读取assets中的文件
            InputStream inputStream = context.getResources().getAssets().open(fileName);
            //创建byte数组
            byte[] buffer = new byte[1024];
            int len;
            //将资源文件写入到目标路径
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            inputStream.close();
            Log.i(TAG, "copy: 解码库复制成功");
        } catch (Exception e) {
            Log.i("LU", "IO异常");
        }
    }

    /**
     * Tries only the first bonded device with the matched name. Returns 0 once both streams are
     * obtained, and -1 on IOException, on null streams or when no bonded device matches; it leaves
     * m_Auto and m_Mac unchanged.
     */
    public int connect() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if ("CVR-100B".equals(device.getName())) {
                    try {
                        // A socket and server left from an earlier attempt are closed first.
                        if (mServer != null) mServer.close();
                        if (mSocket != null) mSocket.close();
                        bluetoothAdapter.enable();
                        mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                        // Insecure sockets, which need no authenticated link, exist from API level
                        // 10; older levels use the secure call.
                        if (Integer.parseInt(Build.VERSION.SDK) >= 10) {
                            mSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                        } else {
                            mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                        }
                        // 服务器端套接字：蓝牙系统通过一个确定的UUID来获得客户端.
                        mServer = bluetoothAdapter.listenUsingRfcommWithServiceRecord("myServerSocket", MY_UUID);
                        mSocket.connect();
                        mIn = mSocket.getInputStream();
                        mOut = mSocket.getOutputStream();
                    } catch (IOException e) {
                        return -1;
                    }
                    if (mIn == null || mOut == null) {
                        return -1;
                    } else {
                        isConn = true;
                        return 0;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 蓝牙链接
     */
    public int connect(String mac) {
        if (mac == "") {
            return -1;
        }
        // The address is stored before the attempt, so CPUThread retries this device even if the
        // attempt fails.
        m_Mac = mac;
        // On the first call after unInit, m_ReadTime is set 10 s ahead, so getReadTime stays below
        // 3 s for about 13 s and CPUThread does not probe yet.
        if (!m_Auto) m_ReadTime = System.currentTimeMillis() + 10000;
        m_Auto = true;
        boolean returnValue = false;
        BluetoothDevice device = null;
        try {
            if (mac != "" && mac != null) {
                device = bluetoothAdapter.getRemoteDevice(mac);
            }
            // The reflective lookup only checks that the method exists; if it or getRemoteDevice
            // throws, returnValue is still false and -1 results.
            device.getClass().getMethod("createBond");
            returnValue = connect(device);
            if (returnValue)
                return 0;
        } catch (Exception e) {
            if (returnValue) {
                return 0;
            }
        } catch (Throwable e) {
            // Errors that are not Exceptions are rethrown unless the connection already succeeded.
            if (!returnValue)
                throw e;
            return 0;
        }

        return -1;
    }

    /**
     * Opens a new client socket and a listening server record, connects, and sets isConn once both
     * streams exist; any exception gives false.
     */
    private boolean connect(BluetoothDevice device) {
        bluetoothAdapter.enable();
        try {
            // A socket and server left from an earlier attempt are closed first.
            if (mServer != null) mServer.close();
            if (mSocket != null) mSocket.close();
            if (Integer.parseInt(Build.VERSION.SDK) >= 10) {
                mSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            } else {
                mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
            }
            // 服务器端套接字：蓝牙系统通过一个确定的UUID来获得客户端.
            mServer = bluetoothAdapter.listenUsingRfcommWithServiceRecord("myServerSocket", MY_UUID);
            mSocket.connect();
            mIn = mSocket.getInputStream();
            mOut = mSocket.getOutputStream();
        } catch (Exception e) {
            return false;
        }
        if (mOut == null || mIn == null) {
            return false;
        } else {
            isConn = true;
            return true;
        }
    }


    /**
     * Unregisters the receiver if it is registered, then returns 0 at once when not connected.
     * Otherwise it wakes a sleeping device, closes the streams, server and socket, and clears the
     * auto-reconnect state so CPUThread's loop ends. An IOException returns -1 and leaves isConn
     * true.
     */
    public int unInit() {
        if (isRecevier) {
            context.unregisterReceiver(recevier);
            isRecevier = false;
        }
        if (!isConn) return 0;
        try {
            if (mIn != null && mOut != null) {

                if (isSlepp) {
                    weak();
                }
                mOut.close();
                mIn.close();
                mServer.close();
                mSocket.close();
                isConn = false;
                m_Auto = false;
                m_Mac = "";
                return 0;
            }
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns the formatted SAM string when reply byte 9 is 0x90, and an empty string on no reply,
     * another status or any exception; the exchange waits 500 ms.
     */
    public String Get_SAM(long time_out) {
        byte[] recv;
        String SAM_ID = "";
        try {
            recv = send2Recv(HsCmd.cmd_SAM, 500);
            if (recv[9] == (byte) 0x90) {
                SAM_ID = AnalyzeSAM(recv);
            }
        } catch (Exception ex) {
        }
        return SAM_ID;
    }

    /**
     * Formats bytes 10 and 12 as two-digit decimals joined by a dot, then appends three four-byte
     * fields from offsets 14, 18 and 22 as decimals padded to 8, 10 and 10 digits, joined by
     * dashes; for example, bytes 3 and 1 start the result with "03.01".
     */
    private String AnalyzeSAM(byte[] sambuffer) {
        String samid;
        String samstr = "";
        if (sambuffer.length < 10) {
            return "";
        }
        if (sambuffer[9] == (byte) 0x90) {
            byte[] samdate = new byte[4];
            System.arraycopy(sambuffer, 14, samdate, 0, 4);
            byte[] samtenid = new byte[4];
            System.arraycopy(sambuffer, 18, samtenid, 0, 4);
            byte[] samrod = new byte[4];
            System.arraycopy(sambuffer, 22, samrod, 0, 4);
            samstr = getLong(samdate, 8);
            samstr = samstr + "-" + getLong(samtenid, 10);
            samstr = samstr + "-" + getLong(samrod, 10);
            samid = String.format("%02d.%02d", sambuffer[10], sambuffer[12]);
            samid = samid + "-" + samstr;
        } else {
            samid = "设备SAM号读取错误";
        }
        return samid;
    }

    /**
     * Expects exactly four bytes and reads them from buf[3] down to buf[0], which makes the value
     * little-endian, then pads the unsigned decimal with zeros to buflen digits. Example:
     * {0x01,0x02,0x00,0x00} gives hex 00000201 = 513, padded to 8 as 00000513.
     */
    private static String getLong(byte[] buf, int buflen) {
        String Out = "";
        for (int j = 0; j < buf.length; j++) {
            Out = Out + String.format("%02x", buf[3 - j]);
        }
        BigInteger bi = new BigInteger(Out, 16);
        Out = bi.toString(10);
        int len = Out.length();
        if (len < buflen) {
            for (int i = 0; i < (buflen - len); i++) {
                Out = "0" + Out;
            }
        }
        return Out;
    }

    /**
     * Returns 1 only when find and select both give status 0, 0 when either fails or when not
     * connected, and -1 while asleep.
     */
    public int Authenticate(long time_out) {
        if (!isConn) return 0;
        if (isSlepp) {
            return -1;
        }
        if (startFindIDCard() == 0) {
            if (selectIDCard() == 0) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Runs find and select without checking them, so any connected, awake device gets 1.
     */
    public int NotAuthenticate(long time_out) {
        if (!isConn) return 0;
        if (isSlepp) {
            return -1;
        }
        startFindIDCard();
        selectIDCard();
        return 1;
    }

    /**
     * Copies 256 bytes from offset 16, 1024 from 272 and 1024 from 1296 into icInfo; the end,
     * 2320, fits send2Recv's 4096-byte buffer. Returns 1 on success, -1 for a status other than
     * 0x90, and 0 when not connected or when the reply is null, because indexing it throws.
     */
    public int ReadCard(IDCardInfo icInfo, long time_out) {
        if (!isConn) return 0;
        if (isSlepp) {
            return -1;
        }
        try {
            byte[] recv;
            byte[] headByte = new byte[256];
            byte[] wltData = new byte[1024];
            byte[] fbData = new byte[1024];
            recv = send2Recv(HsCmd.cmd_read_ftp, time_out);
            if ((byte) 0x90 != recv[9]) {
                return -1;
            }
            System.arraycopy(recv, 16, headByte, 0, headByte.length);
            System.arraycopy(recv, 272, wltData, 0, wltData.length);
            System.arraycopy(recv, 1296, fbData, 0, fbData.length);
            icInfo.setHeader(headByte);
            icInfo.setwltdata(wltData);
            icInfo.setFpDate(fbData);
            //信息结构体转码GBK/////////////////
            Utility.PersonInfoUtoG(icInfo.getHeader(), icInfo);
            return 1;
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * isSlepp is set only after the write succeeds, so a failed write leaves the state awake.
     */
    public void sleep() {
        if (!isConn) return;
        if (isSlepp) return;
        try {
            mOut.write(HsCmd.cmd_sleep);
        } catch (Exception ex) {
            return;
        }
        isSlepp = true;
    }

    /**
     * Mirror of sleep: it acts only when connected and asleep, and clears the flag after a
     * successful write.
     */
    public void weak() {
        if (!isConn) return;
        if (!isSlepp) return;
        try {
            mOut.write(HsCmd.cmd_weak);
        } catch (Exception ex) {
            return;
        }
        isSlepp = false;
    }

    /**
     * Decodes into a BGR buffer, then writes the BMP; the BMP step runs whatever status the decode
     * returns, and that status is what the method returns.
     */
    public int unpack(byte[] wltdata, byte[] bmpBuf, String path) {
        int Eor;
        byte[] BGRbuf = new byte[38556];
        Eor = RAW2BMP.HS_RAW2BMP(wltdata, BGRbuf, 602);
        RAW2BMP.BGR2BMP(BGRbuf, bmpBuf, path);
        return Eor;
    }


    /**
     * 0 when bytes 7 and 8 are zero and byte 9 is 0x9F, 1 on no reply, and 2 for any other reply.
     */
    private byte startFindIDCard() {
        byte Status1;
        byte[] recvl;
        recvl = send2Recv(HsCmd.cmd_find, 1000);
        if (recvl == null)
            Status1 = 1;
        else if ((recvl[7] == 0) && (recvl[8] == 0) && ((byte) 159) == recvl[9]) {
            Status1 = 0;
        } else {
            Status1 = 2;
        }
        return Status1;
    }

    /**
     * 0 means connected and awake, 2 connected and asleep, 3 disconnected with auto-reconnect on,
     * and 1 disconnected otherwise.
     */
    public int GetBlueState() {
        if (isConn) {
            if (isSlepp) {
                return 2;
            } else {
                return 0;
            }
        } else {
            if (m_Auto) {
                return 3;
            }
            return 1;
        }

    }

    /**
     * Negative while m_ReadTime lies in the future.
     */
    private long getReadTime() {
        return System.currentTimeMillis() - m_ReadTime;
    }

    /**
     * 0 when bytes 7 and 8 are zero and byte 9 is 0x90 or 0x81, 1 on no reply, and 2 otherwise.
     */
    private byte selectIDCard() {
        byte Status = 0;
        byte[] recvl = send2Recv(HsCmd.cmd_selt, 1000);
        if (recvl == null)
            Status = 1;
        else if (!((recvl[7] == 0) && (recvl[8] == 0) && (((byte) 0x90 == recvl[9]) || ((byte) 0x81 == recvl[9]))))
            Status = 2;
        return Status;
    }


    // One exchange at a time: the reconnect thread and a read share the streams.
    private synchronized byte[] send2Recv(byte[] sendBuf, long time_out) {
        byte[] recv = new byte[4096];
        byte[] rbuf = new byte[4096];
        int count = 0;
        try {

            int i;
            int readCount;
            long TickCount;
            // Bytes already waiting are read and dropped so they are not taken as part of this
            // reply.
            if (mIn.available() > 0)
                mIn.read(rbuf);
            mOut.write(sendBuf);
            HSLOG.ADDLog("下发：", sendBuf);
            TickCount = System.currentTimeMillis();
            // Waits until more than 7 bytes, the header plus both length bytes, have arrived or
            // time_out ms pass.
            while (System.currentTimeMillis() - TickCount < time_out) {
                if (mIn.available() <= 0) continue;
                readCount = mIn.read(rbuf);
                System.arraycopy(rbuf, 0, recv, count, readCount);
                count += readCount;
                if (count > 7) break;
                Thread.sleep(100);
            }

            if ((recv[0] != (byte) 0xAA) || (recv[1] != (byte) 0xAA) || (recv[2] != (byte) 0xAA) || (recv[3] != (byte) 0x96) || (recv[4] != (byte) 0x69))
                return null;
            int offset = 5;
            // The length is big-endian in bytes 5 and 6.
            int Len = ((recv[offset++] & 0xFF) << 8);
            Len = Len + (recv[offset++] & 0xFF);
            if (Len < 4)
                return null;
            // 校验范围：从长度字段开始到包尾
            int bccLen = Len + offset - 5;
            // Len becomes the count still missing, because the whole frame is 7 + Len bytes.
            // Example: a length of 4 with 9 bytes read gives bccLen 6 and 2 more bytes to read.
            Len = Len + offset - count;
            while (Len > 0 && (System.currentTimeMillis() - TickCount < time_out)) {
                if (mIn.available() <= 0)
                    continue;
                readCount = mIn.read(rbuf);
                System.arraycopy(rbuf, 0, recv, count, readCount);
                Len -= readCount;
                count += readCount;
                Thread.sleep(50);
            }
            HSLOG.ADDLog("接收：", recv, count);
            if (Len > 0)
                return null;

            byte bcc_tmp = (byte) 0x00;
            // The XOR over the length bytes and all bytes after them must be zero, which holds
            // when the last byte is the XOR of the others.
            for (i = 0; i < bccLen; i++) {
                bcc_tmp ^= recv[i + 5];
            }
            if (bcc_tmp != (byte) 0x00)
                return null;
        } catch (NullPointerException e) {
            recv = null;
        } catch (Exception e1) {
            recv = null;
        }
        // Only a complete, checked reply refreshes m_ReadTime, which holds off CPUThread's probe.
        if (recv != null)
            m_ReadTime = System.currentTimeMillis();
        return recv;
    }

    /**
     * Reads at least 12 bytes and requires 0x55 0xAA at the start. When more than 16 bytes
     * arrived, byte 15 is an unsigned length and the frame totals that plus 18; for example, 4
     * with 20 bytes read means 2 more. No checksum is checked, and a reply of 12 to 16 bytes is
     * returned as it is.
     */
    private synchronized byte[] send2RecvFP(byte[] sendBuf, long time_out) {
        byte[] recv = new byte[4096];
        byte[] rbuf = new byte[4096];
        int count = 0;
        int Len = 12;
        try {
            int readCount;
            long TickCount;
            if (mIn.available() > 0)
                mIn.read(rbuf);
            mOut.write(sendBuf);
            HSLOG.ADDLog("指纹下发：", sendBuf);
            TickCount = System.currentTimeMillis();
            while (System.currentTimeMillis() - TickCount < time_out) {
                if (mIn.available() <= 0) continue;
                // The pause after data appears lets one read collect more of the reply.
                Thread.sleep(100);
                readCount = mIn.read(rbuf);

                System.arraycopy(rbuf, 0, recv, count, readCount);
                count += readCount;
                if (count >= Len) break;

            }

            if ((recv[0] != (byte) 0x55) || (recv[1] != (byte) 0xAA))
                return null;
            if (count > 16) {
                int offset = 15;
                Len = recv[offset++];
                if (Len < 0)
                    Len += 256;
                Len = Len + offset + 2 - count;
                while (Len > 0 && (System.currentTimeMillis() - TickCount < time_out)) {
                    if (mIn.available() <= 0)
                        continue;
                    readCount = mIn.read(rbuf);
                    System.arraycopy(rbuf, 0, recv, count, readCount);
                    Len -= readCount;
                    count += readCount;
                    Thread.sleep(50);
                }
                if (Len > 0)
                    return null;
            }
        } catch (NullPointerException e) {
            recv = null;
        } catch (Exception e1) {
            recv = null;
        }
        HSLOG.ADDLog("指纹接收：", recv, count);


        if (recv != null)
            m_ReadTime = System.currentTimeMillis();
        return recv;
    }

    /**
     * True only when reply byte 8 is 0; no reply or an exception gives false.
     */
    public boolean ISFpConnect(long time_out) {
        byte finger_connect;
        byte[] recvl;

        try {
            recvl = send2RecvFP(HsCmd.cmd_FpISConnect, time_out);
            if (recvl == null) return false;
            finger_connect = recvl[8];
        } catch (Exception ex) {
            return false;
        }
        return (finger_connect == 0);

    }

    /**
     * Polls time_out/500 + 1 times, so 3000 gives 7 tries, each a 500 ms exchange plus a 500 ms
     * pause while byte 8 is nonzero. A null reply throws on indexing and ends with false.
     */
    public boolean ISPorobeFinger(long time_out) {
        byte FingerStatus1;
        byte[] recvl;
        int i;
        int len2;
        isPorobeFinger = true;
        len2 = (int) time_out / 500;

        for (i = 0; i <= len2; i++) {
            try {
                recvl = send2RecvFP(HsCmd.cmd_PorobeFinger, 500);
                FingerStatus1 = recvl[8];

                if (FingerStatus1 == 0) {
                    isPorobeFinger = false;
                    return true;
                }
                Thread.sleep(500);
            } catch (Exception e) {
                isPorobeFinger = false;
                return false;
            }
        }
        isPorobeFinger = false;
        return false;
    }

    // 获取指纹
    public byte[] GetFeature(long time_out) {
        byte[] recvl;
        try {
            recvl = send2RecvFP(HsCmd.cmd_GetFeature, time_out);
            if (recvl == null) return null;
            // The reply holds chained packets from offset 12: byte +2 is a continue flag, byte +3
            // an unsigned payload length, the payload starts at +4, and the next packet begins
            // len+6 later. For example, len 200 puts the next packet at 218. The whole 1024-byte
            // buffer is returned, and its used length is only logged.
            if (recvl[8] == 0) {
                int LastLen = 12;
                int len = (recvl[LastLen + 3]);
                int IfNext = recvl[LastLen + 2];
                if (len < 0)
                    len += 256;
                byte[] OutBuf = new byte[1024];
                int OutLen = 0;

                System.arraycopy(recvl, LastLen + 4, OutBuf, OutLen, len);
                OutLen += len;
                while (IfNext == 1) {
                    LastLen += (len + 6);
                    len = recvl[LastLen + 3];
                    IfNext = recvl[LastLen + 2];
                    if (len < 0)
                        len += 256;
                    System.arraycopy(recvl, LastLen + 4, OutBuf, OutLen, len);
                    OutLen += len;
                }
                HSLOG.ADDLog("指纹特征码", OutBuf, OutLen);
                return OutBuf;
            }
        } catch (Exception ex) {
        }
        return null;
    }


    //查找接收关闭蓝牙
    BroadcastReceiver recevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isRecevier = true;
            // Each new device is recorded once; bonded or already seen devices are skipped, and a
            // new one with the matched name triggers connect(String).
            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bindDevices.contains(device)) {
                    return;
                }
                if (notDevices.contains(device)) {
                    return;
                }
                Log.i(TAG, "onReceive: 搜索到设备");
                notDevices.add(device);
                String tmp = device.getName();
                if (tmp != null)
                    if (tmp.equals("CVR-100B"))
                        connect(device.getAddress());
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            }
        }
    };

    /**
     * 自动重新连接线程
     */
    public class CPUThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Sleeps 500 ms per pass while m_Auto holds; unInit clears it, which ends the loop.
            while (m_Auto) {
                //休眠不自动蓝牙
                if (!isSlepp) {
                    //连接后3秒检测设备有无拔出
                    if (isPorobeFinger) {
                        continue;
                    } else {
                        if (getReadTime() > 3 * 1000) {
                            // An empty SAM result marks the link down, closes the streams, server
                            // and socket, and reconnects to m_Mac; a good reply refreshes
                            // m_ReadTime, so a live device is probed about every 3 s.
                            if (Get_SAM(500) == "") {
                                isConn = false;
                                try {
                                    if (mIn == null || mOut == null) {
                                    } else {
                                        mOut.close();
                                        mIn.close();
                                    }
                                    mServer.close();
                                    mSocket.close();
                                } catch (IOException e) {
                                }
                                connect(m_Mac);
                            }
                        }
                    }
                }
                SystemClock.sleep(500);
            }
        }
    }

}
