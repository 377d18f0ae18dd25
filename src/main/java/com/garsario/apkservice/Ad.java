/*
 * Serializable value object for one advertised app, filled and read by the download and display
 * code through plain getters and setters that accept any value, null included, without checks.
 */
package com.garsario.apkservice;

import java.io.Serializable;

public class Ad implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Also serves as the notification id when this ad's download finishes, so ads sharing an ident
	 * replace each other's notification.
	 */
	private int ident;
	private String title;
	private String desc;
	private String detail;
	private String picAddr;
	private String downloadAddress;
	private String appIdent;
	private String size;
	private String fileName;
	/**
	 * Set to 2 after a finished download and to 3 after a failed one, unless it already holds 5,
	 * which failure reports leave alone.
	 */
	private int appStatus;

	public int getIdent() {
		return ident;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getDetail() {
		return detail;
	}

	public String getPicAddr() {
		return picAddr;
	}

	public String getDownloadAddress() {
		return downloadAddress;
	}

	public String getAppIdent() {
		return appIdent;
	}

	public String getSize() {
		return size;
	}

	public String getFileName() {
		return fileName;
	}

	public int getAppStatus() {
		return appStatus;
	}

	public void setIdent(int ident) {
		this.ident = ident;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setPicAddr(String picAddr) {
		this.picAddr = picAddr;
	}

	public void setDownloadAddress(String downloadAddress) {
		this.downloadAddress = downloadAddress;
	}

	public void setAppIdent(String appIdent) {
		this.appIdent = appIdent;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setAppStatus(int appStatus) {
		this.appStatus = appStatus;
	}

}
