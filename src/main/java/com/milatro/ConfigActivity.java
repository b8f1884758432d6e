/*
 * Edits the shared settings object Utility.mConfigInfo: switches for fingerprint, face and web
 * sending, thresholds on two seek bars, and device ID and server text. onCreate finds the views,
 * then fills them from the settings, mapping stored 1/0 ints to switch states. Each seek bar also
 * moves a value label so it stays over the thumb. In onDestroy the view values are copied back
 * into the same object and persisted through IDCardDao.upadateWeb, so changes are saved only when
 * the activity is destroyed.
 */
package com.milatro;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.cvr100btest.R;
import com.milatro.DB.IDCardDao;
import com.milatro.bluetooth.Utility;

public class ConfigActivity extends AppCompatActivity {

    Switch switchWebServer ;
    Switch switchFP;
    Switch switchFace;

    SeekBar seekBarFace;
    SeekBar seekBarFP;
    EditText  TexDeviceID;
    EditText  TextWebServer;

    TextView textView;
    TextView textViewFP;

    private IDCardDao dao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);
        // initView must run first because initData dereferences every view field it assigns.
        initView();
        initData();
    }

    private void initView() {
        switchWebServer = findViewById(R.id.switchWebServer);
        switchFP = findViewById(R.id.switchFP);
        switchFace = findViewById(R.id.switchFace);
        seekBarFace = findViewById(R.id.seekBarFace);
        seekBarFP = findViewById(R.id.seekBarFP);
        TexDeviceID = findViewById(R.id.TexDeviceID);
        TextWebServer = findViewById(R.id.TextWebServer);
        textView = findViewById(R.id.seek_text);
        textViewFP = findViewById(R.id.seek_textFP);
     }

     private void initData() {
         // The dao is only used later, in onDestroy, to persist the edited settings.
         dao = new IDCardDao(this);
         switchFP.setChecked(GetBool(Utility.mConfigInfo.getISFp()));
         switchFace.setChecked(GetBool(Utility.mConfigInfo.getIsFace()));
         switchWebServer.setChecked(GetBool(Utility.mConfigInfo.getISSendWeb()));

         TexDeviceID.setText(Utility.mConfigInfo.getDeviceID());
         TextWebServer.setText(Utility.mConfigInfo.getWebServer());

         // The progress is set before the listener is attached, so no callback fires for the
         // stored value; the labels are placed at the end of this method instead.
         seekBarFace.setProgress(Utility.mConfigInfo.getFaceThreshold());
         seekBarFace.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                 ShowProgress(textView,seekBarFace,progress);
             }

             @Override
             public void onStartTrackingTouch(SeekBar seekBar) {

             }

             @Override
             public void onStopTrackingTouch(SeekBar seekBar) {
             }
         });

         seekBarFP.setProgress(Utility.mConfigInfo.getFpThreshold());
         seekBarFP.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                 ShowProgress(textViewFP,seekBarFP,progress);
             }

             @Override
             public void onStartTrackingTouch(SeekBar seekBar) {

             }

             @Override
             public void onStopTrackingTouch(SeekBar seekBar) {
             }
         });

         // The labels are placed once the first layout has given the views their sizes.
         seekBarFP.post(new Runnable() {
             @Override
             public void run() {
                 ShowProgress(textView,seekBarFace,Utility.mConfigInfo.getFaceThreshold());
                 ShowProgress(textViewFP,seekBarFP,Utility.mConfigInfo.getFpThreshold());
             }
         });
     }

     @Override
     protected void onDestroy() {
         // 保存最新数据

         super.onDestroy();

         // The views still hold their values after super.onDestroy, so reading them here picks up
         // the user's last edits.
         Utility.mConfigInfo.setDeviceID(TexDeviceID.getText().toString());
         Utility.mConfigInfo.setWebServer(TextWebServer.getText().toString());

         Utility.mConfigInfo.setFaceThreshold(seekBarFace.getProgress());
         Utility.mConfigInfo.setFpThreshold(seekBarFP.getProgress());

         // Switch states are stored back in the 1/0 int form that GetBool reads.
         Utility.mConfigInfo.setIsFace( GetInt(switchFace.isChecked()));
         Utility.mConfigInfo.setISFp(  GetInt(switchFP.isChecked()));
         Utility.mConfigInfo.setISSendWeb(GetInt(switchWebServer.isChecked()));

         // The whole settings object is written in one call, after every field above has been
         // updated.
         dao.upadateWeb(Utility.mConfigInfo);


     }

     /**
      * Only exactly 1 maps to true; 0, 2 or any negative value gives false.
      */
     boolean GetBool(int value)
     {
         if(value == 1)
             return true;
         else
             return false;
     }

    int GetInt(boolean value)
    {
        if(value == true)
            return 1;
        else
            return 0;
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation; for example, 15
     * dp at density 2.0 gives 30.5, which truncates to 30.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Sets the label text, then places the label so its centre sits over the thumb position for
     * the given progress.
     */
    public void ShowProgress(TextView tmpView,SeekBar seekBar, int progress) {

        tmpView.setText(String.valueOf( progress));

        float textWidth = tmpView.getWidth();
        float LeftX = seekBar.getLeft();
        float max =  Math.abs( seekBar.getMax());;
        // Assumes 15 dp of track inset at each end of the seek bar.
        float thump = dip2px(ConfigActivity.this, 15);
        // Pixels per progress step; for example, a width of 600, an inset of 30 and a max of 100
        // give (600 - 60) / 100 = 5.4.
        float  average = ( ( seekBar.getWidth()-thump*2 )/max );

        // Continuing that example, progress 50 puts the label's left edge at LeftX - textWidth/2 +
        // 30 + 270, which centres it over the thumb.
        float  pox = LeftX - (textWidth / 2.0f) + thump + average * progress;
        tmpView.setX(pox);
    }
}
