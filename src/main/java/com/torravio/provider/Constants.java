/*
 * Holds the account type, token type and client credential strings that the provider package
 * shares.
 */
package com.torravio.provider;

public class Constants {
	/**
	 * Uses the same value as ACCOUNT_TYPE.
	 */
	public static final String AUTHTOKEN_TYPE = "com.melrilia.writers";
	public static final String ACCOUNT_TYPE = "com.melrilia.writers";
	public static final String CLIENT_ID =  "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
}
