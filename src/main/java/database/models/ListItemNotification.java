/*
 * Holds two public lists, one of Notification and one of String, with no methods.
 */
package database.models;

import java.util.ArrayList;

public class ListItemNotification {
	public ArrayList<Notification> notList;
	public ArrayList<String> refCode;
}
