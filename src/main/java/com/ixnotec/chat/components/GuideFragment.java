/*
 * Hosts a guide drawn by the shared GuideManager's RenderingEngine inside the fragment's
 * guideContainer. The instance is retained; onCreate reads the guide id from its arguments and
 * registers itself as the render session listener, so each transition reaches onTransition and
 * moves the engine to the new state. On first creation the view shows a progress dialog, fetches
 * the guide configs, and starts the engine once they load, or tells the host activity on failure;
 * with saved state the engine starts at once. onDetach logs the automaton's end unless the engine
 * has already ended, then stops it.
 */
package com.ixnotec.chat.components;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.R;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.guide.GuideAnalytics;
import com.ixnotec.guide.GuideManager;
import com.ixnotec.guide.RenderingEngine;
import com.ixnotec.guide.render.util.RenderSession;

public final class GuideFragment extends Fragment implements RenderSession.SessionListener {
	
	public static final String TAG = GuideFragment.class.getSimpleName();
	/**
	 * Taken from guideManager in onCreate.
	 */
	RenderingEngine renderingEngine;
    GuideManager guideManager;
	private ProgressDialog progressDialog;
	private String guideId;
	/** Kept here: the config service holds them only weakly, so they could go before its parse ends. */
	private ResponseCallback onGuideLoaded;
	private ErrorCallback onGuideFailed;

	public static GuideFragment newInstance(Bundle arguments) {
		GuideFragment fragment = new GuideFragment();
		fragment.setArguments(arguments);
        // guideManager is set here; onCreate sets it when the system recreates the fragment.
        fragment.guideManager = GuideManager.getInstance();
        return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.util.Log.d(TAG, "Coming into onCreate");
		super.onCreate(savedInstanceState);

		// A retained instance keeps guideId, the engine and the held callbacks across
		// configuration changes.
		setRetainInstance(true);
		
		if(getArguments()!=null){
			// Null when the "guideID" argument is missing.
			guideId = getArguments().getString("guideID");
		}
				
		if (guideManager == null) {
			guideManager = GuideManager.getInstance();
		}
		renderingEngine = guideManager.getRenderingEngine();
		renderingEngine.getRenderUtil().setListener(this);
		

	}


	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		android.util.Log.d(TAG, "Coming into onCreateView");
	View view = inflater.inflate(R.layout.guide_fragment, container, false);
	// Null saved state means a first creation; otherwise the configs were already fetched, so the
	// engine is restarted in the new container.
	if (savedInstanceState == null) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.loading));
        }
        progressDialog.show();
        // The load callback starts the engine on the container of the view inflated in this call,
        // then hides the progress dialog if it is still showing.
        guideManager.fetchGuideConfigs(guideId, onGuideLoaded = new ResponseCallback() {
            public final void onResponse(Object res) {
                renderingEngine.start(getContext(), (ViewGroup) view.findViewById(R.id.guideContainer));
                view.invalidate();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, onGuideFailed = new ErrorCallback() {
            public final void onError(BaseResponse res) {
                // The error is handed on only while getActivity() is non-null, and that object must be a
                // NuanceMessagingActivity.
                if (GuideFragment.this.getActivity() != null) {
                    ((NuanceMessagingActivity)GuideFragment.this.getActivity()).onGuideLoadFailed();
                }
            }
        });
    } else {
        renderingEngine.start(getContext(), (ViewGroup) view.findViewById(R.id.guideContainer));
        view.invalidate();
    }
	return view;

	}
	
	
	/**
	 * The guide's transition: its target state is shown in place of the current one.
	 */
	@Override
	public void onTransition(String state) {
		renderingEngine.moveTo(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Handlers are reset through GuideManager's static method whenever the view goes away.
		GuideManager.resetHandlers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Dismissed here as well as in onDetach, so a still-open dialog does not outlive the
		// fragment.
		if(progressDialog != null){
			progressDialog.dismiss();
			}
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
			if(progressDialog != null){
				progressDialog.dismiss();
				}
		// The end is logged with the manager's current state only if the engine has not ended; the
		// engine is stopped in both cases.
		if(!renderingEngine.isEnded()){
			GuideAnalytics.logAutomatonEnded(guideManager.getCurrentState());
		}
		guideManager.getRenderingEngine().stop();
	}

}
