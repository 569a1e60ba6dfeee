/*
 * One parsed notification entry, held as three public strings.
 */
package com.dalvoza.client.notifications;

import java.io.Serializable;

public class Notification implements Serializable
{
	public String username;
	public String notif_event;
	public String time;
	
}
