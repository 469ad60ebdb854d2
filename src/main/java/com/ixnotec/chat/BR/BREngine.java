/*
 * Lazily creates a single engine which, when built, creates a rule registry and a GET request
 * object.
 */
package com.ixnotec.chat.BR;

import com.ixnotec.chat.BR.rules.RuleRegistry;
import com.ixnotec.chat.request.BaseRequest;

import java.io.Serializable;

public class BREngine extends BaseRequest implements Serializable {
    private static volatile BREngine instance; // Singleton instance
    private RuleRegistry factory = new RuleRegistry();
    private BRGetRequest fetch = new BRGetRequest();



    private BREngine() {

    }

    public static BREngine getInstance() {
        // Double-checked locking
        if (instance == null) {
            synchronized (BREngine.class) {
                // Checked again under the lock, so two threads that both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new BREngine();
                }
            }
        }
        return instance;
    }

}
