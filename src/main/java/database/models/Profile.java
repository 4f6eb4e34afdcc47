/*
 * Holds one profile record as public string fields and converts thirteen of them in place between
 * plain and encrypted text through Aes256. Encryption always uses the value from
 * Standarts.getUniquePsuedoID as the key. Decryption tries that value first and falls back to the
 * caller's password, so text produced with either key can be read back. GetColumnNames lists the
 * field names by reflection. GetProfilePass supplies the password, replacing an empty one with a
 * fixed default key. P_Type, also used by Computers, selects the direction.
 */
package database.models;

import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.security.Aes256;

import java.lang.reflect.Field;

public class Profile {
	public String ProfileId;
	public String NameSurname;
	public String CredentialToken;
	public String SecretKey;
	public String LocationX;
	public String LocationY;
	public String LocationDistance;
	public String OtpDigit;
	public String TimeStep;
	public String NotifServiceAddress;
	public String NotifServiceAddress2;
	public String PhoneActivation;
	public String ExpirationDayCount;
	public String PassReq;
	public String LogoPath;
	public String ProfileName;
	public String ProfilePass;
	public String AuthType;
	public String AppCode;
	public String DownID;
	public String Unlock;
	public String ChangePass;
	public String SyncDate;

	/**
	 * Leaves every field null, so GetProfilePass would throw NullPointerException and
	 * ProfileCrypto would hand nulls to Aes256.
	 */
	public Profile() {}

	/**
	 * The parameter order differs from the field order. TimeStep comes before OtpDigit, and Unlock
	 * and ChangePass follow AppCode and DownID, so positional arguments must match this list.
	 */
	public Profile(String LogoPath, String NameSurname, String SecretKey,
                   String ProfileId, String CredentialToken, String LocationX,
                   String LocationY, String LocationDistance, String TimeStep,
                   String OtpDigit, String NotifServiceAddress,
                   String NotifServiceAddress2, String PassReq,
                   String ProfileName, String ProfilePass, String AuthType,
                   String AppCode, String DownID, String Unlock, String ChangePass) {
		this.LogoPath = LogoPath;
		this.NameSurname = NameSurname;
		this.SecretKey = SecretKey;
		this.ProfileId = ProfileId;
		this.CredentialToken = CredentialToken;
		this.LocationX = LocationX;
		this.LocationY = LocationY;
		this.LocationDistance = LocationDistance;
		this.TimeStep = TimeStep;
		this.NotifServiceAddress = NotifServiceAddress;
		this.OtpDigit = OtpDigit;
		this.NotifServiceAddress2 = NotifServiceAddress2;
		// These start as empty strings, not null. ProfileCrypto still passes PhoneActivation and
		// ExpirationDayCount to Aes256, while SyncDate is never converted.
		this.PhoneActivation = "";
		this.ExpirationDayCount = "";
		this.PassReq = PassReq;
		this.ProfileName = ProfileName;
		this.ProfilePass = ProfilePass;
		this.AuthType = AuthType;
		this.AppCode = AppCode;
		this.DownID = DownID;
		this.Unlock =Unlock;
		this.ChangePass = ChangePass;
		this.SyncDate = "";
	}

	/**
	 * Same as the 20-argument form except that AppCode and DownID are not taken and are set to
	 * empty strings.
	 */
	public Profile(String LogoPath, String NameSurname, String SecretKey,
                   String ProfileId, String CredentialToken, String LocationX,
                   String LocationY, String LocationDistance, String TimeStep,
                   String OtpDigit, String NotifServiceAddress,
                   String NotifServiceAddress2, String PassReq,
                   String ProfileName, String ProfilePass, String AuthType,
                   String Unlock, String ChangePass) {
		this.LogoPath = LogoPath;
		this.NameSurname = NameSurname;
		this.SecretKey = SecretKey;
		this.ProfileId = ProfileId;
		this.CredentialToken = CredentialToken;
		this.LocationX = LocationX;
		this.LocationY = LocationY;
		this.LocationDistance = LocationDistance;
		this.TimeStep = TimeStep;
		this.NotifServiceAddress = NotifServiceAddress;
		this.OtpDigit = OtpDigit;
		this.NotifServiceAddress2 = NotifServiceAddress2;
		this.PhoneActivation = "";
		this.ExpirationDayCount = "";
		this.PassReq = PassReq;
		this.ProfileName = ProfileName;
		this.ProfilePass = ProfilePass;
		this.AuthType = AuthType;
		this.AppCode = "";
		this.DownID = "";
		this.Unlock = Unlock;
		this.ChangePass = ChangePass;
		this.SyncDate = "";
	}
	/**
	 * Direction for ProfileCrypto and Computers.ComputerCrypto. Both treat any value other than
	 * Decrypt as Encrypt.
	 */
	public enum P_Type {
		Encrypt, Decrypt
	}

	/**
	 * Converts thirteen fields in place. ProfileId, ProfileName, AuthType, AppCode, DownID,
	 * Unlock, ChangePass, SyncDate and both NotifServiceAddress fields are left as they are. pwd
	 * is read only on the fallback paths of decryption and is ignored when encrypting.
	 */
	public void ProfileCrypto(P_Type type, String pwd) throws Exception {
		// Fetched on every call. Decryption with this key only succeeds if it returns the same
		// value it returned when the text was encrypted.
		String devID = Standarts.getUniquePsuedoID();

		if (type == P_Type.Decrypt) {
			// Try the device key first, fall back to the given password
			try {
				// TimeStep has its own try, so it can decrypt with one key while the group below
				// uses the other. For example, TimeStep may decrypt with pwd while the rest
				// decrypt with devID.
				this.TimeStep = Aes256.decrypt(TimeStep, devID);
			}catch (Exception ex) {
				// If this also throws, the exception leaves the method before any other field is
				// touched.
				this.TimeStep = Aes256.decrypt(TimeStep, pwd);
			}

			// If any decrypt here throws, the whole group is retried with pwd, starting again from
			// LogoPath with the text as it came in, kept in stored.
			String[] stored = {LogoPath, NameSurname, SecretKey, CredentialToken, LocationX, LocationY, LocationDistance, OtpDigit, PhoneActivation, ExpirationDayCount, PassReq, ProfilePass};
			try {
				this.LogoPath = Aes256.decrypt(LogoPath, devID);
				this.NameSurname = Aes256.decrypt(NameSurname, devID);
				this.SecretKey = Aes256.decrypt(SecretKey, devID);
				this.CredentialToken = Aes256.decrypt(CredentialToken, devID);
				this.LocationX = Aes256.decrypt(LocationX, devID);
				this.LocationY = Aes256.decrypt(LocationY, devID);
				this.LocationDistance = Aes256.decrypt(LocationDistance, devID);
				this.OtpDigit = Aes256.decrypt(OtpDigit, devID);
				this.PhoneActivation = Aes256.decrypt(PhoneActivation, devID);
				this.ExpirationDayCount =Aes256.decrypt(ExpirationDayCount, devID);
				this.PassReq = Aes256.decrypt(PassReq, devID);
				this.ProfilePass = Aes256.decrypt(ProfilePass, devID);
			} catch (Exception ex) {
				// Example: LogoPath decrypts with devID, then NameSurname throws. LogoPath now
				// holds plain text, so stored[0] supplies its encrypted form for this retry. If a
				// pwd decrypt here throws, it propagates, and the fields after it keep whatever
				// the first attempt left.
				this.LogoPath = Aes256.decrypt(stored[0], pwd);
				this.NameSurname = Aes256.decrypt(stored[1], pwd);
				this.SecretKey = Aes256.decrypt(stored[2], pwd);
				this.CredentialToken = Aes256.decrypt(stored[3], pwd);
				this.LocationX = Aes256.decrypt(stored[4], pwd);
				this.LocationY = Aes256.decrypt(stored[5], pwd);
				this.LocationDistance = Aes256.decrypt(stored[6], pwd);
				this.OtpDigit = Aes256.decrypt(stored[7], pwd);
				this.PhoneActivation = Aes256.decrypt(stored[8], pwd);
				this.ExpirationDayCount = Aes256.decrypt(stored[9], pwd);
				this.PassReq = Aes256.decrypt(stored[10], pwd);
				this.ProfilePass = Aes256.decrypt(stored[11], pwd);
			}

		} else {
			// Encryption always uses devID and never pwd. Text written here is therefore what the
			// first decrypt attempt reads back, as long as getUniquePsuedoID returns the same
			// value.
			this.LogoPath = Aes256.encrypt(this.LogoPath, devID);
			this.NameSurname = Aes256.encrypt(this.NameSurname, devID);
			this.SecretKey = Aes256.encrypt(this.SecretKey, devID);
			this.CredentialToken = Aes256.encrypt(this.CredentialToken, devID);
			this.LocationX = Aes256.encrypt(this.LocationX, devID);
			this.LocationY = Aes256.encrypt(this.LocationY, devID);
			this.LocationDistance = Aes256.encrypt(this.LocationDistance, devID);
			// TimeStep is encrypted together with the group here, though decryption handles it in
			// its own try.
			this.TimeStep = Aes256.encrypt(this.TimeStep, devID);
			this.OtpDigit = Aes256.encrypt(this.OtpDigit, devID);
			this.PhoneActivation = Aes256.encrypt(this.PhoneActivation, devID);
			this.ExpirationDayCount = Aes256.encrypt(this.ExpirationDayCount, devID);
			this.PassReq = Aes256.encrypt(this.PassReq, devID);
			this.ProfilePass = Aes256.encrypt(this.ProfilePass, devID);
		}
	}

	/**
	 * Returns 23 names, one for each public field, in the order Class.getFields gives them.
	 */
	public static String[] GetColumnNames() {
		Field[] fields = Profile.class.getFields();
		String[] columns = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
			columns[i] = fields[i].getName();
		return columns;
	}

	/**
	 * Throws NullPointerException when ProfilePass is null. An empty ProfilePass yields the same
	 * fixed default key that ComputerCrypto substitutes for an empty password.
	 */
	public String GetProfilePass() {
		if (ProfilePass.equals("")) return "<DEFAULT_KEY_PLACEHOLDER>";
		else return ProfilePass;
	}
}
