/*
 * Plain holder with public fields and no behaviour; ueiRc is meaningful only when the result is 0.
 */
package com.elvora.quickset.online;

/**
 * Answer of AuthenticateUser: the result code (0 = signed in) and the auth code the data methods
 * are then called with.
 */
public class AuthenticateUserResponse {
	public int AuthenticateUserResult;
	public String ueiRc;
}
