package com.ixnotec.chat.upload;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the file upload panel on its own screen. The panel finishes this activity when it is
 * closed.
 */
public class FileUploadActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, FileUploadFragment.newInstance(), FileUploadFragment.TAG)
                    .commit();
        }
    }
}
