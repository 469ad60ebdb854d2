package com.ixnotec.translator;

import com.ixnotec.translator.recognition.EndpointingListener;
import com.ixnotec.translator.recognition.InterpretationListener;
import com.ixnotec.translator.recognition.RecognitionUpdateListener;
import com.ixnotec.translator.recognition.RecordingListener;
import com.ixnotec.translator.synthesis.PlaybackListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the speech and translator SDK, which cannot be had here.
 * No speech engine is present, so the controller never reports itself initialized and the chat
 * keeps to typed input.
 */
public final class NinaMobileController {

    private static final NinaMobileController INSTANCE = new NinaMobileController();

    private final Observer observer = new Observer();

    private int listeningMode;

    private NinaMobileController() {
    }

    /**
     * @return the single controller
     */
    public static NinaMobileController getInstance() {
        return INSTANCE;
    }

    /**
     * @return false: there is no speech engine
     */
    public boolean isInitialized() {
        return false;
    }

    /**
     * @param mode the listening mode
     */
    public void setListeningMode(final int mode) {
        listeningMode = mode;
    }

    /**
     * @return the observer that holds the registered listeners
     */
    public Observer getObserver() {
        return observer;
    }

    /**
     * Holds the registered listeners.
     */
    public static final class Observer {
        private final List<Object> listeners = new ArrayList<Object>();

        public void registerRecognitionUpdateListener(final RecognitionUpdateListener l) {
            listeners.add(l);
        }

        public void unregisterRecognitionUpdateListener(final RecognitionUpdateListener l) {
            listeners.remove(l);
        }

        public void registerInterpretationListener(final InterpretationListener l) {
            listeners.add(l);
        }

        public void unregisterInterpretationListener(final InterpretationListener l) {
            listeners.remove(l);
        }

        public void registerRecordingListener(final RecordingListener l) {
            listeners.add(l);
        }

        public void unregisterRecordingListener(final RecordingListener l) {
            listeners.remove(l);
        }

        public void registerPlaybackListener(final PlaybackListener l) {
            listeners.add(l);
        }

        public void unregisterPlaybackListener(final PlaybackListener l) {
            listeners.remove(l);
        }

        public void registerConnectionListener(final ConnectionListener l) {
            listeners.add(l);
        }

        public void unregisterConnectionListener(final ConnectionListener l) {
            listeners.remove(l);
        }

        public void registerEndpointingListener(final EndpointingListener l) {
            listeners.add(l);
        }

        public void unregisterEndpointingListener(final EndpointingListener l) {
            listeners.remove(l);
        }
    }
}
