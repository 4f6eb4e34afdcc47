/*
 * Plain data holder with four public string fields and no methods.
 */
package database.models;

public class FavoriteComputers {
	public String ProfileID;
	public String ProfileName;
	public String OS;
	public String GivenName;
}
