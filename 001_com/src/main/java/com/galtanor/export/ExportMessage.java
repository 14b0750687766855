package com.galtanor.export;

import bof.util.MessageHelper;

/**
 * Export progress steps, whose toString returns the MessageHelper text looked up by constant name.
 */
public enum ExportMessage {
	EXECUTE_REPORT, 
	GET_GRID_DATA, 
	ADD_TO_FILE,
	MERGE_REGION,
	DOWNLOAD_FILE;
	
	private static final MessageHelper helper = MessageHelper.getInstance(ExportMessage.class);
	@Override
	public String toString() {
		return helper.getMessage(name());
	}
}
