package de.bririfen.flumos.file;

/**
 * Defines the file formats supported by the flumos application
 */

public enum FileType {

	/**
	 * Extensions include the dot because callers match and append them as they are.
	 */
	CSV (".csv", ","),
	DAT (".dat", "\t"),
	FLUMOS (".flumos", "\t");

	private final String extension;
	private final String delimiter;

	FileType (String extension, String delimiter) {
		this.extension = extension;
		this.delimiter = delimiter;
	}

	public String getDelimiter () {
		return delimiter;
	}

	public String getExtension () {
		return extension;
	}
}
