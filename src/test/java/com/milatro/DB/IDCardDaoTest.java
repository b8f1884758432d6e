/*
 * Calls IDCardDao directly on the application context after Phone.mount prepares shared storage.
 * The card helper fills a name, an ID number, a 1024-byte photo and one nonzero fingerprint byte,
 * so that both byte arrays can be compared after a round trip through the database.
 */
package com.milatro.DB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.bluetooth.IDCardInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import stubs.phone.Phone;

/** Job 8: the record calls that the app does not make itself. */
@RunWith(RobolectricTestRunner.class)
public class IDCardDaoTest {
    private IDCardDao dao;

    @Before
    public void storage() throws Exception {
        Phone.mount();
        dao = new IDCardDao(RuntimeEnvironment.getApplication());
    }

    private IDCardInfo card(String id) {
        IDCardInfo card = new IDCardInfo();
        card.setPeopleName("张三");
        card.setIDCard(id);
        byte[] photo = new byte[1024];
        Arrays.fill(photo, (byte) 0xC8);
        card.setwltdata(photo);
        // getFpDate returns the card's own array, so writing into it sets the fingerprint data
        // that addInfo stores.
        card.getFpDate()[4] = 1;
        return card;
    }

    @Test
    public void upadateChangesTheLastAddedRecordAndUpadateOutMarksItExported() throws Exception {
        dao.addInfo(card("110101199003071234"));
        // The sleep keeps the two read times more than a second apart. upadateOut selects by read
        // time, which addInfo sets on the card object.
        Thread.sleep(1100);
        IDCardInfo last = card("110101200001010011");
        dao.addInfo(last);
        // Each call reports one changed row, and the first record keeps its not-compared result
        // and unexported mark of "0".
        assertEquals(1, dao.upadate("IsFP", "比对通过"));
        assertEquals(1, dao.upadateOut(last.getReadCardTime()));

        IDCardInfo first = dao.getAllInfos().get(0);
        IDCardInfo stored = dao.getAllInfos().get(1);
        assertEquals("未比对", first.getFpbd());
        assertEquals("0", first.getIsOut());
        assertEquals("比对通过", stored.getFpbd());
        assertEquals("1", stored.getIsOut());
        assertArrayEquals(last.getwltdata(), stored.getwltdata());
        assertArrayEquals(last.getFpDate(), stored.getFpDate());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("idcard.db").isFile());
        // The database lives in the app's private database path, not under wltlib on shared
        // storage.
        assertFalse("no records on shared storage", new File(Phone.sdcard(), "wltlib/idcard.db").exists());
    }

    @Test
    public void containsAndDelInfoGoByIdNumber() {
        IDCardInfo card = card("110101199003071234");
        assertFalse(dao.Contains(card));
        dao.addInfo(card);
        // Adding the same card twice stores two rows, and DelInfo removes both because it matches
        // by ID number.
        dao.addInfo(card);
        dao.addInfo(card("110101200001010011"));
        assertTrue(dao.Contains(card));
        assertEquals(2, dao.DelInfo(card));
        assertFalse(dao.Contains(card));
        assertEquals(1, dao.getAllInfos().size());
    }
}
