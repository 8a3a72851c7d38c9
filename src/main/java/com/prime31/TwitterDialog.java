/*
 * Hosts an authorization page and reports how it ended. Either the full callback URL, with
 * whatever parameters the page put on it, or the WebView's error text is passed to the listener,
 * and the dialog closes itself in both cases.
 */
package com.prime31;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's authorization page in a WebView. When the page navigates to the
 * twitterplugin://connect callback, the whole callback URL goes to the listener and the dialog
 * closes. Back cancels the dialog, which reaches its OnCancelListener.
 */
public class TwitterDialog extends Dialog
{
	private static final String CALLBACK_URL = "twitterplugin://connect";

	public interface DialogListener
	{
		void onComplete( String url );
		void onError( String description );
	}

	private final String _url;
	private final DialogListener _listener;

	public TwitterDialog( Context context, String url, DialogListener listener )
	{
		super( context );
		_url = url;
		_listener = listener;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		WebView webView = new WebView( getContext() );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.setWebViewClient( new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				// Returning false lets the WebView load every other URL itself, so the page can
				// navigate freely; only a URL beginning with the callback prefix is intercepted.
				if( !url.startsWith( CALLBACK_URL ) )
					return false;

				// The listener runs before dismiss. A Back press never reaches this point and is
				// reported only to the OnCancelListener.
				_listener.onComplete( url );
				dismiss();
				return true;
			}

			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
			{
				// dismiss, unlike cancel, does not call the OnCancelListener, so a failed load is
				// reported through onError alone.
				_listener.onError( description );
				dismiss();
			}
		});
		setContentView( webView );
		webView.loadUrl( _url );
	}
}
