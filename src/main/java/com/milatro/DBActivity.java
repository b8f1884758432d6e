/*
 * Lists ID-card records read through IDCardDao and exports them to spreadsheets. The user filters
 * either by ID number or by a start/end date range. Tapping a record shows its text fields,
 * fingerprint summary and photo in a dialog, with the photo decoded through HSBlueApi.unpack.
 * Export runs on a background thread that pages through matching rows into ExcelUtlis files, while
 * mHandler shows and then dismisses a progress dialog on the main thread. The field ics is shared
 * by the adapter, the click handlers and the export thread, each of which reassigns it.
 */
package com.milatro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.cvr100btest.R;
import com.milatro.DB.IDCardDao;
import com.milatro.bluetooth.HSBlueApi;
import com.milatro.bluetooth.IDCardInfo;
import com.milatro.bluetooth.Utility;
import com.milatro.untils.ExcelUtlis;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class DBActivity extends AppCompatActivity  {

    SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
    private ListView lv;
    private List<IDCardInfo> ics;
    private IDCardDao dao;

    private TextView tv_info;
    private ImageView iView;
    private SharedPreferences sp;

    private Button OutExcel ;
    private Button OutSelect ;

    private EditText  mEditStratDate;
    int    StartY;
    int    StartM;
    int    StartD;

    private EditText mEditEndDate;
    int    EndY;
    int    EndM;
    int    EndD;

    private EditText tv_IDCard;

    /**
     * Base directory handed to HSBlueApi when it is constructed in onCreate.
     */
    private  String filepath= Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib";

    /**
     * Captured once when the activity object is created; these values serve as the default range
     * and as the date picker's initial date for the activity's whole life.
     */
    Calendar c = Calendar.getInstance();
    int    m_year = c.get(Calendar.YEAR);
    int    m_month = c.get(Calendar.MONTH);
    int    m_date = c.get(Calendar.DATE);

    // 弹出框
    private ProgressDialog mProgressDialog;


    HSBlueApi sdk ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db);
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);

        lv = findViewById(R.id.lv);
        OutExcel = findViewById(R.id.OutExcel);

        mEditStratDate = findViewById(R.id.TextStartDate);
        StartY = m_year;//默认
        // Calendar months are zero-based, so month index 2 is shown as 03; the default range runs
        // from the first of the current month to today.
        StartM = m_month + 1;
        StartD = 1;
        mEditStratDate.setText(StrDate(StartY, StartM , StartD));

        mEditEndDate = findViewById(R.id.TextEndDate);
        EndY = m_year;//默认
        EndM =  m_month + 1;
        EndD =  m_date;
        mEditEndDate.setText(StrDate(EndY,EndM, EndD));

        OutSelect = findViewById(R.id.select);

        tv_IDCard = findViewById(R.id.tv_IDCard);

        // initData attaches listeners to the views found above, so it must come after them; sdk is
        // created afterwards but is only used from item clicks, which cannot arrive before
        // onCreate returns.
        initData();

        sdk = new HSBlueApi(this,filepath);
        sdk.init();
    }

    private void initData() {
        dao = new IDCardDao(this);
        // The list starts with every stored record, unfiltered and unlimited.
        ics=dao.getAllInfos();

        OutExcel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
               // The list is detached before export starts, because the export thread keeps
               // reassigning ics while the adapter would read it.
               lv.setAdapter(null);

               showProgressDialog("提示：" , "正在导出数据，请稍后......");
               OutExcleThread mOutExcleThread = new OutExcleThread();
               mOutExcleThread.start();

            }
        });

        OutSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String sql;
                String[] SqlStr;

                // A non-empty ID number takes precedence, and the date fields are then ignored.
                String StrIDCard = tv_IDCard.getText().toString();

                if(StrIDCard.length() > 0)
                {
                    sql = "idcard=?";
                    SqlStr=new String[]{
                            StrIDCard,
                    };
                }
                else
                {
                    sql = "swingCardTime>=? and swingCardTime<=?";

                    String StrStratDate = mEditStratDate.getText().toString();
                    // The yyyy-MM-dd texts from StrDate are extended to span whole days: the start
                    // with 00:00:00 and the end with 23:59:59.
                    StrStratDate = StrStratDate + " 00:00:00";

                    String StrEndDate = mEditEndDate.getText().toString();
                    StrEndDate = StrEndDate + " 23:59:59";

                    SqlStr = new String[]{
                            StrStratDate,
                            StrEndDate,
                    };
                }

                // At most 300 matching rows are shown in the list.
                String limit="300";
                ics=dao.getInfos(sql, SqlStr,limit);
                // A new adapter is set so the list redraws from the freshly assigned ics.
                lv.setAdapter(new MyAdapter());
            }
        });

        mEditStratDate.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {

                // 1 selects the start date; any other value selects the end date.
                getDate(1);
            }
        });

        mEditEndDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                getDate(0);
            }
        });


        lv.setAdapter(new MyAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes the same ics list the current adapter was built from.
                IDCardInfo ic=ics.get(position);


                AlertDialog.Builder builder = new AlertDialog.Builder(DBActivity.this);
                View v = View.inflate(DBActivity.this, R.layout.dialog_idcard, null);
                tv_info = v.findViewById(R.id.tv_info);
                iView = v.findViewById(R.id.iv_image);


                // The fingerprint buffer is read at fixed offsets: at 4 the flag for whether the
                // first print is present, at 5 its finger code and at 6 its quality. The buffer
                // must hold at least 519 bytes.
                byte[] fp =  ic.getFpDate();
                String m_FristPFInfo;
                if(fp[4] == 1)// 第一枚指纹有数据
                    m_FristPFInfo = String.format("指位：%s。指纹质量：%d \n" , GetFPcode(fp[5] ) ,  fp[6]);
                else
                    m_FristPFInfo = "身份证无指纹 \n";

                String m_SecondPFInfo;
                // The second print uses the same layout shifted by 512 bytes: flag at 516, code at
                // 517, quality at 518.
                if(fp[516] == 1) // 第二枚指纹有数据
                    m_SecondPFInfo = String.format("指位：%s。指纹质量：%d \n" , GetFPcode(fp[517] ) ,  fp[518]);
                else
                    m_SecondPFInfo = "身份证无指纹 \n";



                //获取身份证信息
                tv_info.setText("读卡时间："
                        + ic.getReadCardTime()
                        + "\n姓名：" + ic.getPeopleName()
                        + "\n性别：" + ic.getSex()
                        + "\n民族：" + ic.getPeople()
                        + "\n出生日期：" + df.format(ic.getBirthDay())
                        + "\n地址：" + ic.getAddr()
                        + "\n最新地址：" + ic.getNewAddr()
                        + "\n身份证号：" + ic.getIDCard()
                        + "\n签证机关：" + ic.getDepartment()
                        + "\n有效期：" + ic.getStrartDate() + "-"
                        + ic.getEndDate()

                        + "\n" + m_FristPFInfo
                        + m_SecondPFInfo);

                // 38862 = 54-byte header + 126 rows * 308 bytes, the same layout RAW2BMP.BGR2BMP
                // writes for a 102x126 image.
                final byte[] bmpBuf   = new byte[38862];
                final String bmpPath = "";
                sdk.unpack(ic.getwltdata(), bmpBuf, bmpPath);
                // decodeByteArray returns null when the bytes are not a decodable image, and
                // setImageBitmap(null) then leaves the view empty.
                Bitmap bitmap =BitmapFactory.decodeByteArray(bmpBuf ,0, bmpBuf.length);
                iView.setImageBitmap(bitmap);

                builder.setView(v);
                builder.create().show();
            }
        });

    }



    /**
     * Renders both the closed and the dropdown item as black, centred, 14sp text taken from items
     * by position.
     */
    private class SpinnerAdapter extends ArrayAdapter<String>
    {
        Context context;
        String[] items = new String[] {};

        public SpinnerAdapter(final Context context, final int textViewResourceId, final String[] objects)
        {
            super(context, textViewResourceId, objects);
            items = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused, and only its text and style are reset.
            if(convertView==null)
            {
                LayoutInflater inflater=LayoutInflater.from(context);
                convertView=inflater.inflate(android.R.layout.simple_spinner_item, parent,false);
            }

            TextView tv=convertView.findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextSize(14);

            return convertView;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView==null)
            {
                LayoutInflater inflater=LayoutInflater.from(context);
                convertView=inflater.inflate(android.R.layout.simple_spinner_item, parent,false);
            }

            TextView tv=convertView.findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextSize(14);

            return convertView;
        }

    }

    /**
     * Reads the activity's ics field on every call, so whichever list was last assigned is what it
     * shows.
     */
    class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return ics.size();
        }
        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; the item click handler looks records up
            // in ics by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder hodler;
            // A new row is inflated once and its views cached in a ViewHolder tag, and recycled
            // rows reuse that holder. A null entry leaves a recycled row's previous text in place.
            if (convertView==null) {
                v = View.inflate(DBActivity.this,R.layout.item2, null);
                hodler = new ViewHolder();
                hodler.tv_name = v.findViewById(R.id.tv_name);
                hodler.tv_sex = v.findViewById(R.id.tv_sex);
                hodler.tv_idNo = v.findViewById(R.id.tv_idNo);
                v.setTag(hodler);
            } else {
                v=convertView;
                hodler = (ViewHolder) v.getTag();
            }

            IDCardInfo ic = ics.get(position);
            if(ic!=null){
                hodler.tv_name.setText(ic.getPeopleName());
                hodler.tv_sex.setText(ic.getSex());
                hodler.tv_idNo.setText(ic.getIDCard());
            }
            return v;
        }

    }


    /**
     * MyAdapter fills only tv_name, tv_sex and tv_idNo.
     */
    class ViewHolder {
        private TextView tv_name;
        private TextView tv_sex;
        private TextView tv_idNo;
        private TextView bt_del;
        private TextView tv_finger;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 提示
        if (mProgressDialog == null) mProgressDialog = new ProgressDialog(this);
        // The dialog is built on the first start and kept, so an export that outlasts a trip away
        // from the screen dismisses the dialog it showed; mHandler must not show it before onStart
        // has run.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
    }

    /**
     * Posts a message instead of touching the dialog directly so it can be called from any thread;
     * title and message travel together as a two-element array.
     */
    private void showProgressDialog(String title, String message) {
        String[] dialog = new String[2];
        dialog[0] = title;
        dialog[1] = message;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG, dialog));
    }

    /**
     * Created without an explicit Looper during field initialization, so it is bound to the looper
     * of the thread constructing the activity and runs its messages there.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SHOW_PROGRESS_DIALOG:
                    String[] dialog = (String[]) msg.obj;
                    mProgressDialog.setTitle(dialog[0]);
                    mProgressDialog.setMessage(dialog[1]);
                    mProgressDialog.show();
                    break;

                case MSG_DISMISS_PROGRESS_DIALOG:
                    mProgressDialog.dismiss();

                    Toast.makeText(DBActivity.this, OutOK ? "导出成功" : "导出失败",
                            Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    };

    /**
     * The two codes only need to differ from each other, since this handler is their sole
     * consumer.
     */
    private static final int MSG_SHOW_PROGRESS_DIALOG = 7;
    private static final int MSG_DISMISS_PROGRESS_DIALOG = 8;
    // Set by the export thread, false once a page could not be written.
    private volatile boolean OutOK;
    private void dismissProgressDialog() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG));
    }

    /**
     * Exports matching records page by page, one spreadsheet per page, then asks mHandler to
     * dismiss the dialog and show whether every page was written.
     */
    public class OutExcleThread extends Thread {

        @Override
        public void run() {
            OutOK = true;
            String sql;
            String[] SqlStr;

            // Builds the same filter as the select button, so an export covers what the current
            // filter would list.
            String StrIDCard = tv_IDCard.getText().toString();

            if(StrIDCard.length() > 0)
            {
                sql = "idcard=?";
                SqlStr=new String[]{
                        StrIDCard,
                };
            }
            else
            {
                sql = "swingCardTime>=? and swingCardTime<=?";

                String StrStratDate = mEditStratDate.getText().toString();
                StrStratDate = StrStratDate + " 00:00:00";

                String StrEndDate = mEditEndDate.getText().toString();
                StrEndDate = StrEndDate + " 23:59:59";

                SqlStr = new String[]{
                        StrStratDate,
                        StrEndDate,
                };
            }

            // The limit is "offset,count", so i = 1 gives "2000,2000", covering rows 2000 to 3999.
            // There are at most 100 pages, 200000 rows in all, and each page gets its own file
            // created with index i.
            int OutRow = 2000;
            for (int i=0; i<100; i++)
            {
                String limit= i*OutRow +"," +OutRow ;

                // This reassigns the shared ics, so after an export the detached list stays empty
                // until select is pressed.
                ics=dao.getInfos(sql, SqlStr,limit);
                int RowNum = ics.size();
                // An empty page ends the loop; with no matches at all no file is created, yet the
                // success toast still appears.
                if(ics.size() == 0)
                    break;

                ExcelUtlis.createXls(DBActivity.this,i);

                if (!ExcelUtlis.addAllContent(DBActivity.this,ics)) OutOK = false;


                // A short page must be the last one, so the loop stops without issuing an extra
                // empty query.
                if(RowNum < OutRow)
                    break;
            }

            dismissProgressDialog();
        }
    }


    /**
     * Zero-pads month and day to two digits, so Y, 3, 5 gives Y + "-03-05"; the result is the text
     * that the filter then appends a time to.
     */
    private String StrDate(int Y, int M ,int D)
    {
        String Out = Y + "-";

        if( M < 10)
            Out = Out + "0" + M + "-";
        else
            Out = Out + M + "-";

        if( D < 10)
            Out = Out + "0" + D;
        else
            Out = Out + D;

        return Out;
    }
    /**
     * The picker always opens at the date captured when the activity was created, not at the date
     * currently shown in the field.
     */
    public void getDate(final int type) {

        new DatePickerDialog(DBActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                if(type == 1)
                {
                    StartY = year;
                    // DatePicker months are zero-based, hence the + 1 before formatting.
                    StartM = monthOfYear + 1;
                    StartD = dayOfMonth;
                    mEditStratDate.setText(StrDate(StartY , StartM , StartD));
                }
                else
                {
                    EndY = year;
                    EndM =  monthOfYear + 1;
                    EndD =dayOfMonth;
                    mEditEndDate.setText(StrDate(EndY,EndM, EndD));
                }

            }
        }, m_year, m_month, m_date).show();
    }

    /**
     * The finger-position label, from the one table in Utility.GetFPcode.
     */
    String GetFPcode(int FPcode)
    {
        return Utility.GetFPcode(FPcode);
    }
}
