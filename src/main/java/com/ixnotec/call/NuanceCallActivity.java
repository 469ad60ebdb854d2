package com.ixnotec.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixnotec.chat.R;
import com.ixnotec.chat.components.NuanceMessagingActivity;

/**
 * The call screen, started from the call panel with the chat screen's extras (plus persistChat).
 * Its back button, like the system back, returns to the chat screen with those extras.
 */
public class NuanceCallActivity extends AppCompatActivity implements View.OnClickListener {

  private final OwnerReference owner = new OwnerReference();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_call);
    // The call is already running here, so there is no call button.
    findViewById(R.id.audio_call_button).setVisibility(View.GONE);
    findViewById(R.id.back_button).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    backToChat();
  }

  @Override
  public void onBackPressed() {
    backToChat();
  }

  private void backToChat() {
    Intent chat = new Intent(this, NuanceMessagingActivity.class);
    if (getIntent().getExtras() != null) {
      chat.putExtras(getIntent().getExtras());
    }
    startActivity(chat);
    finish();
  }

  /**
   * Holds only a reference to the owning NuanceCallActivity, set at construction.
   */
  private final class OwnerReference {
  }
}
