/*
 * Shared helpers of the reader code: the settings that MainActivity loads and ConfigActivity edits,
 * the finger-position labels, posting a text message to a screen's handler, and decoding the
 * card's 256-byte text block (UTF-16LE, space-padded fields) into an IDCardInfo.
 */
package com.milatro.bluetooth;

import android.os.Handler;
import android.os.Message;

import com.milatro.DB.ConfigInfo;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Utility {

    /**
     * The stored settings, loaded by MainActivity from IDCardDao.GeteWeb.
     */
    public static ConfigInfo mConfigInfo = new ConfigInfo();

    /**
     * Nation codes 01 to 56 in GB 3304 order.
     */
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水",
            "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
            "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * Maps a finger code to a label: 11 to 15 are the right hand from thumb to little finger, 16
     * to 20 the left hand in the same order, and 97 to 99 uncertain positions; any other code
     * gives the unknown label.
     */
    public static String GetFPcode(int FPcode)
    {
        String strcode;
        switch (FPcode)
        {
            case 11:
                strcode = "右手拇指";
                break;
            case 12:
                strcode = "右手食指";
                break;
            case 13:
                strcode = "右手中指";
                break;
            case 14:
                strcode = "右手环指";
                break;
            case 15:
                strcode = "右手小指";
                break;
            case 16:
                strcode = "左手拇指";
                break;
            case 17:
                strcode = "左手食指";
                break;
            case 18:
                strcode = "左手中指";
                break;
            case 19:
                strcode = "左手环指";
                break;
            case 20:
                strcode = "左手小指";
                break;
            case 97:
                strcode = "右手不确定指位";
                break;
            case 98:
                strcode = "左手不确定指位";
                break;
            case 99:
                strcode = "其他不确定指位";
                break;
            default:
                strcode = "未知";
                break;

        }

        return strcode;
    }

    /**
     * Sends text to the handler as message what, the same shape as MainActivity.DOMSG.
     */
    public static void DOMag(Handler handler, int what, String text) {
        Message msg = Message.obtain();
        msg.obj = text;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Decodes the text block by its card type, the character at byte 248: "I" foreign permanent
     * resident card, "J" residence permit, " " resident ID card, the values MainActivity picks its
     * layout by.
     */
    public static void PersonInfoUtoG(byte[] header, IDCardInfo info) {
        String type = field(header, 248, 2);
        if (type.equals("I")) {
            info.setcertType("I");
            info.setPeopleName(field(header, 0, 120));
            info.setSex(sex(field(header, 120, 2)));
            info.setIDCard(field(header, 122, 30));
            info.setstrNationCode(field(header, 152, 6));
            info.setstrChineseName(field(header, 158, 30));
            info.setStrartDate(field(header, 188, 16));
            info.setEndDate(field(header, 204, 16));
            setBirthDay(info, field(header, 220, 16));
            info.setstrCertVer(field(header, 236, 4));
            info.setDepartment(field(header, 240, 8));
            return;
        }
        if (type.equals("J")) {
            info.setcertType("J");
            info.setPassCheckID(field(header, 220, 18));
            info.setissuesNum(field(header, 238, 4));
        } else {
            info.setcertType(type.isEmpty() ? " " : type);
        }
        info.setPeopleName(field(header, 0, 30));
        info.setSex(sex(field(header, 30, 2)));
        info.setPeople(nation(field(header, 32, 4)));
        setBirthDay(info, field(header, 36, 16));
        info.setAddr(field(header, 52, 70));
        info.setIDCard(field(header, 122, 36));
        info.setDepartment(field(header, 158, 30));
        info.setStrartDate(field(header, 188, 16));
        info.setEndDate(field(header, 204, 16));
    }

    private static String field(byte[] header, int offset, int length) {
        return new String(header, offset, length, StandardCharsets.UTF_16LE).trim();
    }

    private static String sex(String code) {
        if (code.equals("1")) return "男";
        if (code.equals("2")) return "女";
        return code;
    }

    private static String nation(String code) {
        try {
            return NATIONS[Integer.parseInt(code) - 1];
        } catch (RuntimeException e) {
            return code;
        }
    }

    private static void setBirthDay(IDCardInfo info, String yyyyMMdd) {
        try {
            info.setBirthDay(new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd));
        } catch (ParseException e) {
        }
    }
}
