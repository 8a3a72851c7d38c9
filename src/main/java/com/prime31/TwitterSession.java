/*
 * Stores one login in a private preferences file. storeAccessToken writes the token, the secret
 * and the user name in a single commit, and resetAccessToken wipes the file, so getAccessToken
 * finds either a whole token or none.
 */
package com.prime31;

import android.content.Context;
import android.content.SharedPreferences;

import org.scribe.model.Token;

/**
 * Keeps the Twitter login (access token, its secret and the account name) in the activity's
 * SharedPreferences, so that a later start is logged in without the dialog.
 */
public class TwitterSession
{
	private static final String PREFS_NAME = "twitter_session";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_SECRET = "access_token_secret";
	private static final String KEY_USER_NAME = "user_name";

	private final SharedPreferences _prefs;

	public TwitterSession( Context context )
	{
		_prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
	}

	// Returns the stored access token, or null when no login is stored.
	public Token getAccessToken()
	{
		String token = _prefs.getString( KEY_TOKEN, null );
		String secret = _prefs.getString( KEY_SECRET, null );
		// If either value is missing, this counts as no login, so a partly stored entry never
		// yields a Token.
		if( token == null || secret == null )
			return null;

		return new Token( token, secret );
	}

	/**
	 * commit writes synchronously, so a read straight afterwards sees the new values; the user
	 * name is stored here but never read back by this class.
	 */
	public void storeAccessToken( Token accessToken, String userName )
	{
		_prefs.edit()
			.putString( KEY_TOKEN, accessToken.getToken() )
			.putString( KEY_SECRET, accessToken.getSecret() )
			.putString( KEY_USER_NAME, userName )
			.commit();
	}

	public void resetAccessToken()
	{
		// clear removes every key in this file, the user name included, not only the token.
		_prefs.edit().clear().commit();
	}
}
