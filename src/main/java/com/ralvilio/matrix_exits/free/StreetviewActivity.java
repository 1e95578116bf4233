/*
 * Shows a page in a WebView: either the bundled streetview.html asset, which reads coordinates
 * back through a JavaScript bridge, or a URL passed in the launching intent, under an overlay with
 * back and navigate buttons. Everything is driven by intent extras read once in onCreate. The
 * premium flag picks a layout with or without a banner ad, displayType picks the page, and the
 * string extras fill the fields that the button listeners, share and tweet use later. The
 * lifecycle overrides forward to the ad view only when the non-premium branch created it.
 */
package com.ralvilio.matrix_exits.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

public class StreetviewActivity extends Activity {
	
	/**
	 * Set from R.id.webview in both display branches; the WebViewClient installed at the end of
	 * onCreate depends on that.
	 */
	WebView webView;
	WebSettings webSettings;
	private WebView mWebView;
	
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView;
    /**
     * Filled only in the streetview branch (default 0.0) and returned to page script through
     * getLat and getLon.
     */
    double lat, lon;
    /**
     * Stays null when the "navigation_url" extra is absent, and the navigate button then does
     * nothing.
     */
    String navigation_url = null;
    String meetme_subject = null;
    String meetme_text = null;
    String meetme_url = null;
    /**
     * Codes matched by the switch in shareButtonListener; onCreate's "send_type" default of 0
     * equals SEND_GMAIL.
     */
    final int SEND_GMAIL = 0;
    final int SEND_SMS = 1;
    final int SEND_TWEET = 2;
    int send_type = SEND_TWEET;
	boolean bPremiumApp = false;

    /**
     * Only the neutral button is handled, closing the activity; this is the OK button of the
     * dialog raised by showToast.
     */
    DialogInterface.OnClickListener noStreetmapClickListener = new DialogInterface.OnClickListener() {
        public void onClick( DialogInterface dlg, int which ) {
           switch( which ) {
           case DialogInterface.BUTTON_NEUTRAL:
               finish();
               break;
           }
       }
   };
		
   private View.OnClickListener backButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	finish();
        }
   };   
   
   private View.OnClickListener shareButtonListener = new View.OnClickListener() {
       public void onClick(View v) {
       	// Since send_type is set to SEND_TWEET just before the switch, the tweet case runs here
       	// whatever the "send_type" extra held.
       	send_type = SEND_TWEET;
       	switch( send_type ) {
       	case SEND_GMAIL:
           	share("android.gm", meetme_subject, meetme_text, meetme_url);
       		break;  
       	case SEND_SMS:      	
           	share("sms", meetme_subject, meetme_text, meetme_url);
       		break;
       	case SEND_TWEET:
           	tweet(meetme_subject, meetme_text, meetme_url);
       		break;
       	}
       }
   };   
   
   private View.OnClickListener navigateButtonListener = new View.OnClickListener() {
       public void onClick(View v) {
           if( navigation_url != null ) {
               Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW, 
                       Uri.parse(navigation_url));
               // Pins the intent to one explicit maps component; if that activity is not
               // installed, startActivity throws ActivityNotFoundException.
               navIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
               startActivity(navIntent);
           }
       }
   };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
    	String displayType;
       
    	Intent receiveIntent = getIntent();
    	
    	displayType = receiveIntent.getStringExtra("displayType");
    	bPremiumApp = receiveIntent.getBooleanExtra("bPremiumApp", false);
    	send_type = receiveIntent.getIntExtra("send_type", 0);
    	
    	if( bPremiumApp == true ) {
    		setContentView(R.layout.activity_streetview_no_ad);
    		setTitle(receiveIntent.getStringExtra("title"));
    	} else {
    		// requestFeature must come before setContentView, because the platform rejects window
    		// features once content has been added.
    		getWindow().requestFeature(Window.FEATURE_NO_TITLE);  
    		setContentView(R.layout.activity_streetview);
    	}
        // Get layout inflater
        LayoutInflater inflater = getLayoutInflater();
        View tmpView;

        if( bPremiumApp == true ) {
        	// Premium app -- no ads
        	tmpView = inflater.inflate(R.layout.streetview_top_buttons_no_ad, null);
        	// addContentView layers the button overlay on top of the existing content instead of
        	// replacing it.
        	this.getWindow().addContentView(tmpView, new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ));
        	
        } else {
	        // Load the ad
	        tmpView = inflater.inflate(R.layout.ad, null);
	        // This layer must be added first, because it supplies the R.id.ads container that
	        // findViewById looks up below.
	        this.getWindow().addContentView(tmpView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	
	        // Setup to load the AdMob Ad
	        adView = new AdView(this);
	        // The size and unit id must be set before loadAd is called.
	        adView.setAdSize(AdSize.SMART_BANNER);
	        adView.setAdUnitId(AD_UNIT_ID);
	        
	        LinearLayout layout = (LinearLayout)findViewById(R.id.ads);
	        layout.addView(adView);
	        // The emulator and the listed device are marked as test devices for this request.
	        AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	        .addTestDevice("0000000000000000")
	        .build(); 
	        adView.loadAd(adRequest);
	        
	        // Add streetview_top_buttons.xml on top of the content view
	        tmpView = inflater.inflate(R.layout.streetview_top_buttons, null);
	        // Added after the ad layer, so the buttons sit above it.
	        this.getWindow().addContentView(tmpView, new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ));
        }
        
        // Set listeners for buttons
        Button backButton = (Button) findViewById(R.id.st_back);
        backButton.setOnClickListener(backButtonListener);
        
        Button navigateButton = (Button) findViewById(R.id.st_navigate);
        navigateButton.setOnClickListener(navigateButtonListener);

        Log.e("AlphaSys", "StreetviewActivity: displayType=" + displayType);
        // The "displayType" extra must be present, since equals is called on it. "streetview"
        // loads the asset page, and any other value loads the URL from the intent.
        if( displayType.equals("streetview") ) {
        	lat = receiveIntent.getDoubleExtra("lat", 0.0);
        	lon = receiveIntent.getDoubleExtra("lon", 0.0);
            navigation_url = receiveIntent.getStringExtra("navigation_url");
            meetme_subject = receiveIntent.getStringExtra("meetme_subject");
            meetme_text = receiveIntent.getStringExtra("meetme_text");
            meetme_url = receiveIntent.getStringExtra("meetme_url");

        	Log.e("AlphaSys", "StreetviewActivity: lat=" +lat + ", lon=" + lon + " " + meetme_text + ", " + meetme_url);

        	// Load the streetview page
        	String mobile_url = "file:///android_asset/streetview.html";
        	 
        	webView = (WebView) findViewById(R.id.webview);
        	webSettings = webView.getSettings();
        	webSettings.setJavaScriptEnabled(true);
        	// The bridge is registered as "Android" before loadUrl so that the asset's script can
        	// call Android.getLat() and the other bridge methods once the page loads.
        	webView.addJavascriptInterface(new JavaScriptInterface(StreetviewActivity.this), "Android");
        	webView.loadUrl(mobile_url); 
        } else {
        	// Load the mobile webview page
        	
	        String mobile_url = receiveIntent.getStringExtra("yelp_mobile_url");
            navigation_url = receiveIntent.getStringExtra("navigation_url");
            meetme_subject = receiveIntent.getStringExtra("meetme_subject");
            meetme_text = receiveIntent.getStringExtra("meetme_text");
            meetme_url = receiveIntent.getStringExtra("meetme_url");
	 
	        Log.e("AlphaSys", "StreetviewActivity: mobile_url=" + mobile_url);
	        
	        webView = (WebView) findViewById(R.id.webview);
	        webSettings = webView.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        webView.loadUrl(mobile_url);        
        }

        // Keep link navigation inside this WebView
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }
    
    public class JavaScriptInterface {
    	
    	Context mContext;
    	
        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }
        
        @JavascriptInterface
        public void showToast(String toast) {
            // The toast argument is not shown; a fixed dialog appears, and its OK button finishes
            // the activity through noStreetmapClickListener.
            new AlertDialog.Builder( StreetviewActivity.this, AlertDialog.THEME_HOLO_DARK)
            .setMessage("Streetview is not available at this location")
            .setNeutralButton("OK", noStreetmapClickListener)
            .show();
        }
        
        @JavascriptInterface
        public double getLat() {
        	// lat and lon are assigned before loadUrl, so the page reads the intent's values, or
        	// 0.0 when the extras are absent.
        	return lat;
        }
        
        @JavascriptInterface
        public double getLon() {
        	return lon;
        }
    }
   

    // Start the ad loading when the activity is resumed
    @Override
    public void onResume() {
        super.onResume();
        // adView is null in premium mode, which is why every lifecycle hook checks it first.
        if (adView != null) adView.resume();
    }

    // Stop the ad loading when the activity is suspended
    @Override
    public void onPause() {
        // The ad is paused before the superclass pause and destroyed before the superclass
        // destroy, the reverse of the resume order.
        if (adView != null) adView.pause();
        super.onPause();
    }

    // Close down the ad when the activity is destroyed
    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }
    
    public void tweet(String meetme_subject, String meetme_text, String meetme_url) {
        // getSingleton builds the client from twitter4j's own configuration, such as its
        // properties file or system properties.
        Twitter twitter = TwitterFactory.getSingleton();
        Status status = null;
		try {
			// updateStatus makes a network call and posts the fixed text; a TwitterException is
			// caught and printed, so a failure leaves status null without crashing.
			status = twitter.updateStatus("test tweet");
			System.out.println("Successfully updated the status to [" + status.getText() + "].");
		} catch (TwitterException e) {
			e.printStackTrace();
		}
    }
    
    public void share(String appName, String meetme_subject, String meetme_text, String meetme_url) {
    	
    	String directionsStr = "";
    	// With a null meetme_url, directionsStr stays empty and the message carries only the text.
    	if(  meetme_url != null ) {
    		directionsStr = "<a href=" + meetme_url + ">Click here for directions</a><p></div>";
    	}
    	
    	// For example, text "Meet at exit 12" and url U give "<div>Meet at exit 12.<br><a
    	// href=U>Click here for directions</a><p></div>".
    	String html = "<div>" + meetme_text + ".<br>" + directionsStr;
    	
    	// == compares references; it matches because the callers pass string literals, which Java
    	// interns.
    	if( appName == "sms" ) { 
	    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    	sendIntent.setType("text/plain");
	    	// Plain-text body "text: url" with no target component, so the system resolves which
	    	// app handles ACTION_SEND.
	    	sendIntent.putExtra(Intent.EXTRA_TEXT, meetme_text + ": " + meetme_url);
	    	startActivity(sendIntent);
    	}
    	
    	if( appName == "android.gm" ) {
	    	PackageManager pm = getPackageManager();  
	    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    	sendIntent.setType("text/plain"); 
	    
	    	// Lists every activity that accepts a text/plain ACTION_SEND.
	    	List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
	
	    	for( int i = 0; i < resInfo.size(); i++ ) {
	    		Intent directIntent = new Intent();
	    		ResolveInfo ri = resInfo.get(i);
	    		String packageName = ri.activityInfo.packageName;
	
	    		// The first package whose lower-cased name contains appName gets an explicit
	    		// intent, and break stops after that one launch; if no package matches, nothing is
	    		// sent.
	    		if(packageName.toLowerCase().contains(appName)) {
	    			Log.e("package", packageName);
	    			directIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
	    			directIntent.setAction(Intent.ACTION_SEND);
	    			// Html.fromHtml turns the markup into styled text, so the receiving app shows
	    			// a link rather than raw tags.
	    			directIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
	    			directIntent.putExtra(Intent.EXTRA_SUBJECT, meetme_subject);    	
	    			directIntent.setType("message/html");        		
	    			startActivity(directIntent);
	    			break;
	    		}
	    	}
    	}
    }
}
