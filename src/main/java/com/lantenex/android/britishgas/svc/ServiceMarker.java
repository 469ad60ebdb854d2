/*
 * Declares an empty marker interface with no methods, so implementing it adds no behaviour.
 */
package com.lantenex.android.britishgas.svc;

public interface ServiceMarker {
}
