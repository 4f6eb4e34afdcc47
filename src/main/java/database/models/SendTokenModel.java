/*
 * Plain data holder with five public string fields and no methods.
 */
package database.models;

public class SendTokenModel {
	public String ProfileID;
	public String ProfilePass;
	public String AppCode;
	public String DownID;
	public String Address;

}
