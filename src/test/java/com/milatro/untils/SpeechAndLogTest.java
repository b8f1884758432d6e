/*
 * Covers HSTTSUtility on Robolectric's text-to-speech engine, and HSLOG's file log under wltlib.
 * Speech is checked through the engine's last spoken text and the latest toast. The log test sets
 * the static path and switch, writes with the switch off and then on, and checks the text format.
 * It resets the switch in finally and deletes the log at the end.
 */
package com.milatro.untils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.milatro.bluetooth.HSLOG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.phone.Phone;

/** Job 10: speech and the file log. */
@RunWith(RobolectricTestRunner.class)
public class SpeechAndLogTest {

    @Test
    public void submitSpeaksTextAsksForEmptyTextAndStopsWithTheEngine() {
        HSTTSUtility speech = new HSTTSUtility(RuntimeEnvironment.getApplication());
        speech.initTextToSpeech();
        // initTextToSpeech creates the engine, so the last instance is the one that speaks.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        speech.submit("请放卡");
        assertEquals("请放卡", shadowOf(engine).getLastSpokenText());
        speech.submit("");
        // Empty text is not spoken, and a toast asks for text instead.
        assertEquals("请您输入要朗读的文字", ShadowToast.getTextOfLatestToast());
        speech.stopTTS();
        speech.submit("读卡成功");
        // After stopTTS, submit no longer reaches the engine, so the last spoken text is
        // unchanged.
        assertEquals("请放卡", shadowOf(engine).getLastSpokenText());
    }

    @Test
    public void logWritesOnlyWhileSwitchedOn() throws Exception {
        Phone.mount();
        File log = new File(Phone.sdcard(), "wltlib/HSLog.txt");
        HSLOG.m_Logfilepath = log.getPath();
        try {
            HSLOG.m_Addlog = false;
            HSLOG.ADDLog("接收：", new byte[]{0x0A, (byte) 0xFF});
            // With the switch off, not even the file is created.
            assertFalse(log.exists());
            HSLOG.m_Addlog = true;
            // The length of 2 limits the entry to the first two bytes. Bytes are written as
            // uppercase hex, each followed by a space, after a timestamp and a colon.
            HSLOG.ADDLog("接收：", new byte[]{0x0A, (byte) 0xFF, 0x01}, 2);
            HSLOG.ADDLog("连接");
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:接收：0A FF \n.*:连接\n"));
        } finally {
            // m_Addlog is static, so it is reset here to stop later tests from writing to the log.
            HSLOG.m_Addlog = false;
        }
        HSLOG.DeleteLog();
        assertFalse(log.exists());
    }
}
