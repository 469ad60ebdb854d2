/*
 * Inflates the call screen and wires two buttons. The audio button starts NuanceCallActivity with
 * the host activity's intent extras plus persistChat set to true. It records the audio call type
 * on the NuanMessaging singleton first, then finishes the host. The back button hands control to
 * the host's Action.execute and pops the fragment back stack.
 */
package com.ixnotec.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appdynamics.eumagent.runtime.c;
import com.ixnotec.callback.Action;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.R;

/**
 * Call fragment class.
 */
public class CallFragment extends Fragment {

  public static final String TAG = "a";

  public static CallFragment newInstance() {
    CallFragment fragment = new CallFragment();
    // Arguments are set to null, so the fragment carries none and its buttons read everything from
    // the host activity instead.
    Bundle args = null;
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_call, container, false);

    c.a(rootView.findViewById(R.id.audio_call_button), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent nextIntent = CallFragment.this.getActivity().getIntent();
        Intent i = new Intent(CallFragment.this.getActivity(), NuanceCallActivity.class);
        i.putExtras(nextIntent);
        i.putExtra("persistChat", true);
        // Set before startActivity so the call type is already in place when the new activity
        // starts.
        NuanMessaging.getInstance().setCallType(NuanMessaging.CALLTYPE.AUDIO);
        CallFragment.this.getActivity().startActivity(i);
        CallFragment.this.getActivity().finish();
      }
    });

    // The object returned by getActivity() must implement Action, or the cast throws ClassCastException.
    c.a(rootView.findViewById(R.id.back_button), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((Action) CallFragment.this.getActivity()).execute();
        CallFragment.this.getActivity().getSupportFragmentManager().popBackStack();
      }
    });
    return rootView;
  }
}
