/*
 * Holds one app version record that Gson fills from the update server's JSON in NetApi. A nested
 * UpdateInfo holds the release notes in three languages, and its getInfo picks one by the device's
 * default locale.
 */
package cn.talderio.entity;

import java.util.Locale;

public class AppVerInfo {

	/**
	 * UpdateActivity treats a value of 1 as a forced update: cancel and back then show a hint
	 * instead of closing.
	 */
	private int type;
	private int verCode;
	/**
	 * Treated as a byte count by UpdateActivity, which formats it into B/KB/MB/GB.
	 */
	private int fileSize;
	/**
	 * Seconds since the epoch; UpdateActivity appends "000" to turn it into milliseconds before
	 * formatting.
	 */
	private int updateTime;
	private String pgName;
	private String verName;
	private String apkUrl;
	private String fileMD5;
	/**
	 * Gson matches JSON keys to field names, so renaming this field changes which key is read.
	 */
	private UpdateInfo updataInfo;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getVerCode() {
		return verCode;
	}

	public void setVerCode(int verCode) {
		this.verCode = verCode;
	}

	public int getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(int updateTime) {
		this.updateTime = updateTime;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getPgName() {
		return pgName;
	}

	public void setPgName(String pgName) {
		this.pgName = pgName;
	}

	public String getVerName() {
		return verName;
	}

	public void setVerName(String verName) {
		this.verName = verName;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getFileMD5() {
		return fileMD5;
	}

	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}

	public UpdateInfo getUpdataInfo() {
		return updataInfo;
	}

	public void setUpdataInfo(UpdateInfo updataInfo) {
		this.updataInfo = updataInfo;
	}

	public class UpdateInfo {
		private String cn;
		private String tw;
		private String en;

		/**
		 * Any language code containing "zh" selects tw when the country contains TW or HK, and cn
		 * otherwise; every other language gets en. For example, zh_HK returns tw, zh_CN returns cn
		 * and fr_FR returns en. The chosen text is null if the JSON left that key out.
		 */
		public String getInfo() {
			String info;
			String language = Locale.getDefault().getLanguage();
			if (language.contains("zh")) {
				String country = Locale.getDefault().getCountry();
				if (country.contains("TW") || country.contains("HK")) {
					info = getTw();
				} else {
					info = getCn();
				}
			} else {
				info = getEn();
			}
			return info;
		}

		public String getCn() {
			return cn;
		}

		public void setCn(String cn) {
			this.cn = cn;
		}

		public String getTw() {
			return tw;
		}

		public void setTw(String tw) {
			this.tw = tw;
		}

		public String getEn() {
			return en;
		}

		public void setEn(String en) {
			this.en = en;
		}
	}
}
