/*
 * Plain data holder with three public string fields and no methods.
 */
package database.models;

public class Sites {
	public String ProfileID;
	public String SiteName;
	public String SiteAddress;
}
