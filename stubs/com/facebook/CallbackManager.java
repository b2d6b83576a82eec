/*
 * Stand-in for the Facebook SDK's CallbackManager: it hands an activity result to the handler
 * registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * create gives a Registry, whose register method binds handlers to request codes; the Facebook
     * SDK's CallbackManager has no such method.
     */
    class Factory {
        public static CallbackManager create() {
            return new Registry();
        }
    }

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Registry implements CallbackManager {
        private final Map<Integer, ResultHandler> mHandlers = new HashMap<>();

        public void register(int requestCode, ResultHandler handler) {
            mHandlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler = mHandlers.get(requestCode);
            if (handler == null) {
                return false;
            }
            handler.onActivityResult(resultCode, data);
            return true;
        }
    }
}
