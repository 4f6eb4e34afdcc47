/*
 * Holds one computer record as public string fields and converts seven of them in place between
 * plain and encrypted text through Aes256 with a password the caller passes in. Profile.P_Type
 * picks the direction. ProfileID, ComputerName, GivenName and CreateDate are never converted.
 */
package database.models;

import com.taldemex.op.security.Aes256;

import java.lang.reflect.Field;

public class Computers {
	public String ProfileID;
	public String ComputerID;
	public String ComputerName;
	public String GivenName;
	public String OS;
	public String OSVersion;
	public String OSVersion2;
	public String MAC;
	public String Username;
	public String Domain;
	public String CreateDate;

	/**
	 * Returns eleven names, one for each public field, in the order Class.getFields gives them.
	 */
	public static String[] GetColumnNames() {
		Field[] fields = Computers.class.getFields();
		String[] columns = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			columns[i] = fields[i].getName();
		}
		return columns;
	}

	/**
	 * A null password throws NullPointerException at the equals check. Any type other than
	 * Decrypt, including null, encrypts. If one Aes256 call throws, the fields converted before it
	 * keep their new value.
	 */
	public void ComputerCrypto(Profile.P_Type type, String password) throws Exception {

		// Fall back to the default key when no password is set
		if (password.equals(""))
			password = "<DEFAULT_KEY_PLACEHOLDER>";

		if (type == Profile.P_Type.Decrypt) {
			ComputerID = Aes256.decrypt(ComputerID, password);
			OS = Aes256.decrypt(OS, password);
			OSVersion = Aes256.decrypt(OSVersion, password);
			OSVersion2 = Aes256.decrypt(OSVersion2, password);
			MAC = Aes256.decrypt(MAC, password);
			Username = Aes256.decrypt(Username, password);
			Domain = Aes256.decrypt(Domain, password);
		} else {
			ComputerID = Aes256.encrypt(ComputerID, password);
			OS = Aes256.encrypt(OS, password);
			OSVersion = Aes256.encrypt(OSVersion, password);
			OSVersion2 = Aes256.encrypt(OSVersion2, password);
			MAC = Aes256.encrypt(MAC, password);
			Username = Aes256.encrypt(Username, password);
			Domain = Aes256.encrypt(Domain, password);
		}
	}
}
