/*
 * Turns raw database values (numbers, dates, times, timestamps and strings) into display strings,
 * and builds Excel number-format codes from named DataFormat records loaded through the DataFormat
 * DAO. Each public format method first swaps an empty format name for the default name of its
 * value type. A private worker then looks the name up in per-instance caches and falls back to the
 * database, and from there to the type's default record. It builds and caches a DecimalFormat or
 * SimpleDateFormat and wraps the result in the record's prefix and suffix. The three maps are
 * shared mutable state, filled by the number, date and Excel paths.
 */
package com.galtanor.metadata;

import bof.BOFException;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.report.ReportField;
import com.galtanor.repository.DataFormat;
import com.galtanor.repository.GaltaNorDAOFactory;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * DataFormat的业务对象,主要用来格式化输出数据
 * 
 * @see DataFormat
 */
public class DataFormatBO implements Serializable
{
	private static final Logger log = Logger.getLogger(DataFormatBO.class);

	/**
	 * Cache of DataFormat records keyed by the requested format name, not by the name of the
	 * record actually found, so a missing name maps to its type's default record.
	 */
	private Map<String, DataFormat> loadedDataFormat;
	/**
	 * DecimalFormat built from the record cached under the same key; formatNumber rebuilds it
	 * whenever either map lacks the key.
	 */
	private Map<String, DecimalFormat> loadedDecimalFormat;
	/**
	 * SimpleDateFormat per format name, kept in step with loadedDataFormat by formatDateTime.
	 */
	private Map<String, SimpleDateFormat> loadedDateFormat;

	public DataFormatBO()
	{
		loadedDataFormat = new HashMap<String, DataFormat>();
		loadedDecimalFormat = new HashMap<String, DecimalFormat>();
		loadedDateFormat = new HashMap<String, SimpleDateFormat>();
	}

	/**
	 * 根据指定的格式格化从DB中读出的整型
	 * 
	 * @param value 从DB中读出的值
	 * @param formatName 格式的名称
	 * @return 根据格式格化后得到的可显示的字符串
	 */
	public String formatInteger(int value, String formatName)
	{
		// The int widens to double and takes the shared number path, so the pattern of the record
		// found decides how many decimals appear.
		return formatNumber(value, StringUtil.isNullOrEmpty(formatName) ? "<整型-默认值>" : formatName, ValueType.INTEGER);
	}

	/**
	 * 根据指定的格式格化从DB中读出的数字
	 * 
	 * @param value 从DB中读出的值
	 * @param formatName 格式的名称
	 * @return 根据格式格化后得到的可显示的字符串
	 */
	public String formatDouble(double value, String formatName)
	{
		return formatNumber(value, StringUtil.isNullOrEmpty(formatName) ? "<浮点型-默认值>" : formatName, ValueType.DOUBLE);
	}

	/**
	 * 根据指定的格式格化从DB中读出的日期值
	 * 
	 * @param value 从DB中读出的值
	 * @param formatName 格式的名称
	 * @return 根据格式格化后得到的可显示的字符串
	 */
	public String formatDate(Date value, String formatName)
	{
		// Dates, times and timestamps share formatDateTime; only the default name and the value
		// type used for the database fallback differ.
		return formatDateTime(value, StringUtil.isNullOrEmpty(formatName) ? "<日期-默认值>" : formatName, ValueType.DATE);
	}

	/**
	 * 根据指定的格式格化从DB中读出的时间值
	 * 
	 * @param value 从DB中读出的值
	 * @param formatName 格式的名称
	 * @return 根据格式格化后得到的可显示的字符串
	 */
	public String formatTime(Date value, String formatName)
	{
		return formatDateTime(value, StringUtil.isNullOrEmpty(formatName) ? "<时间-默认值>" : formatName, ValueType.TIME);
	}

	/**
	 * 根据指定的格式格化从DB中读出的日期时间
	 * 
	 * @param value 从DB中读出的值
	 * @param formatName 格式的名称
	 * @return 根据格式格化后得到的可显示的字符串
	 */
	public String formatTimestamp(Date value, String formatName)
	{
		return formatDateTime(value, StringUtil.isNullOrEmpty(formatName) ? "<日期时间-默认值>" : formatName, ValueType.DATETIME);
	}

	/**
	 * 根据格式，在数据之前加上前缀或之后加上后缀
	 * 
	 * @param value 要格化的值(String形式)
	 * @param dataFormat 格化所用的dataFormat
	 * @return 根据格式格化后得到的可显示的字符串
	 */
	private String makeDisplayValueString(String value, DataFormat dataFormat)
	{
		// Empty or null prefix and suffix are skipped, so a record without them returns the value
		// unchanged; value "25.6" with suffix "%" gives "25.6%".
		StringBuilder buff = new StringBuilder();
		if (!StringUtil.isNullOrEmpty(dataFormat.getPrefix()))
		{
			buff.append(dataFormat.getPrefix());
		}
		buff.append(value);
		if (!StringUtil.isNullOrEmpty(dataFormat.getSuffix()))
		{
			buff.append(dataFormat.getSuffix());
		}
		return buff.toString();
	}

	/**
	 * 从DB中读出指定dataFormat
	 * 
	 * @param formatName 格化的formatName
	 * @param valueType 数据类型
	 * @return 读出的dataFormat
	 */
	private DataFormat getDataFormatFromDB(String formatName, ValueType valueType)
	{
		// Loads by the requested name; when nothing is found, the name is swapped for the default
		// of valueType and loaded once more, and that second result is returned even if it is null
		// too.
		DataFormat dataFormat = GaltaNorDAOFactory.getDataFormatDAO().load(formatName);
		if (dataFormat == null)
		{
			log.warn("数据格式：" + formatName + " 未找到,将使用默认格式输出！");
			switch (valueType)
			{
			case INTEGER:
				formatName = "<整型-默认值>";
				break;
			case DOUBLE:
				formatName = "<浮点型-默认值>";
				break;
			case DATE:
				formatName = "<日期-默认值>";
				break;
			case TIME:
				formatName = "<时间-默认值>";
				break;
			case DATETIME:
				formatName = "<日期时间-默认值>";
				break;
			case STRING:
				formatName = "<字符串-默认值>";
				break;
			// For a type not listed the name stays as it was, so the second load repeats the first
			// lookup.
			default:
				break;
			}
			dataFormat = GaltaNorDAOFactory.getDataFormatDAO().load(formatName);
		}
		return dataFormat;
	}

	/**
	 * 根据指定的格式格化从DB中读出的值
	 * 
	 * @param value 要格化的值
	 * @param formatName 格化的formatName
	 * @return 根据格式格化后得到的可显示的字符串
	 */
	private String formatNumber(double value, String formatName, ValueType valueType)
	{
		DataFormat dataFormat = loadedDataFormat.get(formatName);
		DecimalFormat decimalFormat = null;
		// Work is skipped only when both the record and its DecimalFormat are cached; if only the
		// record is cached, for example by makeExcelFormat, the pattern is built from it without
		// another database read.
		if (dataFormat == null || loadedDecimalFormat.get(formatName) == null)
		{
			if (dataFormat == null)
				dataFormat = getDataFormatFromDB(formatName, valueType);
			loadedDataFormat.put(formatName, dataFormat);

			StringBuilder buff = new StringBuilder();
			makeNumberPatternString(dataFormat, buff, false);
			decimalFormat = new DecimalFormat(buff.toString());
			loadedDecimalFormat.put(formatName, decimalFormat);
		}
		else
		{
			decimalFormat = loadedDecimalFormat.get(formatName);
		}
		// When the record found is not numeric, a fresh integer or double default record is loaded
		// for the scale, prefix and suffix used below, while the DecimalFormat chosen above stays
		// in use.
		if (dataFormat.getType() != ValueType.INTEGER && dataFormat.getType() != ValueType.DOUBLE)
		{
			dataFormat = getDataFormatFromDB(valueType == ValueType.INTEGER ? "<整型-默认值>" : "<浮点型-默认值>", valueType);
		}

		// A negative decimal count is clamped to zero on the record object itself, which is the
		// cached one unless it was replaced just above.
		if (dataFormat.getDecimal() < 0)
		{
			dataFormat.setDecimal(0);
		}

		// Example: value 0.256 with scale 100 gives 25.6; a TNUMBER record with decimal 1 has
		// pattern "#,##0.0", so the text is "25.6" before prefix and suffix are added.
		double formatValue = dataFormat.getScale() * value;
		return makeDisplayValueString(decimalFormat.format(formatValue), dataFormat);
	}

	/**
	 * 根据指定的格式格化从DB中读出的值
	 * 
	 * @param value 要格化的值
	 * @param formatName 格化的formatName
	 * @return 根据格式格化后得到的可显示的字符串
	 */
	private String formatDateTime(Date value, String formatName, ValueType valueType)
	{
		DataFormat dataFormat = loadedDataFormat.get(formatName);
		SimpleDateFormat dateFormat = null;
		if (dataFormat == null || loadedDateFormat.get(formatName) == null)
		{
			if (dataFormat == null)
				dataFormat = getDataFormatFromDB(formatName, valueType);
			loadedDataFormat.put(formatName, dataFormat);

			String date = dataFormat.getDate();
			String time = dataFormat.getTime();
			String pattern = null;
			// Both parts join with a space, so date "yyyy-MM-dd" and time "HH:mm" give "yyyy-MM-dd
			// HH:mm"; with an empty date part the time part alone is used, otherwise the date part
			// alone.
			if (!StringUtil.isNullOrEmpty(date) && !StringUtil.isNullOrEmpty(time))
			{
				pattern = date + " " + time;
			}
			else if (StringUtil.isNullOrEmpty(date))
			{
				pattern = time;
			}
			else
			{
				pattern = date;
			}
			dateFormat = new SimpleDateFormat(pattern);
			loadedDateFormat.put(formatName, dateFormat);
		}
		else
		{
			dateFormat = loadedDateFormat.get(formatName);
		}
		// Unlike formatNumber, the record's type is not checked here, so any record reached by
		// name supplies the pattern parts and affixes.
		return makeDisplayValueString(dateFormat.format(value), dataFormat);
	}

	/**
	 * 根据指定的格式格化从DB中读出的值
	 * 
	 * @param value 要格化的值String
	 * @param formatName 格化的formatName
	 * @return 根据格式格化后得到的可显示的字符串
	 */
	public String formatString(String value, String formatName)
	{
		// Without a format name the string comes back as is; otherwise the record is read from the
		// database on every call, since this path uses no cache, and a missing name falls back to
		// the string default record.
		if (formatName == null || formatName.length() == 0)
		{
			return value;
		}
		DataFormat dataFormat = getDataFormatFromDB(formatName, ValueType.STRING);

		return makeDisplayValueString(value, dataFormat);
	}

	/**
	 * @param field
	 * @return 数据输出的Scalar
	 */
	public double getFieldScale(ReportField field)
	{
		String formatName = field.getDataFormat();
		DataFormat dataFormat = getDataFormat(formatName);
		// Scale 1.00 for a missing or unknown format name leaves values unscaled.
		if (dataFormat == null)
		{
			return 1.00;
		}
		return dataFormat.getScale();
	}

	/**
	 * @param formatName
	 * @return 指定的DataFormat对象
	 */
	public DataFormat getDataFormat(String formatName)
	{
		if (StringUtil.isNullOrEmpty(formatName))
		{
			return null;
		}
		// Reads through the cache but does not add database results to it, so each call for an
		// uncached name queries the DAO; no default is substituted, so null may be returned.
		DataFormat dataFormat = loadedDataFormat.get(formatName);
		if (dataFormat == null)
		{
			dataFormat = GaltaNorDAOFactory.getDataFormatDAO().load(formatName);
		}
		return dataFormat;
	}

	public String makeExcelFormat(String formatName)
	{
		if (StringUtil.isNullOrEmpty(formatName))
		{
			return null;
		}
		DataFormat dataFormat = loadedDataFormat.get(formatName);
		if (dataFormat == null)
		{
			dataFormat = GaltaNorDAOFactory.getDataFormatDAO().load(formatName);
		}
		if (dataFormat == null)
		{
			return null;
		}

		// Caches the record, so a later formatNumber for this name skips the database read and
		// only builds its DecimalFormat.
		loadedDataFormat.put(formatName, dataFormat);

		StringBuilder rowbuff = new StringBuilder();

		makeNumberPatternString(dataFormat, rowbuff, true);
		StringBuilder buff = new StringBuilder();
		// Prefix and suffix are wrapped in double quotes, which Excel reads as literal text;
		// prefix "$" on TNUMBER with decimal 2 yields "$" in quotes followed by #,##0.00.
		if (!StringUtil.isNullOrEmpty(dataFormat.getPrefix()))
		{
			buff.append("\"" + dataFormat.getPrefix() + "\"");
		}
		buff.append(rowbuff);
		if (!StringUtil.isNullOrEmpty(dataFormat.getSuffix()))
		{
			buff.append("\"" + dataFormat.getSuffix() + "\"");
		}
		return buff.toString();
	}

	public String makeExcelFormat(ReportField field)
	{
		String formatName = field.getDataFormat();
		return makeExcelFormat(formatName);
	}

	/**
	 * TNUMBER appends a pattern with thousands grouping, ENUMBER scientific notation and NONE a
	 * plain number, each adding a point and one 0 per decimal place only when decimal is above
	 * zero; decimal 2 gives "#,##0.00", "0.00E0" or "0.00", and other view types append nothing.
	 */
	private void makeNumberPatternString(DataFormat dataFormat, StringBuilder rowbuff, boolean forExcel)
	{
		switch (dataFormat.getViewType())
		{
		case TNUMBER:
			rowbuff.append("#,##0");
			if (dataFormat.getDecimal() > 0)
				rowbuff.append('.');
			for (int i = 0; i < dataFormat.getDecimal(); i++)
			{
				rowbuff.append('0');
			}
			break;
		case ENUMBER:
			rowbuff.append('0');
			if (dataFormat.getDecimal() > 0)
				rowbuff.append('.');
			for (int i = 0; i < dataFormat.getDecimal(); i++)
			{
				rowbuff.append('0');
			}
			// The Excel code gets "E-0" and the DecimalFormat pattern "E0", for example "0.00E-0"
			// versus "0.00E0".
			if (forExcel)
			{
				rowbuff.append("E-0");
			}
			else
			{
				rowbuff.append("E0");
			}
			break;
		case NONE:
			rowbuff.append('0');
			if (dataFormat.getDecimal() > 0)
				rowbuff.append('.');
			for (int i = 0; i < dataFormat.getDecimal(); i++)
			{
				rowbuff.append('0');
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Returns the default record for the five number and date types through getDataFormat, so the
	 * result is null if that record is absent; STRING and any other type throw a BOFException with
	 * the type name as detail.
	 */
	public DataFormat getDefaultFormat(ValueType dataType)
	{
		switch (dataType)
		{
		case INTEGER:
			return getDataFormat("<整型-默认值>");
		case DOUBLE:
			return getDataFormat("<浮点型-默认值>");
		case DATE:
			return getDataFormat("<日期-默认值>");
		case TIME:
			return getDataFormat("<时间-默认值>");
		case DATETIME:
			return getDataFormat("<日期时间-默认值>");
		default:
			throw new BOFException(CommonErrorCode.PARAM_TYPE_ERROR).setDetail(String.valueOf(dataType));
		}
	}
}
