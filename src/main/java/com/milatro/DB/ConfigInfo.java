/*
 * Plain mutable holder for the device settings that IDCardDao.GeteWeb fills from the WebConfig
 * table and IDCardDao.upadateWeb writes back. Each getter and setter pair maps to one column of
 * that table, and the on/off options are kept as ints.
 */
package com.milatro.DB;

public class ConfigInfo {
    /**
     * Mirrors the WebConfig Version column; it is not the schema version that DBHelper passes to
     * SQLiteOpenHelper.
     */
    private int DBVersion=0;
    private String WebServer="";
    private String DeviceID="";
    private int IsFace=0;
    private int ISFp=0;
    private int ISSendWeb=0;

    /**
     * Both thresholds start at 70. That default survives only when GeteWeb finds no WebConfig row,
     * because each row it reads overwrites every field.
     */
    private int FaceThreshold=70;
    private int FpThreshold=70;

    public void setDBVersion(int v){
      DBVersion=v;
    }
    public int getDBVersion(){
        return DBVersion;
    }
    public void setWebServer(String v){
        WebServer=v;
    }
    public String getWebServer(){
        return WebServer;
    }
    public void setDeviceID(String v){
            DeviceID=v;
    }
    public String getDeviceID(){
        return DeviceID;
    }
    public void setIsFace(int v){
          IsFace=v;
    }
    public int getIsFace(){
        return IsFace;
    }
    public void setISFp(int v){
        ISFp=v;
    }
    public int getISFp(){
        return ISFp;
    }
    public void setISSendWeb(int v){
        ISSendWeb=v;
    }
    public int getISSendWeb(){
        return ISSendWeb;
    }
    public void  setFaceThreshold(int v){
      FaceThreshold=v;
    }
    public int getFaceThreshold(){
        return FaceThreshold;
    }
    public void  setFpThreshold(int v){
        FpThreshold=v;
    }
    public int getFpThreshold(){
        return FpThreshold;
    }
}
