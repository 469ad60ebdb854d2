/*
 * Runs a customer chat screen. It builds the input row and the message list, starts or restores an
 * engagement through the shared NuanMessaging instance, and turns each polled GetMessageResponse
 * into bubbles, system notices or overlay fragments. onCreateView reads stored settings and
 * arguments. onResume then starts, restores or defers the engagement depending on connectivity,
 * and ConnectivityReceiver pauses the chat when the network drops and replays the deferred action
 * when it returns. MessageCallback renders live, restored and earlier-conversation messages alike,
 * and the restored, restoring, stopped and loadingPrevConversation flags decide whether a response
 * counts as live or as history. When engageParams carries a guideID, a guide fragment runs first,
 * and a bus ENGAGE event later switches the screen over to the chat.
 */
package com.ixnotec.chat.components;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.callback.TranscriptListener;
import com.ixnotec.call.CallFragment;
import com.ixnotec.util.TextUtil;
import com.ixnotec.chat.AgentAvailabilityRequest;
import com.ixnotec.chat.AssistedEventRequest;
import com.ixnotec.chat.AsyncTranscriptAPI;
import com.ixnotec.chat.DataPassRequest;
import com.ixnotec.chat.EmailTranscriptRequest;
import com.ixnotec.chat.MessagePoller;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.R;
import com.ixnotec.chat.TagScriptLoader;
import com.ixnotec.chat.constants.CustomerActivity;
import com.ixnotec.chat.constants.MessageTypes;
import com.ixnotec.chat.persistence.Message;
import com.ixnotec.chat.persistence.Messages;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chat.response.ConversationResponse;
import com.ixnotec.chat.response.GetMessageResponse;
import com.ixnotec.chat.response.SessionResponse;
import com.ixnotec.chat.response.TextResponse;
import com.ixnotec.chat.span.ElementAttributes;
import com.ixnotec.chat.upload.FileUploadFragment;
import com.ixnotec.chatui.ArrowSendButton;
import com.ixnotec.chatui.CustomerTextInput;
import com.ixnotec.chatui.GradientSendButton;
import com.ixnotec.chatui.SimpleSendButton;
import com.ixnotec.chatui.bubble.BubbleHandler;
import com.ixnotec.chatui.bubble.BubbleType;
import com.ixnotec.guide.GuideManager;
import com.ixnotec.guide.event.ChatEvent;
import com.ixnotec.guide.event.EngageEvent;
import com.ixnotec.guide.event.GlobalBus;
import com.ixnotec.profile.ProfileCommand;
import com.ixnotec.translator.ConnectionListener;
import com.ixnotec.translator.NinaAPI;
import com.ixnotec.translator.NinaMobileController;
import com.ixnotec.translator.TranslatorOAuthTokenDataStructure;
import com.ixnotec.translator.recognition.EndpointingListener;
import com.ixnotec.translator.recognition.InterpretationListener;
import com.ixnotec.translator.recognition.RecognitionUpdateListener;
import com.ixnotec.translator.recognition.RecordingListener;
import com.ixnotec.translator.synthesis.PlaybackListener;
import com.ixnotec.translatorpersona.NinaTranslatorFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen fragment that is also the restart and link-click listener of MessagesFragment and a
 * GlobalBus subscriber for guide events. Its views live in rootView, and most state is reset each
 * time onCreateView runs.
 */
public final class NuanceChatFragment extends Fragment implements TranscriptListener, MessagesFragment.RestartListener,MessagesFragment.MessageClickListener, GlobalBus.Subscriber {

	/**
	 * The NuanMessaging singleton, fetched in onCreateView; engage, restore, session and outcome
	 * calls all go through it.
	 */
	NuanMessaging messaging;
    /**
     * Bound to the main looper, so showInputAnimation can post its view work there when it is
     * called from another thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Takes the activity's simple class name, so this fragment logs under the same tag as
     * NuanceMessagingActivity.
     */
    public static final String LOG_TAG = NuanceMessagingActivity.class.getSimpleName();
    
    /**
     * Message poller from messaging.getMessageApi(). onStop pauses it, pauseChat and resumeChat
     * toggle it, and listen or listenWithHistory attach messageCallback to it.
     */
    MessagePoller chatSession;
    /**
     * Set after the first successful RESTORE response. It stops a second history replay, and in
     * the "assigned" state it decides whether the data pass is sent.
     */
    private boolean restored;
    private HashMap<String, String> engageParams;
    private HashMap<String, String> agentAttrs;
    boolean useFragmentList;
    String emailSpecId;
    /**
     * True while the engagement waits for an agent. The engage response or a "queued" state sets
     * it, and "assigned" clears it and shows assignedText only in that case. In onDestroyView it
     * also causes dataPass to be stored for the background service.
     */
    private boolean queued;
    private GradientSendButton gradientSendButton;
    private ArrowSendButton arrowSendButton;
    /**
     * Email-address dialog of onEmailTranscript, looked up by its tag before a new one is made.
     */
    private ContactEmailDialog guideDialog;
    
    CustomerTextInput textInput;
    private Messages messages;
    
    private View rootView;
    private String openerText;
    private String deniedText;
    private String queuedText;
    private String assignedText;
    private String pausedText;
    private String resumedText;
    /**
     * Typed as Object and cast to NinaTranslatorFragment at each use. It stays null unless speech
     * input is enabled and the controller is initialized, and every speech call is guarded by a
     * null check on it.
     */
    private Object ninaFragment;
    
    private View ninaView;
    private EditText editText;
    private View ninaHiddenView;
    private View sendView;

    private boolean paused;
    ChatListener chatListener;
    /**
     * The six speech listeners, also held as Object. onCreateView creates and registers them, and
     * onDestroyView unregisters these same references.
     */
    private Object interpretationListener;
    private Object recordingListener;
    private Object recognitionListener;
    private Object playbackListener;
    private Object connectionListener;
    private Object endpointingListener;
    private boolean agentLeft;
    private String customerName;
    private ProgressDialog progressDialog;
    private HashMap<String, String> dataPass;
    private HashMap<String, String> extraData;
    
    /**
     * Persisted under the key "asist", so the assisted event of checkAssistTrigger is sent at most
     * once, even across recreated views.
     */
    private boolean assistShown;
    /**
     * True when the view is rebuilt from saved state. restoreSession then skips the RESTORE
     * request, and showAgentLeft leaves out its notice.
     */
    private boolean restoring;
    /**
     * Set in onStop. The next restoreSession then only resumes listening instead of replaying
     * history.
     */
    private boolean stopped;
    
    private BubbleActionListener sendListener;

    /**
     * Action deferred by onResume while offline, either ENGAGE or RESTORE_SESSION.
     * resumePendingAction runs it once and then sets NO_ACTION. An untouched int field is 0, which
     * matches neither case.
     */
    private int pendingAction;
    SurveyController chatController;
    /**
     * Counted with agentMessageCount; checkAssistTrigger compares both against resource
     * thresholds.
     */
    private int customerMessageCount;
    private Boolean showProgressFlag;
    private String brId;
	private String buId;
	private String agentId;
	private boolean virtualAssistant;
	private String brName;
    /**
     * Values stored in pendingAction and compared by the switch in resumePendingAction.
     */
    private final static int NO_ACTION = -1;
    
    private final static int RESTORE_SESSION = 109;
    private final static int ENGAGE = 110;
    
    /**
     * True when the stored "isAsync" is "1" or the engage parameter isAsyncEngagement says so.
     * Start and restore then load the earlier transcript through loadPrevConversation instead of
     * plain history listening.
     */
    private boolean asyncEngagement;
    /**
     * True while a transcript fetch or replay is running. MessageCallback then treats lines as
     * history: no sound, no accessibility announcement, customer lines drawn, and no automation
     * handling.
     */
    private boolean loadingPrevConversation;
	/**
	 * When true, MessageCallback drops the first customer line it replays as long as no customer
	 * message has been counted yet, and then clears the flag.
	 */
	boolean noAgentOutcome;
	/**
	 * Keeps unregisterConnectivityReceiver from unregistering twice. onResume sets it each time it
	 * registers.
	 */
	private boolean receiverRegistered;
	private AsyncTranscriptAPI.Mode asyncMode;
	
	private boolean fullHeightInput;
	private  int agentMessageCount;

	private String agentTypingText;

	private String agentStoppedTypingText;

    /**
     * Only one of the two list fragments is created, chosen by useFragmentList: TranscriptFragment
     * when true, MessagesFragment otherwise.
     */
    MessagesFragment messageListFragment;
    TranscriptFragment simpleListFragment;

    private FileUploadFragment fileUploadFragment;
    private CallFragment callFragment;
    private PushFormFragment urlFragment;
    private GuideFragment guideFragment;
	/**
	 * callShown keeps onDestroyView from handing polling to the background service while the call
	 * fragment is up. onResume and onRestart clear these flags.
	 */
	boolean  callShown;
	boolean urlFragmentShown;
	boolean fileUploadShown;
	
	private SimpleSendButton simpleSendButton;

	
    /**
     * Callback type handed to SurveyController through setSurveyCallback; it declares no methods.
     */
    public interface ChatListener {

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Lets this fragment add items to the activity's options menu.
    	setHasOptionsMenu(true);
    }

    /**
     * Returns the layout kept by onCreateView, so it is null before the first onCreateView.
     */
    @Override
    public final View getView() {
        return rootView;
    }
    
    /**
     * Builds the screen in order: text settings, the send button variant, the optional speech
     * listeners, stored chat flags, the messaging objects, and then either the opener for a
     * running chat or the engage parameters from the arguments. showListFragment runs last, so a
     * list made here receives messages that already hold the opener.
     */
    @Override
    public final android.view.View onCreateView(LayoutInflater inflater,
    						   ViewGroup container,
                               Bundle savedInstanceState) {
    	// A fresh list each time. It holds the opener added below and, through addMessageToView,
    	// any message that arrives before a list fragment exists.
    	messages = new Messages();
        rootView = inflater.inflate(R.layout.chat_main, container, false);
        agentTypingText = getString(R.string.agentTypingText);
        agentStoppedTypingText = getString(R.string.agentStoppedTypingText);
        // useFragmentList picks TranscriptFragment over MessagesFragment; showProgressFlag is read
        // from resources alongside it.
        useFragmentList = getResources().getBoolean(R.bool.useFragmentList);
        showProgressFlag = getResources().getBoolean(R.bool.showProgress);
        
        textInput = (CustomerTextInput) rootView.findViewById(R.id.messageInput);
        sendListener = new BubbleActionListener();
        dataPass = PreferenceStore.getSettings();
		// The simple send button is the default. It is hidden when the gradient or the arrow
		// variant is chosen, and all three share sendListener.
		this.simpleSendButton = (SimpleSendButton) rootView.findViewById(R.id.simpleSendButton);
		simpleSendButton.setBubbleHandler(sendListener);
		fullHeightInput = getResources().getBoolean(R.bool.fullHeightInput);
		boolean useGradientSend = getResources().getBoolean(R.bool.useGradientSendButton);
		// sendButton tracks the visible simple or gradient button for the height change below. The
		// arrow button is never assigned to it.
		Button sendButton = simpleSendButton;
        // The gradient button wins when both the gradient and the arrow flags are true.
        if (useGradientSend) {
        	simpleSendButton.setVisibility(View.GONE);
            gradientSendButton = (GradientSendButton) rootView.findViewById(R.id.gradientSendButton);
            gradientSendButton.setVisibility(View.VISIBLE);
            sendButton = gradientSendButton;
            gradientSendButton.setBubbleHandler(sendListener);
        } else if(getResources().getBoolean(R.bool.useArrowSendButton)) {
        	simpleSendButton.setVisibility(View.GONE);
        	arrowSendButton = (ArrowSendButton) rootView.findViewById(R.id.arrowSendButton);
        	arrowSendButton.setVisibility(View.VISIBLE);
        	arrowSendButton.setBubble(sendListener);
        }

        // Full-height input stretches the simple or gradient button to the parent's height. The
        // arrow button keeps its own layout.
        if (fullHeightInput && arrowSendButton == null) {
            ViewGroup.LayoutParams layoutParams = sendButton.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            sendButton.setLayoutParams(layoutParams);
        }
        
        
        // With speech disabled the speech container is hidden. With it enabled but the controller
        // not initialized, nothing is set up and ninaFragment stays null.
        if(!getResources().getBoolean(R.bool.enableSTT)) {
            rootView.findViewById(R.id.nina_translator_container).setVisibility(View.GONE);
        } else {
        	if (NinaMobileController.getInstance().isInitialized()) {
                NinaMobileController.getInstance().setListeningMode(911);
                editText=( EditText)rootView.findViewById(R.id.messageInput);
                ninaView=rootView.findViewById(R.id.speechToTextView);
                ninaHiddenView=rootView.findViewById(R.id.speechToTextHiddenView);
                sendView=rootView.findViewById(R.id.simpleSendButton);
                // The fragment is looked up by tag first, so a recreated view does not add a
                // second speech fragment to the container.
                ninaFragment = getActivity().getSupportFragmentManager().findFragmentByTag(NinaTranslatorFragment.TAG);
                if (ninaFragment == null) {
                    ninaFragment = NinaTranslatorFragment.newInstance(null);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nina_translator_container, (NinaTranslatorFragment) ninaFragment, NinaTranslatorFragment.TAG).commit();
                }
            	// Interpretation callbacks switch to the UI thread with runOnUiThread before they
            	// touch views or the speech fragment. onEventConfirm does nothing.
            	interpretationListener = new InterpretationListener() {
					
                    public void onEventConfirm(final String eventName) {
                    }
                    
                	// Sends the second column of the first row back as a server request. For
                	// values {{"x","y"}} the request text is "y".
                	public void onEventChoice(final String eventName, final String[][] values) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (ninaFragment != null) {
                                    ((NinaTranslatorFragment) ninaFragment).sendServerRequest("" + values[0][1]);
                                }
                            }
                        });
                	}

                	public void onEventDenied(final String eventName) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (ninaFragment != null) {
                                    Toast.makeText(getContext(), "event denied: " + eventName, Toast.LENGTH_SHORT).show();
                                    ((NinaTranslatorFragment) ninaFragment).processingCompleteAnimation();
                                }
                            }
                        });	
                	}

                	// Both branches show the input row: for the server event always, otherwise
                	// only when the speech view is not GONE.
                	public void onEventStart(final String eventName) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (ninaFragment != null) {
                                    // if the event is for the server
                                    if (eventName.equals(NinaAPI.NINA_SERVER_EVENT)) {
                                  	    showInputAnimation();
                                    } else if (ninaView.getVisibility() != View.GONE) {
                                        showInputAnimation();
                                    }
                                }

                            }
                        });
                	}

                	public void onEventFill(final String eventName) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (ninaFragment != null) {
                                    Toast.makeText(getContext(), "filling event: " + eventName, Toast.LENGTH_SHORT).show();
                                    ((NinaTranslatorFragment) ninaFragment).processingCompleteAnimation();
                                }
                            }
                        });		
                	}

                	// Finishes the processing animation only when no animation is already running.
                	public void onEventCancel(final String eventName) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (ninaFragment != null) {
                                    // don't display initial extra message if animation is playing
                                    if (!((NinaTranslatorFragment) ninaFragment).isAnimationRunning()) {
                                        ((NinaTranslatorFragment) ninaFragment).processingCompleteAnimation();
                                    }
                                }
                            }
                        });
                	}

                };

                // Volume level goes straight to the speech fragment, with no switch to the UI
                // thread.
                recordingListener = new RecordingListener() {
                	
                	public void onMeteringUpdated(int power) {
                        if (ninaFragment != null) {
                        	((NinaTranslatorFragment) ninaFragment).updateVolumeView(power);
                        }
                	}

                };

                recognitionListener = new com.ixnotec.translator.recognition.RecognitionUpdateListener() {

                    // Each update counts as user interaction and redraws the volume and spectrum
                    // view on the UI thread.
                    public void onRecognitionUpdate(final float power, final float[] spectrum) {
                        if (ninaFragment != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    ((NinaTranslatorFragment) ninaFragment).userInteraction();
                                    ((NinaTranslatorFragment) ninaFragment).updateRecognitionVolumeView(power, spectrum);
                                }
                            });
                        }
                	}

                	// At the end of a turn, the recognized text is put into the input and the send
                	// view is clicked, so spoken text follows the same send path as typed text.
                	public void onEndTurn(final String recognition) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (ninaFragment != null) {
                                	editText.setText(recognition);
                                	sendView.performClick();
                                }
                            }
                        });
                	}

                	public void onIntermediateRecognition(final String recognition) {
                	}

                	public void onFinalRecognition(final String recognition) {
                	}

                	public void onRecognizerFirstTimeResult(long firstTimeResult, long tuningRuntime) {
                	}

                };
                
                // Playback start passes the duration, cast to int, and the SSML text when one is
                // given. Speech end tells the fragment that playback has ended.
                playbackListener = new PlaybackListener() {

                	public void speechStartedWithDuration(long duration) {
                        if (ninaFragment != null) {
                        	((NinaTranslatorFragment) ninaFragment).synthesisStarted((int)duration);
                        }
					}
                	
					public void speechStartedWithDuration(long duration,
							String ssmlText) {
                        if (ninaFragment != null) {
                        	((NinaTranslatorFragment) ninaFragment).synthesisStarted((int)duration,ssmlText);
                        }
					}
					
					public void onSpeechFinished() {
                        if (ninaFragment != null) {
                        	((NinaTranslatorFragment) ninaFragment).ttsEnded();
                        }
                	}

                };

                // Of the endpointing events, only the end of voice activity acts; it starts the
                // processing animation.
                endpointingListener = new EndpointingListener() {
                	
                	public void onSESFinished() {
                	}

                	public void onVADStart() {
                	}

                	// Casts ninaFragment without a null check. This listener is only built inside
                	// the branch that set ninaFragment.
                	public void onVADStop() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                            	// show internal processing animation
                                ((NinaTranslatorFragment) ninaFragment).processingNextAnimation();
                            }
                        });		
                	}

                	public void onVADTimeout() {
                	}
					
				};
				
                // Connection callbacks are registered but do nothing.
                connectionListener = new ConnectionListener() {
                	
                	public void onAuthenticationFailed(String arg0) {
					}

					public void onAuthenticationFatalError(String arg0,
							Exception arg1) {
					}

					public void onAuthenticationSuccess(boolean arg0) {
					}

					public void onTokenRequestFailed(String arg0) {
					}

					public void onTokenRequestFatalError(String arg0, Exception arg1) {
					}

					public void onTokenRequestSuccess(
							TranslatorOAuthTokenDataStructure arg0) {
					}

					public void onConnectionIssue(String tokenId) {
                	}

					public void onConnectionReadyForRequests(String tokenId) {
                	}
					
				};
                
                // Registered with the controller's observer. onDestroyView removes the same six
                // objects while the controller is initialized.
                NinaMobileController.getInstance().getObserver().registerRecognitionUpdateListener((RecognitionUpdateListener) recognitionListener);

                NinaMobileController.getInstance().getObserver().registerInterpretationListener((InterpretationListener) interpretationListener);

                NinaMobileController.getInstance().getObserver().registerRecordingListener((RecordingListener) recordingListener);

                NinaMobileController.getInstance().getObserver().registerPlaybackListener((PlaybackListener) playbackListener);

                NinaMobileController.getInstance().getObserver().registerConnectionListener((ConnectionListener) connectionListener);
                
                NinaMobileController.getInstance().getObserver().registerEndpointingListener((EndpointingListener) endpointingListener);

                
            }
        }

    	// The stored opener text wins over the resource default. Boolean.valueOf of a missing
    	// "asist" entry gives false.
    	openerText = PreferenceStore.getString("opener");
    	assistShown = Boolean.valueOf(PreferenceStore.getString("asist"));
    	
        if (openerText == null) {
            openerText = getResources().getString(R.string.openerText);
        }
        deniedText = getResources().getString(R.string.deniedText);
        queuedText = getResources().getString(R.string.queuedText);
        assignedText = getResources().getString(R.string.assignedText);
        pausedText = getResources().getString(R.string.pausedText);
        resumedText = getResources().getString(R.string.resumedText);
        
        // Only the exact stored string "true" enables noAgentOutcome.
        noAgentOutcome = "true".equals(PreferenceStore.getString("noAgentOutcome"));
        String isAsync = PreferenceStore.getString("isAsync");
        // The async mode is ALL when the stored "amode" equals "all" in any case, and NONE
        // otherwise, including when it is missing.
        asyncEngagement = isAsync != null && isAsync.equals("1") ;
        if(asyncEngagement ) {
        	String mode = PreferenceStore.getString("amode");
        	if(mode != null)
        		asyncMode = mode.equalsIgnoreCase("all")?AsyncTranscriptAPI.Mode.ALL:AsyncTranscriptAPI.Mode.NONE;
        	else
        		asyncMode = AsyncTranscriptAPI.Mode.NONE;
        } 
        // The email spec id from a past engagement; startEngagement may replace and store it.
        emailSpecId = PreferenceStore.getString("esid");
        messaging = NuanMessaging.getInstance();
        
        chatSession = messaging.getMessageApi();
        messageCallback = new MessageCallback();
        connectivityReceiver = new ConnectivityReceiver();
        // The survey controller renders into the same chatAreaContainer as the message list.
        chatController = new SurveyController((AppCompatActivity)getActivity(), messaging, R.id.chatAreaContainer);
        chatController.setSurveyCallback(chatListener);
        
        textInput.setBubbleHandler(sendListener);
                
        final Bundle extras = getArguments();
       
        // For a running sync chat the opener is added again, with the timestamp stored on
        // "assigned". The speech prompt only plays on fresh creation, not when the view is
        // recreated.
        if(messaging.isChatInProgress()) {
            if(!asyncEngagement) {
		        final Message message = new Message(BubbleType.AGENT_MESSAGE, openerText);
            	final String ts = PreferenceStore.getString("openerts");
            	message.setTimeStamp(ts);
            	messages.add(message);
            	if(ninaFragment!= null && savedInstanceState == null){
            		((NinaTranslatorFragment) ninaFragment).playPrompt(openerText);
            	}
            }
        } else if (extras != null) {
        	
        	// Engage parameters and agent attributes come from the arguments only when no chat is
        	// in progress; otherwise engageParams stays null.
        	engageParams = (HashMap)extras.getSerializable("engageParams");
        	
        	if(engageParams != null) {
	        	agentAttrs = (HashMap)extras.getSerializable("agentAttrs");
	        	// The engage parameter overrides the stored isAsync flag.
	        	if(engageParams.containsKey("isAsyncEngagement")) {
	        		asyncEngagement = Boolean.valueOf(engageParams.get("isAsyncEngagement"));
	        	}
                // A sync engagement fetches its opener on first creation. An async one gets its
                // opener after loadPrevConversation has looked at the transcript.
                if (!asyncEngagement) {
                	if (savedInstanceState == null) {
                		fetchOpener(true);
                	}
                }
        	}
        }

        // Runs after the opener is added, so a new list fragment is built from messages that
        // already hold it.
        showListFragment(messages, savedInstanceState);
        // Starting name for customer bubbles; startEngagement may replace it.
        final String customerNameStr = messaging.getCustomerName();
        customerName = customerNameStr;
        rootView.setBackgroundResource(R.color.chatListBackground);
        return rootView;
    }

    

    /**
     * Sets up the fragment with the message list.
     */
    private void showListFragment(final Messages messageHistory, final Bundle savedInstanceState) {
    	// For the guide flow no list is added; engageFromGuide removes guideID and calls this
    	// method again. Recreated state: the list is fetched by the key written in
    	// onSaveInstanceState. Fresh state: a new list is added to chatAreaContainer.
    	Log.d(LOG_TAG,"entering showListFragment");
    	
    	//for guide flow, do not do anything else
    	if (engageParams != null && engageParams.get("guideID") != null) {
    		return;
    	}
    	
    	
        if (savedInstanceState != null) {
            restoring = true;
            if (useFragmentList) {           	
            	simpleListFragment = (TranscriptFragment) getActivity().getSupportFragmentManager().getFragment(savedInstanceState, TranscriptFragment.TAG);     	
            } else {
                messageListFragment = (MessagesFragment)getActivity().getSupportFragmentManager().getFragment(savedInstanceState, "messageListFrag");
            }
            
            // A missing list fragment means onSaveInstanceState stored survey state instead, so
            // the survey is restored and the input row hidden.
            if ((!useFragmentList && messageListFragment == null) || (useFragmentList && simpleListFragment == null)) {
                if(chatController != null) {
                	chatController.restoreSurveyState(savedInstanceState);
                }
                rootView.findViewById(R.id.chatInputContainer).setVisibility(View.GONE);
            }
        } else {

        	if (useFragmentList) {
        		simpleListFragment = TranscriptFragment.newInstance(messageHistory);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.chatAreaContainer, simpleListFragment).commit();
            } else {
            	messageListFragment = MessagesFragment.newInstance(messageHistory);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.chatAreaContainer, messageListFragment).commit();
            }
        }
        
        // Only MessagesFragment takes restart and click listeners; TranscriptFragment gets none
        // here.
        if(messageListFragment != null) {
        	messageListFragment.setRestartListener(this);
        	messageListFragment.setMessageClickListener(this);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Runs on every resume. It registers the connectivity receiver, which onStop removes, and
     * picks the next step: guide, new engagement, or restore. Offline, the step is deferred to
     * pendingAction.
     */
    @Override
    public final void onResume() {
    	super.onResume();
    	// Returning from the URL form or call fragment resumes this fragment, so their shown flags
    	// are cleared here.
    	urlFragmentShown = callShown = false;
        final IntentFilter filter = new IntentFilter();
    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	getContext().registerReceiver(connectivityReceiver, filter);
    	receiverRegistered = true;

    	Log.i(LOG_TAG, "onResume");
        // Online: a chat not in progress starts the guide or engages, and a running chat is
        // restored.
        if(isNetworkConnected()) {
        	if(!messaging.isChatInProgress())  {
             	if (engageParams != null && engageParams.get("guideID") != null) {
             		launchGuideFramework();
             	} else {
             		startEngagement();
             	}
        	} else {
               restoreSession();
        	}
        } else {
            // For example, offline with a chat in progress leaves RESTORE_SESSION pending; without
            // one, ENGAGE is pending.
            pendingAction = ENGAGE;
            if (messaging.isChatInProgress()) {
                pendingAction = RESTORE_SESSION;
            }
        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus when the screen pauses.
     */
    @Override
    public final void onPause() {
        super.onPause();
        TextUtil.hideKeyboard(getActivity().getCurrentFocus(), getActivity());
    }

    
    /**
     * Dismisses progress, hides the keyboard, removes the receiver and pauses polling. stopped
     * makes the next restoreSession only resume listening.
     */
    @Override
    public final void onStop() {
        super.onStop();
        hideProgress();
        TextUtil.hideKeyboard(getActivity().getCurrentFocus(), getContext());
        unregisterConnectivityReceiver(getActivity().getBaseContext());
        chatSession.pause();
        stopped = true;
    }

    /**
     * Tears down in order: dialogs and button handlers, the messaging session, the background
     * handover, the speech listeners, the message callback, outcome state and the bus
     * registration.
     */
    @Override
    public final void onDestroyView() {
        Log.i(LOG_TAG, "onDestroy");

        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        textInput.clearBubbleHandler();
        if(chatController != null) {
        	chatController.release();
        }
        if (simpleSendButton != null) {
            simpleSendButton.clearBubbleHandler();
        }
        if (gradientSendButton != null) {
            gradientSendButton.clearBubbleHandler();
        }
        if(arrowSendButton!= null) {
        	arrowSendButton.clearBubble();
        }
        // Stops and releases the session held by messaging, when one exists.
        if(messaging.getSession() != null) {
            messaging.getSession().stop();
            messaging.getSession().release();
        }
        
        // Runs when the chat continues after this view goes, unless this is a configuration change
        // or the call screen is up. Foreground listening stops and polling moves to the background
        // service, which gets the stored settings.
        if(messaging.isChatInProgress() && !getActivity().isChangingConfigurations()) {
            if(!callShown) {
            	chatSession.stopListening();
            	// A queued or virtual-assistant chat has not sent its data pass yet (sendDataPass
            	// clears the stored settings only after sending), so dataPass is stored for the
            	// service first.
            	if(queued || virtualAssistant) {
            		PreferenceStore.setSettings(dataPass);
            	} 
            	MessagePoller.startMessagingService(PreferenceStore.getSettings());
            }
        }

        // Reads the same flag as onCreateView, so listeners are removed only when they could have
        // been registered.
        if(getResources().getBoolean(R.bool.enableSTT)) {
            NinaMobileController ninaController = NinaMobileController.getInstance();
            if (ninaController.isInitialized()) {
                ninaController.getObserver().unregisterInterpretationListener((InterpretationListener) interpretationListener);
                ninaController.getObserver().unregisterRecognitionUpdateListener((RecognitionUpdateListener) recognitionListener);
                ninaController.getObserver().unregisterRecordingListener((RecordingListener) recordingListener);
                ninaController.getObserver().unregisterPlaybackListener((PlaybackListener) playbackListener);
                ninaController.getObserver().unregisterConnectionListener((ConnectionListener) connectionListener);
                ninaController.getObserver().unregisterEndpointingListener((EndpointingListener) endpointingListener);
            }
        }
        
        // Dropped so dispatchMessages skips replays that finish after this view is gone.
        messageCallback = null;
        
        if(NuanMessaging.getInstance().getOutcomeHandler() != null) {
        	NuanMessaging.getInstance().getOutcomeHandler().clear();
        }
        // The bus holds the screen only while it has a view; launchGuideFramework registers again.
        GlobalBus.getBus().unregister(this);
        super.onDestroyView();
    }

    /**
     * When a survey is shown, only survey state is saved and the list fragment is not stored.
     * showListFragment then finds no list and restores the survey.
     */
    @Override 
    public final void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        if(chatController != null && chatController.isSurveyShown()) {
        	chatController.saveSurveyState(outState);
        	return;
        }
        if(messageListFragment != null) {
            getActivity().getSupportFragmentManager().putFragment(outState, "messageListFrag", messageListFragment);
        } else if(simpleListFragment != null) {
            getActivity().getSupportFragmentManager().putFragment(outState, TranscriptFragment.TAG, simpleListFragment);
        }
    }
    
    /**
     * Reattaches to a running chat. The first call on a live screen sends RESTORE and then either
     * replays the async transcript or listens with full history. A recreated or restarted screen
     * only clears its flags and listens without history.
     */
    private void restoreSession() {
        // restoring comes from saved state and stopped from onStop; either means the history is
        // already on screen.
        if(!restoring && !restored && !stopped) {
            Log.i(LOG_TAG, "Chat Window Restored." );

            //Show progress dialog when getting restoration session response.
        	showProgress();
            // Polling is paused until the RESTORE response decides how listening resumes.
            chatSession.pause();
        	
            messaging.sendActivity(CustomerActivity.RESTORE, 
                    new ResponseCallback() {
                        @Override
                        public void onResponse(Object object) {
                        	Log.i(LOG_TAG, "Chat Window Restored success");
                            // Checked again inside the callback; after the first success, later
                            // responses change nothing.
                            if (!restored) {
                            	if(asyncEngagement) {
                            		loadingPrevConversation = true;
                            		loadPrevConversation(true);
                            	} else {
                            		chatSession.listenWithHistory(true, messageCallback,messageCallback);
                            	}
                                restored = true;
                            }
                        }
                    },
            new ErrorCallback() {
                @Override
				public void onError(BaseResponse response) {
                    hideProgress();
                    Log.i(LOG_TAG, "Chat Window Restored failed");
                }
            });
        } else {
        	// Both flags are cleared here, so the next full restore needs a new onStop or a
        	// recreated view.
        	restoring = stopped = false;
            chatSession.listenWithHistory(false, messageCallback, messageCallback);			
        }
    }

    
    /**
     * Starts a new engagement from engageParams. Without parameters, the agent-left notice is
     * shown. While a survey is shown nothing happens. Otherwise the ids are copied and stored, the
     * engage request is sent, and the async or outcome steps follow.
     */
    private void startEngagement() {

        if (engageParams == null) {
            showAgentLeft("Agent Left the conversation");
        } else if(chatController == null || !chatController.isSurveyShown()) {
        	brId = engageParams.get("brID");
        	buId = engageParams.get("buID"); 
        	agentId = engageParams.get("agID");
        	brName = engageParams.get("brName");
        	emailSpecId = engageParams.get("emailSpecID");

        	if(engageParams.get("customerName") != null)
        		customerName = engageParams.get("customerName");
        	
        	// Name priority: the engage parameter, then the name from messaging, then the resource
        	// default.
        	if(customerName == null) {
        		customerName = getResources().getString(R.string.defaultCustomerImage);
        	}
        	
        	if(emailSpecId != null)
        		PreferenceStore.putString("esid", emailSpecId);

        	messaging.setCustomerName(customerName);
        	PreferenceStore.putString("brid", brId);
			// The engage request goes out before the async branch, so a restoring or stopped async
			// screen still engages but skips the transcript load.
			requestEngagement();
        	if (asyncEngagement) {
        		// Clears both flags, so a later restoreSession runs its full path.
        		if(restoring || stopped) {
        			hideProgress();
        			restoring = stopped = false;
        			return;
        		}
        		String amode = engageParams.get("asyncMode");
        		if(amode != null) {
        			asyncMode = amode.equalsIgnoreCase("all")?AsyncTranscriptAPI.Mode.ALL:AsyncTranscriptAPI.Mode.NONE;
        			PreferenceStore.putString("amode",amode);
        		} else {
        			asyncMode = AsyncTranscriptAPI.Mode.NONE;
        		}
        		PreferenceStore.putString("isAsync", "1");
        		String siteId = engageParams.get("siteID");
        		messaging.setSiteId(siteId);
        		loadingPrevConversation = true;
        		showProgress();
        		loadPrevConversation(false);
        	} else {
        		// An agentOutcome parameter is persisted as noAgentOutcome, so later views set
        		// that flag, and the outcome is requested right away.
        		String anoValue = engageParams.get("agentOutcome");
        		if(anoValue != null) {
        			PreferenceStore.putString("noAgentOutcome", "true");
        			messaging.getOutcomeHandler().setAgentOutcome(anoValue);
        			messaging.getOutcomeHandler().requestOutcome();
        		}
        	}
        }
    }

	private MessageCallback messageCallback;

    private ConnectivityReceiver connectivityReceiver;

	/**
	 * Sends the engage request with engageParams and agentAttrs. The status text of the
	 * TextResponse decides the next step: "denied" disables input, "queued" notes the wait and
	 * continues into "accepted", and "accepted" starts listening and sends the profile. Any other
	 * status does nothing. On error, input is disabled and only a 401 shows the denied text.
	 */
	private void requestEngagement() {
		messaging.engage(engageParams,agentAttrs,
				new ResponseCallback() {
			
			@Override
			public void onResponse(Object object) {
				// prepareDataPass runs for every status, before the switch.
				TextResponse response = (TextResponse)object;
				prepareDataPass();
			String status = response.getText();
			switch(status) {
				// A denial stops the speech processing animation and blocks typing.
				case "denied":
					showSystemMessage(deniedText);
					textInput.setEnabled(false);
					finishProcessingAnimation();
					break;
				
				// a queued engagement also starts listening
				case "queued":
					queued = true;
					showSystemMessage(queuedText);
					finishProcessingAnimation();
				
				case "accepted":
					chatSession.listen(messageCallback,messageCallback);
					// once the engagement has its ids: sent beside the engage request, the profile's
					// token request took the engagement's token callback
					sendProfile();
					break;
			}
			
		}
		}, new ErrorCallback() {
			
			// Any failed engage request disables input; codes other than 401 are only logged.
			@Override
			public void onError(BaseResponse response) {

				textInput.setEnabled(false);
				if(response.getStatusCode() == 401) {	
					showSystemMessage(deniedText);
				} else {
					Log.e("Acme MessagingAPI","Engage Request:error code:" + response.getStatusCode());
				}
			}
		});
		
	}

	/**
	 * Goes through addMessage, so with neither list fragment present the notice is not shown.
	 */
	private void showSystemMessage(String text) {
		addMessage(new Message(BubbleType.SYSTEM_MESSAGE, text));
	}

	/**
	 * The flag is cleared before unregistering, so a second call does nothing. The
	 * IllegalArgumentException that Android throws for an unknown receiver is only logged.
	 */
	private void unregisterConnectivityReceiver(Context context) {
	        try {
	        	if(receiverRegistered) {
	        		receiverRegistered = false;
	        		context.unregisterReceiver(connectivityReceiver);
	        	}
	        } catch (IllegalArgumentException ex) {
	        	Log.e("@@@", ex.getMessage());
	   
	        }
	    }

	    /**
	     * Runs only once per outage, guarded by paused. The paused notice appears only with
	     * MessagesFragment, but polling pauses and input is disabled either way.
	     */
	    public final void pauseChat() {
	        if (!paused) {
	        	if(messageListFragment != null)
	        		showSystemMessage(pausedText);
	            chatSession.pause();
	            paused = true;
	            textInput.setEnabled(false);
	        }
	    }

	    /**
	     * Mirror of pauseChat: only acts after a pause, resumes polling and re-enables input.
	     */
	    public final void resumeChat() {
	        if (paused) {
	            paused = false;
	        	if(messageListFragment != null)
	        		showSystemMessage(resumedText);
	            chatSession.resume();
	            textInput.setEnabled(true);
	        }
	    }

		/**
		 * Fetches earlier conversations in asyncMode. In NONE mode the first conversation's
		 * messages are replayed through dispatchMessages. An inactive conversation then gets a new
		 * opener without prompt, and an active one clears the outcome opener. No conversations at
		 * all means a fresh opener with prompt. Afterwards loadingPrevConversation is cleared and,
		 * when listen is true, polling resumes without history.
		 */
		private void loadPrevConversation(final boolean listen) {
			Log.i(LOG_TAG, "getPrevConversation: " + String.valueOf(listen));
			
			AsyncTranscriptAPI api = new AsyncTranscriptAPI(asyncMode); 
			api.fetchTranscript(new ResponseCallback<java.util.ArrayList<ConversationResponse>>() {

				@Override
				public void onResponse(java.util.ArrayList<ConversationResponse> response) {
					hideProgress();
					if(response != null && response.size() > 0) {
						
						// In ALL mode a non-empty result replays nothing here and fetches no
						// opener.
						if(asyncMode == AsyncTranscriptAPI.Mode.NONE) {
							
							ConversationResponse resp = response.get(0);	
							ArrayList<?> messages;
							messages = resp.getMessages();
							dispatchMessages(messages);
							
							if(!resp.getActive()) {
								fetchOpener(false);
							} else if (messaging.getOutcomeHandler() != null) {
								messaging.getOutcomeHandler().setOpenerText(null);
							}
						}
					} else {
						fetchOpener(true);
					}
					
					// Cleared only after dispatchMessages, so every replayed line was treated as
					// history.
					loadingPrevConversation = false;	
					if(listen) {
		    			chatSession.listenWithHistory(false, messageCallback, messageCallback);
					}
				}

				
			});
			
		}

		/**
		 * Casts each element to GetMessageResponse and feeds it to messageCallback, so transcript
		 * lines render exactly like polled ones.
		 */
		private void dispatchMessages(ArrayList<?> list) {
			for (int i = 0; i < list.size(); i++) {
				GetMessageResponse response = (GetMessageResponse) list.get(i);
				if (messageCallback != null) {
					messageCallback.onResponse(response);
				}
			}
		}

	    /**
	     * Shown only when the showProgressDialog resource is true; a single dialog is created once
	     * and reused.
	     */
	    private void showProgress() {
            if(getResources().getBoolean(R.bool.showProgressDialog)) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getResources().getString(R.string.progressMessage));
                }
                progressDialog.show();
            }
        }

        /**
         * Safe to call with no dialog or a hidden one; it only dismisses a dialog that is showing.
         */
        private void hideProgress() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        
		
		/**
		 * The message list asks for a restart, so the overlay flags are cleared.
		 */
		@Override
        public final void onRestart() {
			callShown = urlFragmentShown = fileUploadShown = false;

        }
		@Override
		public final void onUrlClicked(String url) {
			
			openUrl(url);
			
		}
		
		/**
		 * Dialog links with a jump target send their text as a customer message. Web links with a
		 * data-vtz-browse attribute open that value, or href when it is empty. Only links handled
		 * this way are reported with sendAutomationMessage. Any non-empty click cancels speech
		 * playback.
		 */
		@Override
		public final void onLinkClicked(ElementAttributes attributes) {
			boolean proc = false;
			if(attributes == null || attributes.attributeMap == null || attributes.attributeMap.size() == 0) {
				return;
			}
			String linkType = attributes.getAttribute("data-vtz-link-type");
			String jump = attributes.getAttribute("data-vtz-jump");
			String browse = attributes.getAttribute("data-vtz-browse");
			if(linkType != null && linkType.equalsIgnoreCase("Dialog") && jump != null ) {
				sendCustomerMessage(attributes.getText());
				proc = true;
			} else 
			if(linkType != null && linkType.equalsIgnoreCase("Web") && browse != null ) {
				String url = TextUtils.isEmpty(browse)?attributes.getAttribute("href"):browse;
				openUrl(url);
				proc = true;
			}
			
			if(proc) {
				NuanMessaging.sendAutomationMessage(attributes);
			}
			if(ninaFragment!=null){
				((NinaTranslatorFragment) ninaFragment).cancelTTS();
			}
		}
	   
		/**
		 * Online, asks for an address in ContactEmailDialog and sends an EmailTranscriptRequest
		 * with it. Success toasts and clears the notifications of the active list, and failure
		 * toasts an error. Offline, only a no-network toast appears.
		 */
		@Override
		public final void onEmailTranscript() {
			if (isNetworkConnected()) {
				final ContactEmailDialog.Callback callback = new ContactEmailDialog.Callback() {

					@Override
                    public void onEmailSelected(String email) {
						final ResponseCallback response = new ResponseCallback() {

							@Override
                            public void onResponse(Object result) {

								Toast.makeText(getContext(), R.string.transcriptEmailSuccess, Toast.LENGTH_SHORT).show();

								if (!useFragmentList && messageListFragment != null)
								{
									messageListFragment.clearNotifications();
								}
								if (useFragmentList && simpleListFragment != null) {
									simpleListFragment.clearNotifications();
								}
							}

						};

						ErrorCallback error = new ErrorCallback() {

							@Override
                            public void onError(BaseResponse result) {
								Toast.makeText(getContext(), R.string.transcriptEmailError, Toast.LENGTH_LONG).show();
							}
						};

						EmailTranscriptRequest.EmailTranscriptBuilder builder = EmailTranscriptRequest.newBuilder()
								.withEmailAddress(email)
								.withCallback(response)
								.withErrorCallback(error);
						if(emailSpecId != null) {
							builder.withEmailSpecId(emailSpecId);
						}

						builder.build().send();

					}

					@Override
                    public void onAction(int action) {
						// For the action code checked here, focus moves back to textInput and its
						// content description is announced for accessibility.
						if (action == 1011) {
							final View currentFocus = getActivity().getCurrentFocus();
							if (currentFocus != null) {
								currentFocus.clearFocus();
							}
							textInput.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
							textInput.announceForAccessibility(textInput.getContentDescription());
						}
					}
				};

				// An existing dialog is reused by tag, so the callback above only reaches a newly
				// made dialog.
				guideDialog = (ContactEmailDialog) getActivity().getSupportFragmentManager().findFragmentByTag(ContactEmailDialog.TAG);
				if (guideDialog == null) {
					guideDialog =  new ContactEmailDialog(callback);
				}
				guideDialog.show(getActivity().getSupportFragmentManager(), ContactEmailDialog.TAG);

			} else {
				Toast.makeText(getContext(), R.string.noNetwork, Toast.LENGTH_LONG).show();
			}

		}
		
		/**
		 * Loads the opener through TagScriptLoader unless a guide is running. Priority is the
		 * loaded script, then the engage parameter openerText, then the current openerText. The
		 * result is stored under "opener", written back into engageParams and given to the outcome
		 * handler. With playPrompt it is spoken and added as an agent bubble.
		 */
		private void fetchOpener(final boolean playPrompt) {
			if(engageParams != null && engageParams.get("guideID") != null) {
				return;
			}
    		TagScriptLoader.loadTagScript(engageParams, new TagScriptLoader.ScriptCallback() {

				@Override
				public void onScriptLoaded(String script) {
					// A non-null script wins and is stored for later views.
					if (script != null) {
						openerText = script;
						PreferenceStore.putString("opener", openerText);
					} else if (engageParams != null && engageParams.get("openerText") != null) {
						openerText = engageParams.get("openerText");
						PreferenceStore.putString("opener", openerText);
					}

					// Writes the chosen opener into engageParams, so it is stored there even when
					// it came from the script or the resource.
					if (engageParams != null) {
						engageParams.put("openerText", openerText);
					}

					if(messaging.getOutcomeHandler() != null) {
						messaging.getOutcomeHandler().setOpenerText(openerText);
					}

					// Uses addMessageToView, which keeps the opener in messages when no list
					// fragment exists yet.
					if (playPrompt) {
						if (ninaFragment != null) {
							((NinaTranslatorFragment) ninaFragment).playPrompt(openerText);
						}
						Message message = new Message(BubbleType.AGENT_MESSAGE, openerText);
						addMessageToView(message);
					}

				}

			});
		}
        

        /**
         * Unlike addMessage, falls back to the messages list. A list fragment created later from
         * messages then shows the message.
         */
        private void addMessageToView(Message message) {
            if (messageListFragment != null) {
                messageListFragment.addMessage(message);
            } else if (simpleListFragment != null) {
                simpleListFragment.addMessage(message);
            } else {
                messages.add(message);
            }
        }

	    /**
	     * Shows the text input, send view and speech view and hides the placeholder view.
	     */
	    private void showNinaInput(){
            ninaHiddenView.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            sendView.setVisibility(View.VISIBLE);
            ninaView.setVisibility(View.VISIBLE);
        }
	    
	    /**
	     * Marks the agent as gone. The resource text is preferred when non-empty, over the given
	     * text. While restoring, the notice is not shown and input stays enabled, but agentLeft is
	     * still set.
	     */
	    private void showAgentLeft(String text) {

	    	hideProgress();
	    	if(!restoring) {
	    		String agentLeftMessage = getResources().getString(R.string.agentLeftMessage);
	    		showSystemMessage(agentLeftMessage != null && !agentLeftMessage.isEmpty()?agentLeftMessage:text);
	    		textInput.setEnabled(false);
	    	}
	    	agentLeft = true;
	    }

	    /**
	     * Adds the customer's bubble with their name as its extra and counts it toward the assist
	     * trigger.
	     */
	    private void sendCustomerMessage(String text){
	    	Message message = new Message(BubbleType.CUSTOMER_MESSAGE, text);
	    	message.setExtra(customerName);
	    	addMessage(message);
	    	customerMessageCount++;
	    	checkAssistTrigger();
	    }
		   
		
		/**
		 * Only with speech on: ends the processing animation and brings back the input row.
		 */
		private void finishProcessingAnimation(){
			if (ninaFragment!=null) {
				((NinaTranslatorFragment) ninaFragment).processingCompleteAnimation();
				showInputAnimation();
			}
		}
		
		/**
		 * Tries messageTimestamp, then timestamp, then time.log; it returns null when none is
		 * present.
		 */
		private String getMessageTimestamp(GetMessageResponse response) {
		    String ts = (String) response.getProperty("messageTimestamp");
		           if(ts == null) 
		        	   ts = (String) response.getProperty("timestamp");
		           if(ts == null)  {
		        	   ts = (String) response.getProperty("time.log");
		           }
		   return ts;
		}
		
		/**
		 * Adds an agent or virtual-agent bubble and counts it for the assist trigger. Only live
		 * lines, not full-transcript or earlier-conversation replay, play the incoming sound or
		 * the accessibility announcement. With speech on, every agent line is spoken.
		 */
		private void addAgentMessage(String message, String timestamp, String agentName, Boolean isVirtual, String nativeText) {
		    Message m = new Message(isVirtual ? BubbleType.VIRTUAL_AGENT_MESSAGE : BubbleType.AGENT_MESSAGE, isVirtual, message);
		    m.setTimeStamp(timestamp);
           	m.setExtra(agentName);
           	addMessage(m);
            // Replayed lines play no sound.
            if(!chatSession.isFullTranscript() && !loadingPrevConversation) {
               	messaging.playIncomingSound();
            }
           	agentMessageCount++;
           	checkAssistTrigger();
           	if(ninaFragment!=null){
           		// nativeText is spoken when present. HTML is stripped and newlines become spaces,
           		// so "<b>Hi</b>\nthere" is spoken as "Hi there".
           		String voiceText = nativeText != null ? nativeText : message;
           		((NinaTranslatorFragment) ninaFragment).playPrompt(Html.fromHtml(voiceText).toString().replaceAll("\n", " "));
            } else if (!chatSession.isFullTranscript() && !loadingPrevConversation) {
            	// Without speech, a live line is announced as an accessibility event with its HTML
            	// stripped, when accessibility is enabled.
            	AccessibilityManager am = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (am.isEnabled()) {
                    AccessibilityEvent p = AccessibilityEvent.obtain();
                    p.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    p.setClassName(getClass().getName());
                    p.setPackageName(getActivity().getPackageName());
                    p.getText().add(Html.fromHtml(message).toString());
                    am.sendAccessibilityEvent(p);
                }
            }
		}
		
		/**
		 * When agentTypingText is set, it replaces the server text; server text containing
		 * "stopped" uses agentStoppedTypingText instead, if that is set. Otherwise the server's
		 * display text is shown.
		 */
		private void showAgentTyping(GetMessageResponse response) {
			String displayText = (String) response.getProperty("display.text");
            if (!TextUtils.isEmpty(agentTypingText)) {
                // Show custom agent typing message
                if (!TextUtils.isEmpty(agentStoppedTypingText) && displayText.contains("stopped")) {
                    displayText = agentStoppedTypingText;
                } else {
                    displayText = agentTypingText;
                }
            }
            addMessage(new Message(BubbleType.TYPING_MESSAGE, displayText));
		}
		
		/**
		 * Builds a post-chat survey URL from the response. Live lines show it in PushFormFragment
		 * on the back stack. It returns true whenever a URL exists, also for replayed lines, so
		 * the caller skips the chat line.
		 */
		private boolean showScriptIfNeeded(GetMessageResponse response) {
			String url = TextUtil.buildPostChatSurveyUrl(response);
	           if(url != null) {
	        	   // Replayed scripts open nothing but are still reported as handled.
	        	   if(!chatSession.isFullTranscript() && !loadingPrevConversation) {
	        		   urlFragmentShown = true;
	           			TextUtil.hideKeyboard(getActivity().getCurrentFocus(), getContext());
	           			urlFragment =
                               (PushFormFragment)getActivity().getSupportFragmentManager().findFragmentByTag(PushFormFragment.TAG);
	           			Bundle params = new Bundle();
	           			params.putString("url", url);
	           			if(urlFragment == null) {
	           				urlFragment = PushFormFragment.newInstance(params);
	           			} else {
	           				urlFragment.setArguments(params);
	           			}
	           			if (!urlFragment.isAdded()) {
	           				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	           				transaction.replace(R.id.fragmentContainer, urlFragment, PushFormFragment.TAG);
	           				transaction.addToBackStack(null);
	           				transaction.commit();
	           			}
	           	   }
	           	   // Skips the chat line whenever a URL exists, whether or not a form was shown.
	           	   return true;
	           	} 
			return false;
		}
		
		 /**
		  * Hides the keyboard and puts the file upload fragment, reused by tag, into
		  * fragmentContainer on the back stack.
		  */
		 private void showFileUpload() {
			 	
                TextUtil.hideKeyboard(getActivity().getCurrentFocus(), getContext());
                final FragmentManager fm = 
                    getActivity().getSupportFragmentManager();
                fileUploadFragment =
                    (FileUploadFragment) fm.findFragmentByTag(FileUploadFragment.TAG);
                if (fileUploadFragment == null) {
                    fileUploadFragment =
                        FileUploadFragment.newInstance();
                }
                
                // An already added fragment is not replaced again.
                if (!fileUploadFragment.isAdded()) {
                	fileUploadShown = false;
                    final FragmentTransaction transaction =
                        fm.beginTransaction();
                    
                    transaction.replace(
                        R.id.fragmentContainer, fileUploadFragment,
                        FileUploadFragment.TAG);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
		 
		 /**
		  * Shows the call fragment the same way as the file upload.
		  */
		 private void showCall() {
	               TextUtil.hideKeyboard(getActivity().getCurrentFocus(), getContext());
	               
	                callFragment =
	                		(CallFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CallFragment.TAG);
	               if (callFragment == null) {
	            	   callFragment =
	                		CallFragment.newInstance();
	               }
	               // Set before the transaction, so onDestroyView during the switch does not start
	               // the background service.
	               callShown = true;
	               if (!callFragment.isAdded()) {
	                  
	                  final FragmentTransaction transaction =
	                       getActivity().getSupportFragmentManager().beginTransaction();
	         
	                  transaction.replace(
	                          R.id.fragmentContainer, callFragment,
	                          CallFragment.TAG);
	                  transaction.addToBackStack(null);
	                  transaction.commit();
	               }
	           }
		 
		/**
		 * Prefers TranscriptFragment when useFragmentList is set. With neither list present the
		 * message is dropped, unlike in addMessageToView.
		 */
		private void addMessage(Message message) {
			if(useFragmentList && simpleListFragment != null)
				simpleListFragment.addMessage(message);
			else if(messageListFragment != null)
				messageListFragment.addMessage(message);
			
		}
	    
	    /**
	     * Builds a profile command from the business rule, agent group and business unit ids
	     * copied by startEngagement. When no profile session exists yet, it starts one and submits
	     * the command from its success callback; no error callback is given.
	     */
	    private void sendProfile () {
	        final ProfileCommand.ProfileCommandBuilder command = ProfileCommand
                    .newBuilder()
                    .withBusinessRuleId(brId)
	                .withAgentGroupId(agentId)
	                .withBusinessUnitId(buId);
	        // A request needs the visitor's session: the first one starts it.
	        if (NuanMessaging.getProfileManager().getSessionId() != null) {
	            NuanMessaging.getProfileManager().submitRequest(command);
	            return;
	        }
	        // The command is built before the session starts, so it carries the ids from this
	        // moment.
	        NuanMessaging.getProfileManager().startSession(new ResponseCallback<BaseResponse>() {
	            @Override
	            public void onResponse(BaseResponse response) {
	                NuanMessaging.getProfileManager().submitRequest(command);
	            }
	        }, null);
	   }
	    
	    /**
	     * Builds the data pass sent later by sendDataPass. The map from the arguments is used when
	     * non-empty; when it is missing or empty and no restore has happened, a new map is made.
	     * Device fields, the business rule name and extraData are then added on top.
	     */
	    private void prepareDataPass() {
            // check if we have data pass in bundle - or restoring, don't reset it
    	   dataPass = (HashMap<String,String>) getArguments().getSerializable("dataPass");
           // Only the size of the argument map is logged.
           if (dataPass != null && dataPass.size() > 0) {
               Log.i("Acme", "Datapass:" + dataPass.size());
           } else if (!restored) {
               dataPass = new HashMap<String, String>();
           }
           
           // OS is "Android_" followed by the platform release string, and Model is taken from
           // TextUtil.
           dataPass.put("OS", "Android_" + Build.VERSION.RELEASE);
           dataPass.put("Model", TextUtil.getDeviceName());
           if (brName != null && !brName.isEmpty()) {
	            dataPass.put("BusinessRuleName", brName);
		   }

           // custom dataPass
           if (extraData != null && extraData.size() > 0) {
               // Only non-empty extraData values are copied, and they override keys of the same
               // name.
               for (Map.Entry<String, String> data : extraData.entrySet()) {
                   if (data.getValue() != null && !data.getValue().isEmpty()) {
                       dataPass.put(data.getKey(), data.getValue());
                   }
               }
           }
       }

       /**
        * Sends dataPass as a DataPassRequest and then clears the stored settings, which marks the
        * pass as sent for the later checks on getSettings(). When the current agent id starts with
        * "virtualAssistant", only virtualAssistant is set and nothing is sent; the
        * member-connected handler tries again.
        */
       private void sendDataPass() {
           if (dataPass != null) {
        	   
        	   // Deferred for a virtual assistant, so the pass reaches the agent who connects
        	   // after it.
        	   if(messaging.getAgentId()!= null && messaging.getAgentId().startsWith("virtualAssistant")) {
        		   virtualAssistant = true;
        		   return;
        	   }
               DataPassRequest.DataPassParams params = DataPassRequest.newBuilder();
               for (Map.Entry<String, String> data : dataPass.entrySet()) {
            	   params.put(data.getKey(), data.getValue());
               }
               
               ((DataPassRequest.DataPassBuilder) params).build().send();
               // Stored settings are cleared only after a send, so a non-null getSettings() means
               // a pass is still pending.
               PreferenceStore.setSettings(null);
           } 
       }

       private void checkAssistTrigger() {
       	// Both counts must reach their thresholds; with thresholds 2 and 1, the second customer
       	// line after one agent line fires it. It fires once, and the flag is persisted.
       	if (!assistShown && customerMessageCount >= getResources().getInteger(R.integer.assistMessageCountCustomer) && agentMessageCount >= getResources().getInteger(R.integer.assistMessageCountAgent)) {
       		assistShown = true;
       		PreferenceStore.putString("asist", "true");
       		new AssistedEventRequest().sendAssistedEvent(brId);
           }
       }
       
       /**
        * Uses the active network's connected state; with no active network it returns false.
        */
       private boolean isNetworkConnected() {
        	ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return (ni != null && ni.isConnected());
      }
	    
       /**
        * Shows and slides in the speech input row when the speech view or the send view is GONE or
        * INVISIBLE. It runs at once on the main thread and is posted there from any other thread.
        * With editText null (speech off) it does nothing.
        */
       private void showInputAnimation(){
    	   Runnable runnable = new Runnable() {
    		      public void run() {
   			       if (editText==null) {
   			    	   return;
   			       }
                   if (ninaView.getVisibility()==View.GONE ||ninaView.getVisibility()==View.INVISIBLE||sendView.getVisibility()==View.GONE||sendView.getVisibility()==View.INVISIBLE){
                    showNinaInput();
                    Animation animUp = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.showfromright);
                    ninaView.startAnimation(animUp);
                   }
   		      }
   		   };
   	    // The check is done when showInputAnimation is called.
   	    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
   	        runnable.run();
   	    } else {
   	        MAIN_HANDLER.post(runnable);
   	    }
       }
       
       /**
        * Replays the action deferred while offline and resets it first, so a later broadcast does
        * not run it again.
        */
       private  void resumePendingAction() {
   		switch(pendingAction) {
   		
           case ENGAGE:
        	   pendingAction = NO_ACTION;
        	   if (engageParams != null && engageParams.get("guideID") != null) {
        		   launchGuideFramework();
            	   } else {
            		   startEngagement();
            	   }
            	break;
               
           case RESTORE_SESSION:
        	   pendingAction = NO_ACTION;
               restoreSession();
               break;
       }
   	}
	
	   /**
	    * Reacts to connectivity broadcasts through the EXTRA_NETWORK_INFO extra. CONNECTED resumes
	    * the chat, shows the input row and runs any pending action; any other state pauses the
	    * chat.
	    */
	   final class ConnectivityReceiver extends BroadcastReceiver{

	        @Override
            public void onReceive(Context context, Intent intent) {
	            Bundle extras = intent.getExtras();
	            android.net.NetworkInfo netInfo =
	            (android.net.NetworkInfo) extras.getParcelable(
	                      ConnectivityManager.EXTRA_NETWORK_INFO);
	            // Connecting or disconnecting states also pause the chat.
	            android.net.NetworkInfo.State state = netInfo.getState();
	            if (state == android.net.NetworkInfo.State.CONNECTED) {
	            	resumeChat();
	            	showInputAnimation();
	                resumePendingAction();
	            } else {
	            	pauseChat();
	            }
	        }
	    }
	   /**
	    * Handler shared by the text input and the send buttons; the buttons in onCreateView and
	    * onDestroyView set and clear it.
	    */
	   final class BubbleActionListener implements BubbleHandler {

	       
	       @Override
		   public void addCustomerMessage(String message) {
	           sendCustomerMessage(message);
	       }

	       
	       /**
	        * Shows a dialog with the engagement id and the allowed keys of engageParams, one
	        * "key:value" per line. It does nothing when there are no engage parameters.
	        */
	       @Override
		   public void showChatInfo() {

	           if(engageParams == null) {
	        	   return;
	           }
	           // Only map entries whose key is in this array are shown, each printed once as the
	           // map is walked.
	           String[] params = new String[] {"buID","agID","brID","brName","pageID","autoID","brName"};
	           
	           final AlertDialog dlg = new AlertDialog.Builder(getContext()).create();
	           
	           final NuanMessaging messaging = NuanMessaging.getInstance();
	           final StringBuilder builder = new StringBuilder();
	           
	           builder.append("ChatID:").append(messaging.getEngagementId()).append("\n");

	           for (Map.Entry<String, String> data : engageParams.entrySet()) {
	             if(Arrays.asList(params).indexOf(data.getKey()) != - 1) {
	                   	 builder.append(data.getKey()).append(":").append(data.getValue()).append("\n");
	             }
	         }
	           
	         dlg.setMessage(builder.toString());
	         dlg.setCancelable(true);
	         dlg.show();  
	          
	       }

	   }
	   /**
	    * Single sink for polled, restored and replayed messages, and error handler for polling.
	    */
	   final class MessageCallback implements ErrorCallback, ResponseCallback<GetMessageResponse> {

	       @Override
	       public void onResponse(GetMessageResponse response) {
	           // A null response is ignored.
	           if(response == null)
	        	   return;
	           
	           Log.i("@@@", response.toString());  
	           // full transcripts and previous conversations also contain the customer's own lines
                boolean processAsCustomer = chatSession.isFullTranscript() || loadingPrevConversation;
               
	           // A chat line becomes, in order: a survey URL that swallows the line, an agent line
	           // when agentID is present, or a customer line during history. Live customer lines
	           // are not drawn here; sendCustomerMessage has already added them.
	           if( response.getMessageType() == MessageTypes.TYPE_CHATLINE) {
	               String message = (String) response.getProperty("messageText");
	               String timestamp = getMessageTimestamp(response);
	               // Only lines with a script id are checked for a survey URL.
	               if(response.getProperty("script.id") != null) {
	            	   if(showScriptIfNeeded(response)) {
	            		   return;
	            	   }
	           	   }
	               // Virtual when the agent id starts with "virtualAssistant" or the text contains
	               // ".sendVA".
	               if (response.getProperty("agentID") != null) {
	            		boolean virtual = ((String) response.getProperty("agentID")).startsWith("virtualAssistant") || 
	            				message.indexOf(".sendVA", 0) != -1;
	            		addAgentMessage(message, timestamp, (String) response.getProperty("agent.alias"), virtual, null);
	               } else if(processAsCustomer) {
	            	   hideProgress();
	            	   // Drops the first replayed customer line once, before any customer message
	            	   // is counted.
	            	   if(noAgentOutcome && customerMessageCount == 0) {
	            		   noAgentOutcome = false;
	            		   return;
	            	   }
	                   final Message m = new Message(BubbleType.CUSTOMER_MESSAGE, message);
	                   m.setTimeStamp(timestamp);
	                   m.setExtra(customerName);
	                   addMessage(m); 
	                   customerMessageCount++;
	                   checkAssistTrigger();
	               }
	           } else if (response.getMessageType() == MessageTypes.TYPE_STATECHANGE) {
	               // Handle message events
	        	   if(response.getProperty("state").equals("closed")) {
		                // On "closed", the receiver is removed so a later reconnect does not
		                // resume the chat. A 401 or 500 status shows the generic text, and any
		                // other closing uses the server's display text, which showAgentLeft still
		                // replaces with the resource text when that is non-empty.
		                unregisterConnectivityReceiver(getActivity().getBaseContext());
		            	if(response.getStatusCode() == 401 || response.getStatusCode() == 500) {
			            		showAgentLeft("Agent Left the conversation"); 
	                    } else {
		            		showAgentLeft((String) response.getProperty("display.text"));
	                    }
                        if (ninaFragment != null) {
		            		((NinaTranslatorFragment) ninaFragment).cancelListening();
		            		((NinaTranslatorFragment) ninaFragment).processingCompleteAnimation();
		                    ((NinaTranslatorFragment) ninaFragment).setAgentStatus(Boolean.FALSE);
		                    showInputAnimation();
		            	}
	        	   } else if (response.getProperty("state").equals("agentIsTyping")) {
		            	showAgentTyping(response);
	           	   } else if (response.getProperty("state").equals("assigned")) {
	           		   // "assigned": the assigned notice appears only after a queued wait.
	           		   if(queued) {
	           			   queued = false;
	           			   showSystemMessage(assignedText);
	           		   }
	           		   // The assignment time becomes the opener timestamp that onCreateView shows
	           		   // for a running chat.
	           		   PreferenceStore.putString("openerts", String.valueOf(System.currentTimeMillis()));
                       // Sent on a fresh engagement, or after a restore while stored settings show
                       // a pass is still pending.
                       if(!restored || PreferenceStore.getSettings() != null) {
                           sendDataPass();
                       }
	        	   } else if (response.getProperty("state").equals("transfer")) {
	        		   String transfer = (String) response.getProperty("client.display.text");
	        		   showSystemMessage(transfer);
	        	   } else if (response.getProperty("state").equals("queued")) {
	        		   queued = true;
	        		   showSystemMessage(queuedText);
	        	   }
	           } else if(response.getMessageType() == MessageTypes.TYPE_AUTOMATION_REQUEST) {
	                // An automation reply is always added as a virtual-agent line. Spoken text
	                // comes from alternateText2.text of the extended response when present, and a
	                // JSON error there is only logged.
	                String message = (String) response.getProperty("automaton.data");
	                String nativeText = null;
	               
	                JSONObject extended =  (JSONObject) response.getProperty("ninaResponse.extended");
	                if(extended != null) {
	               		 try {
	               			 JSONObject jo = extended.getJSONObject("alternateText2"); 
								if(jo != null) {
									nativeText = jo.getString("text");
								}
						} catch (JSONException e) {
							Log.e("Acme", e.getMessage());
						}
	                }
	                String timestamp = getMessageTimestamp(response);
	                addAgentMessage(message, timestamp, (String) response.getProperty("agent.alias"), true, nativeText);
	                
	                // Only live replies are reported back to messaging; replayed ones are not.
	                if(!processAsCustomer) {
	                	NuanMessaging.getInstance().handleAutomationResponse();
	                }
	        }  else  if( response.getMessageType() == MessageTypes.TYPE_MEMBER_CONNECTED) {
                   // Records the member id and sends a pass deferred by a virtual assistant or
                   // still pending in settings. A non-empty display text is shown as a notice.
                   final String q = (String) response.getProperty("display.text");
                   messaging.setChatroomMemberId(response.getProperty("chatroom.member.id"));
                   if(virtualAssistant || PreferenceStore.getSettings() != null ) {
                	   sendDataPass();
                	   virtualAssistant = false;
                   }
                   if(!q.isEmpty())
                     showSystemMessage(q);
               } else if( !processAsCustomer && response.getMessageType() == MessageTypes.TYPE_COMMAND) {
	        	   String command = (String) response.getProperty("chat.cmd");
	           	   String message = (String) response.getProperty("messageText");
                   // Commands are only handled live. The message text "Show File Upload" opens the
                   // upload screen.
                   if (message != null && message.equals("Show File Upload")) {
                       showFileUpload();
                	   return;
                   }
                   
                   // Either command spelling switches to the call screen.
                   if(command != null && (command.contains("SWITCH_TO_CALL") || command.contains("SWITCHTOCALL"))) {
	    	  	   		showCall();
	    	  	   		return;
	    	  	   }
	           	   // Other commands with a message are passed to messaging only when the automaton
	           	   // started them.
	           	   String initiator = (String) response.getProperty("initiator");
	        	   if(message != null && initiator != null && initiator.equals("automaton")) {
	        		   NuanMessaging.getInstance().handleAutomatonCommand();
	        	   }
	        	   
	           } else if(response.getMessageType() == MessageTypes.TYPE_CHAT_COMMUNICATION_QUEUE) {
	        	   // A queue message is shown as a notice when it has text.
	        	   String q = (String) response.getProperty("messageText");
	        	   if(q != null) {
	        		   showSystemMessage(q);
	        	   }
	        	   
	           }
	       }

			/**
			 * A polling or replay error brings back the input row, hides progress and ends any
			 * transcript replay.
			 */
			@Override
            public void onError(BaseResponse error) {
	    	   showInputAnimation();
	           hideProgress();
	           loadingPrevConversation = false;
	           Log.e("Acme Chat","Get Messages:error code:" + error.getStatusCode());
	        }
	   }

	   
	/**
	 * Subscribes to the bus once and puts a GuideFragment on the back stack when none exists. The
	 * engage parameters go to GuideManager and the guide id to the fragment's arguments. An
	 * existing guide fragment is left as it is.
	 */
	private void launchGuideFramework() {
    	Log.d(LOG_TAG,"enter launchGuideFramework");
    	if (!GlobalBus.getBus().isRegistered(this)) {
    		GlobalBus.getBus().register(this);
    	}

        final FragmentManager fm = getActivity().getSupportFragmentManager();
        guideFragment = (GuideFragment) fm
                .findFragmentByTag(GuideFragment.TAG);

        // Reusing the fragment by tag keeps the same guide when onResume or a reconnect calls this
        // again.
        if (guideFragment == null){
        	Log.d(LOG_TAG,"messagingGuideFragment==null");
            Bundle args = new Bundle();
        	GuideManager.getInstance().setEngageParams(engageParams);
            args.putString("guideID", engageParams.get("guideID"));
            guideFragment = GuideFragment.newInstance(args);
            final FragmentTransaction transaction = fm
                    .beginTransaction();

            transaction.replace(R.id.fragmentContainer, guideFragment,
            		GuideFragment.TAG);

            transaction.addToBackStack(null);
            transaction.commit();
        }
        Log.d(LOG_TAG,"Leaving launchGuideFramework");

    }

	/**
	 * A guide's engage transition. When it checks the agents first, a group out of hours, busy or
	 * offline sends the guide to the state the transition names for it (none named: the chat starts).
	 */
	@Override
	public void onEvent(Object source, GlobalBus.TYPE type) {
		// only the screen that shows the guide: the bus keeps every live chat screen that showed one
		if (type != GlobalBus.TYPE.ENGAGE || !(source instanceof ChatEvent) || !isAdded()
				|| getActivity().getSupportFragmentManager().findFragmentByTag(GuideFragment.TAG) == null) {
			return;
		}
		// An ENGAGE event from a ChatEvent source is cast to EngageEvent.
		final EngageEvent event = (EngageEvent) source;
		// A null or false checkAgent engages right away.
		if (!Boolean.TRUE.equals(event.getCheckAgent())) {
			engageFromGuide(event);
			return;
		}
		// Asks for agent availability using the site, business unit and agent group ids from
		// engageParams.
		try {
			AgentAvailabilityRequest.builder().setSiteId(engageParams.get("siteID")).setBusinessUnitId(engageParams.get("buID"))
					.setAgentGroupId(engageParams.get("agID")).setSuccessListener(new ResponseCallback<SessionResponse>() {
				@Override
				public void onResponse(SessionResponse agents) {
					// Checked in order: an inactive response picks the not-in-hours state, a
					// "busy" token picks the busy state, getClosed() false picks the offline
					// state, and otherwise none is picked. For example, active with token "busy"
					// moves the guide to event.getBusy().
					String state = !agents.getActive() ? event.getIsNotHop() : "busy".equals(agents.getToken())
							? event.getBusy() : !agents.getClosed() ? event.getOffline() : null;
					// A named state moves the guide there. With no state or an empty one, the chat
					// starts only if the fragment is still attached.
					if (state != null && !state.isEmpty()) {
						GuideManager.getInstance().getRenderingEngine().moveTo(state);
					} else if (isAdded()) {
						engageFromGuide(event);
					}
				}
			}).setErrorListener(new ErrorCallback() {
				// A failed check is only logged; the guide stays where it is.
				@Override
				public void onError(BaseResponse response) {
					Log.e(LOG_TAG, "Guide agent check: error code " + response.getStatusCode());
				}
			}).build().requestAvailability();
		} catch (java.io.UnsupportedEncodingException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * The guide closes, and the chat starts with the transition's data added to the engage
	 * parameters and its data pass to the chat's.
	 */
	private void engageFromGuide(EngageEvent event) {
		// The transition's data overrides engage parameters with the same keys.
		if (event.getData() != null) {
			engageParams.putAll(event.getData());
		}
		// Without guideID, showListFragment, fetchOpener and onResume follow the chat path from
		// now on.
		engageParams.remove("guideID");
		// Argument data pass first, then the event's pass on top; the merged map goes back into
		// the arguments, where prepareDataPass reads it.
		HashMap<String, String> pass = new HashMap<String, String>();
		if (getArguments().getSerializable("dataPass") != null) {
			pass.putAll((HashMap<String, String>) getArguments().getSerializable("dataPass"));
		}
		if (event.getDataPass() != null) {
			pass.putAll(event.getDataPass());
		}
		getArguments().putSerializable("dataPass", pass);
		// ended by the engagement: the guide logs no refusal
		GuideManager.getInstance().getRenderingEngine().stop();
		// The guide is popped before the list is added and the engagement starts.
		getActivity().getSupportFragmentManager().popBackStack();
		showListFragment(messages, null);
		startEngagement();
	}

	/**
	 * Opens the URL in an external activity. openUrl catches the ActivityNotFoundException when no
	 * app can handle it.
	 */
	private void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
	}
	
	/**
	 * Parses the URL first; a malformed one is logged and nothing opens. Without a messaging web
	 * view it opens externally. Otherwise it loads in the web view when the web view's current URL
	 * contains the host, or when the host is in the allowed web-view domains, and opens externally
	 * in all other cases.
	 */
	private void openUrl(String url) {
	      NuanMessaging messaging = NuanMessaging.getInstance();
	      WebView webView = messaging.getWebView();
	
	      try {
	      	 URL urlObject = new URL(url);
	      	 if(webView == null) {
	         	openExternalUrl(url);
	         	return;
	      	 }
	          String curUrl = webView.getUrl();
	          // For example, a link to host h1 while the web view shows a page on h1 loads in
	          // place; a link to h2 not in the domain list opens externally.
	          if(!curUrl.contains(urlObject.getHost()) && (messaging.getWvDomains() == null || !messaging.getWvDomains().contains(urlObject.getHost()) )) {
	          	openExternalUrl(url);
	          } else {
	          	webView.loadUrl(url);
	          }
	      } catch (MalformedURLException ex) {
	      	Log.e("Acme Messaging", ex.getMessage());
	      } catch (ActivityNotFoundException ex) {
	      	Log.e("Acme Messaging", ex.getMessage());
	      }
	}

}
