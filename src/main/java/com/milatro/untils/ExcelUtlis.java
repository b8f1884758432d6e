/*
 * Builds and maintains a single-sheet Excel workbook of card-read records under the wltlib folder
 * on external storage, using the jxl library. One of the createXls overloads must run first: it
 * picks the path, stores it in the shared static fileName, and writes a header row from titles.
 * addAllContent, upate, dele and Contains then reopen that same file. Every edit reads the
 * workbook, writes a writable copy back over the same path, and changes only sheet 0. A row
 * counter under xls_index in the config SharedPreferences is reset on creation and adjusted after
 * adds and deletes.
 */
package com.milatro.untils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.milatro.bluetooth.IDCardInfo;
import com.milatro.bluetooth.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelUtlis {

	/**
	 * Name of the only sheet; every reader fetches the sheet by index 0, not by this name.
	 */
	private static String sheetName = "idcard";// 工作簿名称

	/**
	 * Reassigned from the passed Context in each method that needs it, so it is set only after one
	 * of those calls.
	 */
	private static SharedPreferences sp;
	// 列头名称
	private static String[] titles = {"读卡时间","姓名","性别","民族","出生日期",  "住址","最新地址", "身份证号",
			"签证机关",  "有效期", "指纹信息", "指纹比对","人脸比对","头像" };

	// 列头样式
	private static WritableCellFormat formatTitle;

	// 时间, without colons, which external storage refuses in file names
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	/**
	 * Used only for the birth-date column, while df only stamps file names in createXls(Context).
	 */
	private static SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
	// 文件名
	private static String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/wltlib/idcard.xls";

	// 设置工作簿样式
	private static void getFont() {
		WritableFont fontTitle = new WritableFont(WritableFont.TIMES, 9, WritableFont.NO_BOLD);
		try {
			fontTitle.setColour(Colour.RED);
			formatTitle = new WritableCellFormat(fontTitle);
			formatTitle.setWrap(true);
		} catch (WriteException e) {
			e.printStackTrace();
		}

	}

	// 创建表格
	public static void createXls(Context ctx) {
		// Replaces the default path with one stamped to the second by df, so calls in different
		// seconds get new files; a second call within the same second finds the file and returns
		// early.
		fileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/wltlib/"+df.format(new Date())+"_idcard.xls";
		try {

			File path = new File(fileName);
			// An existing file is left untouched and xls_index is not reset.
			if (path.exists()) {
				return;
			}

			WritableWorkbook wwb = Workbook.createWorkbook(new File(fileName));
			if (wwb != null) {
				WritableFont font1 = new WritableFont(WritableFont.createFont("楷体_GB2312"),
						12, WritableFont.NO_BOLD);

				WritableCellFormat format1 = new WritableCellFormat(font1);
				format1.setAlignment(jxl.format.Alignment.CENTRE); // 居中显示
				format1.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE); // 垂直居中显示
				format1.setWrap(true); // 激活换行


				// Row 0 gets one label per entry of titles, so header columns 0 to 13 line up with
				// the cells written by addAllContent.
				WritableSheet ws = wwb.createSheet(sheetName, 0);
				for (int i = 0; i < titles.length; i++) {

					Label label = new Label(i, 0, titles[i],format1);
					ws.addCell(label);
				}
				wwb.write();
				wwb.close();
				// Resets the row counter to 1, the first data row below the header.
				sp = ctx.getSharedPreferences("config",Context.MODE_PRIVATE);
				sp.edit().putInt("xls_index", 1).commit();
			}
		} catch (Exception e) {
		}
	}
	/**
	 * ID 0 first deletes idcard0.xls, idcard1.xls and so on, stopping at the first missing number
	 * or after 100. A gap, say idcard3 missing, leaves idcard4 onward in place.
	 */
	public static void createXls(Context ctx,int ID) {
		if(ID==0) {
			String tmpFlie = Environment.getExternalStorageDirectory().getAbsolutePath()+"/wltlib/idcard";
			for (int i = 0; i < 100; i++) {

				File path = new File(tmpFlie+i+".xls");
				if (path.isFile()&&path.exists()) {
					path.delete();
				}else {
					break;
				}
			}
		}

		// Any ID selects idcard<ID>.xls, and the header is built only if that file does not yet
		// exist.
		fileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/wltlib/"+"idcard"+ID+".xls";
		try {

			File path = new File(fileName);
			if (path.exists()) {
				return;
			}

			WritableWorkbook wwb = Workbook.createWorkbook(new File(fileName));
			if (wwb != null) {
				WritableFont font1 = new WritableFont(WritableFont.createFont("楷体_GB2312"),
						12, WritableFont.NO_BOLD);

				WritableCellFormat format1 = new WritableCellFormat(font1);
				format1.setAlignment(jxl.format.Alignment.CENTRE); // 居中显示
				format1.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE); // 垂直居中显示
				format1.setWrap(true); // 激活换行


				WritableSheet ws = wwb.createSheet(sheetName, 0);
				for (int i = 0; i < titles.length; i++) {

					Label label = new Label(i, 0, titles[i],format1);
					ws.addCell(label);
				}
				wwb.write();
				wwb.close();
				sp = ctx.getSharedPreferences("config",Context.MODE_PRIVATE);
				sp.edit().putInt("xls_index", 1).commit();
			}
		} catch (Exception e) {
		}
	}



	// 添加内容
	public static boolean addAllContent(Context ctx,List<IDCardInfo> IDCardBuf) {
		sp = ctx.getSharedPreferences("config",Context.MODE_PRIVATE);
		WritableCellFormat format1;
		// This stored value is replaced inside the loop by i+1, so entry i always lands on row i+1
		// whatever the counter held.
		int index = sp.getInt("xls_index", 1);

		try {
			WritableFont font1 = new WritableFont(WritableFont.createFont("楷体_GB2312"),
					12, WritableFont.NO_BOLD);

			format1 = new WritableCellFormat(font1);
			format1.setAlignment(jxl.format.Alignment.CENTRE); // 居中显示
			format1.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE); // 居中显示
			format1.setWrap(true); // 激活换行

			Workbook wb = Workbook.getWorkbook(new File(fileName));

			WritableWorkbook book = Workbook.createWorkbook(new File(fileName), wb);
			WritableSheet sheet = book.getSheet(0);

			// Widths for columns 0 to 13 follow the titles order; the address column 5 is the
			// widest at 60.
			sheet.setColumnView(0, 20); // 设置列的宽度
			sheet.setColumnView(1, 10); // 设置列的宽度
			sheet.setColumnView(2, 10); // 设置列的宽度
			sheet.setColumnView(3, 10); // 设置列的宽度
			sheet.setColumnView(4, 18); // 设置列的宽度
			sheet.setColumnView(5, 60); // 设置列的宽度
			sheet.setColumnView(6, 20); // 设置列的宽度
			sheet.setColumnView(7, 26); // 设置列的宽度
			sheet.setColumnView(8, 20); // 设置列的宽度
			sheet.setColumnView(9, 40); // 设置列的宽度
			sheet.setColumnView(10, 50); // 设置列的宽度
			sheet.setColumnView(11, 20); // 设置列的宽度
			sheet.setColumnView(12, 20); // 设置列的宽度
			sheet.setColumnView(13, 16); // 设置列的宽度


			int Num = IDCardBuf.size();
			IDCardInfo info;
			for (int i = 0; i < Num; i++) {
				info  = IDCardBuf.get(i);
				index = i+1;
				// jxl row heights are in twentieths of a point, so 1024 is about 51 points, room
				// for wrapped text and the photo.
				sheet.setRowView(index , 1024);

				Label lbl1 = new Label(0, index, info.getReadCardTime(),format1);
				Label lbl2 = new Label(1, index, info.getPeopleName(),format1);
				Label lbl3 = new Label(2, index, info.getSex(),format1);
				Label lbl4 = new Label(3, index, info.getPeople(),format1);
				// A value df2 cannot format throws, and the catch returns false with nothing
				// written.
				Label lbl5 = new Label(4, index, df2.format(info.getBirthDay()),format1);
				Label lbl6 = new Label(5, index, info.getAddr(),format1);
				Label lbl11 = new Label(6, index, info.getNewAddr(),format1);
				Label lbl7 = new Label(7, index, info.getIDCard(),format1);
				Label lbl8 = new Label(8, index, info.getDepartment(),format1);
				// The validity column joins the start and end dates with a hyphen.
				Label lbl9 = new Label(9, index, info.getStrartDate() + "-" + info.getEndDate() ,format1);
				// getFp reads fixed offsets, so a fingerprint array shorter than 519 bytes throws
				// and aborts the whole export.
				Label lbl10 = new Label(10, index, getFp(info.getFpDate()),format1);
				Label lbl12 = new Label(11, index, info.getFpbd(),format1);
				Label lbl13 = new Label(12, index, info.getFacebd(),format1);

				// 添加单元格，列标和行标均从0开始
				sheet.addCell(lbl1);
				sheet.addCell(lbl2);
				sheet.addCell(lbl3);
				sheet.addCell(lbl4);
				sheet.addCell(lbl5);
				sheet.addCell(lbl6);
				sheet.addCell(lbl7);
				sheet.addCell(lbl8);
				sheet.addCell(lbl9);
				sheet.addCell(lbl10);
				sheet.addCell(lbl11);
				sheet.addCell(lbl12);
				sheet.addCell(lbl13);

				// Photos are looked up per card number. When one exists it is anchored at column
				// 13 of the same row, spanning one cell; otherwise that cell stays empty.
				String FileZp = Environment.getExternalStorageDirectory().getAbsolutePath()+"/wltlib/photo/"+info.getIDCard()+"/zp.png";
				if(new File(FileZp).exists()) {
					WritableImage image = new WritableImage(13, index, 1 , 1 , new File(FileZp));
					sheet.addImage(image);
				}

			}


			book.write();
			book.close();
			wb.close();
		} catch (Exception e) {
			// Any failure, including a missing or unreadable file, returns false before the
			// counter is touched.
			return false;
		}
		// After n entries index equals n, so the counter becomes n+1, the next free row. With an
		// empty list index keeps the stored value and is simply incremented.
		sp.edit().putInt("xls_index", ++index).commit();
		return true;
	}

	// 表格更新
	public static boolean upate(IDCardInfo info) {
		try {

			// Finds the row with the same card number in column 7. Only columns 11 and 12, the two
			// comparison results, are then overwritten in that row.
			int index = Contains(info);
			// No row holds this card, and opening the copy would only empty the file.
			if (index < 0) return false;
			WritableFont font1 = new WritableFont(WritableFont.createFont("楷体_GB2312"),
					12, WritableFont.NO_BOLD);

			WritableCellFormat format1 = new WritableCellFormat(font1);
			format1.setAlignment(jxl.format.Alignment.CENTRE); // 居中显示
			format1.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE); // 居中显示
			format1.setWrap(true); // 激活换行

			Workbook wb = Workbook.getWorkbook(new File(fileName));

			WritableWorkbook book = Workbook.createWorkbook(new File(fileName), wb);
			WritableSheet sheet = book.getSheet(0);


			Log.e("ExcelUpdate", "" + index);

			// 添加单元格，列标和行标均从0开始
			Label lbl1 = new Label(11, index, info.getFpbd(),format1);
			Label lbl2 = new Label(12, index, info.getFacebd(),format1);
			sheet.addCell(lbl1);
			sheet.addCell(lbl2);

			// 将更改内容写入 Excel
			book.write();
			book.close();
			wb.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// 删除内容
	public static boolean dele(Context ctx, IDCardInfo info) {
		// The card's row is looked up by number, and the image anchored on that row, if any, is
		// removed with it; py then moves the photos of the rows below up by one, as removeRow
		// leaves images where they are.
		int index = Contains(info);
		// No row holds this card, and opening the copy would only empty the file.
		if (index < 0) return false;
		WritableSheet sheet;
		try {
			Workbook wb = Workbook.getWorkbook(new File(fileName));
			WritableWorkbook book = Workbook.createWorkbook(new File(fileName), wb);
			sheet = book.getSheet(0);
			int imageNumbers = sheet.getNumberOfImages();
			Log.e("Excel","图片数量："+imageNumbers);
			WritableImage rowImage = null;
			for (int i = 0; i < imageNumbers; i++) {
				if ((int) sheet.getImage(i).getRow() == index) rowImage = sheet.getImage(i);
			}
			if (rowImage != null) sheet.removeImage(rowImage);
			sheet.removeRow(index);
			book.write();
			book.close();
			wb.close();
			py(index);

		} catch (Exception e) {
			return false;
		}

		// The counter is decremented only after a successful write; a failure above returns false
		// and leaves it unchanged.
		sp = ctx.getSharedPreferences("config",Context.MODE_PRIVATE);
		int index2 = sp.getInt("xls_index", 1);
		sp.edit().putInt("xls_index", --index2).commit();
		Log.e("Excel",index+"图片数量："+sheet.getNumberOfImages());
		return true;
	}
	/**
	 * Runs after dele has written the file without row index: reopens it, moves every image below
	 * that row up one row and writes the workbook back. For example, index 5 becomes 4 and the
	 * images on rows 6 and on move to rows 5 and on.
	 */
	private static boolean py(int index) {
		try {
			Workbook wb = Workbook.getWorkbook(new File(fileName));
			WritableWorkbook book = Workbook.createWorkbook(new File(fileName), wb);
			WritableSheet sheet = book.getSheet(0);
			int imageNumbers = sheet.getNumberOfImages();
			Log.e("Excel","图片数量："+imageNumbers);
			index--;
			ArrayList<WritableImage> images = new ArrayList<>();
			for (int i = 0; i < imageNumbers; i++) {
				if (sheet.getImage(i).getRow() > index) images.add(sheet.getImage(i));
			}

			for (int i = 0; i < images.size(); i++) {
				images.get(i).setRow(images.get(i).getRow() - 1);
			}
			book.write();
			book.close();
			wb.close();

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static void saveMyBitmap() {
		try {
			// Decodes wltlib/zp.bmp and writes it as zp.png under /sdcard/wltlib, deleting any
			// earlier PNG first. PNG is lossless, so the quality argument 100 does not change the
			// output; errors are only printed.
			FileInputStream fis = new FileInputStream( Environment.getExternalStorageDirectory().getAbsolutePath()+"/wltlib/zp.bmp");//或其他的方法来获得源图像来创建 Bitmap 对象
			Bitmap mBitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			if (mBitmap == null) throw new IOException("zp.bmp cannot be decoded");

			File path = new File("/sdcard/wltlib/zp.png");
			if(path.exists()){path.delete();}
			// 创建媒体文件
			FileOutputStream fOut = new FileOutputStream(path);

			// 将 Bitmap 压缩成 PNG 编码，质量为 100% 存储
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every row from 0, header included, and compares column 7 with info.getIDCard(). It
	 * returns the first matching row, or -1 when nothing matches, the file cannot be read, or a
	 * row shorter than eight cells throws.
	 */
	public static int Contains(IDCardInfo info) {
		int reslut = -1;
		Workbook book;
		try {
			 book = Workbook.getWorkbook(new File(fileName));
			Sheet sheet = book.getSheet(0);
			int count = sheet.getRows();
			for (int i = 0; i < count; i++) {
				Log.e("XLS",""+sheet.getRow(i)[7].getColumn());
				String idcard_no = sheet.getRow(i)[7].getContents();
				if (idcard_no.equals(info.getIDCard())) {
					book.close();
					return i;//重复
				}
				reslut = -1;
			}
			book.close();

		} catch (Exception e) {
			e.printStackTrace();
			reslut = -1;
		}
		return reslut;
	}
	/**
	 * A flag byte of 1 at offset 4 shows bytes 5 and 6 via Utility.GetFPcode and as a number, and
	 * offset 516 does the same with bytes 517 and 518. Any other flag value gives the
	 * no-fingerprint text.
	 */
	private static String getFp(byte[] fp)
	{
		String m_FristPFInfo = null;
		if (fp[4] == 1) {
			m_FristPFInfo = String.format("指位：%s。指纹质量：%d \n",

					Utility.GetFPcode(fp[5]), fp[6]);
		}
		else {
			m_FristPFInfo = "身份证无指纹 \n";
		}

		String m_SecondPFInfo = null;
		if (fp[516] == 1) {
			m_SecondPFInfo = String.format("指位：%s。指纹质量：%d \n",Utility.GetFPcode(fp[517]), fp[518]);
		}
		else {
			m_SecondPFInfo = "身份证无指纹 \n";
		}
		return (m_FristPFInfo + "\n" + m_SecondPFInfo);
	}

}
