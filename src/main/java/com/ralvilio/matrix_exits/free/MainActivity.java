/*
 * Shows nearby points on a Google Map, routes to the selected one and lets the user announce it by
 * tweet, mail or text, then watches the user's Twitter stream for a reply that settles the round.
 * Location updates call display_markers, whose background thread fills marker_data and
 * marker_sorted_list from a bundled SQLite database or an HTTP JSON service; UI-thread code then
 * adds markers, and showDirectionsToMarker chains DirectionsDownloadTask into ParserTask to draw
 * the route. These threads and callbacks share marker_data, num_markers,
 * markerShowingDirectionsTo, the single progress dialog pd and several flags. Tweeting needs a
 * stored OAuth token, and startStreamingTimeline runs before waitForOperator so replies can set
 * whoCalled.
 */
package com.ralvilio.matrix_exits.free;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.StallWarning;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Implements both the platform and the Play services LocationListener, but only the Play services
 * one is registered, in onConnected, so the three provider callbacks of the platform interface
 * stay empty. The tab listener methods only record the selected tab position.
 */
@SuppressLint("NewApi") public class MainActivity extends FragmentActivity implements 
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, ActionBar.TabListener, 
com.google.android.gms.location.LocationListener {

	// Keys for persistently storing preference data
	static public final String PREFS_NAME = "MyPrefsFile";
	/**
	 * The message code handlerEvent matches to open the upgrade dialog; taskUpdateStuffOnDialog
	 * sends it.
	 */
	private static final int UPDATE_STUFF_ON_DIALOG = 999;
	
	/**
	 * Becomes true once display_amenimapi_markers or display_yelp_markers starts a fetch. While it
	 * is false, every location update that no open info window blocks calls display_markers, which
	 * is how the first fetch happens after a fix arrives.
	 */
	boolean bMarkersDisplayed = false;
	
	// Google API mapping stuff
	GoogleMap googleMap;
	/**
	 * Capacity of marker_data and marker_sorted_list. The fetch loops stop adding once num_markers
	 * reaches it, so no slot past index 99 is written.
	 */
	final int MAX_MARKERS = 100;
	/**
	 * Entries are allocated once in onCreate and reused by every fetch, which overwrites their
	 * fields in place; only the first num_markers entries hold current data.
	 */
	marker_data_t marker_data[] = new marker_data_t[MAX_MARKERS];
    /**
     * Holds indices into marker_data in nearest-first order. nextButtonListener walks it, and
     * GeocoderTask treats marker_sorted_list[0] as the nearest. The database and server paths
     * store the identity order i to i, while the yelp path sorts by the server's distance field.
     */
    int marker_sorted_list[]; // this stores the marker indices sorted by distance to current location
	/**
	 * Count of filled entries in marker_data for the current fetch. display_markers resets it to
	 * zero before a new fetch, and every loop that looks up a marker reads it.
	 */
	int num_markers = 0;
	/**
	 * Null until the first location update or the simulated fix. display_markers refuses to fetch
	 * while it is null, and route and share URLs read its coordinates.
	 */
	Location myLastLocation = null;
	/**
	 * The marker whose route is drawn and whose info window the buttons toggle. display_markers
	 * sets it to null, and it becomes non-null when a fetch adds its first selected marker.
	 */
	Marker markerShowingDirectionsTo = null;
	LocationClient mLocationClient = null;
	LocationRequest locationrequest = null;
	/**
	 * Set after a yelp fetch and cleared by the first successful geocode, which at that point
	 * re-adds the simulated location marker.
	 */
	boolean bClearMap = false;
	/**
	 * True while the selected marker's info window is open. While it is set, onLocationChanged
	 * neither recentres the camera nor refetches, so the open window is left alone.
	 */
	boolean bInfoWindowOn = false;
	private ProgressDialog pd = null;
    /**
     * Bounds of the last drawn route, kept so the info button can zoom back to the whole route
     * after it closes the window.
     */
    LatLngBounds bounds = null;
    View customToastLayout;
    Toast customToast = null;
    /**
     * Set in onPause and cleared in onResume. Asynchronous callbacks check it and skip map work
     * while the activity is in the background.
     */
    boolean bAppPaused = false;
    MarkerOptions mySimulatedMarker;
    Intent mIntentService;
    PendingIntent mPendingIntent;
    
	// API types
    final String AMENIMAPS_API = "amenimapi";
    final String YELP_API = "yelp";
    /**
     * Indexed by transport_mode, so the element order must match WALKING, BIKING and DRIVING. For
     * example, transport_mode 1 gives "bicycling" in both the directions query and the navigation
     * URL.
     */
    String[] route_mode = {"walking", "bicycling", "driving"};
    final int WALKING = 0, BIKING = 1, DRIVING = 2;
    Polyline polyline = null;
    /**
     * Display name of what is searched; onCreate replaces it with "Hard Line" because searchStr
     * starts as "telephone".
     */
    String amenityToShow = "Matrix Exits"; // default
    /**
     * Sent to the data source and compared with literals in setIcon, get_meetme_subject,
     * get_meetme_text and get_meetme_url. Several of those use ==, which matches only because
     * searchStr is always assigned from the same literals and constants.
     */
    String searchStr = "telephone"; // default
    String api_type = AMENIMAPS_API; // default
    /**
     * Replaced by the persisted value in onCreate; init_buttons resets any value outside 0 to 2 to
     * DRIVING.
     */
    int transport_mode = DRIVING; // default
    final String ATM_AMENITY = "atm";
    final String TOILET_AMENITY = "toilet";
    final String BANK_AMENITY = "bank";
    final String POSTOFFICE_AMENITY = "postoffice";

    // Tab indices
    int current_tab = 0; // initial screen the map
    /**
     * Compared with current_tab, which onTabSelected sets to the selected tab's position.
     */
    int VIEW_TAB = 0;
    int INFO_TAB = 1;
    int NEXT_TAB = 2;
    int NAVIGATE_TAB = 3;
    ActionBar actionBar;

	// for simulating my location problem - off by default
	boolean bSimulateMyLocation = false; // change this to enable simulation    
    /**
     * Coordinates used as the user's location when bSimulateMyLocation is true; onCreate then
     * skips the location client entirely.
     */
    double my_simulated_lat = 51.5078476548;
    double my_simulated_lon = -0.1273244619;
    
    // for geocoding routines
    boolean bNearestMarkerCannotBeGeocoded = false;
    /**
     * Counts geocoding failures of one yelp fetch. When the count reaches num_markers, every
     * marker has failed and a retry toast is shown. The flag above records whether the nearest one
     * was among the failures.
     */
    int numNullGeocodedMarkers = 0;
        
    // for information window
	String distanceTimeToMarker = "";

	// for user interaction handling
	long lastTouchTime = 0;

	// Premium app version handling
	boolean bPremiumApp = false;
	/**
	 * get_actions and set_searchstr_amenitytoshow choose the restaurant or amenity list from these
	 * flags; when both are true, the amenity list wins.
	 */
	boolean bAmenitiesPremiumApp = false, bRestaurantsPremiumApp = false;
	/**
	 * Incremented once per onCreate and saved in onPause. displayHelpMsg uses it with
	 * upgradeMsgCnt to decide when to offer the upgrade.
	 */
	int numOnCreates = 0;
	SharedPreferences settings;
	/**
	 * Game counters shown by the stats menu. The countdown raises them, onPause saves them, and
	 * onResume keeps the larger of the stored and in-memory values.
	 */
	int numMatrixExits = 0, numAgentCuts = 0;
	/**
	 * Limits the upgrade dialog to one showing per activity instance.
	 */
	boolean bHelpMsgDisplayed = false;
	/**
	 * Interval of the upgrade offer: displayHelpMsg fires on launches whose count is a multiple of
	 * it. "No" raises it to 100, and "Later" sets it back to 10.
	 */
	int upgradeMsgCnt = 10;
	String premiumItemType = null;
	/**
	 * Posts taskUpdateStuffOnDialog, so the upgrade dialog is opened later from the main message
	 * queue, not within the stopProgressDialog call that triggered it.
	 */
	private Handler handlerTimer = new Handler();

	// for driving directions
	String durationToMarker;
	/**
	 * Filled by ParserTask from the directions response. get_meetme_text replaces zero with 600
	 * seconds and "10 minutes", and waitForOperator counts down from this many seconds.
	 */
	int durationToMarkerInSecs;

	// for send type menu
	int which_saved;
    /**
     * These values equal the positions of "Twitter", "Gmail" and "Share" in the send dialog list,
     * so a list index can be stored straight into send_type. which_saved holds the pending choice
     * until OK is pressed.
     */
    final int SEND_GMAIL = 1, SEND_SMS = 2, SEND_TWITTER = 0;
	int send_type = SEND_TWITTER;
	
	// twitter stuff
	private static Twitter twitter = null;
	/**
	 * Static, so one client and one stream outlive activity instances. onResume and
	 * saveTwitterAccessTokenAndTweet create them only while they are null, and askOAuth replaces
	 * twitter.
	 */
	private static TwitterStream twitterStream = null;
	/**
	 * Kept from askOAuth until the verifier comes back, because getOAuthAccessToken needs the same
	 * request token. Being static, it survives into the new activity instance that the callback
	 * intent can start.
	 */
	private static RequestToken requestToken;
	/**
	 * Passed to startActivityForResult in askOAuth; onActivityResult reacts to any RESULT_OK
	 * without comparing request codes.
	 */
	public static final int WEBVIEW_REQUEST_CODE = 100;
	
	// operator stuff
	final int NOBODY_CALLED = 1, OPERATOR_CALLED = 2, AGENT_CALLED = 3, STOP_WAITING_FOR_CALL = 4;
	/**
	 * States of the operator wait. The stream listener sets OPERATOR_CALLED or AGENT_CALLED, the
	 * dialog's cancel listener sets STOP_WAITING_FOR_CALL, and the countdown's onTick acts on
	 * anything other than NOBODY_CALLED.
	 */
	int whoCalled = NOBODY_CALLED;
	String callerName = "";
	CountDownTimer waitForOperatorTimer;
	/**
	 * True from waitForOperator until the countdown ends or handles a call. While it is true,
	 * onPause saves nothing and the stream listener reads replies.
	 */
	boolean bWaitForOperator = false;
	/**
	 * One builder is reused for every outcome dialog of a wait; each outcome sets its own title
	 * and message before calling show.
	 */
	AlertDialog.Builder operatorAlertDialog;
	
	// database stuff
	SQLiteDatabase db = null;
    /**
     * Asset name of the bundled database, and also the file name it is copied to under dbDir on
     * external storage.
     */
    private static String DB_NAME = "world_telephone.db";
    String dbDir = Environment.getExternalStorageDirectory() + File.separator + "alphasys_maps";
    String dbPath = dbDir + File.separator + DB_NAME;
    /**
     * Row limit of the nearest-rows query and size of the two sort buffers. Because it is below
     * MAX_MARKERS, the database path never reaches the marker cap.
     */
    final int NUM_ENTRIES = 65;
	/**
	 * Marks a buffer slot as empty or, during the selection sort, as already taken.
	 */
	final int INVALID_IDNODE = -1;
    amenity_data_t amenities_unsorted[] = new amenity_data_t[NUM_ENTRIES];
    amenity_data_t amenities_sorted[] = new amenity_data_t[NUM_ENTRIES];
	
	/**
	 * Sets up state in a fixed order: marker slots, persisted settings, a Play services check,
	 * then the map, buttons, info window, OAuth callback handling and database. When Play services
	 * is unavailable, only the error dialog is shown and googleMap stays null, so none of the
	 * later setup runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		marker_sorted_list = new int[MAX_MARKERS];
		for(int i=0; i < marker_data.length; i++) {
			marker_data[i] = new marker_data_t();
		}

        // searchStr still holds its initial "telephone" here. The send_type set in this branch is
        // still overridden by the stored preference a few lines down.
        if (searchStr.equals("telephone")) {
        	amenityToShow = "Hard Line";
        	send_type = SEND_TWITTER;
        }
                
		// this policy permits network access on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    // With the relaxed policy, twitter.updateStatus can run directly on the UI thread, as it
	    // does in the tweet dialog's OK handler and in saveTwitterAccessTokenAndTweet.
	    StrictMode.setThreadPolicy(policy); 
        
	    // retrieve persisted preferences
	    settings = getSharedPreferences(PREFS_NAME, 0);
        // Each stored value falls back to the field's current default when its key is absent. For
        // example, a first launch reads numOnCreates as 0 and then counts it to 1.
        transport_mode = settings.getInt("transport_mode", transport_mode);
        send_type = settings.getInt("send_type", send_type);
	    numOnCreates = settings.getInt("numOnCreates", numOnCreates);
	    upgradeMsgCnt = settings.getInt("upgradeMsgCnt", upgradeMsgCnt);
        numOnCreates++;
				
		// Google play services available?
		Dialog errorDialog;
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if(status != ConnectionResult.SUCCESS) {
			int requestCode = 10;
			errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			errorDialog.show();
		} else {			
			SupportMapFragment fm = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
			googleMap = fm.getMap();
			// Only the simulated branch fills this location; a real fix arrives later through
			// onLocationChanged.
			Location location = new Location("my location");

			if(!bSimulateMyLocation) {
				// Enables the map's own my-location layer. Fixes used for fetching come from the
				// LocationClient created next, which connects in onStart.
				googleMap.setMyLocationEnabled(true);
				// use Google Play Services to locate me
				mLocationClient = new LocationClient(this, this, this);
			} else {
				location.setLatitude(my_simulated_lat);
				location.setLongitude(my_simulated_lon);
				mySimulatedMarker = new MarkerOptions();  
				LatLng markerPoint = new LatLng(my_simulated_lat, my_simulated_lon); 	
				// With myLastLocation already set, display_markers can fetch at once. init_db has
				// not run yet, so db is still null and this first fetch takes the server path.
				myLastLocation = location;
				mySimulatedMarker.position(markerPoint);
				mySimulatedMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.superman));
				googleMap.addMarker(mySimulatedMarker);			
				display_markers(api_type, searchStr);
			}
					
			// These calls stay inside the success branch because init_infowindow registers its
			// listeners on googleMap.
			init_buttons();
			init_infowindow();
		    // Picks up the OAuth callback when this activity was started by the redirect URI,
		    // before the database is opened.
		    handle_oauth();
		    init_db();
		}
	}

	/**
	 * Overlays the button rows on the map layout with addContentView and wires their listeners.
	 * walkButton, bikeButton and driveButton are kept in fields so each mode listener can deselect
	 * the other two.
	 */
	void init_buttons() {
		LayoutInflater inflater = getLayoutInflater();
		View topButtonsView;
		
		// api_type is only ever one of the two constants, so this reference comparison always
		// selects the layout that has the info button.
		if (api_type == YELP_API || api_type == AMENIMAPS_API) {
			topButtonsView = inflater.inflate(R.layout.top_buttons, null);
		} else {
			topButtonsView = inflater.inflate(R.layout.top_buttons_no_info, null);
		}
		addContentView(topButtonsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (api_type == YELP_API || api_type == AMENIMAPS_API) {
			Button infoButton = (Button) findViewById(R.id.info);
			infoButton.setOnClickListener(infoButtonListener);
		}

		Button nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(nextButtonListener);

		Button navigateButton = (Button) findViewById(R.id.navigate);
		navigateButton.setOnClickListener(navigateButtonListener);

		Button viewButton = (Button) findViewById(R.id.view);
		viewButton.setOnClickListener(viewButtonListener);
			
		View botButtonsView = getLayoutInflater().inflate(R.layout.bot_buttons, null);
		addContentView(botButtonsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		walkButton = (ImageButton) findViewById(R.id.walk);
		walkButton.setOnClickListener(walkButtonListener);
    	
		bikeButton = (ImageButton) findViewById(R.id.bike);
		bikeButton.setOnClickListener(bikeButtonListener);
    	
		driveButton = (ImageButton) findViewById(R.id.drive);
		driveButton.setOnClickListener(driveButtonListener);

		switch (transport_mode) {
		case WALKING:
			walkButton.setSelected(true);
			break;
		case BIKING:
			bikeButton.setSelected(true);
			break;
		case DRIVING:
		default:
			driveButton.setSelected(true);
			// Normalising here keeps route_mode[transport_mode] in range for the URLs built later.
			transport_mode = DRIVING; // in case it is invalid for some reason
			break;
		}

		ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh);
		refreshButton.setOnClickListener(refreshButtonListener);
    
	}

	/**
	 * Installs a custom info window, an info window click handler chosen by api_type, and a marker
	 * click handler that selects a marker on the first touch and opens its window on a second
	 * touch.
	 */
	void init_infowindow() {
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning a complete view from getInfoWindow makes the map use it as the whole
				// window, so getInfoContents is not consulted.
				View v = getLayoutInflater().inflate(R.layout.infowindow, null);

				TextView title = ((TextView) v.findViewById(R.id.title));
				TextView desc1 = ((TextView) v.findViewById(R.id.desc1));
				title.setText(marker.getTitle());

				if(api_type == YELP_API) {
					desc1.setText(marker.getSnippet() + "\n" + distanceTimeToMarker + "\n\nTouch for more info...");
				} else {
					String sndMsg = "Touch to send this info...";
					if(searchStr.equals("telephone")) {
						sndMsg = "Touch to tweet Operator \nthat you'll take this exit";
					}
					// Snippets are empty for rows with no name or optional fields, so only the
					// distance line and the prompt are shown for them.
					if(marker.getSnippet().isEmpty()) {
						desc1.setText(distanceTimeToMarker + "\n\n" + sndMsg);
					} else {
						desc1.setText(marker.getSnippet() + "\n" + distanceTimeToMarker + "\n\n" + sndMsg);
					}
				}				
		                
				return v;
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
	    
	    if(api_type == YELP_API) {
	    	googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Finds the marker_data slot of the touched marker to read its mobile_url; the
					// route URL itself always targets the selected marker.
					for(int i = 0; i < num_markers; i++) {
						if(marker_data[i].marker != null) {
							if(marker_data[i].marker.equals(marker)) {
								if(markerShowingDirectionsTo == null) {
									myToast("No " + amenityToShow + " found");
									return;
								} else {
									// Calling intent to launch google turn by turn if installed
									String url = "http://maps.google.com/maps?" +
									"saddr=" + myLastLocation.getLatitude() + "," + myLastLocation.getLongitude() +
									"&daddr=" + markerShowingDirectionsTo.getPosition().latitude + "," +
									markerShowingDirectionsTo.getPosition().longitude +
									"&dirflg=" + route_mode[transport_mode];

									// Passes everything the detail screen needs as extras,
									// including the share texts built now for the selected marker.
									Intent intent = new Intent(getBaseContext(), StreetviewActivity.class);
									intent.putExtra("displayType", "yelp_mobile_url");
									intent.putExtra("navigation_url", url);
									intent.putExtra("yelp_mobile_url", marker_data[i].mobile_url);
									intent.putExtra("meetme_subject", get_meetme_subject());
									intent.putExtra("meetme_text", get_meetme_text(false));
									intent.putExtra("meetme_url", get_meetme_url());
									intent.putExtra("bPremiumApp", bPremiumApp);
									intent.putExtra("title", "Nearest " + amenityToShow);
									intent.putExtra("send_type", send_type);
									
									myToastCancel();
									startActivity(intent);
								}
							}
						}
					}
				}
			});
	    }

	    if(api_type == AMENIMAPS_API) {
	    	googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					// The action follows send_type as chosen in the send settings dialog. Twitter
					// first confirms the tweet, and the other two hand the texts to share.
					switch(send_type) {
					case SEND_TWITTER:
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK);
		  	            alertDialog.setTitle("Tweet Operator");

		  	            alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
		  	                public void onClick(DialogInterface dialog, int which) {
		  	                	// Without a stored token, askOAuth starts the login page. Once the
		  	                	// verifier returns, saveTwitterAccessTokenAndTweet sends the tweet
		  	                	// and starts the wait.
		  	                	if (!isConnected()) {
		  	                		myToast("Connecting to twitter");
		  	                		askOAuth();
		  	                	} else {
		  	                		Log.e("MapApp", "Already connected to twitter");
		  	                		try {
		  	                			twitter.updateStatus(get_meetme_text(true));
		  	                		} catch (TwitterException e) {
		  	                			e.printStackTrace();
		  	                			myToast(e.getMessage());
		  	                			// A failed tweet returns before streaming, so no countdown
		  	                			// starts for a message that was not sent.
		  	                			return;
		  	                		}
	  	                			// The stream must be listening before the countdown begins so
	  	                			// that replies can change whoCalled.
	  	                			startStreamingTimeline();
	  	                			waitForOperator();
		  	                	}
		  	                }
		  	            });
		  	       
		  	            alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
		  	                public void onClick(DialogInterface dialog, int which) {
		  	                }
		  	            });

		  	            // The dialog shows the plain-text variant, which is the same text
		  	            // updateStatus posts.
		  	            alertDialog.setMessage(get_meetme_text(true));
		  	            alertDialog.setIcon(R.drawable.ic_launcher);
		  	            alertDialog.show();
						break;
					case SEND_GMAIL:
						// Mail and text receive the HTML variant with <br>; share turns those
						// breaks into newlines for texts only when there is no URL.
						share("android.gm", get_meetme_subject(), get_meetme_text(false), get_meetme_url());
						break;
					case SEND_SMS:
						share("sms", get_meetme_subject(), get_meetme_text(false), get_meetme_url());
						break;
				    }
				}
			});
	    }
	    
	    // Construct a marker click listener
	    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			// Touching a different marker selects it and requests its route, returning true so the
			// map does not also apply its default handling. Touching the selected marker again
			// opens its window and returns false, letting the map also apply its default centring
			// and window.
			@Override
			public boolean onMarkerClick(Marker markerTouched) {
				boolean touch_handled = true;
				// Any marker touch postpones automatic recentring in onLocationChanged by
				// resetting the idle timer.
				lastTouchTime = SystemClock.elapsedRealtime();			
				if(markerShowingDirectionsTo.equals(markerTouched) == false) {
					markerShowingDirectionsTo = markerTouched;
					showDirectionsToMarker(markerTouched.getPosition());
					bInfoWindowOn = false;
				} else {
					markerShowingDirectionsTo.showInfoWindow();
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerShowingDirectionsTo.getPosition()));
					bInfoWindowOn = true;
					touch_handled = false;
				}
								
				return touch_handled;
			}

	    });
	}
	

	/**
	 * Toggles the selected marker's window. Closing it zooms back to the stored route bounds with
	 * 80 px padding, and opening it centres on the marker.
	 */
	View.OnClickListener infoButtonListener = new View.OnClickListener () {
		public void onClick(View v) {
			lastTouchTime = SystemClock.elapsedRealtime();
			if(markerShowingDirectionsTo != null) {
				if(bInfoWindowOn == true) {
					markerShowingDirectionsTo.hideInfoWindow();
					if(bounds != null) {
						googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80));
					}
					bInfoWindowOn = false;
				} else {
					markerShowingDirectionsTo.showInfoWindow();
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerShowingDirectionsTo.getPosition()));
					bInfoWindowOn = true;
				}
			} else {
				myToastCancel();
				myToast("No " + amenityToShow + " found");
			}
		}
	};
	
	/**
	 * Moves the selection to the next marker in distance order. It finds the selected marker's
	 * position in marker_sorted_list, then takes the first later entry that has a marker. Example:
	 * with sorted list [3, 0, 1] and marker_data[0] selected, the search stops at i = 1 and
	 * marker_data[1] becomes selected. If the selected marker is not found, i ends at num_markers
	 * and the "last one" toast is shown.
	 */
	View.OnClickListener nextButtonListener = new View.OnClickListener () {
		public void onClick(View v) {
			boolean bNextMarkerFound = false;
			
			if(markerShowingDirectionsTo != null) {
				if(bInfoWindowOn == true) {
					markerShowingDirectionsTo.hideInfoWindow();
					bInfoWindowOn = false;
				}
				
				int i = 0;
				for(i = 0; i < num_markers; i++) {
					if(marker_data[marker_sorted_list[i]].marker != null && 
							marker_data[marker_sorted_list[i]].marker.equals(markerShowingDirectionsTo)) {
						break;
					}
				}
				
				// Skips slots whose marker is null, such as yelp entries that have not been
				// geocoded.
				for(int j = i+1; j < num_markers; j++) {
					if(marker_data[marker_sorted_list[j]].marker != null) {
						markerShowingDirectionsTo = marker_data[marker_sorted_list[j]].marker;
						showDirectionsToMarker(markerShowingDirectionsTo.getPosition());
						bNextMarkerFound = true;
						break;
					}
				}
				if(bNextMarkerFound == false) {
					myToastCancel();
					myToast("That's the last one available for display");
				}
			} else {
				myToastCancel();
				myToast("No " + amenityToShow + " found");
			}
		}
	};
	
	/**
	 * Opens turn-by-turn directions in the maps app, addressed by package and class name, from the
	 * last fix to the selected marker in the current travel mode.
	 */
	View.OnClickListener navigateButtonListener = new View.OnClickListener () {
		public void onClick(View v) {
			if(markerShowingDirectionsTo == null) {
				myToastCancel();
				myToast("No " + amenityToShow + " found");
			} else {
				if(bInfoWindowOn == true) {
					markerShowingDirectionsTo.hideInfoWindow();
					bInfoWindowOn = false;
				}
						
				// Calling intent to launch google turn by turn if installed
				String url = "http://maps.google.com/maps?" +
				"saddr=" + myLastLocation.getLatitude() + "," + myLastLocation.getLongitude() +
				"&daddr=" + markerShowingDirectionsTo.getPosition().latitude + "," +
				markerShowingDirectionsTo.getPosition().longitude +
				"&dirflg=" + route_mode[transport_mode];
		    
				myToastCancel();
				Intent intent=new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(url));
				intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
				startActivity(intent);			
			}
		}
	};	
	
	/**
	 * Opens StreetviewActivity at the selected marker's coordinates, together with the navigation
	 * URL and share texts for that screen.
	 */
	View.OnClickListener viewButtonListener = new View.OnClickListener () {
		public void onClick(View v) {
			Log.e("MapApp", "View button pressed");
			if(markerShowingDirectionsTo == null) {
				myToastCancel();
				myToast("No " + amenityToShow + " found");
			} else {
				String url = "http://maps.google.com/maps?" +
				"saddr=" + myLastLocation.getLatitude() + "," + myLastLocation.getLongitude() +
				"&daddr=" + markerShowingDirectionsTo.getPosition().latitude + "," +
				markerShowingDirectionsTo.getPosition().longitude +
				"&dirflg=" + route_mode[transport_mode];
				
				Intent intent = new Intent(getBaseContext(), StreetviewActivity.class);

				intent.putExtra("displayType", "streetview");
				intent.putExtra("lat", markerShowingDirectionsTo.getPosition().latitude);
				intent.putExtra("lon", markerShowingDirectionsTo.getPosition().longitude);
				intent.putExtra("navigation_url", url);
				intent.putExtra("meetme_subject", get_meetme_subject());
				intent.putExtra("meetme_text", get_meetme_text(false));
				intent.putExtra("meetme_url", get_meetme_url());
				intent.putExtra("bPremiumApp", bPremiumApp);
				intent.putExtra("title", "Nearest " + amenityToShow);
				intent.putExtra("send_type", send_type);
				
				myToastCancel();
				startActivity(intent);
			}
		}
	};

	/**
	 * Selects walking, persists the choice at once with commit, and redraws the current route in
	 * the new mode. The bike and drive listeners below follow the same pattern.
	 */
	View.OnClickListener walkButtonListener = new View.OnClickListener () {
		public void onClick(View v) {
			Log.e("MapApp", "walk button pressed");
			walkButton.setSelected(true);
			bikeButton.setSelected(false);
			driveButton.setSelected(false);
			transport_mode = WALKING;
    		
			// Saved here because onPause does not write transport_mode.
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("transport_mode", transport_mode);
			editor.commit();

			// With no selection there is no route to redraw; the new mode applies to the next
			// route.
			if(markerShowingDirectionsTo != null) {
				showDirectionsToMarker(markerShowingDirectionsTo.getPosition());
			}
		}
	};

	View.OnClickListener bikeButtonListener = new View.OnClickListener () {
		public void onClick(View v) {
			Log.e("MapApp", "bike button pressed");
			walkButton.setSelected(false);
			bikeButton.setSelected(true);
			driveButton.setSelected(false);
			transport_mode = BIKING;
    		
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("transport_mode", transport_mode);
			editor.commit();
			
			if(markerShowingDirectionsTo != null) {
				showDirectionsToMarker(markerShowingDirectionsTo.getPosition());
			}
		}
	};

	View.OnClickListener driveButtonListener = new View.OnClickListener () {
		public void onClick(View v) {
			Log.e("MapApp", "drive button pressed");
			walkButton.setSelected(false);
			bikeButton.setSelected(false);
			driveButton.setSelected(true);
			transport_mode = DRIVING;

			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("transport_mode", transport_mode);
			editor.commit();

			if(markerShowingDirectionsTo != null) {
				showDirectionsToMarker(markerShowingDirectionsTo.getPosition());
			}
		}
	};
	
	View.OnClickListener refreshButtonListener = new View.OnClickListener () {
		public void onClick(View v) {
			Log.e("MapApp", "refresh button pressed");
			// Reruns the whole fetch; display_markers still refuses while no fix is known.
			display_markers(api_type, searchStr);
		}
	};

	/**
	 * Assigned in init_buttons. The listeners above read these fields only when clicked, which
	 * happens after init_buttons has run.
	 */
	ImageButton walkButton, bikeButton, driveButton;

	// posts the message that shows the premium version dialog
	private Runnable taskUpdateStuffOnDialog = new Runnable() {
		@Override
		public void run() {
			// Only forwards a message to handlerEvent, which builds the dialog.
			Message msg = new Message();
			msg.what = UPDATE_STUFF_ON_DIALOG;
			handlerEvent.sendMessage(msg);
		}
	};

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread, where
	 * dialogs can be shown. Any other message goes to the default handling.
	 */
	private Handler handlerEvent = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case UPDATE_STUFF_ON_DIALOG:
				// The button roles differ from their labels: "No" is neutral, "Yes" is negative
				// and "Later" is positive. getPremiumVersionClickListener switches on these roles.
				new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK)
					.setMessage("Do you want to download the Neo version of this App? It is Ad free and you can notify Operator using email, SMS, facebook, etc...")
					.setNeutralButton("No", getPremiumVersionClickListener)
					.setNegativeButton("Yes", getPremiumVersionClickListener)
					.setPositiveButton("Later", getPremiumVersionClickListener).show();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	DialogInterface.OnClickListener getPremiumVersionClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// "No" lengthens the interval to every 100th launch, and "Later" restores 10. "Yes"
			// opens the store page of the premium package, falling back to the web page when no
			// app handles the market link. onPause saves the new interval.
			switch(which) {
			case DialogInterface.BUTTON_NEUTRAL:
				upgradeMsgCnt = 100;
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				String premium_app = "com.ralvilio.matrix_exits.premium";
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + premium_app)));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + premium_app)));
				}
				break;
			case DialogInterface.BUTTON_POSITIVE:
				upgradeMsgCnt = 10;
				break;
			default:
				break;
			}
		}
	};

	//*****************************************************************************//
	void handle_oauth() {
		// The intent data holds the redirect URI only when the login page returned to this
		// activity. Its oauth_verifier completes the token exchange using the static twitter and
		// requestToken from askOAuth.
		Uri uri = getIntent().getData();
		// if this is the activity result from authorization flow,do 2nd step of OAuth for	Twitter
		if (uri != null && uri.toString().startsWith("oauth://t4jnearest?force_login=true")) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			saveTwitterAccessTokenAndTweet(verifier);
			
		}
	}
	
	/**
	 * Makes sure the bundled database exists on external storage, then opens it read-only. The
	 * copy is redone when the file is missing, when the first reads of the asset and the file
	 * return different lengths, or when their first 50 bytes differ. An IOException during that
	 * check leaves bCopyDb false, so the existing file is opened as it is. If opening fails, db
	 * stays null and fetches fall back to the server.
	 */
	void init_db() {
    	boolean bCopyDb = false;
    	
    	// check if the database exists in dbPath
    	File dbFile = new File(dbPath);
    	if(dbFile.exists() == false) {
    		bCopyDb = true;
    	} else {
    		// now compare first 50 bytes to determine if file is up to date
    		Log.e("MapApp", "DB file exists in SD");
    		Context myContext = this.getApplicationContext();

    		try {
    			InputStream dbInAssets = myContext.getAssets().open(DB_NAME);
    			InputStream dbInSd = new FileInputStream(this.dbPath);
    			byte[] firstBytesofDbInAssets = new byte[50];
    			byte[] firstBytesofDbInSd = new byte[50];
    			// read may return fewer than 50 bytes. The unread tails stay zero in both arrays,
    			// so with equal lengths the 50-byte loop compares matching zero tails.
    			int assetDbReadLen = dbInAssets.read(firstBytesofDbInAssets);
    			int sdDbReadLen = dbInSd.read(firstBytesofDbInSd);
    			if(assetDbReadLen == sdDbReadLen) {
    				for(int i = 0; i < 50; i++) {
    					if(firstBytesofDbInAssets[i] != firstBytesofDbInSd[i]) {
    						Log.e("MapApp", "DB copy requested as 1st 50 bytes not the same");
    						bCopyDb = true;
    						break;
    					}
    				}
    			} else {
    				Log.e("MapApp", "DB copy requested as read lengths not equal");
    				bCopyDb = true;
    			}
    			dbInAssets.close();
    			dbInSd.close();
    		} catch (IOException e) {
    			Log.e("MapApp", "Copy DB failed");
    		}    		
    	}
    	
		if(bCopyDb == true) {
			Log.e("MapApp", "Copying DB");
			try {
				copyDataBase();
			} catch (IOException e) {
				Log.e("MapApp", "Copy DB failed");
			}
		}
		
		// now open the database
		try {
			db=SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
					|SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e ) {
			Log.e("MapApp", "Open DB failed");
		}
	}
	
	/**
	 * Copies the database from the assets to the folder on external storage
	 * @throws IOException
	 */
	private void copyDataBase() throws IOException{
		// Copies the asset in 1024-byte chunks; read returns -1 at the end, which ends the loop. A
		// failed mkdirs is only logged, so the FileOutputStream then throws and init_db logs the
		// failure.
		Context myContext = this.getApplicationContext();
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		File databaseDir = new File(dbDir);
		
		if(databaseDir.exists() == false) {
			if(databaseDir.mkdirs() == false) {
				Log.e("MapApp", "Problem creating alphasys_maps folder");
			}
		}
		
		OutputStream myOutput = new FileOutputStream(dbPath);
		byte[] buffer = new byte[1024];
		int length;
		
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	//******************* For saving data persistently ****************************//
	@Override
	protected void onPause() {
		// While waiting for the Operator, nothing is saved and the progress dialog and toast stay
		// open, so the wait continues off screen. bAppPaused is set in every case so asynchronous
		// callbacks skip map updates.
		super.onPause();
		Log.e("MapApp", "OnPause called.........................");

		if(bWaitForOperator == false) {

			myToastCancel();
			stopProgressDialog(null);

			// We need an Editor object to make preference changes.
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("numOnCreates", numOnCreates);
			editor.putInt("upgradeMsgCnt", upgradeMsgCnt);
			editor.putInt("send_type", send_type);

			editor.putInt("numMatrixExits", numMatrixExits);
			editor.putInt("numAgentCuts", numAgentCuts);

			// Commit the edits!
			editor.commit();
		}
		bAppPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		myToastCancel();		
		bAppPaused = false;

        // A new instance starts its counters at zero and adopts the stored counts here; a running
        // instance keeps its own counts when they are larger.
        int numSavedMatrixExits = settings.getInt("numMatrixExits", numMatrixExits);
		if(numSavedMatrixExits > numMatrixExits) {
			numMatrixExits = numSavedMatrixExits;
		}

        int numSavedAgentCuts = settings.getInt("numAgentCuts", numAgentCuts);
    	if(numSavedAgentCuts > numAgentCuts) {
    		numAgentCuts = numSavedAgentCuts;
		}

        // Clients are created from the stored token only while the static ones are still null;
        // existing instances are kept as they are.
        if(isConnected() == true) {
			String oauthAccessToken = settings.getString("oauth_token", "");
			String oAuthAccessTokenSecret = settings.getString("oauth_token_secret", "");
			
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			Configuration conf = confbuilder
			 .setOAuthConsumerKey(Const.CONSUMER_KEY)
			 .setOAuthConsumerSecret(Const.CONSUMER_SECRET)
			 .setOAuthAccessToken(oauthAccessToken)
			 .setOAuthAccessTokenSecret(oAuthAccessTokenSecret)
			 .build();
			
			if(twitterStream == null) {
				twitterStream = new TwitterStreamFactory(conf).getInstance();
			}	
			if(twitter == null) {
				twitter = new TwitterFactory(conf).getInstance();
			}
		}
	}
	//*****************************************************************************//

	@Override
	protected void onStart() {
		// Connects the location client only when real locations are used. onConnected then starts
		// updates, and onStop disconnects the client again.
		super.onStart();
		if(bSimulateMyLocation == false && mLocationClient != null) {
			mLocationClient.connect();
		}
	}
	
	@Override
	protected void onStop() {
		if(bSimulateMyLocation == false && mLocationClient != null) {
			mLocationClient.disconnect();
		}
		Log.e("MapApp", "OnStop called.........................");
		super.onStop();
	}
	
	//******************** User locator interface handlers ************************//
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		myToastCancel();
		myToast("Connection failed");
	}

	@Override
	public void onConnected(Bundle connectionHint) {		
		// The last known location only decides whether the waiting toast is shown; the first real
		// fix reaches the map through onLocationChanged.
		Location lastLocation = mLocationClient.getLastLocation();
		
		// Now request location callbacks onLocationChanged()
		locationrequest = LocationRequest.create();
		locationrequest.setInterval(10000); // get a location change every 10 seconds
		// this is passed as the Play services listener, so fixes arrive in onLocationChanged.
		mLocationClient.requestLocationUpdates(locationrequest, this);
		
		if (lastLocation == null) {
			myToastCancel();
			myToast("Determining your location...");
		}
	}

	@Override
	public void onDisconnected() {
		myToastCancel();
		myToast("GPS sisconnected");
	}
	
	@Override
	@SuppressLint("NewApi") public void onBackPressed() {
		Log.e("MapApp", "onBackPressed............ ");
		// Closes any progress dialog before the default back handling.
		stopProgressDialog(null);
		super.onBackPressed();		
	}
	
	/**
	 * On each fix, decides whether to recentre and whether to refetch. Both require the info
	 * window to be closed. Recentring also requires either the first fix, or an off-screen fix
	 * more than 1000 m from the previous one with no touch for over 10 s. Refetching uses the same
	 * rule, except that "markers never displayed" replaces the first-fix case. Example: an
	 * off-screen fix 1500 m away, 12 s after the last touch, does both; the same fix 800 m away
	 * does neither.
	 */
	@Override  
	public void onLocationChanged(Location location) {
		
		boolean bMyNewLocationIsVisibleOnScreen = false;
		boolean myLastLocationWasNull = false;
		float dist_changed;
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

		// This ensures for first time location change, we animate to my location
		if(myLastLocation != null) {
			dist_changed = location.distanceTo(myLastLocation);
		} else {
			Log.e("MapApp", "myLastLocation is null");

			// first location update so make current location visible on map
			myLastLocationWasNull = true; 
			// Any value above the 1000 m threshold works here; it makes the first fix count as a
			// large move.
			dist_changed = 10000; // big number
		}
		
		// determine if the new location will be visible on the screen
		LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
		// The comparisons are strict, so a fix exactly on the edge of the visible region counts as
		// off screen.
		if((location.getLatitude() > latLngBounds.southwest.latitude) &&
				(location.getLatitude() < latLngBounds.northeast.latitude) &&
				(location.getLongitude() > latLngBounds.southwest.longitude) &&
				(location.getLongitude() < latLngBounds.northeast.longitude)) {
			bMyNewLocationIsVisibleOnScreen = true;
		}
			
		// Stored before the checks below so that a refetch triggered here searches around the new
		// position.
		myLastLocation = location;
		long timeSinceLastTouch = SystemClock.elapsedRealtime() - lastTouchTime;
				
		// center self if my new location is not visible and
		// user has not touched the screen for at least 10 seconds and
		// we have moved at least a km since the last location OR
		// my last location was null
		if(bInfoWindowOn == false) {
			if(myLastLocationWasNull || ((bMyNewLocationIsVisibleOnScreen == false) && (timeSinceLastTouch > 10000) &&
					(dist_changed > 1000))) {
				// Moves the camera instantly to the fix, then animates the zoom to level 15.
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
	       	}
		}       	
        
		if(bInfoWindowOn == false) {
			// refresh markers if markers have not been initially displayed or
			// if my current location is not within scope and touch & distance conditions are met
			// as handled above
			if((bMarkersDisplayed == false) || 
					((bMyNewLocationIsVisibleOnScreen == false) && 
							(timeSinceLastTouch > 10000) && 
							(dist_changed > 1000))) {
				// display_markers clears the map and the selection, so a refetch also removes the
				// current route.
				display_markers(api_type, searchStr);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	//**************** User locator interface handlers *************************//

	//**************** App menu interface handlers *************************//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(bPremiumApp) {
			getMenuInflater().inflate(R.menu.main_premium, menu);
		} else {
			getMenuInflater().inflate(R.menu.main, menu);
		}

		return true;
	}

	/**
	 * Handles the help, stats, upgrade, about and send-settings items; returning false for any
	 * other item leaves it to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  final ActionBar actionBar = getActionBar();
		  boolean bHandled = false;
		  switch (item.getItemId()) {
		    case R.id.howtoplay:
		    	AlertDialog.Builder howtoplay_builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)    
		          .setTitle("How to play")
		          .setMessage("Tweet the location of the hard line you intend to take by" +
		          			" touching the info button. \n\n" +
		          			"The Operator (one of your twitter followers) can tweet back" +
		          			" anything containing the word 'ring' to ring the hard line" +
		          			" so that you can exit the matrix.\n\n" +
		          			"If a twitter follower is an Agent then he/she can tweet" +
		          			" anything containing the word 'cut' to cut the hard line" +
		          			" and you cannot exit the matrix")
		          .setPositiveButton("ok", new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which) {
		                Log.e("MapApp", "done ");
		              }
		            });
		    	
		    	howtoplay_builder.setIcon(R.drawable.ic_launcher);
		    	howtoplay_builder.show();
		      bHandled = true;
		      break;

		    case R.id.stats:
		    	AlertDialog.Builder stats_builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)    
		          .setTitle("Your matrix exit stats")
		          .setMessage("Number of times you exited the Matrix: " + numMatrixExits +
		        		  "\n\nNumber of times an Agent cut the Hard Line: " + numAgentCuts)
		          .setPositiveButton("ok", new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which) {
		                Log.e("MapApp", "done ");
		              }
		            });
		    	
		    	stats_builder.setIcon(R.drawable.ic_launcher);
		    	stats_builder.show();
		      bHandled = true;
		      break;

		    case R.id.upgrade:
		    	Intent intent =new Intent(android.content.Intent.ACTION_VIEW, 
		    			Uri.parse("http://play.google.com/store/apps/developer?id=RalviLio"));
		    	startActivity(intent);
		      bHandled = true;
		      break;
		    case R.id.about:
		    	Intent aboutIntent = new Intent(MainActivity.this,About.class);
		    	startActivity(aboutIntent);
		      bHandled = true;
		      break;
		      
		    case R.id.send_settings:
		    	final String[] send_actions = {"Twitter", "Gmail", "Share"};
		    	// Starts from the current type, so pressing OK without picking anything keeps it.
		    	which_saved = send_type;

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	            alertDialog.setTitle("Notify Operator using?");
	            alertDialog.setIcon(R.drawable.ic_launcher);
	  	            
	            alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Only OK commits the checked choice; cancel leaves send_type unchanged. It
	                	// is saved in onPause.
	                	send_type = which_saved;
	                }
	            });
	       
	            alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            });
	            
				alertDialog.setSingleChoiceItems(send_actions, send_type, 
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {			                        			                    
				                // The 'which' argument contains the index position
				                // of the selected item
				        		which_saved = which;
				            }
				        });
	            alertDialog.show();

			bHandled = true;
			break;

		    default:
		      bHandled = false;
		      break;
		  }

		  return bHandled;
	}
	//**************** App menu interface handlers *************************//
	
	//*************************** For tabbed navigation **********************//
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		  Log.e("MapApp", "Tab re-selected ...");
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		  Log.e("MapApp", "Tab selected ...");
		  current_tab = tab.getPosition();
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	//*************************** For tabbed navigation **********************//
		
	// the marker data gets fetched in a separate thread since it can take some time
	// to speak to the server and handle the response. This is to stop it running
	// in the main UI thread as it blocks the UI
	public void display_markers(String api_type, String amenity) {
		
		// Needs a fix and a visible activity; otherwise it only asks the user to wait. When
		// fetching, it resets selection and geocoding state, clears the map of markers and route,
		// re-adds the simulated marker, and lets api_type pick the fetcher.
		if(myLastLocation == null || bAppPaused == true) {
			myToastCancel();
			myToast("Please wait for your location to be determined");
		} else {
		    // Reuses an open dialog so there is only ever one pd. DirectionsDownloadTask later
		    // changes its message, and stopProgressDialog dismisses it.
		    if(pd == null) {
		    	pd = new ProgressDialog(this, R.style.pdTheme);
		        pd.setMessage("Finding nearest " + amenityToShow + " ... ");
		        pd.setCancelable(true);				
		        pd.setIndeterminate(true);
		        pd.show();
		    }

			bInfoWindowOn = false;
			// Resetting the idle timer stops onLocationChanged from recentring during the next 10
			// s.
			lastTouchTime = SystemClock.elapsedRealtime();
			markerShowingDirectionsTo = null;
			// Zeroed before the fetch thread writes new entries, so lookups made in the meantime
			// find no markers from the previous fetch.
			num_markers = 0;
			bNearestMarkerCannotBeGeocoded = false;
			numNullGeocodedMarkers = 0;
			
			// delete all markers in map except my location marker if necessary
			googleMap.clear();
			if(bSimulateMyLocation) {
				googleMap.addMarker(mySimulatedMarker);
			}

			if(api_type == AMENIMAPS_API) {
				display_amenimapi_markers(amenity);
			} else if(api_type == YELP_API) {
				display_yelp_markers(amenity);
			}
		}
	}
	
	/**
	 * Runs the database query, or the server request when db is null, on a new thread because both
	 * can block. Back on the UI thread it adds a marker for each filled slot, selects slot 0 and
	 * requests its route at once. On the database path, slot 0 is the nearest row.
	 */
	public void display_amenimapi_markers(final String amenity) {
		Log.e("MapApp", "display_markers");
		if(myLastLocation != null) {
			bMarkersDisplayed = true;
			num_markers = 0;

			Thread networkThread = new Thread() {
				@Override 
				public void run() {
					
					// get data from db or server
					if(db != null) {
						get_db_data();
					} else {
						get_server_data(amenity);
					}
					
					runOnUiThread(new Runnable() {
						@Override 
						public void run() {
							
							if(bSimulateMyLocation) {
								googleMap.addMarker(mySimulatedMarker);
							}

							// With nothing found, the dialog closes with a toast and the loop
							// below adds nothing.
							if(num_markers == 0) {
								stopProgressDialog("No " + amenityToShow + " found");								
							}
							
							for(int i=0; i<num_markers && i < MAX_MARKERS; i++) {
								MarkerOptions options = new MarkerOptions();
								LatLng markerPoint = new LatLng(marker_data[i].lat,
										marker_data[i].lon);						
								options.position(markerPoint);
								
								setIcon(options);
								// For example, "Hard Line" stays unchanged and "Benches" becomes
								// "Bench".
								options.title(makeSingular(amenityToShow));
								options.snippet(marker_data[i].mobile_url);
								
								if(i == 0) {
									marker_data[i].marker = googleMap.addMarker(options);
									markerShowingDirectionsTo = marker_data[i].marker;
									showDirectionsToMarker(markerShowingDirectionsTo.getPosition());
								} else {
									marker_data[i].marker = googleMap.addMarker(options);
								}

							}
						}
					});
				}	    	
			};

			networkThread.start();
		}
	}
	
	/**
	 * Loads the NUM_ENTRIES rows nearest the last fix and turns them into marker_data. The SQL
	 * ranks rows by the sum of absolute latitude and longitude differences in degrees. Each row
	 * then gets its true distance in metres from Location.distanceBetween, and a selection sort
	 * reorders the rows nearest first. The sorted rows are copied into marker_data with a
	 * multi-line snippet, and marker_sorted_list gets the identity order.
	 */
	void get_db_data() {
		if(db != null) {

			// Every call starts from fresh objects marked INVALID_IDNODE, so slots beyond the
			// returned rows are skipped later.
			for(int i = 0; i < NUM_ENTRIES; i++) {
				amenities_unsorted[i] = new amenity_data_t();
				amenities_sorted[i] = new amenity_data_t();
				amenities_unsorted[i].idnode = INVALID_IDNODE;
				amenities_sorted[i].idnode = INVALID_IDNODE;
			}

			// get data in unsorted form, roughly ordered by distance
	        String cmdstr = "SELECT idnode, lat, lon, fee, wheelchair, operator, phone, name, network, backrest FROM world_telephone ORDER BY abs(lat - (" + myLastLocation.getLatitude() + ")) + abs( lon - (" + myLastLocation.getLongitude() + ")) LIMIT " + NUM_ENTRIES;
			// Example of the ranking: with the fix at 10, 20, a row at 10.3, 19.9 scores 0.3 + 0.1
			// = 0.4. At most 65 of the lowest scores come back.
			Cursor cur = db.rawQuery(cmdstr, null);
			        
			if(cur != null) {
			    if(cur.getCount() > 0){
			    	int n = cur.getCount();
			        for (int i = 0; i < n; i++) {
			        	// each row contains data from each field
			            if (cur.moveToPosition(i)) {
			            	float[] results = new float[1];

			            	amenities_unsorted[i].idnode = cur.getInt(0);
			            	amenities_unsorted[i].lat = cur.getDouble(1);
			            	amenities_unsorted[i].lon = cur.getDouble(2);
			            	amenities_unsorted[i].fee = cur.getString(3);
			            	amenities_unsorted[i].wheelchair = cur.getString(4);
			            	amenities_unsorted[i].operator = cur.getString(5);
			            	amenities_unsorted[i].phone = cur.getString(6);
			            	amenities_unsorted[i].name = cur.getString(7);
			            	amenities_unsorted[i].network = cur.getString(8);
			            	amenities_unsorted[i].backrest = cur.getString(9);

			            	android.location.Location.distanceBetween(
			            			myLastLocation.getLatitude(), myLastLocation.getLongitude(), amenities_unsorted[i].lat, 
			            			amenities_unsorted[i].lon, results);	            	
			            	
			            	// results[0] holds the distance in metres, which is the value the sort
			            	// below uses.
			            	amenities_unsorted[i].distance = results[0];
			            }
			        }

			        // now sort data so that nearest is at [0]
			    	int x = 0;
		            int i, j;
			    	// Each pass picks the smallest remaining distance. Because the test is <=, the
			    	// later row wins among equal distances. The 1,000,000,000 m starting value is
			    	// far beyond any distance on Earth, so it survives only when no slot is left.
			    	for(i = 0; i < n; i++) {
				    	float smallest_dist = 1000000000;
			    		int smallest_idx = 0;
			    		
		            	for(j = 0; j < n; j++) {
		            		if(amenities_unsorted[j].idnode != INVALID_IDNODE) {
		            			if(amenities_unsorted[j].distance <= smallest_dist) {
		            				smallest_dist = amenities_unsorted[j].distance;
		            				smallest_idx = j;
		            			}
		            		}
		            	}
		            	if(smallest_dist != 1000000000) {
		            		amenities_sorted[x].idnode = amenities_unsorted[smallest_idx].idnode;
		            		amenities_sorted[x].lat = amenities_unsorted[smallest_idx].lat;
		            		amenities_sorted[x].lon = amenities_unsorted[smallest_idx].lon;
		            		amenities_sorted[i].fee = amenities_unsorted[smallest_idx].fee;
		            		amenities_sorted[i].wheelchair = amenities_unsorted[smallest_idx].wheelchair;
		            		amenities_sorted[i].operator = amenities_unsorted[smallest_idx].operator;
		            		amenities_sorted[i].phone = amenities_unsorted[smallest_idx].phone;
		            		amenities_sorted[i].name = amenities_unsorted[smallest_idx].name;
		            		amenities_sorted[i].network = amenities_unsorted[smallest_idx].network;
		            		amenities_sorted[i].backrest = amenities_unsorted[smallest_idx].backrest;
			    			amenities_sorted[x].distance = amenities_unsorted[smallest_idx].distance;
			    			x ++;
			    			// Marking the source slot as taken keeps it out of later passes.
			    			amenities_unsorted[smallest_idx].idnode = INVALID_IDNODE;
		            	}
        		
			    	}
			    	// Copies the sorted rows into marker_data slot by slot. The snippet is built
			    	// from the name and the non-empty optional fields, each preceded by a newline
			    	// when text already exists. Example: an empty name, operator "X" and fee "no"
			    	// give "Operator: X\nFee: no".
			    	for(i = 0; i < n; i++) {
			    		if(amenities_sorted[i].idnode != INVALID_IDNODE) {
		            		marker_data[i].id = amenities_sorted[i].idnode + "";
		            		marker_data[i].lat = amenities_sorted[i].lat;
		            		marker_data[i].lon = amenities_sorted[i].lon;
		            		// Reset first because slots are reused across fetches and the snippet
		            		// is built by appending.
		            		marker_data[i].mobile_url = "";
		            		marker_data[i].name = "";

		            		if(amenities_sorted[i].name != null) {
		            			if(amenities_sorted[i].name.isEmpty() == false) {
			            			marker_data[i].name = amenities_sorted[i].name;
			            			marker_data[i].mobile_url +=  marker_data[i].name;
		            			}
		            		}

		            		if(amenities_sorted[i].operator != null) {
		            			if(amenities_sorted[i].operator.isEmpty() == false) {
		            				if(marker_data[i].mobile_url.isEmpty() == false) {
		    		            		marker_data[i].mobile_url += "\n";
		            				}
		            				marker_data[i].mobile_url +=  "Operator: " + amenities_sorted[i].operator;
		            			}
		            		}

		            		if(amenities_sorted[i].fee != null) {
		            			if(amenities_sorted[i].fee.isEmpty() == false) {
		 		            		if(marker_data[i].mobile_url.isEmpty() == false) {
		 		            			marker_data[i].mobile_url += "\n";
		 		            		}
				            		marker_data[i].mobile_url +=  "Fee: " + amenities_sorted[i].fee;
		            			}
		            		}

		            		if(amenities_sorted[i].wheelchair != null) {
		            			if(amenities_sorted[i].wheelchair.isEmpty() == false) {
		 		            		if(marker_data[i].mobile_url.isEmpty() == false) {
		 		            			marker_data[i].mobile_url += "\n";
		 		            		}
				            		marker_data[i].mobile_url +=  "Wheelchair: " + amenities_sorted[i].wheelchair;
		            			}
		            		}

		            		if(amenities_sorted[i].network != null) {
		            			if(amenities_sorted[i].network.isEmpty() == false) {
		            				if(marker_data[i].mobile_url.isEmpty() == false) {
		    		            		marker_data[i].mobile_url += "\n";
		            				}
		                    		marker_data[i].mobile_url +=  "Network: " + amenities_sorted[i].network;
		            			}
		            		}

		            		if(amenities_sorted[i].phone != null) {
		            			if(amenities_sorted[i].phone.isEmpty() == false) {
		            				if(marker_data[i].mobile_url.isEmpty() == false) {
		    		            		marker_data[i].mobile_url += "\n";
		            				}
		            				marker_data[i].mobile_url +=  "Phone: " + amenities_sorted[i].phone;
		            			}
		            		}

		            		if(amenities_sorted[i].backrest != null) {
		            			if(amenities_sorted[i].backrest.isEmpty() == false) {
		            				if(marker_data[i].mobile_url.isEmpty() == false) {
		    		            		marker_data[i].mobile_url += "\n";
		            				}
		                    		marker_data[i].mobile_url +=  "Backrest: " + amenities_sorted[i].backrest;
		            			}
		            		}

		        			// The rows are already nearest first, so distance order equals slot
		        			// order.
		        			marker_sorted_list[i] = i;
		                    num_markers++;
		            		if(num_markers >= MAX_MARKERS) {
		            			break;
		            		}	    			
			    		}
			    	}
				}
			    cur.close();
			}

		} else {
			// database not opened properly
	    	File dbFile = new File(dbPath);
	    	if(dbFile.exists() == true) {
	    		Log.e("MapApp", "Hello, File exist but db null");
	    	}
		}
	}
	
	/**
	 * Asks the HTTP service for points near the last fix and fills marker_data in the order of its
	 * "markers" array. Latitude and longitude are required strings. The other keys are optional
	 * and are formatted into the snippet as in get_db_data, and marker_sorted_list gets the
	 * identity order. Any exception from the network, JSON or number parsing ends in a "not found"
	 * toast, with the slots filled so far still counted.
	 */
	void get_server_data(String amenity) {

		String url = "http://poidata.example/amenities.php?" +
				"amenity=" + amenity +
		        "&mylat=" + myLastLocation.getLatitude() +
		        "&mylon=" + myLastLocation.getLongitude() +
		        "&mode=json" +
	            "&name="+
				"mapservice";
        
		try {
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrl(url);
			if(json == null) {
				stopProgressDialog("No " + amenityToShow + " found");
			}

			JSONArray markers = json.getJSONArray("markers");

			for(int i = 0; i<markers.length(); i++) {
				JSONObject marker = markers.getJSONObject(i);
				String latitudeStr = marker.getString("latitude");
				String longitudeStr = marker.getString("longitude");
				marker_data[i].lat = Double.parseDouble(latitudeStr);
				marker_data[i].lon = Double.parseDouble(longitudeStr);
				// Reset because slots from the previous fetch are reused and the snippet is built
				// by appending.
				marker_data[i].mobile_url = ""; // reset
				marker_data[i].name = "";

				if(marker.has("name")) {
					marker_data[i].name = marker.getString("name");
	        		marker_data[i].mobile_url +=  marker_data[i].name;
				}

				if(marker.has("operator")) {
		    		if(marker_data[i].mobile_url.isEmpty() == false) {
	            		marker_data[i].mobile_url += "\n";
		    		}
					marker_data[i].mobile_url +=  "Operator: " + marker.getString("operator");
				}

				if(marker.has("fee")) {
		    		if(marker_data[i].mobile_url.isEmpty() == false) {
	            		marker_data[i].mobile_url += "\n";
		    		}
					marker_data[i].mobile_url +=  "Fee: " + marker.getString("fee");
				}

				if(marker.has("wheelchair")) {
		    		if(marker_data[i].mobile_url.isEmpty() == false) {
	            		marker_data[i].mobile_url += "\n";
		    		}
					marker_data[i].mobile_url +=  "Wheelchair: " + marker.getString("wheelchair");
				}

				if(marker.has("network")) {
		    		if(marker_data[i].mobile_url.isEmpty() == false) {
	            		marker_data[i].mobile_url += "\n";
		    		}
					marker_data[i].mobile_url +=  "Network: " + marker.getString("network");
				}

				if(marker.has("phone")) {
		    		if(marker_data[i].mobile_url.isEmpty() == false) {
	            		marker_data[i].mobile_url += "\n";
		    		}
					marker_data[i].mobile_url +=  "Phone: " + marker.getString("phone");
				}

				if(marker.has("backrest")) {
		    		if(marker_data[i].mobile_url.isEmpty() == false) {
	            		marker_data[i].mobile_url += "\n";
		    		}
					marker_data[i].mobile_url +=  "Backrest: " + marker.getString("backrest");
				}

				if(marker.has("idnode")) {
					marker_data[i].id = marker.getString("idnode");
				}
				
				marker_sorted_list[i] = i;
				num_markers++;
				if(num_markers >=MAX_MARKERS) {
					break;
				}
			}

		} catch (Exception e) {
			stopProgressDialog("No " + amenityToShow + " found");
			e.printStackTrace();
		}
	}
	
	/**
	 * On a new thread, requests businesses matching search_str near the last fix and stores their
	 * address, distance, rating and review count. It then orders them by the server's distance
	 * into marker_sorted_list and queues one GeocoderTask per business, because markers get their
	 * positions by geocoding the stored addresses.
	 */
	public void display_yelp_markers(String search_str) {

        // order of events below is: server request, server reply, data structure population
        String url = "http://mapservice.example/data/yelp.php?" +
                                "search_str=" + search_str +
                                "&mylat=" + myLastLocation.getLatitude() +
                                "&mylon=" + myLastLocation.getLongitude() +
                                "&name=" +
                                "mapservice"+
                                "&type=search";

		Log.e("MapApp", "display_yelp_markers");
		if(myLastLocation != null) {
			bMarkersDisplayed = true;
			Thread networkThread = new Thread() {
				@Override 
				public void run() {
					try {
						JSONParser jParser = new JSONParser();
						JSONObject json = jParser.getJSONFromUrl(url);
						if(json == null) {
							stopProgressDialog("No " + amenityToShow + " found");
						}

		                JSONArray businesses  = json.getJSONArray("businesses");
		                ArrayList <Integer> distances = new ArrayList<Integer>(businesses.length()) ;
		                num_markers = 0;
		                
		                // First populate the marker_data data structure
		                for(int i = 0; i<businesses.length(); i++) {
		                	JSONObject business = businesses.getJSONObject(i);
		                	JSONObject location = business.getJSONObject("location");

		                	String mobile_url = business.getString("mobile_url");
		                	String name = business.getString("name");
		                	int dist = business.getInt("distance");
		                	// Only the first address line is used. Together with the city, postal
		                	// code and country code, it forms the text the Geocoder resolves.
		                	String street_addr = location.getJSONArray("address").getString(0);
		                	String city = location.getString("city");
		                	String postal_code = location.getString("postal_code");
		                	String country_code = location.getString("country_code");
		                	String address = street_addr + ", " + city + ", " + postal_code + ", " + country_code;
		                	marker_data[i].address = address;		                	
		                	marker_data[i].dist = dist;
		                	marker_data[i].name = name;
		                	marker_data[i].mobile_url = mobile_url;
		                	marker_data[i].rating = business.getString("rating");
		                	marker_data[i].review_count = business.getString("review_count");
		                	marker_data[i].id = business.getString("id");
		                	num_markers++;
		                	if(num_markers >=MAX_MARKERS) {
		                		break;
		                	}
		                	Log.e("MapApp", marker_data[i].address + ": addr = " + marker_data[i].address + ", rating=" + marker_data[i].rating + ", review count=" + marker_data[i].review_count);
		                }
		                
		                Log.e("MapApp", "Returned from mapservice getJSONFromUrl, num_markers= " + num_markers);
		                
		                if(num_markers == 0) {
		                	stopProgressDialog("No " + amenityToShow + " found");
		                }
		                
		                // create the sorted list
		                if(num_markers > 0) {
		                	// Builds the nearest-first order with repeated scans. Each pass picks
		                	// the smallest distance not below the previous pick, excluding the
		                	// index picked last. Example: distances [300, 100, 200] give passes
		                	// that pick 100 at index 1, 200 at index 2 and 300 at index 0, so
		                	// marker_sorted_list becomes [1, 2, 0].
		                	int prev_smallest_dist = 0;
		                	int next_smallest_dist = 99999;
		                	int next_nearest_marker = 99999;
		                	int prev_nearest_marker = 99999;
		                			                	
		                	marker_sorted_list[0] = 99999;

		                	Log.e("MapApp", "numbers " + num_markers);
		                	for(int i = 0; i < num_markers; i++) {
		                		for(int j = 0; j < num_markers; j++) {
			                		if(marker_data[j].dist >= prev_smallest_dist && 
			                				marker_data[j].dist < next_smallest_dist &&
			                				j != prev_nearest_marker) {
		                				next_smallest_dist = marker_data[j].dist;
		                				next_nearest_marker = j;
			                		}
		                		}
		                		marker_sorted_list[i] = next_nearest_marker;
	                			prev_smallest_dist = next_smallest_dist;
	                			next_smallest_dist = 99999;
	                			prev_nearest_marker = next_nearest_marker;
		                	}
		                }
		                
		                // Tells the first successful geocode to re-add the simulated location
		                // marker.
		                bClearMap = true;

		                // Now run the GeocoderTasks
		                for(int i = 0; i < num_markers; i++) {
		                	Log.e("MapApp", "Starting Geocoder task for Marker " + marker_sorted_list[i]);
		                	if(i <= num_markers) {
		                		// Queued on the serial executor in marker_sorted_list order, so
		                		// the tasks run one at a time, nearest first. GeocoderTask relies
		                		// on this to know whether the nearest failed before later results
		                		// arrive.
		                		new GeocoderTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, Integer.toString(marker_sorted_list[i]));
		                	} else {
		                		new GeocoderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(marker_sorted_list[i]));		                		
		                	}
		                }
					} 
	                catch (Exception e) {
	                	stopProgressDialog("No " + amenityToShow +" found. Error parsing data");
	                	e.printStackTrace();
	                }
				}
			};			
			
			networkThread.start();
		}
	}
	
	/**
	 * Resolves one business address to coordinates and places its marker. The argument is the
	 * marker_data index as a string, which doInBackground keeps in markerId for onPostExecute. A
	 * failure is counted and sets the nearest-failed flag when markerId is marker_sorted_list[0].
	 * A success writes the coordinates back into marker_data and adds the marker, selecting it and
	 * drawing its route if it is the nearest, or if the nearest failed and nothing is selected
	 * yet.
	 */
	private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
		int markerId;
	    @Override
		protected List<Address> doInBackground(String... markerIdStr) {
			// Creating an instance of Geocoder class
		    Geocoder geocoder = new Geocoder(getBaseContext());
            List<Address> addresses = null;

            markerId = Integer.parseInt(markerIdStr[0]);
	        String addrToGeoLocate = marker_data[markerId].address;
   		    Log.e("MapApp", "Geolocating Marker " + markerId);
		    
		    // An IOException leaves addresses null, which onPostExecute handles the same way as an
		    // empty result.
		    try {
		        // Getting at most 1 Address that matches the input text
		    	addresses = geocoder.getFromLocationName(addrToGeoLocate, 1);
		    } catch (IOException e) {
		        e.printStackTrace();
		    }		        
		    return addresses;
		}
		    
	    @Override
		protected void onPostExecute(List<Address> addresses) {
			// Results that arrive while the activity is paused are dropped, so their markers stay
			// missing until the next fetch.
			if(bAppPaused == true) {
				return;
			}
			
			if(addresses==null || addresses.size()==0) {
				Log.e("MapApp", "Geocoder returned null for Marker " + markerId);
				if(markerId == marker_sorted_list[0]) {
					Log.e("MapApp", "Nearest Marker " + markerId + " cannot be geocoded");		
					bNearestMarkerCannotBeGeocoded = true;
				}
				numNullGeocodedMarkers++;
				// Example: with 5 businesses, the fifth failure shows the retry toast; with fewer
				// failures, the successful markers stay on the map.
				if(numNullGeocodedMarkers >= num_markers) {
					Log.e("MapApp", "All " + num_markers + " markers cannot be geocoded");
					runOnUiThread(new Runnable() {
						@Override 
						public void run() {
							stopProgressDialog("Geocoding fails please retry later");
						}
					});						
				}
			} else {
		        Address address = addresses.get(0);
				final double geolocated_lat = address.getLatitude();
				final double geolocated_lon = address.getLongitude();
				Log.e("MapApp", "Marker " + markerId + " geolocated at " + geolocated_lat + "," + geolocated_lon);

				runOnUiThread(new Runnable() {
					@Override 
					public void run() {
						if(bClearMap) {
							bClearMap = false;
							if(bSimulateMyLocation) {
								googleMap.addMarker(mySimulatedMarker);
							}
						}
						
						MarkerOptions options = new MarkerOptions();
						LatLng markerPoint = new LatLng(geolocated_lat, geolocated_lon);
						marker_data[markerId].lat = geolocated_lat;
						marker_data[markerId].lon = geolocated_lon;
						options.position(markerPoint);
						
						setIcon(options);

						options.snippet(marker_data[markerId].address + 
								"\nYelp rating: " + marker_data[markerId].rating +
								"\nNumber of reviews: " + marker_data[markerId].review_count);
						options.title(marker_data[markerId].name);

						// The marker is added without selection only when it is not the nearest
						// and either the nearest was geocoded or something is already selected.
						// Example: if the nearest failed, the next success finds no selection yet,
						// takes the else branch and becomes the selected marker.
						if(markerId != marker_sorted_list[0] &&
								(!bNearestMarkerCannotBeGeocoded || markerShowingDirectionsTo != null)) {
							marker_data[markerId].marker = googleMap.addMarker(options);
						} else {
							// nearest one, or first geocoded one when the nearest failed:
							// reset directions and display it
							marker_data[markerId].marker = googleMap.addMarker(options);
							markerShowingDirectionsTo = marker_data[markerId].marker;
							LatLng nearestMarkerPoint = new LatLng(geolocated_lat, geolocated_lon);
							showDirectionsToMarker(nearestMarkerPoint);
						} 
					}
				});        
			}
		} // end onPostExecute
	} // end GeocoderTask class

	
	/**
	 * While paused, it only closes the dialog. Otherwise it refreshes myLastLocation from the
	 * location client when one exists, builds the directions URL for the current transport_mode,
	 * and starts DirectionsDownloadTask, whose result ParserTask draws.
	 */
	private void showDirectionsToMarker(LatLng markerPosition) {
		if(bAppPaused == true) {
			stopProgressDialog(null);
		} else {
			// Resetting the idle timer stops onLocationChanged from recentring away from the route
			// just requested.
			lastTouchTime = SystemClock.elapsedRealtime();
			if(mLocationClient != null) {
				myLastLocation = mLocationClient.getLastLocation(); // just get the most current
			}
			
			LatLng myMarkerPoint = new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude()); 
			
			// Getting URL to the Google Directions API
			String url = getDirectionsUrl(myMarkerPoint, markerPosition);             
	
			DirectionsDownloadTask downloadTask = new DirectionsDownloadTask();
	
			// Start downloading json data from Google Directions API
			downloadTask.execute(url);
		}
	}
	
	/**
	 * Downloads the directions JSON off the UI thread. onPreExecute reuses the progress dialog or
	 * opens one with a directions message. Unless the activity is paused, onPostExecute hands the
	 * text to ParserTask and closes the dialog.
	 */
	private class DirectionsDownloadTask extends AsyncTask<String, Void, String> {			
		// Downloading data in non-ui thread
		@Override                                                                                             
        protected String doInBackground(String... url) {                                                                                
			// On any failure the empty string is returned. ParserTask then fails to parse it and
			// returns null, which shows the selected marker's info window instead of a route.
			String data = "";
			try{
				data = downloadUrl(url[0]);
	        }catch(Exception e){
	            Log.d("Background Task",e.toString());
	        }
	        return data;
		}		

		// Executes in UI thread, after the execution of doInBackground()
		@Override                         
		protected void onPostExecute(String result) {                                                                               
			super.onPostExecute(result);
			if(bAppPaused == false) {
				ParserTask parserTask = new ParserTask();
				
				// Invokes the thread for parsing the JSON data
				parserTask.execute(result);
				// stopProgressDialog also calls displayHelpMsg, so the upgrade offer can appear
				// after a route request.
				stopProgressDialog(null);
			}
		}
		
		@Override
		protected void onPreExecute() {
			if(pd == null) {
				pd = new ProgressDialog(MainActivity.this, R.style.pdTheme);
				pd.setMessage("Getting directions... ");
			    pd.setCancelable(true);				
				pd.setIndeterminate(true);
				pd.show();
			} else {
			    pd.setMessage("Getting directions... ");				
			}
		}
	}	

	/** A class to parse the Google Directions in JSON format */
	private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String,String>>> > {			
		// Parsing the data in non-ui thread    	
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {	        	
			// Parses the response into routes of string maps with DirectionsJSONParser. Any
			// exception, including the one an empty string causes, yields null.
			JSONObject jObject;	
			List<List<HashMap<String, String>>> routes = null;			           
			
			try{
				jObject = new JSONObject(jsonData[0]);
				DirectionsJSONParser parser = new DirectionsJSONParser();
				// Starts parsing data
				routes = parser.parse(jObject);
			} catch(Exception e) {					
				e.printStackTrace();
			}
			return routes;
		}
		
		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			// Draws the parsed route. As read here, each route list starts with distance, duration
			// and duration_seconds entries, followed by lat/lng points. The bounds cover the fix,
			// the selected marker and every point; with several routes, only the last route's line
			// and texts survive the loop. The previous polyline is removed before the new one is
			// added, then the camera fits the bounds with 120 px padding and the distance and
			// duration are toasted.
			ArrayList<LatLng> points = null;
			PolylineOptions lineOptions = null;
			String distance = "";
			String duration = "";
			String durationInSecs = "";
			LatLngBounds.Builder builder = null;
			
			if(bAppPaused == true) {
				// nothing to do
			} else {
	        	if(result != null) {
					// The bounds builder is only created when markers exist and a fix is known;
					// otherwise builder stays null and the camera does not move.
					if((num_markers > 0) && (myLastLocation != null)) {
        				LatLng markerToPoint = new LatLng(markerShowingDirectionsTo.getPosition().latitude, markerShowingDirectionsTo.getPosition().longitude);
						LatLng myMarkerPoint = new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude()); 
						builder = new LatLngBounds.Builder();
						builder.include(myMarkerPoint);
						builder.include(markerToPoint);        					
					}
    				// Traversing through all the routes
					for(int i=0;i<result.size();i++){
						points = new ArrayList<LatLng>();
						lineOptions = new PolylineOptions();
						
						// Fetching i-th route
						List<HashMap<String, String>> path = result.get(i);
	
						// Fetching all the points in i-th route
						for(int j=0;j<path.size();j++){
							HashMap<String,String> point = path.get(j);
	
							// handle the 1st 3 items
							if(j==0){	// Get distance from the list
								distance = point.get("distance");
							} else if(j == 1) {				
								duration = point.get("duration");
							} else if(j == 2) {
								durationInSecs = point.get("duration_seconds");
								Log.e("MapApp", "duration in secs is " + durationInSecs);
							}
							else{
								double lat = Double.parseDouble(point.get("lat"));
								double lng = Double.parseDouble(point.get("lng"));
								LatLng position = new LatLng(lat, lng);
	
								points.add(position);
								if(builder != null) {
									// add all these points to the map region bounds
									builder.include(position);
								}
							}						
						}		
						// Adding all the points in the route to LineOptions
						lineOptions.addAll(points);
						lineOptions.width(10);
						// Hard-line routes get a different colour from all other searches.
						if(searchStr.equals("telephone")) {
							lineOptions.color(Color.rgb(54, 161, 31));
						} else {
						    lineOptions.color(Color.rgb(50, 50, 250));
						}
					}

					if(polyline != null) {
						polyline.remove();
					}
					
					if(lineOptions != null) {				
						polyline = googleMap.addPolyline(lineOptions);
						
						if(builder != null) {
			    			bounds = builder.build();
			    			int padding = 120; // offset from edges of the map in pixels
			    			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
						}
					
						myToastCancel();
						durationToMarker = duration;
						// This seconds value later sets the length of the Operator countdown in
						// waitForOperator.
						durationToMarkerInSecs = Integer.parseInt(durationInSecs); 
						distanceTimeToMarker = "Distance " + distance +
                                ", Duration " + duration;
						myToast(distanceTimeToMarker);
					} else {
						Log.e("MapApp", "polyline null, result size = " + result.size());					

					}
				} else {
					// A null result means nothing could be parsed, so the user sees the marker's
					// details instead of a route.
					if(markerShowingDirectionsTo != null) {
						// no route could be parsed, so show the selected marker's info window
						markerShowingDirectionsTo.showInfoWindow();
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerShowingDirectionsTo.getPosition()));
						bInfoWindowOn = true;					
					}
				}
			}
		}			
	}

	
	/**
	 * Builds the Directions web service request. Example: origin 10.5, 20.25 and destination 11.0,
	 * 21.0 in walking mode give the query
	 * "origin=10.5,20.25&destination=11.0,21.0&sensor=false&mode=walking" on the json endpoint.
	 */
	private String getDirectionsUrl(LatLng origin, LatLng dest) {			
		// Origin of route
		String str_origin = "origin="+origin.latitude+","+origin.longitude;

		// Destination of route
		String str_dest = "destination="+dest.latitude+","+dest.longitude;

		// Sensor enabled
		String sensor = "sensor=false";

		// Mode
		String mode = "mode=" + route_mode[transport_mode];

		// Building the parameters to the web service
		String parameters = str_origin+"&"+str_dest+"&"+sensor+"&"+mode;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;

		return url;
	}
	
	/**
	 * Reads the whole response body as one string, with a 5 s connect timeout and a 10 s read
	 * timeout. Lines are appended without their line breaks, which JSON parsing does not need.
	 * Errors inside the try are logged and produce an empty string; only a failing close in
	 * finally can throw to the caller.
	 */
	private String downloadUrl(String strUrl) throws IOException{
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		
		try{
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(10000);
			
			urlConnection.connect();
			iStream = urlConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
			StringBuffer sb  = new StringBuffer();
			
			String line = "";
			while((line = br.readLine()) != null ) {
				sb.append(line);
			}
			
			data = sb.toString();
			br.close();
		}catch(Exception e){
			Log.d("Exception while downloading url", e.toString());
		}finally{
			if(iStream != null) {
				iStream.close();
			}
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}
		
	/**
	 * Strips a plural ending for marker titles and messages. A name ending in "hes" loses two
	 * characters ("Benches" gives "Bench"), other names ending in "s" lose one ("Banks" gives
	 * "Bank"), and anything else is returned unchanged. An empty name gives null.
	 */
	private String makeSingular(String amenityToShow) {
		String amenity = null;

		// remove the (s) string at end of amenityToShow if necessary for display purposes
		if(amenityToShow.isEmpty()) {
			
		} else if(amenityToShow.charAt(amenityToShow.length()-3) == 'h' && 
				amenityToShow.charAt(amenityToShow.length()-2) == 'e' && 
				amenityToShow.charAt(amenityToShow.length()-1) == 's') {
			amenity = amenityToShow.substring(0, amenityToShow.length()-2);
		} else if(amenityToShow.charAt(amenityToShow.length()-1) == 's') {
			amenity = amenityToShow.substring(0, amenityToShow.length()-1);
		} else {
			amenity = amenityToShow;
		}

		return amenity;
	}
	
	/**
	 * Picks the share subject from api_type and searchStr; hard lines give "Exiting the matrix!".
	 */
	private String get_meetme_subject() {
		String meetme_subject;
		
		if(api_type == YELP_API) {
			meetme_subject = "Let's go eat!";
		} else {
			if(((searchStr == TOILET_AMENITY) || (searchStr == "telephone"))) {
				if(searchStr == TOILET_AMENITY)
					meetme_subject = "Public toilet located";
				else 
					meetme_subject = "Exiting the matrix!";
			} else {
				meetme_subject = "Let's meet!";
			}			
		}
		return meetme_subject;
	}
	
	/**
	 * Builds the share or tweet text for the selected marker, found by scanning marker_data, and
	 * returns null when nothing matches. bPlain true gives a single-line tweet; false gives HTML
	 * with <br> for mail. A zero duration is replaced by 600 seconds and "10 minutes" in the
	 * fields themselves, so a countdown started afterwards also lasts 10 minutes.
	 */
	private String get_meetme_text(boolean bPlain) {
		String meetme_text = null;

		if(durationToMarkerInSecs == 0) {
			durationToMarkerInSecs = 600; // 10 minutes
			durationToMarker = "10 minutes";
		}

    	if(api_type == YELP_API) {
    		for(int i = 0; i < num_markers; i++) {
		    	if(marker_data[i].marker != null) {
		    		if(marker_data[i].marker.equals(markerShowingDirectionsTo)) {
		    	    	meetme_text = "Meet me at " + marker_data[i].name + ". I can be there in " + durationToMarker;
		    	    	break;
		    	    }
		    	}
    		}
	    } else {
	    	for(int i = 0; i < num_markers; i++) {
		    	if(marker_data[i].marker != null) {
		    		if(marker_data[i].marker.equals(markerShowingDirectionsTo)) {
		    			if(searchStr == TOILET_AMENITY || searchStr == "telephone") { 
		    				if(searchStr == TOILET_AMENITY) {
		    					meetme_text = "You can reach the following public toilet " + 
		    							"in " + durationToMarker + ":";
		    				} else {
		    					if(bPlain == true) {
		    						meetme_text = "Operator, " +
		    								"I'm exiting the Matrix at location " + marker_data[i].lat + "," + marker_data[i].lon + ". " +
		    								"Will reach the hard line within " + durationToMarker + ". Ring it!";	    						
		    					} else {
		    						meetme_text = "Operator," +
		    								"<br>Exiting the Matrix at location " + marker_data[i].lat + "," + marker_data[i].lon + ". " +
		    								"Will reach the hard line within " + durationToMarker + ". Ring it!";	    						
		    					}
		    				}
		    			} else {
		    				if(marker_data[i].name.isEmpty()) {
		    					meetme_text = "Meet me at the following " +
		    							makeSingular(amenityToShow).toLowerCase() + 
		    							". I can be there in " + durationToMarker;
		    				} else {
			    				meetme_text = "Meet me at the " + marker_data[i].name + " " + 
				    							makeSingular(amenityToShow).toLowerCase() +
				    							". I can be there in " + durationToMarker;
		    				}
		    			}
		    			break;
		    		}
		    	}
	    	}
	    }
		return meetme_text;
	}
	
	/**
	 * Returns a link to the selected marker for the share texts, built from a short code chosen by
	 * searchStr and the marker's id. Hard lines return null before any link is built, so share
	 * omits the link for them. An unmatched searchStr leaves the code empty.
	 */
	private String get_meetme_url() {
		String meetme_url = null;
		String am_toshow = "";
		
		for(int i = 0; i < num_markers; i++) {
			if(marker_data[i].marker != null) {
				if(marker_data[i].marker.equals(markerShowingDirectionsTo)) {
					if(api_type == AMENIMAPS_API) {
						if(searchStr == TOILET_AMENITY) {
	    					am_toshow = "amto";
	    				}
						if(searchStr == ATM_AMENITY) {
							am_toshow = "amat";
						}
	    				if(searchStr == BANK_AMENITY) {
	    					am_toshow = "amba";
	    				}
	    				if(searchStr == "bench") {
	    					am_toshow = "ambh";
	    				}
	    				if(searchStr == "bicyclerental") {
	    					am_toshow = "amby";
	    				}
	    				if(searchStr == "convenience") {
	    					am_toshow = "amcv";
	    				}
	    				if(searchStr == "drinkingwater") {
	    					am_toshow = "amdw";
	    				}
	    				if(searchStr == "fuel") {
	    					am_toshow = "amfu";
	    				}
	    				if(searchStr == "parking") {
	    					am_toshow = "ampk";
	    				}
	    				if(searchStr == "pharmacy") {
	    					am_toshow = "amph";
	    				}
	    				if(searchStr == "playground") {
	    					am_toshow = "ampg";
	    				}
	    				if(searchStr == POSTOFFICE_AMENITY) {
	    					am_toshow = "ampo";
	    				}
	    				if(searchStr == "subwayentrance") {
	    					am_toshow = "amse";
	    				}
	    				if(searchStr == "supermarket") {
	    					am_toshow = "amsp";
	    				}
	    				if(searchStr == "telephone") {
	    					return meetme_url; // no url for hard lines
	    				}
	    			}
		    	
		    		if(api_type == YELP_API) {
		    			if(searchStr == "chinese+restaurants") {
			    			am_toshow = "yech";
			    		}
					    if(searchStr == "fast+food") {
			    			am_toshow = "yeff";
			    		}
					    if(searchStr == "french+restaurants") {
			    			am_toshow = "yefr";
			    		}
					    if(searchStr == "indian+restaurants") {
			    			am_toshow = "yein";
			    		}
					    if(searchStr == "italian+restaurants") {
			    			am_toshow = "yeit";
			    		}
					    if(searchStr == "japanese+restaurants") {
			    			am_toshow = "yejp";
			    		}
					    if(searchStr == "lebanese+restaurants") {
			    			am_toshow = "yelb";
			    		}
					    if(searchStr== "mexican+restaurants") {
			    			am_toshow = "yemx";
			    		}
					    if(searchStr =="pizza+restaurants") {
			    			am_toshow = "yepz";
			    		}
					    if(searchStr == "thai+restaurants") {
			    			am_toshow = "yeth";
			    		}
					    if(searchStr == "vegan+restaurants") {
			    			am_toshow = "yevg";
			    		}
					    if(searchStr == "vietnamese+restaurants") {
			    			am_toshow = "yevn";
			    		}
					    if(searchStr == "restaurants") {
			    			am_toshow = "yers";
			    		}
			    	}

					meetme_url = "http://mapservice.example/webapp/go.php?am="+am_toshow+"&id="+marker_data[i].id;
					break;
				}
			}
		}

		return meetme_url;
	}

	/**
	 * Sends the texts through the chosen app. "sms" starts a plain ACTION_SEND and lets Android
	 * resolve the receiver. "android.gm" looks through all ACTION_SEND handlers for the first
	 * whose package name contains that string and sends it HTML plus the subject; if no handler
	 * matches, nothing is sent. Both tests compare references, so callers must pass these
	 * literals.
	 */
	public void share(String appName, String meetme_subject, 
			String meetme_text, String meetme_url) {

		// For SMS
		if(appName == "sms") {
			Intent sendIntent = new Intent(Intent.ACTION_SEND );
			sendIntent.setType( "text/plain" );
			if(meetme_url != null) {
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, meetme_text + ": " + meetme_url);
			} else {
				// Without a link, the HTML line breaks in the Operator text are turned into
				// newlines.
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, meetme_text.replace("<br>", "\n"));					
			}
			startActivity(sendIntent);
		}
	
		// for gmail
		if(appName == "android.gm") {
			String directionsStr = "";
		    if(meetme_url != null) {
	    	    directionsStr = "<a href="+meetme_url+">Click here for directions</a><p></div>";
		    }
			// Html.fromHtml below turns this into styled text; the link part is present only when
			// meetme_url is set.
			String html = "<div>" + meetme_text + ".<br>" + directionsStr;
		    
	        
			PackageManager pm = getPackageManager();

			Intent sendIntent = new Intent( Intent.ACTION_SEND );
			sendIntent.setType( "text/plain" );
			List<ResolveInfo> resInfo = pm.queryIntentActivities( sendIntent, 0);
			for(int i = 0; i < resInfo.size(); i++) {
				ResolveInfo ri = resInfo.get( i );
				String packageName = ri.activityInfo.packageName;
				if(packageName.toLowerCase().contains(appName)) {
					Intent directIntent = new Intent();
					directIntent.setComponent(new ComponentName(packageName,ri.activityInfo.name));
					directIntent.setAction("android.intent.action.SEND");
					directIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(html));
					directIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, meetme_subject);
					directIntent.setType( "message/html" );
					startActivity( directIntent );
					break;
				}
			}
		}
	}
	
    /**
     * Returns the menu labels of the enabled premium list, or null when neither list is enabled.
     * Each array's order matches the case numbers in set_searchstr_amenitytoshow; for example,
     * "Corner Store" at position 4 maps to "convenience".
     */
    final String[] get_actions() {
    	final String amenities_actions[] = {"ATM", "Bank", "Bench", "Bicycle Rental", "Corner Store", "Drinking Water", 
		"Fuel", "Parking", "Pharmacy", "Playground", "Post Office", "Subway Entrance", "Supermarket", "Public Toilet"};

    	final String restaurant_actions[] = {"Chinese", "Fast Food", "French", "Indian",
    			"Italian", "Japanese", "Lebanese", "Mexican", "Pizza", "Thai", "Vegan", "Vietnamese",
    			"All"};

		if(bAmenitiesPremiumApp == false) {
			if(bRestaurantsPremiumApp == true) {
			    return restaurant_actions;
			} else {
				return null;
			}
		} else {
			return amenities_actions;
		}
    }
    
    /**
     * Sets searchStr and amenityToShow from a list position. When both flags are true, both
     * switches run and the amenity one, coming second, wins. An out-of-range position shows a
     * toast and leaves the values unchanged.
     */
    void set_searchstr_amenitytoshow(int itemPosition) {

    	if(bRestaurantsPremiumApp == true) {
			switch(itemPosition)
			{
			case 0:
				searchStr = "chinese+restaurants";
				amenityToShow = "Chinese Restaurants";
				break;
				
			case 1:
			    searchStr = "fast+food";
			    amenityToShow = "Fast Food";
				break;
				
			case 2:
			    searchStr = "french+restaurants";
			    amenityToShow = "French Restaurants";
				break;
				
			case 3:
			    searchStr = "indian+restaurants";
			    amenityToShow = "Indian Restaurants";
				break;
				
			case 4:
			    searchStr = "italian+restaurants";
			    amenityToShow = "Italian Restaurants";
				break;
				
			case 5:
			    searchStr = "japanese+restaurants";
			    amenityToShow = "Japanese Restaurants";
				break;
				
			case 6:
			    searchStr = "lebanese+restaurants";
			    amenityToShow = "Lebanese Restaurants";
				break;
				
			case 7:
			    searchStr = "mexican+restaurants";
			    amenityToShow = "Mexican Restaurants";
				break;
				
			case 8:
			    searchStr = "pizza+restaurants";
			    amenityToShow = "Pizzeria";
				break;
				
			case 9:
			    searchStr = "thai+restaurants";
			    amenityToShow = "Thai Restaurants";
				break;
				
			case 10:
			    searchStr = "vegan+restaurants";
			    amenityToShow = "Vegan Restaurants";
				break;
				
			case 11:
			    searchStr = "vietnamese+restaurants";
			    amenityToShow = "Vietnamese Restaurants";
				break;
				
			case 12:
			    searchStr = "restaurants";
			    amenityToShow = "Restaurants";
				break;
				      
			default:
				myToast("Invalid itemPosition " + itemPosition);
				break;
			}
		}

    	if(bAmenitiesPremiumApp == true) {
			switch(itemPosition)
			{
			case 0:
				searchStr = ATM_AMENITY;
				amenityToShow = "ATMs";
				break;
				
			case 1:
			    searchStr = BANK_AMENITY;
			    amenityToShow = "Banks";
				break;
				
			case 2:
			    searchStr = "bench";
			    amenityToShow = "Benches";
				break;
				
			case 3:
			    searchStr = "bicyclerental";
			    amenityToShow = "Bicycle Rentals";
				break;
				
			case 4:
			    searchStr = "convenience";
			    amenityToShow = "Corner Stores";
				break;
				
			case 5:
			    searchStr = "drinkingwater";
			    amenityToShow = "Drinking Water Fountains";
				break;
				
			case 6:
			    searchStr = "fuel";
			    amenityToShow = "Fuel Stations";
				break;
				
			case 7:
			    searchStr = "parking";
			    amenityToShow = "Parking";
				break;
				
			case 8:
			    searchStr = "pharmacy";
			    amenityToShow = "Pharmacy";
				break;
				
			case 9:
			    searchStr = "playground";
			    amenityToShow = "Playgrounds";
				break;
				
			case 10:
			    searchStr = POSTOFFICE_AMENITY;
			    amenityToShow = "Post Office";
				break;
				
			case 11:
			    searchStr = "subwayentrance";
			    amenityToShow = "Subway Entrance";
				break;
				
			case 12:
			    searchStr = "supermarket";
			    amenityToShow = "Supermarkets";
				break;
				      
			case 13:
			    searchStr = TOILET_AMENITY;
			    amenityToShow = "Public Toilets";
				break;
				
			default:
				myToast("Invalid itemPosition " + itemPosition);
				break;
			}
    	}    	
    }
    
	void myToast(String msg) {
		
		// One custom toast view is built lazily and reused; after myToastCancel drops it, the next
		// call inflates a new one.
		if(customToast == null) {
		    LayoutInflater inflater = getLayoutInflater();
		    customToastLayout = inflater.inflate(R.layout.toast_layout,
		                                   (ViewGroup)findViewById(R.id.toast_layout_root));       
	        customToast = new Toast(getApplicationContext());
	        customToast.setGravity(Gravity.BOTTOM|Gravity.CENTER,0,200);
	        customToast.setDuration(Toast.LENGTH_LONG);
	        customToast.setView(customToastLayout);
		}
		
        TextView text = (TextView) customToastLayout.findViewById(R.id.toast_text);
        text.setText(msg);
        customToast.show();
	}

	/**
	 * Cancels and forgets the toast, so callers use it before myToast to replace any message still
	 * showing.
	 */
	void myToastCancel() {
		if(customToast != null) {
			customToast.cancel();
			customToast = null;
		}
	}

	
	/**
	 * Offers the upgrade when numOnCreates is a positive multiple of upgradeMsgCnt, at most once
	 * per activity instance. Example: with the default 10, launches 10 and 20 qualify and launch
	 * 15 does not. stopProgressDialog calls it whenever it closes a dialog.
	 */
	void displayHelpMsg() {
		// numOnCreates is a persistent dynamic var
		if(numOnCreates > 0 && ((numOnCreates % upgradeMsgCnt) == 0)) {
			// shown once per start
			if(bHelpMsgDisplayed == false) {
				bHelpMsgDisplayed = true;
				handlerTimer.post(taskUpdateStuffOnDialog);
			}
		}
	}

   /**
    * Chooses the marker icon from searchStr using equals; an unknown value leaves the map's
    * default marker icon.
    */
   void setIcon(MarkerOptions options) {
        if(searchStr.equals(ATM_AMENITY)) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.atm_marker));
        } else if(searchStr.equals(BANK_AMENITY)) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.bank_marker));
        }  else if(searchStr.equals("bench")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.bench_marker));
        }  else if(searchStr.equals("bicyclerental")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.bicycle_rental_marker));
        }  else if(searchStr.equals("convenience")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.convenience_marker));
        }  else if(searchStr.equals("drinkingwater")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.drinking_water_marker));
        }  else if(searchStr.equals("fuel")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_marker));
        }  else if(searchStr.equals("parking")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.parking_marker));
        }  else if(searchStr.equals("pharmacy")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pharmacy_marker));
        }  else if(searchStr.equals("playground")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.playground_marker));
        }  else if(searchStr.equals(POSTOFFICE_AMENITY)) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.post_office_marker));
        }  else if(searchStr.equals("subwayentrance")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tube_marker));
        }  else if(searchStr.equals("supermarket")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.supermarket_marker));
        }  else if(searchStr.equals(TOILET_AMENITY)) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.toilets_marker));
        }  else if(searchStr.equals("telephone")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.telephone_marker));
        }  else if(searchStr.equals("chinese+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_chinese_marker));
        }  else if(searchStr.equals("fast+food")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_fastfood_marker));
        }  else if(searchStr.equals("french+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_french_marker));
        }  else if(searchStr.equals("indian+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_indian_marker));
        }  else if(searchStr.equals("italian+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_italian_marker));
        }  else if(searchStr.equals("japanese+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.japanese_marker));
        }  else if(searchStr.equals("lebanese+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_lebanese_marker));
        }  else if(searchStr.equals("mexican+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_mexican_marker));
        }  else if(searchStr.equals("pizza+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pizzeria_marker));
        }  else if(searchStr.equals("thai+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_thai_marker));
        }  else if(searchStr.equals("vegan+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_vegan_marker));
        }  else if(searchStr.equals("vietnamese+restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_vietnamese_marker));
        }  else if(searchStr.equals("restaurants")) {
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_marker));
        }
    }
    
	/**
	 * Closes the shared progress dialog if one is open, which also gives displayHelpMsg its
	 * chance. The optional toast is posted to the UI thread because the fetch threads call this
	 * method too.
	 */
	void stopProgressDialog(String strToToast) {
		if(pd != null) {
			pd.dismiss();
			pd = null;
			displayHelpMsg();
		}

		if(strToToast != null) {
			runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					myToastCancel();
					myToast(strToToast);
				}
			});
		}
	}
    
	private boolean isConnected() {
    	// Any stored token counts as connected; it is not checked with the server.
    	return settings.getString("oauth_token", null) != null;
    }
    
    /**
     * Starts OAuth with a client that has only the consumer credentials and keeps it in the static
     * twitter for the token exchange. The request token is stored statically, and the login page
     * opens in WebViewActivity. The verifier returns either through onActivityResult or through
     * the callback URI that handle_oauth reads. A TwitterException is only printed, so nothing
     * opens.
     */
    private void askOAuth() {
    	ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
    	configurationBuilder.setOAuthConsumerKey(Const.CONSUMER_KEY);
    	configurationBuilder.setOAuthConsumerSecret(Const.CONSUMER_SECRET);
        	
    	Configuration configuration = configurationBuilder.build();
    	twitter = new TwitterFactory(configuration).getInstance();

    	try {
    		requestToken = twitter.getOAuthRequestToken("oauth://t4jnearest?force_login=true");
    		final Intent intent = new Intent(this, WebViewActivity.class);
    		intent.putExtra(WebViewActivity.EXTRA_URL, requestToken.getAuthenticationURL());
    		startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
    	} catch (TwitterException e) {
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any OK result with extras is treated as a finished login; the super call still runs for
    	// every result.
    	if (resultCode == Activity.RESULT_OK) {
    		String verifier = data.getExtras().getString("oauth_verifier");
    		saveTwitterAccessTokenAndTweet(verifier);
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    	
    @SuppressWarnings("unused")
	private void disconnectTwitter() {
    	SharedPreferences.Editor editor = settings.edit();
    	editor.remove("oauth_token");
    	editor.remove("oauth_token_secret");
    	Log.e("MapApp","disconnectTwitter ");
    	editor.commit();
    }
    
    /**
     * Exchanges the verifier for an access token using the stored request token, saves the token,
     * tweets the Operator text, then starts streaming and the countdown. Clients are created only
     * if still null, so the twitter from askOAuth stays in use, and the stream gets the new token
     * when it is first created. Any exception aborts the remaining steps with a toast.
     */
    void saveTwitterAccessTokenAndTweet(String verifier) {

    	try {
    		AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("oauth_token", accessToken.getToken());
    		editor.putString("oauth_token_secret", accessToken.getTokenSecret());

    		editor.commit();
    		try {
    			twitter.updateStatus(get_meetme_text(true));
			} catch (TwitterException e) {
				e.printStackTrace();
				// Rethrown so the outer catch shows the message and skips the stream and
				// countdown.
				throw e;
			}
    		String oauthAccessToken = settings.getString("oauth_token", "");
			String oAuthAccessTokenSecret = settings.getString("oauth_token_secret", "");
			
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			Configuration conf = confbuilder
			 .setOAuthConsumerKey(Const.CONSUMER_KEY)
			 .setOAuthConsumerSecret(Const.CONSUMER_SECRET)
			 .setOAuthAccessToken(oauthAccessToken)
			 .setOAuthAccessTokenSecret(oAuthAccessTokenSecret)
			 .build();
			
			if(twitterStream == null) {
				twitterStream = new TwitterStreamFactory(conf).getInstance();
			}	
			if(twitter == null) {
				twitter = new TwitterFactory(conf).getInstance();
			}

			startStreamingTimeline();
    		waitForOperator();
    	} catch (Exception e) {
    		Log.e("MapApp", e.getMessage());
    		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    	}
    }
    
    private void stopStreamingTimeline() {
		Log.e("MapApp","stopStreamingTimeline ");
		twitterStream.shutdown();
    }

    /**
     * Registers a single status listener on the static stream and opens the user stream; replies
     * are acted on only while bWaitForOperator is true.
     */
    public void startStreamingTimeline() {
		StatusListener listener = new StatusListener() {
        	
		     @Override
		     public void onDeletionNotice(StatusDeletionNotice arg0) {
		    	 System.out.println("deletionnotice");
		     }

		     @Override
		     public void onScrubGeo(long arg0, long arg1) {
		     }

		     @Override
		     public void onStallWarning(StallWarning warning) {
		     }

		     @Override
		     public void onStatus(final twitter4j.Status status) {
				// This callback runs on the stream's own thread. It sets whoCalled and callerName,
				// which the countdown's onTick reads on the UI thread about once a second, and hands
				// any other reply to the UI thread as a toast.
				final String strstatus = "@" + status.getUser().getScreenName() + " : " + status.getText() + "\n";
				
				System.out.println(strstatus);
				   
				if(bWaitForOperator == true) {
					// Case-insensitive substring tests. "ring" is checked first, so a reply
					// containing both words counts as the Operator, and a word such as "bring"
					// also matches.
					if(status.getText().toLowerCase().contains("ring")) {
						whoCalled = OPERATOR_CALLED;
						callerName = "@" + status.getUser().getScreenName();
					} else if(status.getText().toLowerCase().contains("cut")) {
						whoCalled = AGENT_CALLED;
						callerName = "@" + status.getUser().getScreenName();
					 } else {
						 // Any other reply only appears as a toast, and the wait goes on.
						 runOnUiThread(new Runnable() {
							 @Override
							 public void run() {
								 myToast(strstatus);
							 }
						 });
					}
				}
		        
				Log.e("MapApp", "tweet received: " + strstatus + " twitter = " + twitter);
		     }
 

		     @Override
		     public void onTrackLimitationNotice(int arg0) {
		     }

		     @Override
		     public void onException(Exception excptn) {
		     }
		};

		// Replaces the listener of an earlier tweet, as the stream is static.
		twitterStream.clearListeners();
		twitterStream.addListener(listener);
        // user opens the stream on the library's own thread, from which onStatus is called.
        twitterStream.user();
        Log.e("MapApp", "startStreamingTimeline");
    }
    
	/**
	 * Shows the waiting dialog and starts the countdown that decides the round. Cancelling the
	 * dialog sets STOP_WAITING_FOR_CALL, which the next tick handles. The countdown lasts
	 * durationToMarkerInSecs seconds and ticks every second. While nobody has called, it updates
	 * the remaining time; otherwise it closes the dialog, cancels itself and shows the matching
	 * outcome.
	 */
	public void waitForOperator() {
    	if(pd == null) {
	    	pd = new ProgressDialog(MainActivity.this, R.style.pdTheme);
			pd.setMessage("Waiting for Operator ");
			pd.setIndeterminate(true);				
			pd.show();
    	} else {
			pd.setMessage("Waiting for Operator");
    	}

		// Set in both branches so that a back press fires the cancel listener below and ends the
		// wait.
		pd.setCancelable(true); // setting flag to true
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(bWaitForOperator == true) {
					whoCalled = STOP_WAITING_FOR_CALL;
					myToast("You've stopped waiting for Operator");
				}
			}
		});

		// keep the display orientation fixed while waiting
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		// Loading indicator is dismissed upon any Operator call
		operatorAlertDialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK);
		// Default button; the Operator outcome replaces it with "Cancel" before showing the
		// dialog.
		operatorAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
		operatorAlertDialog.setIcon(R.drawable.ic_launcher);
		
		// Cleared before bWaitForOperator is raised, so a result left from an earlier wait cannot
		// end this one.
		whoCalled = NOBODY_CALLED;
		bWaitForOperator = true;
		
		// ticks every second until the time needed to reach the hard line has elapsed
		waitForOperatorTimer = new CountDownTimer(durationToMarkerInSecs*1000, 1000) {
			
			public void onTick(long millisUntilFinished) {
				if(bWaitForOperator == true) {
					if(whoCalled == NOBODY_CALLED) {
						// Example: 599000 ms left gives 599 / 60 = 9 minutes and 599 - 540 = 59
						// seconds, shown as "9:59".
						long remainingMins = millisUntilFinished / 1000 / 60;
						long remainingSecs = millisUntilFinished / 1000 - (remainingMins*60);
						pd.setMessage("Waiting for Operator to ring the hard line.\n" +
								"\nTime to reach hard line: " + remainingMins + ":" +
								String.format("%02d", remainingSecs));
					} else if(whoCalled == OPERATOR_CALLED) {
						stopProgressDialog(null);
						// Cancelling stops further ticks and prevents onFinish; clearing
						// bWaitForOperator lets the next onPause save the raised counter.
						waitForOperatorTimer.cancel();
						bWaitForOperator = false;
						numMatrixExits ++;
						
						operatorAlertDialog.setTitle("Hard line ringing");
						operatorAlertDialog.setMessage("Operator " + callerName + " rang the hard line. " +
								"Congratulations, you exit the Matrix!");
						
						operatorAlertDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    }
						});

						operatorAlertDialog.setNegativeButton("Share", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	// Shared as text without a link; a count of 1 selects the
						    	// first-time wording.
						    	share("sms", "Just exited the matrix", 
						    			numMatrixExits==1 ? "I've exited the matrix for the first time! #matrixexit" :
						    			"I've exited the matrix " + numMatrixExits + " times! #matrixexit", null);
						    }
						});

						operatorAlertDialog.show();
						// Restores sensor-driven rotation once the wait is over.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						notify_user("Hard line ringing", "Operator rang the hard line");
					} else if(whoCalled == AGENT_CALLED) {
						stopProgressDialog(null);
						waitForOperatorTimer.cancel();
						bWaitForOperator = false;
						
						operatorAlertDialog.setTitle("Hard line cut");
						operatorAlertDialog.setMessage("Agent " + callerName + " cut the hard line. " +
								"Sorry you cannot exit the Matrix.");

						operatorAlertDialog.show();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						notify_user("Hard line cut", "Agent cut the hard line");
						numAgentCuts ++;
					} else if(whoCalled == STOP_WAITING_FOR_CALL) {
						stopProgressDialog(null);
						waitForOperatorTimer.cancel();
						bWaitForOperator = false;
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}
			}

			// Only reached when no tick cancelled the timer, so it reports that the Operator did
			// not ring; it leaves the counters unchanged.
			@Override
			public void onFinish() {
				// time has elapsed so declare no call from operator
				stopProgressDialog(null);
				operatorAlertDialog.setTitle("No response");
				operatorAlertDialog.setMessage("Sorry the Operator did not ring the hard line");
				operatorAlertDialog.show();	
				bWaitForOperator = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				notify_user("No response", "Operator did not call the hard line");
			}

		}.start();
	}	

	/**
	 * Posts a status bar notification that reopens this app when tapped. The fixed id 0 makes each
	 * outcome replace the previous notification, and FLAG_UPDATE_CURRENT with request code 0
	 * refreshes the existing pending intent instead of creating another.
	 */
	public void notify_user(String title, String text) {
    	
        NotificationCompat.Builder mBuilder =
        	new NotificationCompat.Builder(this)
        		.setSmallIcon(R.drawable.ic_launcher)
        		.setContentTitle(title)
        		.setContentText(text);
        
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MainActivity.class);
    	// MAIN with LAUNCHER makes this intent match the home screen's launch of this activity.
    	resultIntent.setAction(Intent.ACTION_MAIN);
    	resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent =
        	    PendingIntent.getActivity(
        	    getBaseContext(),
        	    0,
        	    resultIntent,
        	    PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // mId allows you to update the notification later on.
        int mId = 0;
        mNotificationManager.notify(mId, mBuilder.build());
	}
}
