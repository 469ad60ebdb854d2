package com.lantenex.android.britishgas.service;

/**
 * Marker interface.
 */
public interface ServiceTag {
}
