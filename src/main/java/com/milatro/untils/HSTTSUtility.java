/*
 * Wraps Android TextToSpeech for spoken prompts. initTextToSpeech must run before submit. stopTTS
 * releases the engine and clears tts, so submit does nothing until initTextToSpeech runs again.
 */
package com.milatro.untils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class HSTTSUtility {

    TextToSpeech tts;
    Context mcontext;
    public HSTTSUtility(Context context)
    {
        this.mcontext = context;
    }
    public void initTextToSpeech() {
        // The engine starts asynchronously and refuses every language until it is bound, so the
        // listener sets and checks the language once initialisation reports success.
        tts = new TextToSpeech(mcontext, new listener());
        tts.setPitch(1f); //音调
        tts.setSpeechRate(0.5f); //语速
    }




    public void submit(String text) {
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(mcontext, "请您输入要朗读的文字", Toast.LENGTH_SHORT).show();
        } else {
            // Text arriving while the engine is still speaking is dropped, not queued, so
            // QUEUE_FLUSH never cuts off an utterance in progress.
            if(tts!=null&&!tts.isSpeaking())
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null); //开始朗读
        }
    }

    /*注意tts的停止以及资源释放*/
    public void  stopTTS(){
        if(tts!=null) {
            tts.shutdown();
            tts.stop();
            tts = null;
        }
    }
    class listener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            // A failed initialisation is only logged, and tts keeps the engine object.
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.CHINESE);
                if (result == TextToSpeech.LANG_MISSING_DATA ||result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(mcontext, "不支持", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e("TAG", "初始化失败");
            }
        }
    }
}
