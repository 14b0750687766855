/*
 * Base class for report exporters. Each subclass names its ExportType and writes the requested
 * report to the given stream.
 */
package com.galtanor.export;

import bof.util.ExportType;

import com.galtanor.report.SimpleReportBO;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * 导出报表至Excel、PDF等
 * 
 */
public abstract class Export {
	public Export() {
	}

	public abstract ExportType getExportType();

	public abstract void export(HttpServletRequest request, OutputStream os,
			SimpleReportBO report) throws IOException;
}
