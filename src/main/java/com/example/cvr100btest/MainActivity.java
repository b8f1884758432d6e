/*
 * Drives a handheld ID-card reader workflow: it connects to the device, keeps reading cards in the
 * background, shows each card's fields and photo, and optionally checks a live fingerprint against
 * the card before storing the record. Worker threads (ConnectDevice, AutoReadIDCard) never touch
 * views; they post numbered messages to handler, which updates the UI on the main thread. A
 * successful connection (message 11) starts the reader loop. Each card read posts message 9 with
 * its own card object, which the handler makes the current card ic. The isConn and isMatchFP flags
 * are shared with the reader loop: isConn keeps it running, and isMatchFP pauses it. The
 * fingerprint match (message 10) waits for the reader on a thread of its own.
 */
package com.example.cvr100btest;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.com.aratek.Bione;
import cn.com.aratek.Result;

import com.milatro.ConfigActivity;
import com.milatro.DB.IDCardDao;
import com.milatro.DBActivity;
import com.milatro.Dialog.FingerDialog;
import com.milatro.bluetooth.GetImg;
import com.milatro.bluetooth.HSBlueApi;
import com.milatro.bluetooth.HandlerMsg;
import com.milatro.bluetooth.IDCardInfo;
import com.milatro.bluetooth.Utility;
import com.milatro.untils.HSTTSUtility;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Also acts as the click listener for the buttons wired in initView.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "MainActivity";
    /**
     * Requested together in verifyStoragePermissions, because photos and the device library path
     * both live on external storage.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * These sit beside the HandlerMsg codes 1–11 used in handler, so any new message code must not
     * reuse 7 or 8.
     */
    private static final int MSG_SHOW_PROGRESS_DIALOG = 7;
    private static final int MSG_DISMISS_PROGRESS_DIALOG = 8;

    private ImageView iv;
    private TextView tv_info, tv_Eor;
    private ProgressDialog mProgressDialog;
    /**
     * Left empty until initView fills it, so initView must run before initData, which hands it to
     * HSBlueApi and Bione.
     */
    String filepath = "";
    /**
     * Once true, MatchFP no longer re-checks the fingerprint module connection for the rest of the
     * activity's life.
     */
    boolean isConPF = false;

    private volatile boolean isConn = false;

    int ret;
    /**
     * While true, AutoReadIDCard only sleeps, so no new card is read during matching or while the
     * activity is paused.
     */
    private volatile boolean isMatchFP = false;

    private HSBlueApi api;
    private IDCardInfo ic;

    private IDCardDao dao;

    HSTTSUtility TTS = null;

    SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");

    /**
     * Receives every worker-thread message, so all view and dialog changes happen here on the main
     * thread.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case HandlerMsg.CONNECT_ERROR://连接失败
                    Toast.makeText(MainActivity.this, "设备连接失败，请查看蓝牙机是开启并配对", Toast.LENGTH_LONG).show();
                    break;
                // Codes 1, 3, 5 and 6 carry a String in obj, as DOMSG sends it, and show it in the
                // status line; the reader loop uses 5 for its place-card prompt.
                case HandlerMsg.No_BluetoothModule_ERROR:
                case HandlerMsg.OverTime_ERROR:
                case HandlerMsg.READ_ERROR://读卡失败
                case HandlerMsg.PHOTO_ERROR:
                    tv_Eor.setText((String) msg.obj);
                    break;
                // obj is a two-element array {title, message} built by showProgressDialog.
                case MSG_SHOW_PROGRESS_DIALOG:
                    String[] info = (String[]) msg.obj;
                    mProgressDialog.setTitle(info[0]);
                    mProgressDialog.setMessage(info[1]);
                    mProgressDialog.show();
                    break;
                case MSG_DISMISS_PROGRESS_DIALOG:
                    mProgressDialog.dismiss();
                    break;

                // The reader loop is started only here, so it never runs unless the scan in
                // ConnectDevice succeeded.
                case HandlerMsg.CONNECT_SUCCESS:// 连接成功
                    isConn = true;
                    Toast.makeText(MainActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
                    new Thread(new AutoReadIDCard()).start();
                    break;
                case HandlerMsg.READ_SUCCESS:// 读卡成功
                    String m_FristPFInfo = "";
                    String m_SecondPFInfo = "";

                    byte FPPackageFlag[];
                    // The flag bytes are read at fixed offsets: index 4 tells whether the first
                    // print exists, and 5 and 6 give its finger position and quality. Offsets
                    // 516–518 do the same for the second print. The array must therefore be at
                    // least 519 bytes long.
                    ic = (IDCardInfo) msg.obj;
                    FPPackageFlag = ic.getFpDate();

                    if (FPPackageFlag[4] == 0x01) {
                        m_FristPFInfo = String.format("指纹  信息：第一枚指纹注册成功。指位：%s。指纹质量：%d \n", Utility.GetFPcode(FPPackageFlag[5]), FPPackageFlag[6]);
                    } else {
                        m_FristPFInfo = "身份证无指纹 \n";
                    }
                    // No text is produced when the second print is absent, so m_SecondPFInfo stays
                    // empty.
                    if (FPPackageFlag[516] == 0x01) {
                        m_SecondPFInfo = String.format("指纹  信息：第二枚指纹注册成功。指位：%s。指纹质量：%d \n", Utility.GetFPcode(FPPackageFlag[517]), FPPackageFlag[518]);
                    }

                    // The layout is picked by certificate type. A type that matches none of the
                    // three branches leaves the previous card's text on screen.
                    if (" ".equals(ic.getcertType())) {
                        tv_info.setText("证件类型：身份证\n姓名：" + ic.getPeopleName() + "\n性别：" + ic.getSex() + "\n民族：" + ic.getPeople() +
                                "\n出生日期：" + df.format(ic.getBirthDay()) + "\n地址：" + ic.getAddr() + "\n身份号码：" + ic.getIDCard() +
                                "\n签发机关：" + ic.getDepartment() + "\n有效期限：" + ic.getStrartDate() + "-" + ic.getEndDate() +
                                "\n" + m_FristPFInfo + "\n" + m_SecondPFInfo);
                    } else if ("J".equals(ic.getcertType())) {
                        tv_info.setText("证件类型：港澳台居住证（J）\n姓名：" + ic.getPeopleName() + "\n性别：" + ic.getSex() +
                                "\n签发次数：" + ic.getissuesNum() + "\n通行证号码：" + ic.getPassCheckID() +
                                "\n出生日期：" + df.format(ic.getBirthDay()) + "\n地址：" + ic.getAddr() + "\n身份号码：" + ic.getIDCard() +
                                "\n签发机关：" + ic.getDepartment() + "\n有效期限：" + ic.getStrartDate() + "-" + ic.getEndDate() +
                                "\n" + m_FristPFInfo + "\n" + m_SecondPFInfo);
                    } else if ("I".equals(ic.getcertType())) {
                        tv_info.setText("证件类型：外国人永久居留证（I）\n英文名称：" + ic.getPeopleName() + "\n中文名称：" + ic.getstrChineseName() + "\n性别：" + ic.getSex() +
                                "\n永久居留证号：" + ic.getIDCard() + "\n国籍：" + ic.getstrNationCode() +
                                "\n出生日期：" + df.format(ic.getBirthDay()) + "\n证件版本号：" + ic.getstrCertVer() + "\n申请受理机关：" + ic.getDepartment() +
                                "\n有效期限：" + ic.getStrartDate() + "-" + ic.getEndDate() +
                                "\n" + m_FristPFInfo + "\n" + m_SecondPFInfo);
                    }

                    try {
                        // The photo is decoded into a fixed-size buffer, and BitmapFactory reads
                        // the whole buffer as an encoded image.
                        byte[] buf = new byte[38862];
                        String path = "";
                        if (api.unpack(ic.getwltdata(), buf, path) != 1) {
                            tv_Eor.setText("头像解码失败");
                            // This break leaves the whole switch, not just the try. After a failed
                            // decode, neither the fingerprint step nor dao.addInfo runs for this
                            // card.
                            break;
                        }
                        Bitmap bmpout;
                        bmpout = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                        iv.setImageBitmap(bmpout);
                        tv_Eor.setText("读卡成功");

                        // This local filepath shadows the field. It names a folder per ID number,
                        // and the photo is written only when that folder has just been created, so
                        // an existing folder keeps its first photo.
                        String filepath = Environment.getExternalStorageDirectory().toString() + "/wltlib" + "/photo" + "/" + ic.getIDCard().trim() + "/";
                        File file = new File(filepath);
                        if (!file.exists()) {
                            if (file.mkdirs()) {
                                GetImg.saveMyBitmap(bmpout, filepath + "zp.png");
                            }
                        }
                    } catch (Exception e) {
                        tv_Eor.setText("头像解码失败");
                    }

                    // Matching happens only if the card holds a first print and the stored
                    // configuration enables it. Setting isMatchFP first stops the reader loop
                    // before message 10 is handled.
                    if (FPPackageFlag[4] == 0x01 && Utility.mConfigInfo.getISFp() == 1) {
                        isMatchFP = true;
                        DOMSG(10, "");
                    } else {
                        dao.addInfo(ic);
                    }
                    break;
                // MatchFP waits for the reader, so it runs off the main thread; clearing isMatchFP
                // after it returns lets the reader loop resume.
                case 10:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MatchFP();
                            isMatchFP = false;
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Permission is requested first. Then initView sets filepath, and after that initData uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        verifyStoragePermissions(this);
        initView();
        initData();
    }

    /**
     * The device is released only if a connection was made. Bione.exit runs unconditionally to
     * pair with Bione.Initialize in initData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isConn) {
            api.unInit();
            isConn = false;
        }
        Bione.exit();
        if (TTS != null) {
            TTS.stopTTS();
        }

    }

    /**
     * Pauses card reading while the activity is not in the foreground. onRestart clears the flag
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isMatchFP = true;
    }

    /**
     * Coming back from another screen resumes reading and starts a new scan if the earlier
     * connection failed or was released.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        isMatchFP = false;
        if (!isConn) {
            showProgressDialog("提示：", "正在连接设备，请稍后......");
            new Thread(new ConnectDevice()).start();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart called.");
    }


    /**
     * Loads the stored configuration into Utility.mConfigInfo before any card can be read, because
     * handler and MatchFP read its fingerprint switch and threshold.
     */
    private void initData() {
        api = new HSBlueApi(this, filepath);
        ret = api.init();
        dao = new IDCardDao(this);
        Utility.mConfigInfo = dao.GeteWeb();

        Bione.Initialize(this, filepath);
        mProgressDialog = new ProgressDialog(MainActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setIndeterminate(false);
        // A non-cancelable dialog stays up until ConnectDevice dismisses it after the scan ends,
        // whether the scan succeeded or failed.
        mProgressDialog.setCancelable(false);

        showProgressDialog("提示：", "正在连接设备，请稍后......");
        new Thread(new ConnectDevice()).start();
    }

    private void initView() {
        filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib";
        iv = this.findViewById(R.id.iv);
        tv_info = this.findViewById(R.id.tv);
        tv_Eor = this.findViewById(R.id.TextEor);

        Button buttontmp = this.findViewById(R.id.buttonIDCardWin);
        buttontmp.setOnClickListener(this);
        buttontmp = this.findViewById(R.id.buttonDBWin);
        buttontmp.setOnClickListener(this);
        buttontmp = this.findViewById(R.id.buttonSetWin);
        buttontmp.setOnClickListener(this);

    }

    /**
     * Sending through the handler lets worker threads call this, as ConnectDevice does with
     * dismissProgressDialog.
     */
    private void showProgressDialog(String title, String message) {
        handler.sendMessage(handler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG, new String[]{title, message}));
    }

    private void dismissProgressDialog() {
        handler.sendMessage(handler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG));
    }


    /**
     * Runs on a worker thread from message 10 and hands every view change to the main thread. Each
     * api call waits up to its timeout in milliseconds: 100 to connect, 10000 for a finger, 1000
     * for the feature.
     */
    public void MatchFP() {
        Result Res;
        byte[] buf;

        // A failed fingerprint-module connection returns before dao.addInfo, so that card's record
        // is not stored.
        if (!isConPF) {
            if (api.ISFpConnect(100)) {
                isConPF = true;
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_info.setText("指纹仪连接失败！");
                    }
                });
                return;
            }
        }

        if (isConn) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFinger();
                }
            });

            // If no finger arrives within the wait, no result is set, but the record is still
            // stored below.
            if (api.ISPorobeFinger(10000)) {
                buf = api.GetFeature(1000);
                Res = Bione.idcardVerify(ic.getFpDate(), buf);
                final int score = Res.arg2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String tmp = "" + tv_info.getText();
                        tv_info.setText(tmp + "\n比对值：" + score);
                    }
                });
                // A score at or above the configured threshold passes. For example, with a
                // threshold of 45, a score of 45 passes and 44 fails.
                if (Res.arg2 >= Utility.mConfigInfo.getFpThreshold()) {
                    ic.setFpbd("比对通过");
                } else {
                    ic.setFpbd("比对失败");
                }
            }
            dao.addInfo(ic);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fingerFail();
                }
            });
        }
    }

    /**
     * Always sends a String in obj, which matches the cast made for codes 1, 3, 5 and 6.
     */
    public void DOMSG(int MsgWhat, String MsgObj) {
        Message msg = Message.obtain();
        msg.obj = MsgObj;
        msg.what = MsgWhat;
        handler.sendMessage(msg);
    }

    FingerDialog mFingerDialoge;

    /**
     * Builds the dialog once and reuses it, showing it on every call.
     */
    private void showFinger() {
        if (mFingerDialoge == null) {
            mFingerDialoge = new FingerDialog(this, R.style.MyDialog);
            mFingerDialoge.create();
            mFingerDialoge.setCanceledOnTouchOutside(false);
            mFingerDialoge.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
        mFingerDialoge.show();
    }

    private void fingerFail() {
        if ((mFingerDialoge != null) && mFingerDialoge.isShowing()) {
            mFingerDialoge.dismiss();
        }
    }

    /**
     * Maps a button index to a screen. Any index other than 0–2 leaves the Intent null.
     */
    public void OpenActivity(int position) {
        Intent in = null;
        switch (position) {
            case 0:
                in = new Intent(this, MainActivity.class);
                break;
            case 1:
                in = new Intent(this, DBActivity.class);
                break;
            case 2:
                in = new Intent(this, ConfigActivity.class);
                break;
        }
        startActivity(in);
    }


    /**
     * Only the records and settings buttons are handled here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonDBWin:
                OpenActivity(1);
                break;
            case R.id.buttonSetWin:
                OpenActivity(2);
                break;
        }

    }


    /**
     * Checks if the app has permission to write to device storage
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Request code 1 is passed, but this class has no permission-result callback, so the
        // outcome is not checked here.
        try {
            // Check if we have write permission
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        1
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * It is started with new Thread(runnable), so only its run method is used as a task.
     */
    public class ConnectDevice extends Thread {
        @Override
        public void run() {
            super.run();

            // Scans for up to 20000 ms. Zero means connected and is reported as 11; any other
            // result becomes 2.
            if (api.scanf(20000, handler) == 0) {
                DOMSG(HandlerMsg.CONNECT_SUCCESS, "");
            } else {
                DOMSG(HandlerMsg.CONNECT_ERROR, "");
            }

            // The short pause precedes stopping the scan, and the progress dialog is dismissed
            // whatever the result.
            SystemClock.sleep(300);
            api.StopScanf();
            dismissProgressDialog();
        }
    }

    /**
     * Loops until isConn turns false, reading one card roughly every second or more.
     */
    public class AutoReadIDCard extends Thread {
        @Override
        public void run() {
            super.run();
            while (isConn) {
                if (!isMatchFP) {
                    // Each pass fills a new IDCardInfo and hands it over in the message, so a later
                    // read never changes the card that the handler is showing.
                    api.NotAuthenticate(500);
                    IDCardInfo card = new IDCardInfo();
                    ret = api.ReadCard(card, 2000);
                    if (ret == 1) {// 读卡成功
                        Message msg = Message.obtain();
                        msg.obj = card;
                        msg.what = HandlerMsg.READ_SUCCESS;
                        handler.sendMessage(msg);
                    } else {
                        // 没读卡成功告诉主线程放卡
                        DOMSG(HandlerMsg.READ_ERROR, "请放卡");
                    }
                    // The one-second sleep follows every attempt, so a card left on the reader is
                    // read and reported about once per cycle.
                    SystemClock.sleep(1000);
                } else
                    SystemClock.sleep(1000);
            }
        }
    }

}
