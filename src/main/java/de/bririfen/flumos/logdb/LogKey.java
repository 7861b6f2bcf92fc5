package de.bririfen.flumos.logdb;

public class LogKey {
	private String address;
	private String name;

	public LogKey(String name, String address) {
		this.address = address;
		this.name = name;
	}

	/**
	 * Inverse of toString; returns null unless the string splits into exactly two parts, so a
	 * comma inside name or address breaks parsing.
	 */
	public static LogKey parse(String keyStr) {
		String[] parts = keyStr.split("\\,");
		if (parts.length == 2) {
			return new LogKey(parts[0], parts[1]);
		}
		return null;
	}

	public String getAddress() {
		return address;
	}

	public void copyFrom(LogKey lk) {
		address = lk.getAddress();
		name = lk.getName();
	}

	public String[] addressParts() {
		return address.split("\\.");
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + "," + address;
	}

}
