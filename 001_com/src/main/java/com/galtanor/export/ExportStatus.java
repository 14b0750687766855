package com.galtanor.export;

import java.io.Serializable;

/**
 * 一次导出的进度：当前步骤说明、进度（0到1）与中断标志；
 * 导出线程写入，其他请求读取或设置中断
 */
public class ExportStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private volatile String message;
	private volatile double progress;
	private volatile boolean interrupted;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
}
