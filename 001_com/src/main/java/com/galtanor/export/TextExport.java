/*
 * Plain-text export that reuses the CSV export and only reports the TXT type.
 */
package com.galtanor.export;

import bof.util.ExportType;

public class TextExport extends CSVExport
{
	@Override
	public ExportType getExportType()
	{
		return ExportType.TXT;
	}
}
