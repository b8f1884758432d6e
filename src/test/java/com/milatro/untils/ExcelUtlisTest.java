/*
 * Calls ExcelUtlis directly on mounted storage. Each test creates a time-stamped workbook, adds
 * cards and checks the single *_idcard.xls file with jxl. Row 0 is the header, so Contains gives a
 * card's data row by ID number or -1. The xls_index preference follows the row count, including
 * the header, after rows are deleted.
 */
package com.milatro.untils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milatro.bluetooth.IDCardInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;
import stubs.phone.Phone;

/** Job 9: the workbook calls that the app does not make itself. */
@RunWith(RobolectricTestRunner.class)
public class ExcelUtlisTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void storage() throws Exception {
        Phone.mount();
    }

    /**
     * Copies the example PNG to wltlib/photo/<id>/zp.png, where the workbook takes each row's
     * photo from.
     */
    private IDCardInfo card(String id) throws Exception {
        IDCardInfo card = new IDCardInfo();
        card.setIDCard(id);
        File photo = new File(Phone.sdcard(), "wltlib/photo/" + id + "/zp.png");
        photo.getParentFile().mkdirs();
        Files.copy(new File("stubs/example/photo.png").toPath(), photo.toPath());
        return card;
    }

    private Sheet sheet() throws Exception {
        // Exactly one workbook must exist, and its name must contain no colon.
        File[] files = new File(Phone.sdcard(), "wltlib").listFiles((dir, name) -> name.endsWith("_idcard.xls"));
        assertEquals(1, files.length);
        assertFalse("no colon, which storage refuses", files[0].getName().contains(":"));
        return Workbook.getWorkbook(files[0]).getSheet(0);
    }

    @Test
    public void timeStampedWorkbookIsUpdatedSearchedAndPruned() throws Exception {
        ExcelUtlis.createXls(ctx);
        assertEquals("头像", sheet().getCell(13, 0).getContents());
        IDCardInfo first = card("110101199003071234");
        IDCardInfo second = card("110101200001010011");
        assertTrue(ExcelUtlis.addAllContent(ctx, Arrays.asList(first, second)));

        // The second card sits in row 2, under the header and the first card. A card with no ID
        // number is not found.
        assertEquals(2, ExcelUtlis.Contains(second));
        assertEquals(-1, ExcelUtlis.Contains(new IDCardInfo()));

        second.setFpbd("比对通过");
        assertTrue(ExcelUtlis.upate(second));
        // Column 11 holds the fingerprint result. upate changes only the matching row.
        assertEquals("比对通过", sheet().getCell(11, 2).getContents());
        assertEquals("未比对", sheet().getCell(11, 1).getContents());

        assertTrue(ExcelUtlis.dele(ctx, second));
        assertEquals(-1, ExcelUtlis.Contains(second));
        assertEquals(1, ExcelUtlis.Contains(first));
        assertEquals(2, sheet().getRows());
        // After two adds and one delete the sheet has 2 rows, and xls_index is 2.
        assertEquals(2, ctx.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("xls_index", 0));
    }

    @Test
    public void deleRemovesTheRowsOwnPhotoMovesLowerPhotosUpAndLeavesOtherCardsAlone() throws Exception {
        ExcelUtlis.createXls(ctx);
        IDCardInfo noPhoto = new IDCardInfo();
        noPhoto.setIDCard("110101200001010011");
        IDCardInfo third = card("110101198501010022");
        IDCardInfo fourth = card("110101198001010033");
        // noPhoto has no photo file, so only three rows get images.
        assertTrue(ExcelUtlis.addAllContent(ctx, Arrays.asList(card("110101199003071234"), noPhoto, third, fourth)));

        assertTrue(ExcelUtlis.dele(ctx, third));
        Sheet sheet = sheet();
        assertEquals("110101198001010033", sheet.getCell(7, 3).getContents());
        assertEquals(2, sheet.getNumberOfImages());
        // Deleting row 3 removes its image and moves the fourth card from row 4 to 3, with its
        // photo moved along. xls_index drops from 5 to 4.
        assertEquals(1, (int) sheet.getDrawing(0).getRow());
        assertEquals("the photo moves up with its row", 3, (int) sheet.getDrawing(1).getRow());
        assertEquals(4, ctx.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("xls_index", 0));

        IDCardInfo absent = new IDCardInfo();
        absent.setIDCard("110101197001010044");
        assertFalse(ExcelUtlis.upate(absent));
        assertFalse(ExcelUtlis.dele(ctx, absent));
        // For an unknown card, both upate and dele return false and the workbook keeps its 4 rows.
        assertEquals("the workbook is kept", 4, sheet().getRows());
    }
}
