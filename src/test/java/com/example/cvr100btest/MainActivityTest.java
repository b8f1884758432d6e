/*
 * Drives MainActivity end to end under Robolectric. A Phone starts the app with or without a
 * paired reader, and CardReader lays card files on the reader and sets which finger is pressed and
 * whether the fingerprint module answers. The assertions poll for toasts, screen text and the
 * records that IDCardDao returns. JUnit makes a new instance for each test, so each test gets its
 * own Phone, which leave closes. read returns only after the app has stored one more record than
 * before.
 */
package com.example.cvr100btest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.milatro.DB.ConfigInfo;
import com.milatro.DB.IDCardDao;
import com.milatro.Dialog.FingerDialog;
import com.milatro.bluetooth.IDCardInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.phone.Phone;
import stubs.reader.CardReader;

/** Jobs 1 to 3 and 6: connecting, reading cards, the fingerprint check and its settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A relative path, resolved against the working directory of the run. read takes its cards
     * from here, and some tests lay files from here directly.
     */
    static final File EXAMPLES = new File("stubs/example");
    private final Phone phone = new Phone();

    @After
    public void leave() {
        phone.close();
    }

    /**
     * Polls for up to 5 seconds until the latest toast equals text exactly. A matching toast that
     * a newer one has replaced does not count.
     */
    private boolean toast(String text) throws InterruptedException {
        return phone.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /**
     * Polls for up to 8 seconds until text appears anywhere in the screen dump, so the match may
     * sit inside a longer line.
     */
    private boolean shows(String text) throws InterruptedException {
        return phone.waitFor(() -> phone.screenText().contains(text), 8000);
    }

    /**
     * Opens a new IDCardDao on the current top activity at each call, so every poll reads the
     * stored records again.
     */
    private List<IDCardInfo> records() {
        return new IDCardDao(phone.top()).getAllInfos();
    }

    /**
     * Counts the records before the card is laid and then waits up to 30 seconds for the count to
     * grow. A read that stores nothing fails the assertion instead of blocking.
     */
    private void read(String card) throws Exception {
        int before = records().size();
        CardReader.lay(new File(EXAMPLES, card));
        assertTrue(phone.waitFor(() -> records().size() > before, 30000));
    }

    @Test
    public void connectsToThePairedReaderAndReleasesItOnLeaving() throws Exception {
        phone.start(true);
        assertTrue(toast("连接成功"));
        assertEquals(1, CardReader.connections());
        assertTrue(shows("请放卡"));
        phone.close();
        // The connection may be released after close returns, so the count is polled for up to 2
        // seconds rather than checked once.
        assertTrue(phone.waitFor(() -> CardReader.connections() == 0, 2000));
    }

    @Test
    public void withoutAPairedReaderFailsThenReconnectsOnComingBack() throws Exception {
        // With nothing paired, the first connect fails. After pairing, opening the settings screen
        // and pressing back must bring MainActivity back and make it connect again, with exactly
        // one connection.
        phone.start(false);
        assertTrue(toast("设备连接失败，请查看蓝牙机是开启并配对"));
        Phone.pair();
        phone.act("tap buttonSetWin");
        phone.act("back");
        assertTrue(toast("连接成功"));
        assertEquals(1, CardReader.connections());
    }

    @Test
    public void readsEachCardTypeShowsItsPhotoAndStoresIt() throws Exception {
        phone.start(true);
        read("resident.card");
        String screen = phone.screenText();
        // The resident card's layout shows every field in a fixed order. Its two fingerprint lines
        // give the finger label and the quality for each enrolled print.
        assertTrue(screen, screen.contains("证件类型：身份证\n姓名：张三\n性别：男\n民族：汉\n出生日期：1990年03月07日\n"
                + "地址：北京市东城区示例路1号\n身份号码：110101199003071234\n签发机关：北京市公安局东城分局\n"
                + "有效期限：20200101-20400101\n指纹  信息：第一枚指纹注册成功。指位：右手食指。指纹质量：88"));
        assertTrue(screen.contains("指纹  信息：第二枚指纹注册成功。指位：左手食指。指纹质量：80"));
        // The photo view appears in the dump as its bitmap size, so this checks that the decoded
        // photo is 102 by 126.
        assertTrue(screen.contains("image 102x126"));
        // The photo is stored under the card's ID number as zp.png in wltlib/photo.
        File photo = new File(Phone.sdcard(), "wltlib/photo/110101199003071234/zp.png");
        assertTrue(photo.isFile());
        long firstSaved = photo.lastModified();
        IDCardInfo stored = records().get(0);
        assertEquals("110101199003071234", stored.getIDCard());
        // Fingerprint checking is off by default, so the record is stored with the not-compared
        // result.
        assertEquals("未比对", stored.getFpbd());

        read("permit.card");
        assertTrue(phone.screenText().contains("证件类型：港澳台居住证（J）\n姓名：李四\n性别：女\n签发次数：01\n"
                + "通行证号码：H12345678\n出生日期：1985年11月20日"));
        read("foreign.card");
        assertTrue(phone.screenText().contains("证件类型：外国人永久居留证（I）\n英文名称：SMITH JOHN\n中文名称：史密斯\n"
                + "性别：男\n永久居留证号：USA330201800101\n国籍：USA\n出生日期：1980年01月01日\n证件版本号：01\n"
                + "申请受理机关：3300\n有效期限：20220315-20320315"));

        // The sleep of over a second means a rewrite of the photo would give a later lastModified
        // even at one-second resolution. An unchanged timestamp after the second read therefore
        // shows that the existing photo is kept.
        Thread.sleep(1100);
        read("resident.card");
        assertEquals("the photo is saved once", firstSaved, photo.lastModified());
    }

    @Test
    public void aPhotoThatCannotBeDecodedStoresNoRecord() throws Exception {
        phone.start(true);
        File card = new File(Phone.sdcard(), "nophoto.card");
        // A card file in key=value text with no photo entry. The empty type gives the resident
        // layout.
        Files.write(card.toPath(), "type=\nname=王五\nsex=1\nnation=03\nbirth=20000101\nid=110101200001010011\n"
                .getBytes(StandardCharsets.UTF_8));
        CardReader.lay(card);
        // The text fields are shown before the photo fails to decode.
        assertTrue(shows("姓名：王五"));
        assertTrue(shows("头像解码失败"));
        // Idling for 1.5 seconds gives a late store time to happen, so the empty checks below are
        // meaningful.
        phone.idle(1500);
        assertTrue(records().isEmpty());
        assertFalse(new File(Phone.sdcard(), "wltlib/photo/110101200001010011").exists());
    }

    @Test
    public void fingerprintCheckUsesTheSettingsSavedOnClosing() throws Exception {
        phone.start(true);
        assertTrue(toast("连接成功"));
        phone.act("tap buttonSetWin");
        assertFalse(((Switch) phone.find("switchFP")).isChecked());
        SeekBar bar = (SeekBar) phone.find("seekBarFP");
        float label = phone.find("seek_textFP").getX();
        // The threshold label must be positioned within the bar's horizontal extent.
        assertTrue("the label sits over the bar, at " + label, label > bar.getLeft() && label < bar.getRight());
        phone.act("tap switchFP");
        ((SeekBar) phone.find("seekBarFP")).setProgress(100);
        // Pressing back from the settings screen is what saves them, because they are read back
        // from GeteWeb right after it.
        phone.act("back");
        ConfigInfo saved = new IDCardDao(phone.top()).GeteWeb();
        assertEquals(1, saved.getISFp());
        assertEquals(100, saved.getFpThreshold());

        // finger chooses the print for the next check. This one scores 100, which equals the
        // threshold of 100 set above, the boundary case that must pass.
        CardReader.finger("zhang-right-index");
        read("resident.card");
        assertTrue(shows("比对值：100"));
        assertEquals("a score equal to the threshold passes", "比对通过", records().get(0).getFpbd());

        CardReader.finger("somebody-else");
        read("resident.card");
        assertTrue(shows("比对值：0"));
        // get(1) is the second read, so records come back oldest first.
        assertEquals("比对失败", records().get(1).getFpbd());

        phone.act("tap buttonSetWin");
        // Reopening the settings shows the saved switch and threshold values again.
        assertTrue(((Switch) phone.find("switchFP")).isChecked());
        assertEquals(100, ((SeekBar) phone.find("seekBarFP")).getProgress());
    }

    /**
     * Turns fingerprint checking on and presses back, which saves it. The threshold keeps its
     * default value.
     */
    private void fingerprintOn() throws Exception {
        assertTrue(toast("连接成功"));
        phone.act("tap buttonSetWin");
        phone.act("tap switchFP");
        phone.act("back");
    }

    @Test
    public void noFingerWithinTheWaitStoresTheRecordWithoutAResult() throws Exception {
        phone.start(true);
        fingerprintOn();
        CardReader.lay(new File(EXAMPLES, "resident.card"));
        assertTrue("the prompt shows while the app waits", shows("--- dialog ---\n请按手指"));
        // No finger is set, so the prompt's wait expires. The record is still stored, with no
        // score line and the not-compared result.
        assertTrue(phone.waitFor(() -> records().size() == 1, 30000));
        assertFalse(phone.screenText().contains("比对值"));
        assertEquals("未比对", records().get(0).getFpbd());
    }

    @Test
    public void thePromptCountsDownOnceAtEachShowing() throws Exception {
        phone.start(true);
        FingerDialog prompt = new FingerDialog(phone.top(), R.style.MyDialog);
        prompt.show();
        TextView title = prompt.findViewById(R.id.title);
        assertEquals("请按手指 10", title.getText().toString());
        // The test shows a new FingerDialog directly, starting at 10, then advances the main
        // looper by one second. After a dismiss and a second show, one more second must read 9.
        // That means each showing restarts at 10 and only one countdown runs: two countdowns would
        // reach 8, and none would leave 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        prompt.dismiss();
        prompt.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("请按手指 9", title.getText().toString());
    }

    @Test
    public void aFingerprintModuleThatDoesNotAnswerStoresNothing() throws Exception {
        phone.start(true);
        fingerprintOn();
        // With the module not answering, the error is shown and no record is stored, even though a
        // matching finger is set.
        CardReader.fingerprintModule(false);
        CardReader.finger("zhang-right-index");
        CardReader.lay(new File(EXAMPLES, "resident.card"));
        assertTrue(shows("指纹仪连接失败！"));
        phone.idle(1500);
        assertTrue(records().isEmpty());
    }
}
