package com.lanvotor.app;

/**
 * Sender ID that GCMIntentService registers with; pushes come from this project.
 */
public class GCMConsts {
	/**
	 * Sender ID of the Google Cloud Messaging API project
	 */
	public static String GCM_SENDER = "YOUR_GCM_SENDER_ID";
}
