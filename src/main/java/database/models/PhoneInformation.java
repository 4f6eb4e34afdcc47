package database.models;

import java.lang.reflect.Field;

/**
 * This phone's details as last sent for a profile; public field names double as column names,
 * ProfileID (the key) last.
 */
public class PhoneInformation {
	public String PhoneModel;
	public String PhoneName;
	public String PhoneIP;
	public String PhoneOS;
	public String PhoneOSVersion;
	public String PhoneOSVersion2;
	/**
	 * Declared last to keep the key column last.
	 */
	public String ProfileID;

	public static String[] GetColumnNames() {
		// Every public field becomes a column, so a new public field adds a column.
		Field[] fields = PhoneInformation.class.getFields();
		String[] columns = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
			columns[i] = fields[i].getName();
		return columns;
	}
}
