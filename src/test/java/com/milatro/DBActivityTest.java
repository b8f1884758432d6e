/*
 * Exercises DBActivity through the Phone. read starts the app and lays each card in turn, waiting
 * until the record count grows, before the records screen is opened. The tests cover the list and
 * its ID-number filter, the detail dialog, the date filter set through the pickers, and the
 * export. The export test copies the stored row directly through DBHelper to reach 2001 records,
 * then opens the workbooks from shared storage with jxl.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.milatro.DB.DBHelper;
import com.milatro.DB.IDCardDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;

import jxl.Sheet;
import jxl.Workbook;
import stubs.phone.Phone;
import stubs.reader.CardReader;

/** Jobs 4 and 5: the records screen, its filters and detail dialog, and the export. */
@RunWith(RobolectricTestRunner.class)
public class DBActivityTest {
    private final Phone phone = new Phone();

    @After
    public void leave() {
        phone.close();
    }

    /**
     * Takes the count before each card, so every card must add a record before the next one is
     * laid.
     */
    private void read(String... cards) throws Exception {
        phone.start(true);
        for (String card : cards) {
            int before = new IDCardDao(phone.top()).getAllInfos().size();
            CardReader.lay(new File("stubs/example", card));
            assertTrue(phone.waitFor(() -> new IDCardDao(phone.top()).getAllInfos().size() > before, 30000));
        }
    }

    @Test
    public void listsRecordsFiltersByIdNumberAndOpensOne() throws Exception {
        read("resident.card", "foreign.card");
        phone.act("tap buttonDBWin");
        String list = phone.screenText();
        // Each row shows name, sex and ID number, in the order the cards were read.
        assertTrue(list, list.contains("row 0:\n张三\n男\n110101199003071234\nrow 1:\nSMITH JOHN\n男\nUSA330201800101\n"));

        phone.act("type tv_IDCard 110101199003071234");
        phone.act("tap select");
        assertFalse(phone.screenText().contains("SMITH JOHN"));
        // Opening row 0 of the filtered list gives the resident card, since the foreign record is
        // filtered out.
        phone.act("item 0");
        String dialog = phone.screenText();
        // The detail dialog shows the photo first, then the fields, ending with one line per
        // fingerprint.
        assertTrue(dialog, dialog.contains("--- dialog ---\nimage 102x126\n"));
        assertTrue(dialog.contains("姓名：张三\n性别：男\n民族：汉\n出生日期：1990年03月07日\n地址：北京市东城区示例路1号\n"));
        assertTrue(dialog.contains("有效期：20200101-20400101\n指位：右手食指。指纹质量：88 \n指位：左手食指。指纹质量：80"));
    }

    @Test
    public void filtersByTheDatesPickedInThePickers() throws Exception {
        read("resident.card");
        phone.act("tap buttonDBWin");
        LocalDate today = LocalDate.now();
        phone.act("tap TextStartDate");
        phone.act("date " + today.plusDays(1));
        phone.act("tap TextEndDate");
        phone.act("date " + today.plusDays(2));
        phone.act("tap select");
        // The picked dates are echoed in angle brackets. A range starting tomorrow excludes
        // today's record.
        assertTrue(phone.screenText().contains("<" + today.plusDays(1) + ">\n<" + today.plusDays(2) + ">"));
        assertFalse(phone.screenText().contains("row 0:"));

        phone.act("tap TextStartDate");
        phone.act("date " + today);
        phone.act("tap TextEndDate");
        phone.act("date " + today);
        phone.act("tap select");
        // A range from today to today includes today's record, so the end date counts as
        // inclusive.
        assertTrue(phone.screenText().contains("row 0:\n张三"));
    }

    @Test
    public void exportsTwoThousandRowsAFileWithTheirPhotos() throws Exception {
        read("resident.card");
        SQLiteDatabase db = new DBHelper(phone.top()).getWritableDatabase();
        ContentValues row = new ContentValues();
        try (Cursor stored = db.query("idcard", null, null, null, null, null, null)) {
            stored.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(stored, row);
        }
        // Removing id lets SQLite assign a new key on each insert. The single transaction keeps
        // 2000 inserts fast.
        row.remove("id");
        db.beginTransaction();
        for (int i = 0; i < 2000; i++) db.insert("idcard", null, row);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        phone.act("tap buttonDBWin");
        phone.act("tap OutExcel");
        phone.act("away");
        // The export may take long with 2001 rows, hence the two-minute wait for the success toast
        // after the away action.
        assertTrue(phone.waitFor(() -> "导出成功".equals(ShadowToast.getTextOfLatestToast()), 120000));
        assertNull("the export's dialog is gone", phone.openDialog());

        Sheet first = Workbook.getWorkbook(new File(Phone.sdcard(), "wltlib/idcard0.xls")).getSheet(0);
        // One header row plus 2000 data rows. The 2001 records split into 2000 in idcard0.xls and
        // 1 in idcard1.xls.
        assertEquals(2001, first.getRows());
        assertEquals(14, first.getColumns());
        assertEquals("读卡时间", first.getCell(0, 0).getContents());
        assertEquals("头像", first.getCell(13, 0).getContents());
        assertEquals("110101199003071234", first.getCell(7, 2000).getContents());
        // Column 4 holds the birth date as yyyy-MM-dd, column 7 the ID number and column 13 the
        // photo. Each data row carries one image.
        assertEquals("1990-03-07", first.getCell(4, 1).getContents());
        assertEquals(2000, first.getNumberOfImages());
        assertEquals(13, (int) first.getDrawing(0).getColumn());
        Sheet second = Workbook.getWorkbook(new File(Phone.sdcard(), "wltlib/idcard1.xls")).getSheet(0);
        assertEquals(2, second.getRows());
        // No third workbook is written, since 2001 records need only two files.
        assertFalse(new File(Phone.sdcard(), "wltlib/idcard2.xls").exists());
    }
}
