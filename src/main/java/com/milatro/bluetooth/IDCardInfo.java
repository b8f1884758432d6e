/*
 * Carries the fields read from one identity card, along with comparison and blacklist status text,
 * as a plain holder with a getter and setter per field. Every field starts non-null, either as an
 * empty string, a readable default text, the current time or a zeroed buffer of fixed size.
 * Setters store the value as given, with no checks. Byte-array getters return the held array
 * itself, so a caller writing into it changes this object too.
 */
package com.milatro.bluetooth;

import java.util.Date;

/**
 * 身份证实体类
 *
 */
public class IDCardInfo {

    /**
     * All defaults come from the field initializers. A new object holds no null until a setter is
     * given one.
     */
    public IDCardInfo() {
    }

    private String _PeopleName = "";
    private String _Sex = "";
    private String _People = "";
    /**
     * This defaults to the moment the object is built, not to an empty value, so an unset birthday
     * still looks like a real date.
     */
    private Date _BirthDay = new java.util.Date();
    private String _Addr = "";
    private String _NewAddr = "";
    private String _IDCard = "";
    private String _Department = "";
    private String _StartDate = "";
    private String _EndDate = "";
    /**
     * These preallocated sizes (1024, 1024, 2304, 256) only hold until a setter replaces the
     * array. After that the length is whatever the caller passed.
     */
    private byte[] _FpDate = new byte[1024];
    private byte[] _wltdata = new byte[1024];
    private byte[] _TCPOUTDate = new byte[2304];
    private byte[] _Header = new byte[256];

    private String m_certType = "";
    private String m_strNationCode = "";
    private String m_strChineseName = "";
    private String m_strCertVer = "";
    private String m_issuesNum = "";
    private String m_PassCheckID = "";
    private String m_ReadCardTime = "";
    /**
     * This is a string flag, not a boolean, and it starts as "0".
     */
    private String m_IsOut = "0";//是否有TCP输出
    /**
     * These two default to "not compared" and the blacklist field defaults to "not in blacklist",
     * so a reader shows those texts until a setter changes them.
     */
    private String m_Fpbd = "未比对";
    private String m_Facebd = "未比对";
    private String m_blacklist = "不在黑名单中";

    public byte[] getHeader() {
        return _Header;
    }

    /**
     * The array reference is kept, not copied, so later writes by the caller show through
     * getHeader.
     */
    public void setHeader(byte[] Header) {
        _Header = Header;
    }

    public String getNewAddr() {
        return _NewAddr;
    }

    public void setNewAddr(String value) {
        _NewAddr = value;
    }

    public String getcertType() {
        return m_certType;
    }

    public void setcertType(String value) {
        m_certType = value;
    }

    public String getstrNationCode() {
        return m_strNationCode;
    }

    public void setstrNationCode(String value) {
        m_strNationCode = value;
    }

    public String getstrChineseName() {
        return m_strChineseName;
    }

    public void setstrChineseName(String value) {
        m_strChineseName = value;
    }

    public String getissuesNum() {
        return m_issuesNum;
    }

    public void setissuesNum(String value) {
        m_issuesNum = value;
    }

    public String getPassCheckID() {
        return m_PassCheckID;
    }

    public void setPassCheckID(String value) {
        m_PassCheckID = value;
    }

    public String getstrCertVer() {
        return m_strCertVer;
    }

    public void setstrCertVer(String value) {
        m_strCertVer = value;
    }

    public String getPeopleName() {
        return _PeopleName;
    }

    public void setPeopleName(String value) {
        _PeopleName = value;
    }

    public void setSex(String value) {
        _Sex = value;
    }

    public String getSex() {
        return _Sex;
    }

    public String getPeople() {
        return _People;
    }

    public void setPeople(String value) {
        _People = value;
    }

    /**
     * Date is mutable and the held instance is returned directly, so changing it alters this
     * object's birthday.
     */
    public Date getBirthDay() {
        return _BirthDay;
    }

    public void setBirthDay(Date value) {
        _BirthDay = value;
    }

    public String getAddr() {
        return _Addr;
    }

    public void setAddr(String value) {
        _Addr = value;
    }

    public String getIDCard() {
        return _IDCard;
    }

    public void setIDCard(String value) {
        _IDCard = value;
    }

    public String getDepartment() {
        return _Department;
    }

    public void setDepartment(String value) {
        _Department = value;
    }

    /**
     * The accessor name is spelled getStrartDate and setStrartDate, and callers must use that
     * spelling.
     */
    public String getStrartDate() {
        return _StartDate;
    }

    public void setStrartDate(String value) {
        _StartDate = value;
    }

    public String getEndDate() {
        return _EndDate;
    }

    public void setEndDate(String value) {
        _EndDate = value;
    }

    /**
     * The buffer is returned directly, so callers can fill it in place without calling setFpDate.
     */
    public byte[] getFpDate() {
        return _FpDate;
    }

    public void setFpDate(byte[] value) {
        _FpDate = value;
    }

    public byte[] getTCPOUTDate() {
        return _TCPOUTDate;
    }

    /**
     * There is no length check, so after this call a shorter or longer array than 2304 bytes may
     * be held.
     */
    public void setTCPOUTDate(byte[] value) {
        _TCPOUTDate = value;
    }

    public byte[] getwltdata() {
        return _wltdata;
    }

    public void setwltdata(byte[] wltdata) {
        _wltdata = wltdata;
    }

    public String getReadCardTime() {
        return m_ReadCardTime;
    }

    public void setReadCardTime(String value) {
        m_ReadCardTime = value;
    }

    public String getIsOut() {
        return m_IsOut;
    }

    public void setIsOut(String value) {
        m_IsOut = value;
    }

    public String getFpbd() {
        return m_Fpbd;
    }

    public void setFpbd(String value) {
        m_Fpbd = value;
    }

    public String getFacebd() {
        return m_Facebd;
    }

    public void setFacebd(String value) {
        m_Facebd = value;
    }

    public String getblacklist() {
        return m_blacklist;
    }

    /**
     * Passing null replaces the default text, and getblacklist then returns null.
     */
    public void setblacklist(String value) {
        m_blacklist = value;
    }
}
