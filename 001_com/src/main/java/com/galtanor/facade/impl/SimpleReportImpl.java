/*
 * Concrete SimpleReportBO that passes an optional id straight to the parent constructors.
 */
package com.galtanor.facade.impl;

import com.galtanor.report.SimpleReportBO;

public class SimpleReportImpl extends SimpleReportBO{

	public SimpleReportImpl(String id) {
		super(id);
	}
	
	public SimpleReportImpl() {
		super();
	}
	
}
