/*
 * doSerial writes a report's rows with Java serialization and doDeserial reads them back. Both
 * find the file through getDumpFile, which reads the system property on every call. Failures in
 * either method are logged and rethrown as BOFException carrying the report id.
 */
package com.galtanor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import bof.BOFException;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;

/**
 * 保存与读取存档报表（STORED_REPORT）的数据快照（各行单元格）：每张报表一个序列化文件，
 * 目录由系统属性 galtanor.dump.dir 指定，缺省为用户目录下的 galtanor/dump。
 */
public class ReportDumpHelper {
	private static final Logger log = Logger.getLogger(ReportDumpHelper.class);

	public static void doSerial(GridData data, String reportId) {
		File file = getDumpFile(reportId);
		// Creates any missing directories; the result is not checked, so a failure only shows when
		// the stream opens.
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				// Rows are copied into ArrayLists, which are Serializable, so the CellData objects
				// are what must be serializable.
				List<List<CellData>> rows = new ArrayList<List<CellData>>();
				for (List<CellData> row : data.getData()) {
					rows.add(new ArrayList<CellData>(row));
				}
				out.writeObject(rows);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			log.error("保存报表数据快照出错:" + reportId, e);
			throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR, e).setDetail(reportId);
		}
	}

	/**
	 * 读取报表数据快照的各行，没有快照时返回null。
	 */
	@SuppressWarnings("unchecked")
	public static List<List<CellData>> doDeserial(String reportId) {
		File file = getDumpFile(reportId);
		// No snapshot gives null, while an unreadable one throws.
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream in;
			try {
				in = new ObjectInputStream(fis);
			} catch (IOException ioe) {
				// Closes the file when the stream header cannot be read, since no
				// ObjectInputStream exists yet to close it.
				fis.close();
				throw ioe;
			}
			try {
				return (List<List<CellData>>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log.error("读取报表数据快照出错:" + reportId, e);
			throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR, e).setDetail(reportId);
		}
	}

	private static File getDumpFile(String reportId) {
		String dir = System.getProperty("galtanor.dump.dir",
				System.getProperty("user.home") + File.separator + "galtanor" + File.separator + "dump");
		// The id is used unchanged as the file name, so report R1 goes to R1.ser in the dump
		// directory.
		return new File(dir, reportId + ".ser");
	}
}
