/*
 * Models one request inside a batch: a url, a header name-value pair, and an action that pairs a
 * kind with a guide event.
 */
package com.ixnotec.guide.store.request;

import com.ixnotec.guide.event.GuideEvent;

public final class Response {

    /**
     * Header and Action are inner, non-static classes, so their instances are made from a Response
     * object, as response.new Header().
     */
    public final class Header {
        String name;
        String value;

        public final String getName() {
            return name;
        }

        public final String getValue() {
            return value;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final void setValue(String value) {
            this.value = value;
        }
    }

    public final class Action {

        String kind;
        GuideEvent event;

        public final String getKind() {
            return kind;
        }

        public final GuideEvent getEvent() {
            return event;
        }

        public final void setKind(String kind) {
            this.kind = kind;
        }

        public final void setEvent(GuideEvent event) {
            this.event = event;
        }
    }

    /**
     * url is package-private, so classes in this package can read and write it without the
     * accessors.
     */
    String url;

    private Action action;
    private Header header;

    public final String getUrl() {
        return url;
    }

    public final Action getAction() {
        return action;
    }

    public final Header getHeader() {
        return header;
    }

    public final void setHeader(Header header) {
        this.header = header;
    }

    public final void setAction(Action action) {
        this.action = action;
    }


    public final void setUrl(String url) {
        this.url = url;
    }


}
