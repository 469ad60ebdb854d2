package com.ixnotec.callback;

/**
 * Marker interface.
 */
public interface WindowStateListener {
	
}
