package de.bririfen.flumos.logdb;

public class LogKey {
	private String serial;
	private String name;

	public LogKey(String name, String serial) {
		this.serial = serial;
		this.name = name;
	}

	/**
	 * Inverse of toString; returns null unless the string splits into exactly two parts, so a
	 * comma inside name or serial breaks parsing.
	 */
	public static LogKey parse(String keyStr) {
		String[] parts = keyStr.split("\\,");
		if (parts.length == 2) {
			return new LogKey(parts[0], parts[1]);
		}
		return null;
	}

	public String getSerial() {
		return serial;
	}

	public void copyFrom(LogKey lk) {
		serial = lk.getSerial();
		name = lk.getName();
	}

	public String[] serialParts() {
		return serial.split("\\.");
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + "," + serial;
	}

}
