package com.lantenex.android.britishgas;

import android.support.v4.app.FragmentActivity;

import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.components.NuanceChatFragment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An example of a caller of the chat SDK's jobs that the app doesn't start (excluded from the
 * normal test run), run like AppLauncher:
 *   mvn -q test -Dtest=ChatExample -Dsteps=src/test/resources/steps/chat-sdk-guide-and-transcript.txt
 * Through {@link AppDriver} it launches the app, then does the caller's part and no more: from the
 * first screen it starts the SDK's messaging with the guide "guide-1" (the messaging settings'
 * guideID) against the chat replacement, and on its step "email transcript" it calls the chat
 * fragment's onEmailTranscript, as a host's menu or button would. The other steps are AppDriver's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")   // a tall phone, as the launcher's
public class ChatExample {

    @Test public void chat() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        try {
            driver.launch();
            NuanMessaging messaging = NuanMessaging.getInstance();
            messaging.initialize(driver.app, "YOUR_APPG_UID", "YOUR_LOCATION_ID", "YOUR_ORG_KEY", "chat-host.example");
            HashMap<String, String> settings = new HashMap<>();
            settings.put("siteID", "10001");
            settings.put("buID", "30001");
            settings.put("agID", "20001");
            settings.put("brID", "101");
            settings.put("openerText", "Hi, how can I help?");
            settings.put("guideID", "guide-1");
            messaging.launchMessaging(driver.top(), settings, new HashMap<String, String>());
            driver.settle("messaging with guide-1");
            String steps = System.getProperty("steps", "");
            for (String line : steps.isEmpty() ? new java.util.ArrayList<String>() : Files.readAllLines(Paths.get(steps))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.equals("email transcript")) {                // the host's call
                    ((NuanceChatFragment) ((FragmentActivity) driver.top()).getSupportFragmentManager()
                            .findFragmentByTag(NuanceChatFragment.class.getSimpleName())).onEmailTranscript();
                    driver.settle(line);
                } else {
                    driver.step(line);
                }
            }
        } finally {
            driver.stop();
        }
    }
}
