/*
 * Reads and writes card-read records in the idcard table and the settings row in WebConfig. Every
 * method opens its own connection from DBHelper. addInfo stamps each record with the current time
 * and keeps that stamp in a static field, and upadate later uses that field to find the row again.
 * Byte arrays are stored as hex text and turned back into bytes on every read. The three query
 * methods build IDCardInfo objects column by column in the same way.
 */
package com.milatro.DB;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.milatro.bluetooth.ByteUtlis;
import com.milatro.bluetooth.IDCardInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IDCardDao {
	private DBHelper helper;
	/**
	 * Used both to store birthDay and to parse it back, so stored text must match this pattern; a
	 * mismatch raises a ParseException, which is only printed.
	 */
	private SimpleDateFormat df=new SimpleDateFormat("yyyy年MM月dd日");
	/**
	 * The timestamp to the second also serves as the row key for upadate and upadateOut. Two
	 * records added in the same second share a key, so both would be updated.
	 */
	private SimpleDateFormat df2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Static, so it is shared by every IDCardDao instance. It holds the stamp of the most recent
	 * addInfo anywhere in the process; upadate can only match a row after some addInfo has run.
	 */
	private static String m_swingCardTime;
	private  SharedPreferences sp;

	public static  String IsFP="未比对";
	public static  String IsFace="未比对";
	/**
	 * Each instance gets its own DBHelper.
	 */
	public IDCardDao(Context ctx){
		helper=new DBHelper(ctx);
		sp=ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * 添加一个身份证信息
	 */
	public int addInfo(IDCardInfo idc){
		ContentValues values=new ContentValues();
		SQLiteDatabase db=helper.getWritableDatabase();
		// The stamp is written into idc as well, so the caller holds the same key that upadateOut
		// later needs.
		m_swingCardTime=df2.format(new Date());
		idc.setReadCardTime(m_swingCardTime);
		values.put("swingCardTime", m_swingCardTime);
		values.put("name", idc.getPeopleName());
		values.put("sex", idc.getSex());
		values.put("people", idc.getPeople());
		// birthDay is stored as formatted text, not as a number, and the read methods parse it
		// back with the same df.
		values.put("birthDay",df.format(idc.getBirthDay()));
		values.put("address", idc.getAddr());
		values.put("idcard", idc.getIDCard());
		values.put("IsOut","0");
		values.put("department", idc.getDepartment());
		values.put("strartDate",idc.getStrartDate());
		values.put("endDate",idc.getEndDate());
		// The byte arrays go into varchar columns as hex text; the read methods decode them with
		// hexStrToBytes.
		values.put("wltdata", ByteUtlis.bytesToHexStr(idc.getwltdata()));
		values.put("fpDate",ByteUtlis.bytesToHexStr(idc.getFpDate()));
		values.put("blacklist",idc.getblacklist());
		values.put("IsFP",idc.getFpbd());
		values.put("IsFace",idc.getFacebd());
		// insert returns the new rowid, or -1 on failure; the value is narrowed to int.
		int ret=(int) db.insert("idcard", null, values);
		db.close();
		return ret;
		
	}
	/**
	 * Sets the single column named by key to Values on rows whose swingCardTime equals the last
	 * addInfo stamp, and returns how many rows changed. key must name a real idcard column or the
	 * update fails.
	 */
	public int upadate(String key,String Values){
		ContentValues values=new ContentValues();
		SQLiteDatabase db=helper.getWritableDatabase();
		values.put(key, Values);
		int ret=db.update("idcard", values, "swingCardTime=?", new String[]{m_swingCardTime});
		db.close();
		return ret;
	}
	/**
	 * Sets IsOut to "1" on rows with the given stamp. For example, passing the getReadCardTime
	 * value of a record loaded by getAllInfos marks that record.
	 */
	public int upadateOut(String swingCardTime){
		ContentValues values=new ContentValues();
		SQLiteDatabase db=helper.getWritableDatabase();
		values.put("IsOut","1");
		int ret=db.update("idcard", values, "swingCardTime=?", new String[]{swingCardTime});
		db.close();
		return ret;
	}
	/**
	 * 查询全部
	 */
	public List<IDCardInfo> getAllInfos(){
		
		SQLiteDatabase db=helper.getReadableDatabase();
		// The limit is "300" and there is no ORDER BY, so at most 300 rows come back and SQLite
		// chooses which ones.
		Cursor cursor=db.query("idcard", null, null, null, null, null,null,"300");
		List<IDCardInfo> infos=new ArrayList<IDCardInfo>();
		IDCardInfo info;
		while((cursor.moveToNext())){
			info=new IDCardInfo();
			info.setPeopleName(cursor.getString(cursor.getColumnIndex("name")));
			info.setSex(cursor.getString(cursor.getColumnIndex("sex")));
			info.setPeople(cursor.getString(cursor.getColumnIndex("people")));
			try {
				// On a ParseException the record is still added, only without a birthDay set.
				info.setBirthDay(df.parse(cursor.getString(cursor.getColumnIndex("birthDay"))));
			} catch (ParseException e) {
				
				e.printStackTrace();
			}
			info.setAddr(cursor.getString(cursor.getColumnIndex("address")));
			info.setIDCard(cursor.getString(cursor.getColumnIndex("idcard")));
			info.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
			info.setStrartDate(cursor.getString(cursor.getColumnIndex("strartDate")));
			info.setEndDate(cursor.getString(cursor.getColumnIndex("endDate")));
			info.setIsOut(cursor.getString(cursor.getColumnIndex("IsOut")));
			info.setFpbd(cursor.getString(cursor.getColumnIndex("IsFP")));
			info.setFacebd(cursor.getString(cursor.getColumnIndex("IsFace")));
			String wlt=cursor.getString(cursor.getColumnIndex("wltdata"));
			info.setwltdata(ByteUtlis.hexStrToBytes(wlt));
			String fp=cursor.getString(cursor.getColumnIndex("fpDate"));
			info.setFpDate(ByteUtlis.hexStrToBytes(fp));
			info.setReadCardTime(cursor.getString(cursor.getColumnIndex("swingCardTime")));
			infos.add(info);
		}
		cursor.close();
		db.close();
		return infos;
	}
	
	/**
	 * 查询一组信息
	 * @param where 查询条件
	 * @param whereArgs 条件参数
	 */
	public List<IDCardInfo> getInfos(String where,String[] whereArgs){
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor cursor=db.query("idcard", null, where, whereArgs, null, null,null);
		List<IDCardInfo> infos=new ArrayList<IDCardInfo>();
		IDCardInfo info;
		while((cursor.moveToNext())){
			info=new IDCardInfo();
			info.setPeopleName(cursor.getString(cursor.getColumnIndex("name")));
			info.setSex(cursor.getString(cursor.getColumnIndex("sex")));
			info.setPeople(cursor.getString(cursor.getColumnIndex("people")));
			try {
				info.setBirthDay(df.parse(cursor.getString(cursor.getColumnIndex("birthDay"))));
			} catch (ParseException e) {
				
				e.printStackTrace();
			}
			info.setAddr(cursor.getString(cursor.getColumnIndex("address")));
			info.setIDCard(cursor.getString(cursor.getColumnIndex("idcard")));
			info.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
			info.setStrartDate(cursor.getString(cursor.getColumnIndex("strartDate")));
			info.setEndDate(cursor.getString(cursor.getColumnIndex("endDate")));
			String wlt=cursor.getString(cursor.getColumnIndex("wltdata"));
			info.setwltdata(ByteUtlis.hexStrToBytes(wlt));
			String fp=cursor.getString(cursor.getColumnIndex("fpDate"));
			info.setFpDate(ByteUtlis.hexStrToBytes(fp));
			info.setReadCardTime(cursor.getString(cursor.getColumnIndex("swingCardTime")));
			info.setIsOut(cursor.getString(cursor.getColumnIndex("IsOut")));
			info.setFpbd(cursor.getString(cursor.getColumnIndex("IsFP")));
			info.setFacebd(cursor.getString(cursor.getColumnIndex("IsFace")));
			infos.add(info);
		}
		cursor.close();
		db.close();
		return infos;
	}
	/**
	 * 查询一组信息带limit
	 * @param where 查询条件
	 * @param whereArgs 条件参数
	 * @param limitStr 条数限制
	 */
	public List<IDCardInfo> getInfos(String where,String[] whereArgs,String limitStr){
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor cursor=db.query("idcard", null, where, whereArgs, null, null,null,limitStr);
		List<IDCardInfo> infos=new ArrayList<IDCardInfo>();
		IDCardInfo info;
		while((cursor.moveToNext())){
			info=new IDCardInfo();
			info.setPeopleName(cursor.getString(cursor.getColumnIndex("name")));
			info.setSex(cursor.getString(cursor.getColumnIndex("sex")));
			info.setPeople(cursor.getString(cursor.getColumnIndex("people")));
			try {
				info.setBirthDay(df.parse(cursor.getString(cursor.getColumnIndex("birthDay"))));
			} catch (ParseException e) {

				e.printStackTrace();
			}
			info.setAddr(cursor.getString(cursor.getColumnIndex("address")));
			info.setIDCard(cursor.getString(cursor.getColumnIndex("idcard")));
			info.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
			info.setStrartDate(cursor.getString(cursor.getColumnIndex("strartDate")));
			info.setEndDate(cursor.getString(cursor.getColumnIndex("endDate")));
			String wlt=cursor.getString(cursor.getColumnIndex("wltdata"));
			info.setwltdata(ByteUtlis.hexStrToBytes(wlt));
			String fp=cursor.getString(cursor.getColumnIndex("fpDate"));
			info.setFpDate(ByteUtlis.hexStrToBytes(fp));
			info.setReadCardTime(cursor.getString(cursor.getColumnIndex("swingCardTime")));
			info.setIsOut(cursor.getString(cursor.getColumnIndex("IsOut")));
			info.setFpbd(cursor.getString(cursor.getColumnIndex("IsFP")));
			info.setFacebd(cursor.getString(cursor.getColumnIndex("IsFace")));
			infos.add(info);
		}
		cursor.close();
		db.close();
		return infos;
	}

	/**
	 * Returns true when any row has the same ID number as ic. It logs the name of the first match
	 * and reads no other columns.
	 */
	public boolean Contains(IDCardInfo ic){
		SQLiteDatabase db= helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from idcard where idcard=? ", new String[]{ic.getIDCard()});//查询并获得游标
		if(cursor.moveToNext()){ //判断游标是否为空
			String name=cursor.getString(cursor.getColumnIndex("name"));
			Log.e("DB",name);
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Deletes every row with ic's ID number and returns the count removed, which is 0 when there
	 * is none.
	 */
	public int DelInfo(IDCardInfo  ic){
		SQLiteDatabase db=helper.getReadableDatabase();
		int ret=db.delete("idcard","idcard=?",new String[]{ic.getIDCard()});
		return ret;
	}
	/**
	 * Reads every WebConfig row into one ConfigInfo. With several rows the last one read wins, and
	 * with none the ConfigInfo defaults come back.
	 */
	public ConfigInfo GeteWeb(){
		SQLiteDatabase db=helper.getReadableDatabase();
		ConfigInfo mConfig=new ConfigInfo();
		Cursor cursor=db.query("WebConfig", null, null, null, null, null,null);
		while((cursor.moveToNext())) {
			mConfig.setWebServer(cursor.getString(cursor.getColumnIndex("WebServer")));
			mConfig.setDeviceID(cursor.getString(cursor.getColumnIndex("DeviceID")));
			mConfig.setISSendWeb(cursor.getInt(cursor.getColumnIndex("ISSendWeb")));
			mConfig.setISFp(cursor.getInt(cursor.getColumnIndex("ISFp")));
			mConfig.setIsFace(cursor.getInt(cursor.getColumnIndex("IsFace")));
			mConfig.setDBVersion(cursor.getInt(cursor.getColumnIndex("Version")));
			mConfig.setFaceThreshold(cursor.getInt(cursor.getColumnIndex("FaceThreshold")));
			mConfig.setFpThreshold(cursor.getInt(cursor.getColumnIndex("FpThreshold")));
		}
		cursor.close();
		db.close();
		return mConfig;
}
	/**
	 * Writes all settings to the row with id 1 and returns the updated-row count (1) on success.
	 */
	public int upadateWeb(ConfigInfo mConfig){
		ContentValues values=new ContentValues();
		SQLiteDatabase db=helper.getWritableDatabase();
		values.put("WebServer",mConfig.getWebServer());
		values.put("DeviceID",mConfig.getDeviceID());
		values.put("ISSendWeb",mConfig.getISSendWeb());
		values.put("IsFace",mConfig.getIsFace());
		values.put("ISFp",mConfig.getISFp());
		values.put("Version",mConfig.getDBVersion());
		values.put("FaceThreshold",mConfig.getFaceThreshold());
		values.put("FpThreshold",mConfig.getFpThreshold());
		int ret=db.update("WebConfig", values, "id=?", new String[]{"1"});
		// When no row has id 1, a new row is inserted, and ret becomes its rowid, or -1 on
		// failure. On an empty table that rowid is 1, so later calls update the same row.
		if(ret==0){
			ret=(int) db.insert("WebConfig", null, values);
		 }
		db.close();
		return ret;
	}
}
