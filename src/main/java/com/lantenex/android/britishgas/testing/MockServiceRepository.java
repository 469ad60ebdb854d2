/*
 * Looks up canned response bodies by operation name in an in-memory map. getMockResponse returns
 * the body from the matching entry, or logs a warning through TestLog and returns null when the
 * name has no entry.
 */
package com.lantenex.android.britishgas.testing;

import java.util.HashMap;
import java.util.Map;

public final class MockServiceRepository {

    public interface MockResponse {
        byte[] getBody();
    }

    private Map<String, MockResponse> mockServices = new HashMap<String, MockResponse>();

    public final byte[] getMockResponse(final String operationName) {
        final MockResponse mock = mockServices.get(operationName);
        if (mock == null) {
            TestLog.warning("MockServiceRepository", "Null Mock Service");
            return null;
        }
        return mock.getBody();
    }
}
