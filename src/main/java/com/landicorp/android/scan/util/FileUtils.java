/*
 * Writes scanner debug output to external storage and prepares a certificate directory. Preview
 * bitmaps go to ScanPreview/<subdirectory> as JPEGs named by a millisecond timestamp. Decode
 * counts are appended as tab-separated rows to one DecodeResult.txt. creatDecodeCertificationDir
 * picks and creates the LandiDecodeCert folder, falling back to internal app storage when external
 * storage is not mounted. All methods are static and share only constant paths; each creates any
 * missing directory itself before writing, and errors are logged or printed rather than thrown.
 */
package com.landicorp.android.scan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 *  文件操作类
 */

public class FileUtils {
	/** 图片保存路径 */
	private static final String IMG_SAVE_PATH = "/ScanPreview/";
	/** 结果信息保存路径  */
	private static final String RESULT_SAVE_PATH = "/DecodeResult/";
	/** 结果信息文件名  */
	private static final String RESULT_FILE_NAME = "DecodeResult.txt";
	/** SD卡路径 */
	private static final String SD_PATH = Environment.getExternalStorageDirectory().toString();
	/** 图片文件名格式 */
	private static final String IMAGE_FILE_NAME_FORMAT = "yyyyMMdd_HHmmssSSS";
	/** 日志标签 */
	private static final String TAG = "ScanDecoder_FileUtils";

	/** 
	 * 保存Bitmap图片 
	 * @param bm 图片
	 * @param suffix 子目录名
	 */
	public static void saveBitmap(Bitmap bm, String suffix) {
		// A null suffix becomes a folder literally named null through string concatenation.
		String dirPath = SD_PATH + IMG_SAVE_PATH + suffix + "/";
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// The name has millisecond resolution, so two saves in the same millisecond into the same
		// folder target one file, and the later write replaces the earlier one.
		String imgFileName = (new SimpleDateFormat(IMAGE_FILE_NAME_FORMAT))
				.format(new Date(System.currentTimeMillis()));
		File filePic = new File(dirPath, imgFileName + ".jpg");
		OutputStream os = null;
		try {
			os = new FileOutputStream(filePic);
			// JPEG at quality 85 of 100; a failure here or in opening the stream is only logged,
			// and the finally block still closes any stream that was opened.
			bm.compress(Bitmap.CompressFormat.JPEG, 85, os);
			os.flush();
		} catch (Exception e) {
			LogUtils.e("TEst","save image fail: " + e);
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
	}

	/** 
	 * 保存Bitmap图片 
	 * @param bm 图片
	 * @param suffix 子目录名
	 * @param success 解码是否成功，决定文件名后缀
	 */
	public static void saveBitmap(Bitmap bm, String suffix, boolean success) {
		String dirPath = SD_PATH + IMG_SAVE_PATH + suffix + "/";
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Example: a successful decode gives a name ending in _ok.jpg, a failed one _failed.jpg.
		String res = success ? "_ok" : "_failed";
		String imgFileName = (new SimpleDateFormat(IMAGE_FILE_NAME_FORMAT))
				.format(new Date(System.currentTimeMillis()));
		File filePic = new File(dirPath, imgFileName + res + ".jpg");
		OutputStream os = null;
		try {
			os = new FileOutputStream(filePic);
			bm.compress(Bitmap.CompressFormat.JPEG, 85, os);
			os.flush();
		} catch (Exception e) {
			LogUtils.e("TEst","save image fail: " + e);
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
	}

	/** 
	 * 保存解码统计数目 
	 * @param success 是否写入统计行
	 * @param count 解码总数
	 * @param decodeNum 成功数
	 * @param failNum 失败数
	 */
	public static void saveDecodeMsgToFile(boolean success, int count, int decodeNum, int failNum) {

		String path = SD_PATH + RESULT_SAVE_PATH;
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		BufferedWriter bw = null;
		File resultFile = new File(path, RESULT_FILE_NAME);
		String msg = "";
		// The first call after the file is missing writes only the header line, whatever success
		// and the counts are, so that call's counts are not recorded.
		if (!resultFile.exists()) {
			try {
				resultFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			msg = String.format("\t\t\t\t%s\t\t%s\t\t%s\t\t%s", "Time","TotalDecode", "SuccDecode", "FailDecode");

		} else {
			
			// With the file present, a false success writes nothing and returns early.
			if (success) {
				// The row is timestamp, total, successes and failures, padded with tabs to sit
				// roughly under the header columns.
				msg = String.format("%s\t\t%d\t\t\t\t\t%d\t\t\t\t\t\t%d", (new SimpleDateFormat(IMAGE_FILE_NAME_FORMAT))
						.format(new Date(System.currentTimeMillis())),count, decodeNum, failNum);

			} else {
				return;
			}
		}
		try {
			// The true flag opens the file in append mode, so rows build up across calls instead
			// of replacing the file.
			FileWriter fw = new FileWriter(resultFile, true);
			bw = new BufferedWriter(fw);

			bw.write(msg);
			bw.newLine();

			bw.flush();

			bw.close();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null) bw.close();
			} catch (IOException ignored) {
			}
		}

	}

	private static final String LANDI_DECODE_CERTIFICATION_DIR = "LandiDecodeCert";

	/**
	 * 创建解码证书存放目录<br/>
	 * 如果有外部存储空间，设置目录为外部存储空间中的LandiDecodeCert<br/>
	 * 如果没有外部存储空间，设置目录为
	 *
	 * /data/data/包名/files/LandiDecodeCert
	 *
	 * @return 证书存放目录
	 */
	public static String creatDecodeCertificationDir(Context context) {

		String path;
		// 判断app有外部存储空间
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 有外部存储空间
			LogUtils.d(TAG, "has ExternalStorage");
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ LANDI_DECODE_CERTIFICATION_DIR;
		} else {
			LogUtils.d(TAG, "not ExternalStorage, set cer dir to apk dir");
			path = context.getFilesDir().getAbsolutePath() + File.separator + LANDI_DECODE_CERTIFICATION_DIR;
		}

		LogUtils.d(TAG, LANDI_DECODE_CERTIFICATION_DIR + " path=" + path);

		File dir = new File(path);
		if (!dir.exists()) {
			// 如果LandiDecodeCert文件夹不存在，创建一个
			LogUtils.d(TAG, "dir not exist, creat a new dir");
			dir.mkdirs();

		} else {
			LogUtils.d(TAG, "dir exist");
		}

		// The one-argument setReadable and setWritable change owner permission only; their results
		// are just logged, and the path is returned even if creating the folder failed.
		if (dir.setReadable(true)) {
			LogUtils.d(TAG, "set file readable success");
		} else {
			LogUtils.d(TAG, "set file readable failed");
		}

		if (dir.setWritable(true)) {
			LogUtils.d(TAG, "set file Writable success");
		} else {
			LogUtils.d(TAG, "set file Writable failed");
		}

		return path;
	}
}
