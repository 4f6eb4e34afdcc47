package database.models;

import java.lang.reflect.Field;

/**
 * A stored sign-in request; public field names double as column names, RefCode is the key.
 */
public class Notification {
	public String ProfileName;
	public String ServiceType;
	public String Date;
	public String RefCode;
	public String RequestIP;
	public String ClientIP;
	public String Username;
	public String Application;
	public String Fido2Address;
	/**
	 * Defaults to "", so a push without "cid" stores empty text, not null.
	 */
	public String CID = "";
	public String zBody;
	public String userShowRef;
	public String SocketAddress;

	public static String[] GetColumnNames() {
		// Every public field becomes a column, so a new public field adds a column.
		Field[] fields = Notification.class.getFields();
		String[] columns = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
			columns[i] = fields[i].getName();
		return columns;
	}
}
