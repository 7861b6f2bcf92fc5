package de.bririfen.flumos.file;

import java.io.File;

/**
 * Location and checksum of one log file; every path is dirPath, the platform separator, then
 * fileName.
 */
public class LogFile {

	private long key;
	private String dirPath;
	private String checksum;
	private int index;
	private String fileName;

	public LogFile(long key, String dirPath, String checksum, int index, String fileName) {
		this.key = key;
		this.dirPath = dirPath;
		this.checksum = checksum;
		this.index = index;
		this.fileName = fileName;
	}

	public long getKey() {
		return key;
	}

	/**
	 * Extension is appended verbatim, dot included: dir "/a", name "log1", ".txt" gives
	 * "/a/log1.txt".
	 */
	public String resolvePath(String extension) {
		return dirPath + File.separator + fileName + extension;
	}

	public String getChecksum() {
		return checksum;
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
