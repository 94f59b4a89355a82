/*
 * Shows one configured page in a WebView inside a retained fragment. It reads the page's URL and
 * an optional single-sign-on request identifier from a JSON file in the current market's
 * directory. initializePage either loads the detokenized URL directly or first posts the form
 * parameters of the matching REST request and, when that post finishes, loads the page URL. The
 * activity's indeterminate spinner and mWebViewDownloadInProgress track loading, and
 * setOptionMenuItems hides the web menu group and the spinner while the navigation drawer is open.
 * A finished load of the displayed page puts its URL into the share intent, and a timed analytics
 * event runs from view creation to detach.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.eltatia.mi_master.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MINPageTypeWebViewFragment extends Fragment implements MINMainActivity.NavigationDrawerFragmentListener {
	private MINPageDefinition pageDefinition;
	private final String TAG = this.getClass().getSimpleName();
	
	private View pageView;
	/**
	 * Keys read from the page's JSON config file; a missing key reads as an empty string, and an
	 * empty GUID selects the direct-load branch.
	 */
	private static final String kPageURL = "PageURL";
	private static final String kSSO_RESTRequestGUID = "SSO_RESTRequestGUID";
	
	/**
	 * Set in onAttach and cleared in onDetach, so every use checks for null first.
	 */
	private ActionBarActivity mActionBarActivity;
	/**
	 * Kept from onCreateOptionsMenu so drawer callbacks can change group visibility outside menu
	 * preparation; null until then.
	 */
	private Menu mMenu;
	private ShareActionProvider mWebViewActionProvider;
	
	/**
	 * True from the start of a load until the page finishes, the network is found unreachable or
	 * no REST request matches; setOptionMenuItems reads it to bring the spinner back when the
	 * drawer closes.
	 */
	private boolean mWebViewDownloadInProgress;

	private WebView webView;
	/**
	 * URL after token conversion; refresh falls back to it when the WebView has no current URL.
	 */
	private String detokenizedURL;
	/**
	 * False until the SSO post's first onPageFinished, which tells the post response apart from
	 * the page load that follows it.
	 */
	private boolean postCompleted;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The retained instance keeps pageDefinition across configuration changes, so onCreateView
		// looks it up only on first creation.
		setRetainInstance( true );
		setHasOptionsMenu( true );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState ) {
		
		pageView = inflater.inflate( R.layout.page_webview_fragment , container , false );
		if( pageDefinition == null ) {
			
			if ( getArguments( ).containsKey( "item_id" ) ) {
				// The item_id argument is a string index into the current market's page array,
				// e.g. "3" selects element 3.
				pageDefinition = MINAppConfiguration.getSharedInstance( ).currentMarket.pageArray.get( Integer.valueOf( getArguments( ).getString( "item_id" ) ) );
			}
			// Weak back-reference from the page definition, so it can reach this fragment without
			// keeping it alive.
			pageDefinition.weakFragment = new WeakReference<>( this );
		}
		
		initializePage( );
		
		WeakHashMap<String,String> flurryParams = new WeakHashMap<String, String>( ) ;
		flurryParams.put( "Page Name" , pageDefinition.pageName );
		// Passing true starts a timed event; onDetach ends it by building the same name, "Page
		// View - " plus the page name.
		FlurryAgent.logEvent( "Page View - " + pageDefinition.pageName , flurryParams , true );
		
		return pageView ;
	}
	
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		mActionBarActivity = (ActionBarActivity) activity;
		// The shared activity notifies this fragment of drawer open and close through the listener
		// set here.
		MINMainActivity.getSharedInstance( ).navigationDrawerFragmentListener = this;
	}
	
	@Override
	public void onDetach() {
	
		// The spinner belongs to the activity, so it is switched off here and does not stay on
		// after this page leaves.
		if ( mActionBarActivity != null )
			mActionBarActivity.setSupportProgressBarIndeterminateVisibility( false );
		
		mWebViewDownloadInProgress = false;
		
		super.onDetach();
		
		mActionBarActivity = null;
		
		WeakHashMap<String,String> flurryParams = new WeakHashMap<String, String>( ) ;
		flurryParams.put( "Page Name" , pageDefinition.pageName );
		FlurryAgent.endTimedEvent( "Page View - " + pageDefinition.pageName , flurryParams );
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter,	int nextAnim) {
		
		Animation nextAnimation ;
		
		// With no animation resource there is nothing to load, so null is returned and no listener
		// is attached; the drawer is then not closed from here.
		if ( nextAnim == 0 )
			nextAnimation = null ;
		else {
			nextAnimation = AnimationUtils.loadAnimation( getActivity(), nextAnim );
			
			nextAnimation.setAnimationListener( new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart( Animation animation ) {
				}
				
				@Override
				public void onAnimationRepeat( Animation animation ) {
				}
				
				@Override
				public void onAnimationEnd( Animation animation ){
					// Close the navigation drawer once the transition has finished
					if ( MINMainActivity.getSharedInstance( ).mDrawerLayout.isDrawerOpen( Gravity.START) )
						MINMainActivity.getSharedInstance( ).mDrawerLayout.closeDrawer( MINMainActivity.getSharedInstance( ).mDrawerList );
				}
			});
		}
		
		return nextAnimation;
	}

	@Override
	public void onDrawerOpened() {
		// Both drawer events resync menu group visibility and the spinner with the drawer's new
		// state.
		setOptionMenuItems( );
	}
	
	@Override
	public void onDrawerClosed() {
		setOptionMenuItems( );
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu , MenuInflater inflater ) {

		mMenu = menu;
		
		inflater.inflate( R.menu.webview_menu , menu );

		final MenuItem webViewShareMenuItem = menu.findItem( R.id.webview_share );
		mWebViewActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider( webViewShareMenuItem );

		// The share provider holds an intent with an empty URL until the first page load finishes
		// and replaces it.
		setWebViewShareIntent( "" );
		
		super.onCreateOptionsMenu( menu , inflater );
	}
	
	@Override
	public void onPrepareOptionsMenu( Menu menu ) {

		setOptionMenuItems( );
		
		super.onPrepareOptionsMenu( menu ) ;
		
	}

    /**
     * Does nothing before the menu exists. With the drawer open it hides the web group and the
     * spinner; with it closed it shows the group and shows the spinner again only while a load is
     * in progress.
     */
    private void setOptionMenuItems( ) {
    	
    	if ( mMenu != null ) {
    	
    		if ( MINMainActivity.getSharedInstance( ).isDrawerOpen ) {
    			
    			if ( mActionBarActivity  != null )
    				mActionBarActivity.setSupportProgressBarIndeterminateVisibility( false );

    			mMenu.setGroupVisible( R.id.option_group_webview , false );
    			
    		} else {

    			if ( mWebViewDownloadInProgress && mActionBarActivity  != null )
    				mActionBarActivity.setSupportProgressBarIndeterminateVisibility( true );
    			
    			mMenu.setGroupVisible( R.id.option_group_webview , true );

    		}
    	}
    	
    };	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
	    switch (item.getItemId()) {
	        // The share item's action is carried by the ShareActionProvider intent, so nothing is
	        // done here.
	        case R.id.MenuItemShare:
	            
	            break;
            case R.id.webview_back:
            	if ( webView != null )
            		webView.goBack( );
                break;
            case R.id.webview_forward:
            	if ( webView != null )
            		webView.goForward( );
                break;
            case R.id.webview_refresh:
            	if ( webView != null ) {
            		String currentURL = webView.getUrl( );
            		// When nothing was ever loaded, for example after the unreachable-network
            		// path, there is no page to reload, so the detokenized URL is loaded instead.
            		if ( StringUtils.isNullOrBlank( currentURL ) )
            			webView.loadUrl( detokenizedURL );
            		else
            			webView.reload( );
            	}
                break;
            default:
	            return super.onOptionsItemSelected(item);
	    }
	
	    return super.onOptionsItemSelected(item);
	}	  
	
	/**
	 * Builds a plain-text ACTION_SEND intent whose text is the share-content string, a space, then
	 * the URL; with an empty URL the text ends in a space. It is skipped while the provider or the
	 * activity is missing.
	 */
	private void setWebViewShareIntent( String aUrlString ) {
		
		if ( mWebViewActionProvider != null && mActionBarActivity != null ) {
	        Intent shareIntent = new Intent( Intent.ACTION_SEND );
	        shareIntent.setType( "text/plain" );
	        shareIntent.putExtra( Intent.EXTRA_SUBJECT , mActionBarActivity.getString( R.string.webview_share_subject ) );
	        String contentString = getString( R.string.webview_share_content ) + " " + aUrlString ;
	        shareIntent.putExtra( Intent.EXTRA_TEXT , contentString );
	        // Set the share Intent
	        mWebViewActionProvider.setShareIntent( shareIntent );
			Log.d( TAG , "setWebViewShareIntent: " + contentString );
			
		}
		
	};
	
	
	private void initializePage( ) {

		webView = (WebView) pageView.findViewById( R.id.page_webview );
		
		// The config file is named by the page definition and resolved under the current market's
		// directory on the device.
		File configFile = new File( MINAppConfiguration.getSharedInstance( ).currentMarketDirectoryOnDevice , pageDefinition.pageConfigFileName );

		JSONObject webJSON;
		try {
			webJSON = new JSONObject( LoadData.GetFileAsString( configFile ) ) ;
			String url = webJSON.optString( kPageURL , "" );
			String ssoRESTRequestGUID = webJSON.optString( kSSO_RESTRequestGUID , "" );

			if ( mActionBarActivity != null )
				mActionBarActivity.setSupportProgressBarIndeterminateVisibility( true );
			
			// Set before branching; each path that ends without loading clears it again, along
			// with the spinner.
			mWebViewDownloadInProgress = true;
			
			if ( ssoRESTRequestGUID.isEmpty( ) ) {
				
				// Tokens in the configured URL are replaced through the app configuration before
				// loading.
				detokenizedURL = MINAppConfiguration.getSharedInstance( ).convertTokenizedString( url );
				//      load website
				webView.setWebViewClient( new WebViewClient() {
		        	
		        	@Override
					public boolean shouldOverrideUrlLoading( WebView view , String url ) {
		        		// Returning false keeps link navigation inside this WebView.
		        		return false ;
		        	};
		        	
		        	@Override 
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        		super.onPageStarted(view, url, favicon);
		        	}

		    		@Override 
					public void onPageFinished( WebView view , String url ) {
		    			super.onPageFinished( view, url );
		    			
		    			if ( mActionBarActivity != null )
		    				mActionBarActivity.setSupportProgressBarIndeterminateVisibility( false );

		    			mWebViewDownloadInProgress = false;
		    			
		    			setWebViewShareIntent( url );
		    		};		    		
		    		
		        });
				
				
				// The direct branch enables JavaScript and DOM storage; the SSO branch below
				// enables only JavaScript.
				webView.getSettings( ).setJavaScriptEnabled( true );
				webView.getSettings( ).setDomStorageEnabled( true );
				
				MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance( ) ;
				// When unreachable, nothing is loaded: the spinner and flag are cleared and a long
				// toast is shown.
				if ( appConfig.isNetworkReachable( ) == false ) {
					if ( mActionBarActivity != null )
						mActionBarActivity.setSupportProgressBarIndeterminateVisibility( false );
					mWebViewDownloadInProgress = false;
					Context context = MINApplication.getAppContext().getApplicationContext() ;
					CharSequence text = MINMainActivity.getSharedInstance( ).getString( R.string.network_unreachable );
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText( context , text , duration );
					toast.show( );
				} else {
					webView.loadUrl( detokenizedURL );
				}
				
			} else {

				// Reset so that the next onPageFinished is treated as the response to the SSO
				// post.
				postCompleted = false;

				if ( mActionBarActivity != null )
					mActionBarActivity.setSupportProgressBarIndeterminateVisibility( true );
				
		        MINRESTRequest restRequest = MINAppConfiguration.getSharedInstance( ).getRESTRequestByGUID( ssoRESTRequestGUID ) ;
		        // If no request has this GUID, nothing is loaded and the spinner is cleared.
		        if ( restRequest != null ) {
		        	
					detokenizedURL = MINAppConfiguration.getSharedInstance( ).convertTokenizedString( url );
					String detokenizedRequestURL = MINAppConfiguration.getSharedInstance( ).convertTokenizedString( restRequest.requestURL );
		        	
		    		String postDataString = "";
		    		
		        	ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>() ;
		    		// For each parameter, a name equal to "NO_KEY" in any case becomes empty,
		    		// giving "=value". The value is detokenized, and both are URL-encoded as UTF-8
		    		// before joining.
		    		for (Map.Entry<String, String> entry : restRequest.parametersDictionary.entrySet( )) {
		    			String name = entry.getKey();
		    			if ( StringUtils.isNullOrBlank( name ) == false ) {
		    				if ( name.equalsIgnoreCase( "NO_KEY" ) )
		    					name = "" ;
		    			}
		    			String value = entry.getValue();
		    			value = MINAppConfiguration.getSharedInstance( ).convertTokenizedString( value );
		    			parameters.add( new BasicNameValuePair( URLEncoder.encode( name , "UTF-8" ) , URLEncoder.encode( value , "UTF-8" ) ) ) ;
		    		}
		    		
		    		// Pairs are joined in entry-set order, with "&" between them, names and values
		    		// form-encoded, e.g. a -> "1", b -> "2 &" gives "a=1&b=2+%26". No parameters give
		    		// an empty body.
		    		if (  parameters.isEmpty( ) == false ) {

		    			NameValuePair nameValuePair = parameters.get( 0 ) ;
		        		postDataString = nameValuePair.getName( ) + "=" + nameValuePair.getValue( );

		        		for ( int i = 1 ; i < parameters.size( ) ; i++ ) {
			    			nameValuePair = parameters.get( i ) ;
			        		postDataString += "&" + nameValuePair.getName( ) + "=" + nameValuePair.getValue() ;
		        		}
		    		}
		    		
		    		webView.getSettings().setJavaScriptEnabled( true );
		    		webView.setWebViewClient(new WebViewClient() {
		    			@Override
		    			public boolean shouldOverrideUrlLoading( WebView view , String url ) {
		    				return false ;
		    			};

		    			@Override
		    			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		    				super.onReceivedHttpAuthRequest(view, handler, host, realm);
		    				Log.d( TAG , "onReceivedHttpAuthRequest" );
		    			};

		    			@Override 
		    			public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    				super.onPageStarted(view, url, favicon);
		    			}

		    			@Override 
		    			public void onPageFinished( WebView view , String url ) {
		    				super.onPageFinished( view, url );
		    				
		    				// The first finished load is the SSO post; then the actual page is loaded
		    				if ( postCompleted == false ) {
		    					
		    					postCompleted = true ;
		    					
		    					MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance( ) ;
		    					// The network is checked again before the second load; when it is
		    					// unreachable the WebView stays invisible and the spinner is
		    					// cleared.
		    					if ( appConfig.isNetworkReachable( ) == false ) {
		    						if ( mActionBarActivity != null )
		    							mActionBarActivity.setSupportProgressBarIndeterminateVisibility( false );
		    						mWebViewDownloadInProgress = false;
		    						Context context = MINApplication.getAppContext().getApplicationContext() ;
		    						CharSequence text = MINMainActivity.getSharedInstance( ).getString( R.string.network_unreachable );
		    						int duration = Toast.LENGTH_LONG;

		    						Toast toast = Toast.makeText( context , text , duration );
		    						toast.show( );
		    					} else {
		    						webView.loadUrl( detokenizedURL );
		    					}
		    					
		    				} else {
		    					
		    					// Only the second finished load makes the view visible, so the
		    					// post response is never shown.
		    					webView.setVisibility( View.VISIBLE );

		    					if ( mActionBarActivity != null )
		    						mActionBarActivity.setSupportProgressBarIndeterminateVisibility( false );

		    					mWebViewDownloadInProgress = false;

		    					// The share intent gets the URL of the final page, not that of the
		    					// SSO post.
		    					setWebViewShareIntent( url );
		    				}
		    			};

		    		});

		    		// The joined body is posted to the detokenized request URL; the client set
		    		// above then drives the follow-up load.
		    		webView.postUrl( detokenizedRequestURL , EncodingUtils.getBytes( postDataString , "BASE64" ) ) ;
		    		// Hidden until the page load that follows the post finishes.
		    		webView.setVisibility( View.INVISIBLE );
		    		
		        } else {
		        	if ( mActionBarActivity != null )
		        		mActionBarActivity.setSupportProgressBarIndeterminateVisibility( false );
		        	mWebViewDownloadInProgress = false;
		        }
				
			}			
			
		} catch ( JSONException e ) {
			// JSON parse or encoding failures are only printed; the WebView is left without a
			// loaded page.
			e.printStackTrace(); 
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace(); 
		}
		
	};

}
