/*
 * Builds 256-byte text blocks and checks how Utility.PersonInfoUtoG decodes them. Residence
 * permits and resident ID cards share a layout, and permits add a pass number and issue count.
 * Foreign permanent resident cards use their own layout. Sex and nation codes are mapped to words
 * when known and kept as read otherwise.
 */
package com.milatro.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

/** The type, sex and nation rules of the card's text block. */
public class UtilityTest {

    /**
     * Fills every even byte with a space and leaves the odd bytes zero, so unwritten positions
     * decode as UTF-16LE spaces that trim removes. Each "size=text" field is written at the
     * current offset, which then advances by size bytes whatever the text's length. For example,
     * "30=李四" writes 4 bytes at 0 and the next field starts at 30. The type character goes at byte
     * 248, with its high byte staying zero.
     */
    private static byte[] header(char type, String... fields) {
        byte[] header = new byte[256];
        for (int i = 0; i < header.length; i += 2) header[i] = ' ';
        int at = 0;
        for (String field : fields) {
            String[] sized = field.split("=", 2);
            byte[] text = sized[1].getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(text, 0, header, at, text.length);
            at += Integer.parseInt(sized[0]);
        }
        header[248] = (byte) type;
        return header;
    }

    @Test
    public void residentCardAndPermitShareTheLayoutWithMappedSexAndNation() throws Exception {
        IDCardInfo permit = new IDCardInfo();
        Utility.PersonInfoUtoG(header('J', "30=李四", "2=2", "4=56", "16=19851120", "70=深圳", "36=810000198511200021",
                "30=深圳市公安局", "16=20230601", "16=20280601", "18=H12345678", "4=01"), permit);
        // assertSame holds because the decoder stores its own "J" literal, which is the same
        // interned string as this one.
        assertSame("J", permit.getcertType());
        assertEquals("李四", permit.getPeopleName());
        assertEquals("女", permit.getSex());
        // Nation code 56 maps to the last entry of the nation table.
        assertEquals("基诺", permit.getPeople());
        assertEquals("19851120", new SimpleDateFormat("yyyyMMdd").format(permit.getBirthDay()));
        assertEquals("H12345678", permit.getPassCheckID());
        assertEquals("01", permit.getissuesNum());
        assertEquals("20280601", permit.getEndDate());

        IDCardInfo resident = new IDCardInfo();
        Utility.PersonInfoUtoG(header(' ', "30=王五", "2=9", "4=99"), resident);
        // A space type trims to an empty string, which the decoder replaces with its " " literal.
        assertSame(" ", resident.getcertType());
        assertEquals("codes without a word stay as read", "9", resident.getSex());
        // Sex 9 has no word and nation 99 is out of range, so both stay as read.
        assertEquals("99", resident.getPeople());

        IDCardInfo other = new IDCardInfo();
        Utility.PersonInfoUtoG(header('X', "30=赵六"), other);
        // An unknown type such as X is kept as read, so it is never the space literal.
        assertNotSame(" ", other.getcertType());
    }

    @Test
    public void foreignPermanentResidentCardHasItsOwnLayout() throws Exception {
        IDCardInfo card = new IDCardInfo();
        // Field sizes follow the foreign layout's offsets: 120-byte name, then sex at 120, number
        // at 122, nationality at 152, Chinese name at 158, and so on.
        Utility.PersonInfoUtoG(header('I', "120=SMITH JOHN", "2=1", "30=USA330201800101", "6=USA", "30=史密斯",
                "16=20220315", "16=20320315", "16=19800101", "4=01", "8=3300"), card);
        assertSame("I", card.getcertType());
        assertEquals("SMITH JOHN", card.getPeopleName());
        assertEquals("男", card.getSex());
        assertEquals("USA330201800101", card.getIDCard());
        assertEquals("USA", card.getstrNationCode());
        assertEquals("史密斯", card.getstrChineseName());
        assertEquals("20220315", card.getStrartDate());
        assertEquals("19800101", new SimpleDateFormat("yyyyMMdd").format(card.getBirthDay()));
        assertEquals("01", card.getstrCertVer());
        assertEquals("3300", card.getDepartment());
    }
}
