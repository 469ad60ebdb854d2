package com.lantenex.android.britishgas.service;

/**
 * The prepay service held by the prepay bound service; it declares no operations of its own.
 */
public interface PrepayService extends ServiceMarker {
}
