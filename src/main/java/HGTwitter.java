import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.prime31.TwitterDialog;
import com.prime31.TwitterSession;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Bridge between the native side and Twitter's OAuth 1.0a flow. Public methods return an S3E
 * result at once, and the outcome of network work arrives later through the native callbacks at
 * the bottom of the class.
 */
class HGTwitter
{
	private Token _requestToken; 
	private Token _accessToken;
	private OAuthService _service;
	private TwitterSession _session;
	
	/**
	 * Result codes returned to the native caller. Returning SUCCESS only means the work was
	 * started.
	 */
	final int S3E_RESULT_SUCCESS = 0;
	final int S3E_RESULT_ERROR = 1;
	
	private static final String MULTIPART_BOUNDARY = "---------------------------14737809831466499882746641449";
	
	/**
	 * Returns SUCCESS before the background thread has built _service, so HGTwitterShowLoginDialog
	 * returns ERROR until that thread has assigned it.
	 */
	public int HGTwitterSetup(final String consumerKey, final String consumerSecret)
	{
		new Thread(new Runnable()
		{
            public void run()
            {
            	Log.i( "Prime31", "initializing Twitter service" );
                
            	// The cookie sync manager is created before any CookieManager use, such as the
            	// cookie clearing in HGTwitterLogout.
            	CookieSyncManager.createInstance( LoaderActivity.m_Activity );
            	
				// make sure the session is setup
				_session = new TwitterSession( LoaderActivity.m_Activity );
				
				// check to see if we have an access token
				_accessToken = _session.getAccessToken();
		        
		        // setup the OAuthService
				_service = new ServiceBuilder().provider( TwitterApi.SSL.class )
		                                       .apiKey( consumerKey )
		                                       .apiSecret( consumerSecret )
		                                       .callback( "twitterplugin://connect" )
		                                       .build();
				
				// get a request token if we are not logged in
				try 
				{
					// A request token is fetched only when no stored access token was found and a
					// login dialog has not fetched one already; the lock keeps the two fetches apart.
					// A failure here is only logged, and HGTwitterShowLoginDialog fetches one again
					// later.
					synchronized( HGTwitter.this )
					{
						if( !HGTwitterIsLoggedIn() && _requestToken == null )
							_requestToken = _service.getRequestToken();
					}
				} 
				catch( Exception e ) 
				{
					Log.i( "Prime31", "error getting token: " + e.getMessage() );
				}
                
                // Runs even when the request token fetch failed, so it signals that setup
                // finished, not that it succeeded.
                SetupCallback();
                Log.i( "Prime31", "initialized Twitter service. got requestToken" );
            }
        }).start();
		
		
		return S3E_RESULT_SUCCESS;
	}

	
	/**
	 * True once an access token is held in memory, either restored from the session at setup or
	 * set during the verifier exchange.
	 */
	public boolean HGTwitterIsLoggedIn()
	{
		return _accessToken != null;
	}
	
	public synchronized int HGTwitterShowLoginDialog()
	{
		if( _service == null )
		{
			Log.i( "Prime31", "service is null.  We can't do anything until init is called" );
			return S3E_RESULT_ERROR;
		}
		
		try 
		{
			// This network call runs on the calling thread when setup did not obtain a request
			// token.
			if( _requestToken == null )
				_requestToken = _service.getRequestToken();
			Log.i( "Prime31", "got reqeust token. showing login dialog" );
			return showLoginDialog( _service.getAuthorizationUrl( _requestToken ) );
		} 
		catch( Exception e ) 
		{
			Log.i( "Prime31", "error getting token: " + e.getMessage() );
		}
		
		return S3E_RESULT_ERROR;
	}
	
	/**
	 * Requires setup to have run, since _session is used directly. Clearing _service means
	 * HGTwitterSetup must run again before another login.
	 */
	public int HGTwitterLogout()
	{
		_session.resetAccessToken();
		_service = null;
		_accessToken = null;
		_requestToken = null;
		
		// Clear the cookies so that we will be prompted to login again if we login right away
		CookieManager.getInstance().removeAllCookie();
		return S3E_RESULT_SUCCESS;
	}
	
	/**
	 * The image is sent as the single media part. The result arrives through
	 * RequestSucceededCallback or RequestFailedCallback.
	 */
	public int HGTwitterPostUpdateWithImage(final String update, final byte[] image)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				Bundle params = new Bundle(); 
				params.putString( "status", update );
				performMultipartRequestInternal( "/1.1/statuses/update_with_media.json", params, image );
			}
		}).start();
		
		return S3E_RESULT_SUCCESS;
	}
	
	/**
	 * A null or empty jsonParameters sends no parameters. Every top-level value is read with
	 * getString, so numbers and booleans arrive as their string form. Malformed JSON is reported
	 * through RequestFailedCallback.
	 */
	public int HGTwitterPerformRequest(final String methodType, final String path, final String jsonParameters)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				Bundle params = null;
				
				try 
				{
					if( jsonParameters != null && jsonParameters.length() > 0 )
					{
						// get a params bundle
						params = new Bundle();
						
						// decode the json and add any parameters in the Bundle
						JSONObject parameters = new JSONObject( jsonParameters );
						Iterator<String> keys = parameters.keys();
				        while( keys.hasNext() )
				        {
				            String param = keys.next();
				            
				            // add the param to the bundle
				            params.putString( param, parameters.getString( param ) );
				        }
					}
					
					// perform our request
					performRequestInternal( methodType, path, params );
				} 
				catch( JSONException e ) 
				{
					Log.i( "Prime31", "error decoding request data: " + e.getMessage() );
					RequestFailedCallback( e.getMessage() );
				}
			}
		}).start();
		
		return S3E_RESULT_SUCCESS;
	}
	
	
	// shows a login dialog
	private int showLoginDialog( final String url )
	{
		// First lets see if we've already logged in
		if( HGTwitterIsLoggedIn() )
			return S3E_RESULT_ERROR;
		
		// Returns ERROR when already logged in. Otherwise it returns SUCCESS once the dialog is
		// queued, before the user has done anything.
    	// The dialog is a view, so it has to be created and shown on the UI thread.
    	LoaderActivity.m_Activity.runOnUiThread( new Runnable()
    	{ 
    		// we want to show our dialog from the UI thread
    		public void run()
    		{
    			// setup the dialog listener
    	    	TwitterDialog.DialogListener listener = new TwitterDialog.DialogListener() 
    	        {
    	            public void onComplete( String callbackUrl )
    	            {
    	            	Log.i( "Prime31", "login complete. fetching oauth_verifier" );
    	            	
    	            	// get the oauth_verifier and continue
    	            	try 
    	            	{
	    					URL encodedUrl = new URL( callbackUrl.replace( "twitterplugin", "http" ) );
	    					String query = encodedUrl.getQuery(); 
	    					
	    					String[] pairs = query.split( "&" );

	    				    String extractedOAuthVerifier = null; // i want it to be null if we don't find it...if it doesn't hold a garbage value, we can assume the user didn't authorize
	    				    boolean foundVerifier = false;
	    				    
	    				    for( String pair : pairs )
	    					{
	    					    String[] kv = pair.split( "=" );
	    					    String key = URLDecoder.decode( kv[0] );                
	    					    if( key.equals( "oauth_verifier" ) )
	    					    {
	    					        extractedOAuthVerifier = URLDecoder.decode( kv[1] );
	    					        foundVerifier = true;
	    					        Log.i( "Prime31", "found verifier" );
	    					        break;
	    					    }
	    					}
    				         
	    				    // A callback without oauth_verifier is reported as "cancelled", the
	    				    // same string the cancel listener uses.
	    				    if( foundVerifier )
		    					continueLoginWithVerifier( extractedOAuthVerifier );
	    				    else
	    				    	LoginDidFailCallback( "cancelled" );
    				         
    	            	}
    					catch( MalformedURLException e ) 
    					{
    						// A malformed callback URL is only printed, and no login callback
    						// fires.
    						e.printStackTrace();
    					}
    	            }
    	                
    	            public void onError( String value )
    	            {
    	            	LoginDidFailCallback( value );
    	            }
    	        };
    	             
    	        Log.i( "Prime31", "prepping login dialog with url: " + url );
    	        TwitterDialog dialog = new TwitterDialog( LoaderActivity.m_Activity, url, listener );
    	        
    	        dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
    	        {
					public void onCancel( DialogInterface dialog )
					{
						LoginDidFailCallback( "cancelled" );						
					}
				});
    	        dialog.show(); 
    		}
    	});
    	
    	return S3E_RESULT_SUCCESS;
	}
	
	
	// once we have the oauth verifier we continue here to perform an auth on Twitter
	private void continueLoginWithVerifier( final String oauthVerifier )
	{
		// do our networking on a background thread
        // The token exchange and the credential check are network calls, so they run off the UI
        // thread.
        new Thread(new Runnable()
        {
            public void run()
            {
            	Token accessToken;
            	Response response;
            	
            	Log.i( "Prime31", "continuing login with verifier" );
            	
            	// try to get an access token
            	try
            	{
            		Verifier verifier = new Verifier( oauthVerifier );
            		
            		Log.i( "Prime31", "Fetching access token" );
            		accessToken = _service.getAccessToken( _requestToken, verifier );
            		// Set before verify_credentials runs, so HGTwitterIsLoggedIn already returns
            		// true even if a later step reports failure.
            		_accessToken = accessToken;
            		Log.i( "Prime31", "Got access token. preparing request to verify_credentials" );
            		
            		// Called only to read the account's display name, which is stored with the
            		// token and passed to the success callback.
            		OAuthRequest request = new OAuthRequest( Verb.GET, "https://api.twitter.com/1.1/account/verify_credentials.json" );
	        		_service.signRequest( accessToken, request );
	        		
	        		// send the request and wait for a return value
	        		response = request.send();
            	} 
            	catch( IllegalArgumentException e ) 
            	{
            		LoginDidFailCallback( e.getMessage() );
            		return;
            	}
            	catch( Exception e ) 
            	{
            		LoginDidFailCallback( e.getMessage() );
            		return;
            	}
            	
            	// no exception, so continue on. get the response and process
            	try
            	{
            		Log.i( "Prime31", "credentials verified. getting body" );
            		String responseBody = response.getBody();
            		
            		// responseBody is JSON that we can get the user's name from
            		JSONObject obj = new JSONObject( responseBody );
            		// A body without "name" throws JSONException and is reported through
            		// LoginDidFailCallback.
            		String name = obj.getString( "name" );
            		
            		// The token is persisted only after the name was read.
            		_session.storeAccessToken( _accessToken, name );
            		LoginDidSucceedCallback( name );
            	}
            	catch( JSONException e ) 
            	{
            		LoginDidFailCallback( e.getMessage() );
            	}
            }
        }).start();         
	}


	private void performRequestInternal( String methodType, String path, Bundle params )
	{
		try
    	{
    		// Any method other than "get", compared ignoring case, becomes POST. For example,
    		// "DELETE" is sent as POST.
    		Verb method = methodType.compareToIgnoreCase( "get" ) == 0 ? Verb.GET : Verb.POST;
    		
    		// make sure our path has a slash at the start
    		if( !path.startsWith( "/" ) )
    			path = "/" + path;
    		
    		// set the request up
    		OAuthRequest request = new OAuthRequest( method, "https://api.twitter.com" + path ); 
    		
    		// loop through our parameters and add them to the request
    		if( params != null )
    		{
        		// Parameters go into the query string for both GET and POST.
        		for( String key : params.keySet() )
        			request.addQuerystringParameter( key, params.getString( key ) );
    		}
    		
    		// sign the request
    		_service.signRequest( _accessToken, request );
    		
    		// send the request and wait for a return value
    		Response response = request.send();
    		
    		// we have data, return it as a raw String
    		String responseBody = response.getBody();
    		// An error status from Twitter sends its error body to RequestFailedCallback.
    		if( response.isSuccessful() )
    			RequestSucceededCallback( responseBody );
    		else
    			RequestFailedCallback( responseBody );
    	}
    	catch( Exception e ) 
    	{
    		// An exception without a message is given a fixed description, so the native side
    		// never receives null.
    		String errorDescription = e.getMessage() != null ? e.getMessage() : "Error performing request";
    		RequestFailedCallback( errorDescription );
    		return;
    	}
	}
	
	/**
	 * Builds a multipart/form-data body by hand with two parts: "status" text and "media[]" image
	 * bytes.
	 */
	private void performMultipartRequestInternal( String path, Bundle params, byte[] image )
	{
		try
    	{
			// set the request up
			OAuthRequest request = new OAuthRequest( Verb.POST, "https://api.twitter.com" + path );
	    	
			// build our headers
			request.addHeader( "Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY );
			request.addHeader( "Connection", "Keep-Alive" );
			
	        // now build our payload
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        // Each part opens with "--" plus the boundary named in the Content-Type header. The
	        // bytes must match exactly for the parts to be split.
	        out.write( ( "--" + MULTIPART_BOUNDARY + "\r\n" ).getBytes() );
	
	        // now add the data
            out.write( "Content-Disposition: form-data; name=\"status\"\r\n\r\n".getBytes() );
            out.write( params.getString( "status" ).getBytes() ); 
            out.write( "\r\n".getBytes() );
            out.write( ( "--" + MULTIPART_BOUNDARY + "\r\n" ).getBytes() );
	        
            out.write( "Content-Type: application/octet-stream\r\n".getBytes() );
            // The image is always declared as PNG named screenshot.png, whatever bytes are passed.
            out.write( "Content-Disposition: form-data; name=\"media[]\"; type=image/png; filename=\"screenshot.png\"\r\n\r\n".getBytes() );
            out.write( image );
            out.write( "\r\n".getBytes() );
	        // The closing delimiter ends with an extra "--", which marks the end of the body.
	        out.write( ( "--" + MULTIPART_BOUNDARY + "--\r\n" ).getBytes() );
			
			// output the request body
			request.addPayload( out.toByteArray() );
	    	
			// sign the request
	    	_service.signRequest( _accessToken, request );
			
	    	// send the request and wait for a return value
	    	Response response = request.send();
	    	
	    	// we have data, return it as a raw String
	    	String responseBody = response.getBody();
	    	if( response.isSuccessful() )
	    		RequestSucceededCallback( responseBody );
	    	else
	    		RequestFailedCallback( responseBody );
    	}
    	catch( Exception e ) 
    	{
    		String errorDescription = e.getMessage() != null ? e.getMessage() : "Error performing request";
    		RequestFailedCallback( errorDescription );
    		return;
    	}
	}
	
	// Implemented in native code
	public native void SetupCallback();
	public native void LoginDidFailCallback( String error );
	public native void LoginDidSucceedCallback( String userName );
	public native void RequestSucceededCallback( String responseString );
	public native void RequestFailedCallback( String error );
}
