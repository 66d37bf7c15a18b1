/*
 * Hosts the mode-selection screen: five tabs over a pager whose pages come from
 * CustomPagerAdapter, with tab taps and page swipes kept in step by two listeners. onCreate seeds
 * the local database with a default profile and default rule values, then builds the games sign-in
 * client; onStart connects it only when the stored auto sign-in flag is set. The connection
 * callbacks, onActivityResult and the menu share the flags mSignInClicked,
 * mResolvingConnectionFailure and mAutoStartSignInflow to decide whether a failed connection
 * starts a resolution flow or is just reported. The menu also opens a stats dialog, a settings
 * dialog that writes rule values back to the database, store links and the help screen.
 */
package com.mimetec.lite;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mimetec.lite.database.DatabaseDAO;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.InputStream;
import java.net.URL;

/**
 * Activity where the player chooses the game mode (solo, multi, online, wifi, bluetooth)
 * and manages settings, sign in and stats.
 */
public class ChoiceGameActivity extends FragmentActivity 
implements ActionBar.TabListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Database keys for the four game-rule settings; each is stored as an int, and onCreate treats
	 * -1 from getValue as a missing key.
	 */
	public static final String PARAM_KING = "king";
	public static final String PARAM_BACKWARDS = "backwards";
	public static final String PARAM_CAPTURE = "capture";
	public static final String PARAM_HIGHLIGHT = "highlight";
	/**
	 * Values for the capture key; they equal the index of the matching radio button in the
	 * settings dialog, because showSettings checks child i when i equals the stored value and
	 * stores i on confirm.
	 */
	public static final int PARAM_CAPTURE_NOT_MANDATORY = 0;
	public static final int PARAM_CAPTURE_MANDATORY_MAX = 1;
	public static final int PARAM_CAPTURE_MANDATORY_ANY = 2;
	/**
	 * Values for the king key, matched to radio button indexes the same way as the capture values.
	 */
	public static final int PARAM_KING_LONG_MOVE = 0;  
	public static final int PARAM_KING_LONG_MOVE_STOP = 1;
	public static final int PARAM_KING_NOT_LONG_MOVE = 2;
	
	private ActionBar actionBar;
	private CustomPagerAdapter customPagerAdapter;
	private ViewPager pager;
	/**
	 * Null if building the client threw in onCreate, a case onStart and onConnectionSuspended
	 * check for.
	 */
	public  GoogleApiClient mGoogleApiClient;
	/**
	 * Loaded from the database in onCreate and toggled from the menu; when true, onStart connects
	 * and onConnectionFailed starts a resolution flow without a button press.
	 */
	private boolean mAutoStartSignInflow;
	/**
	 * Set while a sign-in resolution is under way, so a failure during it is reported instead of
	 * starting another resolution.
	 */
	private boolean mResolvingConnectionFailure = false;
	/* Request code used to invoke sign in user interactions. */	 
	private static final int RC_SIGN_IN = 9001;
	/**
	 * True only between a sign-in menu press and the next connection failure or sign-in result.
	 */
	private boolean mSignInClicked = false;
	/**
	 * Saved in onCreateOptionsMenu; the connection callbacks and the picture task update items
	 * through it.
	 */
	public Menu menu;
	/**
	 * Profile key used by showStats; starts as the default profile created in onCreate, becomes
	 * the signed-in display name in onConnected, and returns to default on sign-out.
	 */
	public String playerName = "default";
	/**
	 * Circular profile picture built by LoadPicture; shown in the stats dialog when non-null.
	 */
	private BitmapDrawable playerPicture;

	/**
	 * Request codes for the achievements and leaderboard screens; onActivityResult acts only on
	 * RC_SIGN_IN, so results under these codes get no handling.
	 */
	private static final int REQUEST_ACHIEVEMENTS = 101;
	private static final int REQUEST_LEADERBOARD = 102;

	static final int RC_SELECT_PLAYERS = 10000;
	static final int RC_LOOK_AT_MATCHES = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_game);
		setTitle(getResources().getString(R.string.app_name));
		//custom action bar font
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		// The action bar title view is looked up through its id name in the android package so the
		// custom font can be set on it.
		int actionBarTitle = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTextView = (TextView) findViewById(actionBarTitle);
		if (abTextView != null)
			abTextView.setTypeface (font);
		
		final AdView mAdView = (AdView) findViewById(R.id.googleAdView);
		AdRequest adRequest = new AdRequest.Builder()
		.build();
		mAdView.loadAd(adRequest);
		
		//init google api play
		try 
		{
			// Requests both the Plus login and Games scopes; if building throws, the trace is
			// printed and the client stays null.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
			.addApi(Games.API).addScope(Games.SCOPE_GAMES)
			.build();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		//init DB and if not present fill with default value based on Constant values
		DatabaseDAO db = new DatabaseDAO(this);
		//try open DB
		db.open();
		//check if default player exist
		if(db.getProfile("default") == null)
			db.addProfile("default");
		//get auto sign in parameter
		mAutoStartSignInflow = db.isAutoSignIn();
		//check if all necessary settings value are present. 
		//if not add to DB them with default value
		if(db.getValue(PARAM_BACKWARDS)==-1)
			db.addValue(PARAM_BACKWARDS, 1); //0=false
		// Each missing key is written once; keys already present, including user-changed ones, are
		// left alone, so these defaults apply only when a key is absent.
		if(db.getValue(PARAM_CAPTURE)==-1)
			db.addValue(PARAM_CAPTURE, PARAM_CAPTURE_NOT_MANDATORY);
		if(db.getValue(PARAM_KING)==-1)
			db.addValue(PARAM_KING, PARAM_KING_LONG_MOVE);
		if(db.getValue(PARAM_HIGHLIGHT)==-1)
			db.addValue(PARAM_HIGHLIGHT,1); //1 = true
		//close DB
		db.close();
		
		//init the pager and the tabs
		pager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		customPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(customPagerAdapter);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_solo);
		tab.setTabListener(this);
		// Only the first tab, solo, is added as selected; the tab order here must match page
		// positions in CustomPagerAdapter, since onTabSelected passes tab.getPosition() straight
		// to the pager.
		actionBar.addTab(tab, true);
		tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_multi);
		tab.setTabListener(this);
		actionBar.addTab(tab);
		tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_online);
		tab.setTabListener(this);
		actionBar.addTab(tab);
		tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_wifi);
		tab.setTabListener(this);
		actionBar.addTab(tab);
		tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_bluetooth);
		tab.setTabListener(this);
		actionBar.addTab(tab);
		//keep the selected tab in sync with the swiped page
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selecting the tab in turn calls onTabSelected, which sets the pager to the
				// position it already shows.
				actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		return;
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// when the given tab is selected, switch to the corresponding page in the ViewPager.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		//connect the client if auto sign in is enabled
		if (mGoogleApiClient != null && mAutoStartSignInflow) 
		{
			// The result arrives later in onConnected or onConnectionFailed.
			mGoogleApiClient.connect();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The icon reflects the auto sign-in flag as read in onCreate or as last toggled.
		this.menu = menu;
		//inflate the menu
		getMenuInflater().inflate(R.menu.choice, menu);
		//set the auto sign in icon
		if(mAutoStartSignInflow)
			this.menu.findItem(R.id.action_auto_sign_in).setIcon(R.drawable.ic_on);
		else
			this.menu.findItem(R.id.action_auto_sign_in).setIcon(R.drawable.ic_off);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		// Home in the action bar closes this screen rather than navigating up.
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_pixel_arctic_survivor:
			// Each store link first tries the store app URI and falls back to the web page when no
			// activity can handle it.
			Uri uri4 = Uri.parse("market://details?id=com.footgame.worldcup2018");
			Intent myAppLinkToMarket4 = new Intent(Intent.ACTION_VIEW,uri4);		  	  
			try {
				startActivity(myAppLinkToMarket4);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.footgame.worldcup2018")));
			}
			return true;
		case R.id.action_computer_control:
			Uri uri3 = Uri.parse("market://details?id=com.oggy.go.game");
			Intent myAppLinkToMarket3 = new Intent(Intent.ACTION_VIEW,uri3);		  	  
			try {
				startActivity(myAppLinkToMarket3);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.oggy.go.game")));
			}
			return true;
		case R.id.action_turris:
			Uri uri2 = Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Studio");
			Intent myAppLinkToMarket2 = new Intent(Intent.ACTION_VIEW,uri2);		  	  
			try {
				startActivity(myAppLinkToMarket2);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Studio")));
			}
			return true;
		case R.id.action_rate:
			// Built from this app's own package name, so the link follows the package id.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(myAppLinkToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
			}
			return true;
		case R.id.action_settings:
			showSettings();
			return true;
		case R.id.action_help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case R.id.action_connect:
			//check connection, if not connected start connection procedure 
			//else sign out
			if (!mGoogleApiClient.isConnected()) {
				// make a connection
				mSignInClicked = true;
				// Setting mSignInClicked first lets onConnectionFailed start the resolution flow
				// even when auto sign-in is off.
				mGoogleApiClient.connect();
			} else {
				// sign out.
				mSignInClicked = false;
				//disconnect to avoid auto reconnect (Games.signOut normally
				//call reconnect)
				Games.signOut(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				//set the icon
				menu.findItem(R.id.action_profile).setIcon(R.drawable.ic_connect);
				//set the text
				MenuItem connectItem = menu.findItem(R.id.action_connect);
				connectItem.setTitle(getResources().getString(R.string.text_sign_in));
				//set player name for local stat to default
				playerName = "default";
				Util.showToast(this, getResources().getString(R.string.text_signed_out));
			}
			return true;
		case R.id.action_stats:
			// A connection is required here even though showStats reads only the local database,
			// keyed by playerName.
			if(mGoogleApiClient.isConnected())
				showStats();
			else
				Util.showToast(this, getResources().getString(R.string.text_not_connected));
			return true;
		case R.id.action_achievements: 
			//show the achievements UI
			if (mGoogleApiClient.isConnected()) 
				startActivityForResult(Games.Achievements.
						getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
			else 
				Util.showToast(this, getResources().getString(R.string.text_not_connected));
			return true;
		case R.id.action_leaderboard:
			if (mGoogleApiClient.isConnected()) 
			{
				// show list of leaderboards
				startActivityForResult(Games.Leaderboards 
						.getAllLeaderboardsIntent(mGoogleApiClient),
						REQUEST_LEADERBOARD);
			} 
			else 
			{ 
				Util.showToast(this, getResources().getString(R.string.text_not_connected));
			}
			return true; 
		case R.id.action_auto_sign_in:
			//update from the DB the auto sign in setting
			DatabaseDAO db = new DatabaseDAO(this);
			// The flag is flipped in memory and stored as 1 or 0; it only takes effect at the next
			// onStart and neither connects nor disconnects now.
			db.open();
			//based on the present state change the icon
			if(mAutoStartSignInflow){
				menu.findItem(R.id.action_auto_sign_in).setIcon(R.drawable.ic_off);
				//update the DB
				db.updateAutoSignIn(0);
				mAutoStartSignInflow = false;
			}else{
				menu.findItem(R.id.action_auto_sign_in).setIcon(R.drawable.ic_on);
				//update the DB
				db.updateAutoSignIn(1);
				mAutoStartSignInflow = true;
			}
			db.close();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void finish() 
	{
		super.finish();
		return;
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
		// Could not connect to Google Play Services.  The user needs to select an account,
		// grant permissions or resolve an error in order to sign in. Refer to the javadoc
		// for ConnectionResult to see possible error codes.

		if (mResolvingConnectionFailure) {
			// already resolving
			Util.showToast(this, getResources().getString(R.string.text_sign_in_failed));
			// Reached when a failure arrives during a resolution, such as the reconnect after the
			// sign-in screen returns; clearing the flag lets the next failure resolve again.
			mResolvingConnectionFailure = false;
		} else if(mSignInClicked || mAutoStartSignInflow){
			// if the sign-in button was clicked or if auto sign-in is enabled,
			// launch the sign-in flow 
			mSignInClicked = false;
			// Marked before calling the helper, which is given RC_SIGN_IN, the code
			// onActivityResult uses to reconnect.
			mResolvingConnectionFailure = true;
			// check the error with Google API
			// check resolve issue with the ID specified
			if (!BaseGameUtils.resolveConnectionFailure(this,
					mGoogleApiClient, result,
					RC_SIGN_IN, "Sign in failed !")) {
				// A false return means no resolution was started, so the flag is cleared and the
				// failure shown.
				mResolvingConnectionFailure = false;
				Util.showToast(this, getResources().getString(R.string.text_sign_in_failed));
			}
		} 
		// With neither a button press nor auto sign-in, a failure only falls through to here
		// without any message.
		return;
	}
	@Override
	public void onConnected(Bundle connectionHint) 
	{
		// The toast and flag reset happen even when no person is returned; the profile, name, menu
		// title and picture update only when one is.
		Util.showToast(this, getResources().getString(R.string.text_sign_in_success));
		// change key to false
		mResolvingConnectionFailure = false;
		if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			String personName = currentPerson.getDisplayName();
			// create the profile in the database
			DatabaseDAO db = new DatabaseDAO(this);
			// Runs on every connection, including for a display name already stored.
			db.open();
			//add profile
			db.addProfile(personName);
			//set the player name for stats
			this.playerName=personName;
			db.close();
			//change the menu text
			MenuItem connectItem = menu.findItem(R.id.action_connect);
			connectItem.setTitle(getResources().getString(R.string.text_sign_out));
			//launch backgroundTask to load the picture an set it to icon
			Person.Image personPhoto = currentPerson.getImage();
			// The picture is fetched off the main thread; LoadPicture.onPostExecute sets the
			// profile icon when it finishes.
			new LoadPicture().execute(personPhoto.getUrl());
		} 	
		return;
	}
	@Override
	public void onConnectionSuspended(int cause) 
	{
		//change the text
		MenuItem connectItem = menu.findItem(R.id.action_connect);
		// The title shows sign-in until this reconnect reaches onConnected again.
		connectItem.setTitle(getResources().getString(R.string.text_sign_in));
		if (mGoogleApiClient != null)
			mGoogleApiClient.connect();
		return;
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) 
	{
		super.onActivityResult(requestCode, responseCode, intent);
		if(requestCode == RC_SIGN_IN)
		{
			mSignInClicked = false;
			// Marked as resolving so that if this reconnect fails, onConnectionFailed reports it
			// instead of opening the sign-in screen again; the response code is not checked, so a
			// cancelled sign-in also reconnects.
			mResolvingConnectionFailure = true;
			// Attempt to reconnect
			// this should call off {@link #onConnected(Bundle hint)}
			mGoogleApiClient.connect();
		}
		return;
	}

	/**
	 * Downloads the image at the given URL in the background and crops it to a circle for the
	 * profile menu icon.
	 */
	private class LoadPicture extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String...urls) {
			URL url;
			Bitmap bm;
			Bitmap output = null;
			try {
				// Only the first URL passed to execute is used.
				url = new URL(urls[0]);
				//create profile image with circle picture
				InputStream in = url.openStream();
				try {
					bm = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				final Paint paint = new Paint();
				final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
				paint.setAntiAlias(true);  
				// An opaque grey circle is drawn on a transparent canvas, then SRC_IN paints the
				// picture only where that circle has pixels, giving a round image; for a 96 by 96
				// picture the circle is centred at 48,48 with radius 48 and the corners stay
				// transparent.
				canvas.drawARGB(0, 0, 0, 0); 
				paint.setColor(0xff424242);   
				canvas.drawCircle(bm.getWidth()/2, bm.getHeight()/2,
						bm.getWidth()/2, paint);  
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
				canvas.drawBitmap(bm, rect, rect, paint);
			} catch (Exception e) {
				// Any failure, such as a bad URL, a failed download or an image that decodes to
				// null, yields null, which onPostExecute shows as the plain connect icon.
				output = null;
			}
			return output;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread once the download finishes.
			MenuItem connectItem = menu.findItem(R.id.action_profile);
			if(result != null)
			{			
				playerPicture = 
						new BitmapDrawable(getResources(),result);
				//if loaded change the icon with the player picture
				connectItem.setIcon(playerPicture);
			}
			else
				connectItem.setIcon(R.drawable.ic_connect);
			return;
		}
	}

	/**
	 * Display the stats of the player who is currently logged in
	 */
	private void showStats()
	{
		// Reads the profile named by playerName; the dialog shows its name, its rank, and its
		// played, won and lost counts.
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();
		//get the player profile
		Profile p = db.getProfile(playerName);
		db.close();
		//create the dialog
		final Dialog dialog = new Dialog(this);
		//create the dialog
		LayoutInflater inflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_stats, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		// Not cancelable, so only the OK image closes it.
		dialog.setCancelable(false);
		dialog.show();

		ImageView okStatsDialogButton = (ImageView)dialog.findViewById(R.id.okStatsDialogButton);
		okStatsDialogButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) { dialog.dismiss(); return; } });
		//create the textView and set the text
		TextView playerNameTextView = (TextView) dialog.findViewById(R.id.statsDialogTextView);
		// text message
		playerNameTextView.setText(p.getName());
		//set the player picture if necessary
		if(playerPicture != null)
		{
			ImageView profileImageView = (ImageView) dialog.findViewById(R.id.profileImageView);
			profileImageView.setImageDrawable(playerPicture);
		}
		TextView rankTextView = (TextView) dialog.findViewById(R.id.playerRank);
		// Numbers are turned to text by appending an empty string, since setText with a bare int
		// is read as a resource id.
		rankTextView.setText(p.getRank()+"");
		TextView gamePlayedTextView = (TextView) dialog.findViewById(R.id.gamePlayed);
		gamePlayedTextView.setText(p.getGamePlayedNumber()+"");
		TextView gameWonTextView = (TextView) dialog.findViewById(R.id.gameWon);
		gameWonTextView.setText(p.getGameWinNumber()+"");
		TextView gameLostTextView = (TextView) dialog.findViewById(R.id.gameLost);
		gameLostTextView.setText(p.getGameLostNumber()+"");
	}
	/**
	 * Display the settings
	 */
	private void showSettings(){
		//create the dialog
		final Dialog dialog = new Dialog(this);
		//create the dialog
		LayoutInflater inflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_settings, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		//get all necessary field and check setting
		final DatabaseDAO db = new DatabaseDAO(this);
		db.open();		
		final int capture = db.getValue(PARAM_CAPTURE);
		final int backwards = db.getValue(PARAM_BACKWARDS);
		final int king = db.getValue(PARAM_KING);
		final int highlight = db.getValue(PARAM_HIGHLIGHT);

		final LinearLayout captureLayout = 
				(LinearLayout) dialog.findViewById(R.id.captureRadioButtonLayout);
		RadioButton rb;
		// Takes the layout's first three children as the radio buttons, in the order of the
		// capture values 0, 1, 2.
		for(int i=0; i<3; i++)
		{
			rb = (RadioButton) captureLayout.getChildAt(i);
			rb.setChecked((i==capture));
			// The buttons sit in a LinearLayout rather than a RadioGroup, so exclusivity is done
			// by hand: each click checks only the clicked child and unchecks the other two.
			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//uncheck the other
					RadioButton rb;
					for(int i=0; i<3; i++)
					{
						rb=(RadioButton) captureLayout.getChildAt(i);
						// View equality here is identity, so exactly the clicked button ends up
						// checked.
						rb.setChecked(rb.equals(v));							
					}
					return;
				}
			});
		}
		final LinearLayout kingLayout = 
				(LinearLayout) dialog.findViewById(R.id.kingRadioButtonLayout);		
		for(int i=0; i<3; i++)
		{
			rb = (RadioButton) kingLayout.getChildAt(i);
			// If the stored value is outside 0 to 2 no button starts checked, and confirming
			// without a click leaves the stored value unchanged.
			rb.setChecked((i==king));
			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//uncheck the other
					RadioButton rb;
					for(int i=0; i<3; i++)
					{
						rb=(RadioButton) kingLayout.getChildAt(i);
						rb.setChecked(rb.equals(v));							
					}
					return;
				}
			});
		}
		final CheckBox backwardsCheckBox = (CheckBox) dialog.findViewById(R.id.backwardsCheckBox);
		// Stored 1 shows as checked; any other value shows unchecked and is saved as 0 on confirm.
		backwardsCheckBox.setChecked((backwards==1)); //1== true
		dialog.show();
		final CheckBox highlightCheckBox = (CheckBox) dialog.findViewById(R.id.highlightCheckBox);
		highlightCheckBox.setChecked((highlight==1)); //1== true
		dialog.show();		

		ImageView confirmButton = (ImageView)dialog.findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) 
			{
				//update the settings
				for(int i=0; i<3;i++)
				{
					// Capture and king share one loop since both groups have three buttons; only
					// the checked index of each is written.
					RadioButton rb1 = (RadioButton)captureLayout.getChildAt(i);
					if(rb1.isChecked())
						db.updateValue(PARAM_CAPTURE, i);
					RadioButton rb2 = (RadioButton)kingLayout.getChildAt(i);
					if(rb2.isChecked())
						db.updateValue(PARAM_KING, i);
				}
				// These literal keys match PARAM_BACKWARDS and PARAM_HIGHLIGHT, so changing a
				// constant means changing them too.
				if(backwardsCheckBox.isChecked())
					db.updateValue("backwards", 1);
				else
					db.updateValue("backwards", 0);
				if(highlightCheckBox.isChecked())
					db.updateValue("highlight", 1);
				else
					db.updateValue("highlight", 0);
				
				// Closes the connection opened when the dialog was built.
				db.close();
				dialog.dismiss(); 
				return; 
			} 
		});
		ImageView cancelButton = (ImageView)dialog.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) 
			{ 
				// Cancel discards the radio and checkbox changes, since nothing is written before
				// confirm.
				db.close();
				dialog.dismiss();
				return; 
			} 
		});
	}
}
