/*
 * Holds a batch together with public code and message fields.
 */
package com.ixnotec.guide.store.request;

public final class Wrapper {

    public String code;
    public String message;
    Batch batch;

    public final Batch getBatch() {
        return batch;
    }

    public final void setBatch(Batch batch) {
        this.batch = batch;
    }
}
