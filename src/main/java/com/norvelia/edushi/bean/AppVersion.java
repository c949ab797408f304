/*
 * Read-only version record with no setters or constructor arguments, so its fields stay null
 * unless something writes them directly, for example by reflection.
 */
package com.norvelia.edushi.bean;

/**
 * 应用版本信息
 */
public class AppVersion {
	private String app_name;
	private String version;
	private String version_id;
	private String site;
	private String download;

	public String getApp_name() {
		return app_name;
	}

	public String getVersion() {
		return version;
	}

	public String getVersion_id() {
		return version_id;
	}

	public String getSite() {
		return site;
	}

	public String getDownload() {
		return download;
	}
}
