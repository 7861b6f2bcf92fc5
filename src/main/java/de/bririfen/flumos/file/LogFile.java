/*
 * Holds one log file's numeric key, index and measuring point, along with the directory and file
 * name that its paths are built from. Every field is set once in the constructor and is only read
 * after that.
 */
package de.bririfen.flumos.file;

import java.io.File;

/**
 * Location and measuring point of one log file; every path is dirPath, the platform separator, then
 * fileName.
 */
public class LogFile {

	private long key;
	private String dirPath;
	private String measurePoint;
	private int index;
	private String fileName;

	public LogFile(long key, String dirPath, String measurePoint, int index, String fileName) {
		this.key = key;
		this.dirPath = dirPath;
		this.measurePoint = measurePoint;
		this.index = index;
		this.fileName = fileName;
	}

	public long getKey() {
		return key;
	}

	/**
	 * The extension is appended as given, with no dot added. For example, dirPath "/logs",
	 * fileName "a" and extension ".csv" give "/logs/a.csv" where the separator is '/'.
	 */
	public String resolvePath(String extension) {
		return dirPath + File.separator + fileName + extension;
	}

	public String getMeasurePoint() {
		return measurePoint;
	}

	public String getDirPath() {
		return dirPath;
	}

	public String getFullPath() {
		return dirPath + File.separator + fileName;
	}

	public int getIndex() {
		return index;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		return fileName;
	}

}
