package com.lanvotor.app;

/**
 * Each value equals its field name. Keep the values unique so the contexts stay distinguishable.
 */
public final class MyContext {
	
	/*
	 * Contexts, which are used for user login and
	 * user registration.
	 */
	
	public static final String UserLogin = "UserLogin";
	public static final String UserLoginExisting = "UserLoginExisting";
	public static final String UserRegistration = "UserRegistration";
	
	public static final String UserRegistrationLogin = "UserRegistrationLogin";
	public static final String UserRegistrationLoginExisting = "UserRegistrationLoginExisting";
	
	// Other contexts
	public static final String UserGetUniqueId = "UserGetUniqueId";
}
