/*
 * Builds a contact screen of tappable cells for web chat, Twitter services and three
 * customer-service phone lines, and routes each tap in onClick by the negative integer tag set on
 * its view. Phone tags show a call popup when the device has telephony and a permission or
 * not-available popup otherwise. The Twitter tags reuse a non-empty stored access-token secret.
 * Otherwise LoginRequestTask fills the static twitterClient and requestToken and opens a web login
 * for request 100. onActivityResult then passes the returned verifier to OAuthCallbackTask, which
 * saves the user's token and profile in twitterSession and opens compose or timeline according to
 * sendUsTweetCheck.
 */
package com.lantenex.android.britishgas.contactus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.service.NetworkChecker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.twitter.ComposeTweetActivity;
import com.lantenex.android.britishgas.twitter.TwitterWebViewActivity;
import com.lantenex.android.britishgas.twitter.ViewTweetsActivity;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.UserSessionStore;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.webchat.WebChatTopicsActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The activity is its own click listener, so one onClick serves every tagged cell and button. The
 * client and request token are static, so every instance shares them; OAuthCallbackTask reads them
 * after the login screen returns.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ContactUsActivity extends BritishGasBaseActivity implements View.OnClickListener {

    /**
     * Twitter Client
     */
    private static Twitter twitterClient;
    /**
     * Twitter Request Token
     */
    private static RequestToken requestToken;
    
	/**
	 * Username in case of twitter app authorize
	 */
    
	private String userName;
	
	/**
	 * Screen name(user)
	 */
    private String screenName;
    /**
     * Profile image url(user)
     */
    private String profileImageUrl;

    /**
     * Set by OAuthCallbackTask from the exchanged token and then written to twitterSession. In
     * fetchUserProfile a local named accessToken hides the first field, so it is reached there
     * through ContactUsActivity.this.
     */
    private String accessToken;
    private String accessTokenSecret;
    
	/**
	 * Twitter session store for access token,access token secret and screen name
	 */
    UserSessionStore twitterSession;
    /**
     * Tag -6 sets this true and tag -5 sets it false before any login starts. After the token
     * exchange, OAuthCallbackTask reads it to choose between the compose screen and the timeline.
     */
    boolean sendUsTweetCheck;
    /**
     * Copied from loginPageTile. It picks the analytics label for web chat and decides whether
     * account extras are put on the SendMessageActivity intent.
     */
    private boolean anonymousUser = false;
    
    private final static String TAG = "ContactUsActivity";
    
    /**
     * True only when the launching intent carries login_page_tile_identifier set to true. It hides
     * the footer slider and is forwarded to WebChatTopicsActivity.
     */
    private boolean loginPageTile = false;

    /**
     * Container that receives every section header and cell. Each addView appends, so the order of
     * the calls below is the on-screen order.
     */
    private ViewGroup cellList;
    /**
    * Twitter Consumer Key
    */
   private String consumerKey=null;
   
    /**
    * Twitter Consumer Secret
    */
   private String consumerSecret=null;
   /**
    * Twitter Callback URL
    */
   private String callbackUrl=null;
   /**
    * Twitter OAuth Verifier
    */
   private String oauthVerifier=null;
   
   String truthyFlag ="true";

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        // Builds the list once per creation. Tags are distinct negative numbers: -8 chat, -6 send
        // tweet, -5 view tweets, -1 residential, -2 business, -7 PAYG.
        super.onCreateActivity(savedInstanceState);
        // Created before any click can arrive, because onClick and all three tasks dereference it.
        twitterSession = new UserSessionStore();

        // The extra is read only when present, so an intent without it leaves loginPageTile at
        // false.
        if (getIntent().hasExtra("login_page_tile_identifier")) {
            loginPageTile = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }
        anonymousUser = loginPageTile;
        setContentView(R.layout.contactus);
        if (loginPageTile) {
            TestLog.debug(TAG, " Login page : " + loginPageTile);
            StandardView sv = (StandardView) findViewById(R.id.view);
            sv.hideFooterSlider();
        }
        cellList = (ViewGroup) findViewById(R.id.list);
        
        TestLog.debug(TAG, "Populating Web Chat Cell");
        View sectionWebChat = CellViews.createSectionHeader(cellList, getString(R.string.contact_us_web_chat));
        cellList.addView(sectionWebChat);

        View cellWebChat = CellViews.createCellWithImage(cellList, R.drawable.chat_logo, getString(R.string.contact_us_web_chat_invoke), R.drawable.d4_4_2_list_element_arrow);
        cellList.addView(cellWebChat);
        // The tag goes on the whole cell here, so tapping anywhere in the web-chat row reaches
        // onClick with -8.
        cellWebChat.setTag(-8);
        com.appdynamics.eumagent.runtime.c.a(cellWebChat, this);
        
        
        TestLog.debug(TAG, "Populating Twitter Services Cells");
        View sectionTwitterServices = CellViews.createSectionHeader(cellList, getString(R.string.contact_us_twitter_services));
        cellList.addView(sectionTwitterServices);
        
        View cellSendUsTwitter = CellViews.createCellWithImage(cellList, R.drawable.twitter_logo, getString(R.string.contact_us_send_us_twitter), R.drawable.d4_4_2_list_element_arrow);
        cellList.addView(cellSendUsTwitter);
        cellSendUsTwitter.setTag(-6);
        com.appdynamics.eumagent.runtime.c.a(cellSendUsTwitter, this);
        
        View cellMyTwitterServices = CellViews.createCellWithButton(cellList, getString(R.string.contact_us_mytwitter_services_header), null, getString(R.string.contact_us_mytwitter_services_info), 0, getString(R.string.contact_us_mytwitter_services_view));
        View buttonMyTwitterServices = cellMyTwitterServices.findViewById(R.id.standardButton);
        // For button cells the tag goes on the inner standardButton rather than the row, so only
        // the button press reaches the -5 branch.
        buttonMyTwitterServices.setTag(-5);
        com.appdynamics.eumagent.runtime.c.a(buttonMyTwitterServices, this);
        cellList.addView(cellMyTwitterServices);
        
        
        TestLog.debug(TAG, "Populating Customer Services Cells");
        View sectionCallCustomerServices = CellViews.createSectionHeader(cellList, getString(R.string.contact_us_call_customer_services));
        cellList.addView(sectionCallCustomerServices);
        
        View cellCustomerServices = CellViews.createCellWithButton(cellList, getString(R.string.contact_us_customer_services_header), null, getString(R.string.contact_us_customer_services_info), 0, getString(R.string.contact_us_customer_services_number));
        View buttonCallCustomerServices = cellCustomerServices.findViewById(R.id.standardButton);
        // Residential line; onClick reads the number again from the same string resource that
        // labels this button.
        buttonCallCustomerServices.setTag(-1);
        com.appdynamics.eumagent.runtime.c.a(buttonCallCustomerServices, this);
        cellList.addView(cellCustomerServices);
        
        View cellBusinessCustomerServices = CellViews.createCellWithButton(cellList, getString(R.string.contact_us_business_customer_services_header), null, getString(R.string.contact_us_business_customer_services_info), 0, getString(R.string.contact_us_business_customer_services_number));
        View buttonCallBusinessServices = cellBusinessCustomerServices.findViewById(R.id.standardButton);
        // Business line, handled like -1 with its own number and popup text.
        buttonCallBusinessServices.setTag(-2);
        com.appdynamics.eumagent.runtime.c.a(buttonCallBusinessServices, this);
        cellList.addView(cellBusinessCustomerServices);
        
        View cellPaygCustomerServices = CellViews.createCellWithButton(cellList, getString(R.string.contact_us_payg_customer_services_header), null, getString(R.string.contact_us_payg_customer_services_info), 0, getString(R.string.contact_us_payg_customer_services_number));
        View buttonCallPaygServices = cellPaygCustomerServices.findViewById(R.id.standardButton);
        // PAYG line, the third phone case in onClick.
        buttonCallPaygServices.setTag(-7);
        com.appdynamics.eumagent.runtime.c.a(buttonCallPaygServices, this);
        cellList.addView(cellPaygCustomerServices);

    
        /**
         * For generating request token  
         */
        
        consumerKey = getString(R.string.twitter_consumer_key);
        // The OAuth settings are only read by LoginRequestTask after a Twitter click.
        // oauthVerifier is not a verifier itself but the extra key under which onActivityResult
        // looks one up.
        consumerSecret = getString(R.string.twitter_consumer_secret);
        callbackUrl = getString(R.string.twitter_callback);
        oauthVerifier = getString(R.string.twitter_oauth_verifier);
        
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
        // getIntent is unchanged across resumes, so a shortcut launch logs this label on every
        // resume, not only the first.
        if (getIntent().hasExtra("shortcut_identifier") && getIntent().getBooleanExtra("shortcut_identifier", false)) {
            OmnitureTracker.trackLabel(this, getString(R.string.analytics_shortcut_contactus));
        }
    }

    /**
     * On Click Listener for customer services call
     *
     */
    
    @Override
    public void onClick(final View view) {
            // Call
    	if (view.getTag() != null && (Integer)view.getTag() == -1) {
    		// The ACTION_CALL intent is built here but handed to showCallPopup with the title,
    		// content text and number rather than started directly. Without telephony, a false
    		// isPreMarshmallow leads to the permission popup, otherwise to the call-not-available
    		// popup.
    		if (CommonUtils.hasTelephony(ContactUsActivity.this)) {
    			final String number = getString(R.string.contact_us_customer_services_number);
    			Intent intent  =  new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
    			PopupDialogs.showCallPopup(this, getString(R.string.contact_us_call_popup_title), 
    					getString(R.string.contact_us_call_popup_content_residential), number, intent);
    		} else {
    			if (!CommonUtils.isPreMarshmallow()) {
    				PopupDialogs.showPermissionPopup(getString(R.string.permission_info_overlay_title), ContactUsActivity.this,
    						getString(R.string.permission_info_overlay_message_call));
    			} else {
    				PopupDialogs.showSimplePopup(ContactUsActivity.this, getString(R.string.contact_us_message_details_title),
    						getString(R.string.call_not_available), getString(R.string.popup_ok_button));
    			}
    		}   
         } else if (view.getTag() != null && (Integer)view.getTag() == -2) {
        	 // Same flow as tag -1, using the business number and business popup text.
        	 if (CommonUtils.hasTelephony(ContactUsActivity.this)) {
        		 final String businessNumber = getString(R.string.contact_us_business_customer_services_number);
        		 Intent intent  =  new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + businessNumber));
        		 PopupDialogs.showCallPopup(this, getString(R.string.contact_us_call_popup_title), 
        				 getString(R.string.contact_us_call_popup_content_business), businessNumber, intent);
        	 } else {
        		 if (!CommonUtils.isPreMarshmallow()) {
        			 PopupDialogs.showPermissionPopup(getString(R.string.permission_info_overlay_title), ContactUsActivity.this,
        					 getString(R.string.permission_info_overlay_message_call));
        		 } else {
        			 PopupDialogs.showSimplePopup(ContactUsActivity.this, getString(R.string.contact_us_message_details_title),
        					 getString(R.string.call_not_available), getString(R.string.popup_ok_button));
        		 }
        	 }
         } else if (view.getTag() != null && (Integer)view.getTag() == -8) {

        	 // Anonymous and logged-in users are tracked under different labels in the same
        	 // web_chat section.
        	 if (this.anonymousUser) {
        		 OmnitureTracker.trackSection(this, getString(R.string.web_chat), getString(R.string.contact_us_anonymous_click_chat));
        	 } else {
        		 OmnitureTracker.trackSection(this, getString(R.string.web_chat), getString(R.string.contact_us_logged_in_click_chat));
        	 }

        	 // loginPageTile is forwarded so the chat topics screen receives the same login-page
        	 // flag this screen got.
        	 final Intent intent  =  new Intent(getBaseContext(), WebChatTopicsActivity.class);
        	 intent.putExtra("login_page_tile_identifier", loginPageTile);
        	 ContactUsActivity.this.startActivity(intent);
         } else if (view.getTag() != null && (Integer)view.getTag() == -6) {
			// Set before the checks so that, if login is needed, OAuthCallbackTask later opens
			// compose rather than the timeline.
			sendUsTweetCheck = true;
			
			/**
			 * Condition to check whether the user is accessing via twitter or not
			 */
			
			if (NetworkChecker.isNetworkAvailable((BritishGasApplication) getApplication())) {
			// A non-empty stored secret counts as an existing Twitter login. Compose opens
			// directly with the stored screen name and HELPDESK_CHECK set to true, and no OAuth
			// request is made.
			if ((twitterSession.getAccessTokenSecret(getBaseContext())).length() != 0) {
				    final Bundle data = new Bundle();
					final Intent compose = new Intent(getBaseContext(),
							ComposeTweetActivity.class);
					data.putBoolean("HELPDESK_CHECK", true);
					data.putString("SCREEN_NAME", twitterSession.getScreenName(getBaseContext()));
					compose.putExtras(data);
					ContactUsActivity.this.startActivity(compose);	
			} else {

				// With no stored secret the OAuth flow starts. Its web login returns through
				// onActivityResult with request code 100.
				new LoginRequestTask(ContactUsActivity.this, getString(R.string.loading_message_twitter_login)).execute();
	        }
			} else {
				showErrorPopup(ContactUsActivity.this, getString(R.string.network_unavailable_error_message));
			}
				 

        } else if (view.getTag() != null && (Integer)view.getTag() == -5) {
			// Set false so that a login started from here ends on the timeline rather than
			// compose.
			sendUsTweetCheck = false;
			/**
			 * Condition to check whether the user is accessing via twitter or not
			 */
			
			if ((twitterSession.getAccessTokenSecret(getBaseContext())).length() != 0) {
				
				// The button is disabled before the task runs and re-enabled in
				// TweetsLoadTask.finishProgress, so taps during the load are ignored. Unlike tag
				// -6, the network is checked only when no secret is stored.
				view.setEnabled(false);
				view.setClickable(false);
				new TweetsLoadTask(ContactUsActivity.this, getString(R.string.loading_message_twitter_login), view).execute();
				
			} else if (NetworkChecker.isNetworkAvailable((BritishGasApplication) getApplication())) {
					// Same login flow as tag -6. The false sendUsTweetCheck makes it end on
					// ViewTweetsActivity.
					new LoginRequestTask(ContactUsActivity.this,getString(R.string.loading_message_twitter_login)).execute();

			} else {
				showErrorPopup(ContactUsActivity.this, getString(R.string.network_unavailable_error_message));
			}

        } else if (view.getTag() != null && (Integer)view.getTag() == -7) {
        	// PAYG call, the same pattern as tags -1 and -2 with the PAYG number and text.
        	if (CommonUtils.hasTelephony(ContactUsActivity.this)) {
        		final String paygNumber = getString(R.string.contact_us_payg_customer_services_number);
        		final Intent intent  =  new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + paygNumber));
        		PopupDialogs.showCallPopup(this, getString(R.string.contact_us_call_popup_title), 
        				getString(R.string.contact_us_call_popup_content_payg), paygNumber, intent);
        	} else {
        		if (!CommonUtils.isPreMarshmallow()) {
        			PopupDialogs.showPermissionPopup(getString(R.string.permission_info_overlay_title), ContactUsActivity.this,
        					getString(R.string.permission_info_overlay_message_call));
        		} else {
        			PopupDialogs.showSimplePopup(ContactUsActivity.this, getString(R.string.contact_us_message_details_title),
        					getString(R.string.call_not_available), getString(R.string.popup_ok_button));
        		}
        	}
        }
        else {
	        // Any other tag opens SendMessageActivity for request code 1. For logged-in users the
	        // tag itself becomes accountId, and bgb_tag_param is -3 when the view id is -3 and -4
	        // for any other id. Anonymous users get neither extra.
	        final Intent myintent = new Intent(this, SendMessageActivity.class);
	        if (!anonymousUser) {
		        myintent.putExtra("accountId", ((Integer)view.getTag()).intValue());
		        if (view.getId() == -3) {
				    myintent.putExtra("bgb_tag_param", -3);
				} else {
				    myintent.putExtra("bgb_tag_param", -4);
				}
	        }
	        startActivityForResult(myintent, 1);
        }
    }

    /** 
     * Call backresult of twitter 
     */
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		TestLog.error(TAG, "requestCode: " +String.valueOf(requestCode));
		TestLog.error(TAG, "resultCode" +String.valueOf(resultCode));
        // A return from SendMessageActivity passes result 1 back to whoever started this screen
        // and closes it, whatever resultCode was.
        if (requestCode == 1) {
	        setResult(1);
	        finish();
        }    
        //After Login request is completed the twitter activity will send result with
    	//This oAuth verifier token
    	//Once the token is received we request for Access token and proceed to next processing
    	else if(requestCode == 100){
    		// Only a RESULT_OK return from the web login is processed. Any other result leaves the
    		// session untouched and starts no token exchange.
    		if(resultCode==RESULT_OK){
    			Bundle bundle = data.getExtras();
    			// The verifier is looked up under the key held in oauthVerifier. If it is null or
    			// empty, no exchange runs and nothing is shown.
    			String verifier=bundle.getString(oauthVerifier);
    			if(verifier!=null && verifier.length()!=0){
    				new OAuthCallbackTask(this, " Loading.... ", verifier)
							.execute();
    			}
    			
    		}
    	}
    }

    /**
     * Displays Pop up with error.
     * @param context
     * @param message
     */
    private static void showErrorPopup(final Context context, final String message) {

    	// Static and context-based, so the inner tasks can call it with the context they stored.
    	PopupDialogs.showPopupWithIntent(context.getString(R.string.error_page_title), context, message, null, null, false);
    }
    
    /**
     * Access token class and following activity is called from here.
     * 
     */
    public final class OAuthCallbackTask extends ProgressDialogTask {


    	/**
    	 * Verifier from the web login, exchanged together with the static requestToken.
    	 */
    	private String verifier;
        /**
         * Set on any failure; finishProgress checks it to choose between the error popup and
         * navigation.
         */
        private Exception error;
        private Context context;
		


		 public OAuthCallbackTask(final Context context, final String title, final String verifier) {
	            super(context, title);
	            this.verifier= verifier;
	            this.context = context;
	    }
        /**
        *{@inheritDoc}
        */
    	@Override
		protected final Object doInBackground(Object[] params) {
    		// fetchUserProfile returns null on every path, so the outcome is carried only by the
    		// error field.
    		return this.fetchUserProfile();
		}

        /**
        *{@inheritDoc}
        */
		@Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        /**
        *{@inheritDoc}
        */
		@Override
        protected final void onPostExecute(Object result) {
            // The background result is always null, so the cast to Void holds.
            finishProgress((Void)result);
        }
		

        /**
         * This method get access token for further processing
         *@return
         */
		private Void fetchUserProfile() {
			try {
				
				// Both statics come from LoginRequestTask. If either is missing, the exchange
				// cannot run, so an error is recorded and finishProgress shows the failure popup.
				if (twitterClient == null || requestToken == null) {
					this.error = new IllegalStateException("Twitter request token unavailable");
					return null;
				}
				// The verifier and request token are exchanged for the access token. Its user id
				// is then used to fetch the name, screen name and the larger HTTPS profile image
				// URL.
				AccessToken accessToken = twitterClient.getOAuthAccessToken(requestToken,verifier);
				long userID = accessToken.getUserId();
				TestLog.error(TAG, "userID: " +String.valueOf(userID));
				final User user = twitterClient.showUser(userID);
				userName = user.getName();
				screenName = user.getScreenName();
				
			
				profileImageUrl = user.getBiggerProfileImageURLHttps();
				TestLog.error(TAG, "ScreenName length--->"+String.valueOf(screenName.length()));
				TestLog.error(TAG, "ScreenName--->"+String.valueOf(screenName));
			
				
				// Session writes happen only after both network calls succeed, so a failure at
				// either leaves the stored login as it was. The stored secret is what later clicks
				// test to skip login.
				ContactUsActivity.this.accessToken = accessToken.getToken();
				accessTokenSecret = accessToken.getTokenSecret();
				twitterSession.setAccessToken(ContactUsActivity.this.accessToken, this.context);
				twitterSession.setAccessTokenSecret(accessTokenSecret, this.context);
				twitterSession.setProfileImageUrl(profileImageUrl, this.context);
				twitterSession.setScreenName(screenName, this.context);
				
				TestLog.error(TAG, "sendUsTweetCheck: " +String.valueOf(sendUsTweetCheck));
			
			
			} catch (TwitterException te) {
	            // Stack traces are printed only in testing builds; the exception is always kept in
	            // error.
	            if (BritishGasApplication.isTesting()) {
	                te.printStackTrace();
	            }
	            this.error = te;
			}
			return null;
		}
		/**
		* This method has the checks for condition for twitter requesr and moving to other page
		*@return
		*/
		@Override
        protected final void finishProgress(Void response) {

            // On error a fixed message is shown and no screen opens. On success, sendUsTweetCheck,
            // set by the click that began login, picks compose for tag -6 or the timeline for tag
            // -5.
            if (this.error != null) {
                showErrorPopup(context, "Sorry we cannot process your request. Please try again later.");
            } else {
            if (sendUsTweetCheck) {
                    final Bundle data = new Bundle();
                    final Intent compose = new Intent(getBaseContext(), ComposeTweetActivity.class);
                    data.putString("SCREEN_NAME", twitterSession.getScreenName(getBaseContext()));
                	data.putBoolean("HELPDESK_CHECK", true);
                    compose.putExtras(data);
                    ContactUsActivity.this.startActivity(compose);
			} else {
			        final Intent timeline = new Intent(ContactUsActivity.this, ViewTweetsActivity.class);
			        timeline.putExtra("SCREEN_NAME", twitterSession.getScreenName(getBaseContext()));
			        ContactUsActivity.this.startActivity(timeline);

			}
            }
             
            // Runs on both paths after the error popup or the next screen has been started.
            super.finishProgress(response);
        }
		

     
    }
    /**
     * Twitter login request
     * 
     *
     */
 
public  final class LoginRequestTask extends ProgressDialogTask {

    /**
     * Set when getting the request token fails, or when launching the login screen throws.
     */
    private Exception error;
    private Context context;

    /**
    * Creates the task that requests the twitter login token.
    * @param context
    * @param message
    */
    public LoginRequestTask(final Context context, final String message) {

        super(context, message);
        this.context = context;

    }
    /**
    *{@inheritDoc}
    */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    /**
    *{@inheritDoc}
    */
    @Override
    protected final void onPostExecute(Object result) {
        finishProgress((Void) result);
    }
    /**
    *{@inheritDoc}
    */
    @Override
    protected final Object doInBackground(Object[] params) {
        // Always returns null. The outcome is left in error and in the static twitterClient and
        // requestToken.
        return this.requestLoginToken();
    }

    /**
     * Method for getting request token and validation of request recieved.
     */
    private Void requestLoginToken() {
        try {
        	// A fresh client is built from the consumer key and secret on each login attempt. It
        	// replaces the static one, so the later exchange uses the client that issued the
        	// newest request token.
        	final ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(consumerKey);
            builder.setOAuthConsumerSecret(consumerSecret);

            final Configuration configuration = builder.build();
            twitterClient = new TwitterFactory(configuration).getInstance();

            TestLog.error(TAG, "Callbackurl: " +callbackUrl);
            
            // The request token is issued against callbackUrl, and its authentication URL is what
            // the web login loads.
            requestToken = twitterClient.getOAuthRequestToken(callbackUrl);
            
        } catch (final TwitterException te) {
            if (BritishGasApplication.isTesting()) {
                te.printStackTrace();
            }
            this.error = te;
        }

        return null;
    }

/**
* Checks to check the validation and starting activity acording to the process.
  * @param result
*/
    @Override
    protected final void finishProgress(Void result) {

        // On failure the login-request error string is shown. Otherwise the web login opens for
        // request 100, but only if a request token with an authentication URL exists.
        if (this.error != null) {
            showErrorPopup(this.context, this.context.getString(R.string.error_tweet_login_request_failure));

        } else {
            try { // open login dialog
                if (requestToken != null && requestToken.getAuthenticationURL() != null) {
                    Intent i = new Intent(context, TwitterWebViewActivity.class);
                    i.putExtra(TwitterWebViewActivity.AUTHENTICATION_URL, requestToken.getAuthenticationURL());
                    ContactUsActivity.this.startActivityForResult(i, 100);
                }
            } catch (final Exception e) {
                // An exception while starting the login screen is stored in error and printed only
                // in testing builds.
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
                this.error = e;
            }
        }
        // Called after either branch, once the popup or the login screen has been started.
        super.finishProgress(result);
    }


}

/**
 * Its background step does nothing and returns null. The task shows its progress dialog and then
 * opens ViewTweetsActivity for the stored screen name.
 */
public final class TweetsLoadTask extends ProgressDialogTask {


	/**
	 * The view-tweets button that onClick disabled; it is re-enabled once the timeline has been
	 * started.
	 */
	View cellView;

    public TweetsLoadTask(final Context context, final String title, final View cellView) {
        super(context, title);
        this.cellView = cellView;
    }
    /**
    *{@inheritDoc}
    */
	@Override
	protected final Object doInBackground(Object[] params) {
		return null;
	}

    /**
    *{@inheritDoc}
    */
	@Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    /**
    *{@inheritDoc}
    */
	@Override
    protected final void onPostExecute(Object result) {
        finishProgress((Void)result);
    }

	/**
	* This method checks for conditions and allows us to move to other activity
	*@return
	*/
	@Override
    protected final void finishProgress(Void response) {
        // Unlike the other two tasks, progress is finished before the next screen starts. The
        // timeline takes its screen name from twitterSession, not from a fresh login.
        super.finishProgress(response);
        final Intent intent = new Intent(ContactUsActivity.this.getBaseContext(), ViewTweetsActivity.class);
        intent.putExtra("SCREEN_NAME", twitterSession.getScreenName(getBaseContext()));
        ContactUsActivity.this.startActivity(intent);
	    // Restores the button disabled in onClick so it can be pressed again when the user
	    // returns.
	    this.cellView.setEnabled(true);
		this.cellView.setClickable(true);
    }
	

 
}
}
