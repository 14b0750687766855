/*
 * Singleton entry point that builds empty SimpleReportBO objects and deletes a report by removing
 * its catalog tree element through GaltaNorModule.
 */
package com.galtanor.facade.impl;

import bof.oltp.GaltaNorModule;

import com.galtanor.report.SimpleReportBO;

public class SimpleReportServiceImpl{
	
	/**
	 * Created at class initialization, so getInstance normally hands back this shared object.
	 */
	private static SimpleReportServiceImpl _instance = new SimpleReportServiceImpl();
	
	private SimpleReportServiceImpl(){
		
	}
	
	public static SimpleReportServiceImpl getInstance(){
		if(_instance==null)
			return new SimpleReportServiceImpl();
		return _instance;
	}

	/**
	 * 创建简单报表的数据对象
	 */
	public SimpleReportBO createReport() {
		
		return new SimpleReportBO();
	}

	/**
	 * 删除报表数据
	 * @param id
	 */
	public void deleteReportById(String id) {
		GaltaNorModule.getInstance().getCatalogTreeModule().deleteCatalogElement(id);
	}
	
}
