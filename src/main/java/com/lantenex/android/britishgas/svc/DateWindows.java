/*
 * Holds ValidityWindow, a span with optional start and end dates plus a type and text, which can
 * report whether the current moment falls inside it.
 */
package com.lantenex.android.britishgas.svc;

import java.util.Date;

public interface DateWindows {

    public static final class ValidityWindow {
        private Date endDate;
        private String text;
        private String type;
        private Date startDate;

        /**
         * Either date may be null, which leaves that side of the window open. Non-null dates are
         * cloned, so changing the caller's Date objects later does not move the window.
         */
        public ValidityWindow(Date startDate, Date endDate, String type, String text) {
            if (startDate != null) {
                this.startDate = (Date) startDate.clone();
            }
            if (endDate != null) {
                this.endDate = (Date) endDate.clone();
            }
            this.text = text;
            this.type = type;
        }

        /**
         * Both bounds are exclusive, a null start counts as already started, and a null end never
         * ends, so a window with no dates is always current. For example, a start of yesterday
         * with no end gives true, while a start of tomorrow gives false whatever the end is.
         */
        public final boolean isCurrent() {
            boolean current = true;
            if (this.startDate != null) {
                Date currentDate = new Date();
                boolean started = currentDate.after(this.startDate);
                if (!started || this.endDate == null) {
                    return started;
                }
                return currentDate.before(this.endDate);
            } else if (this.endDate != null) {
                // An instant equal to the end date is not before it, so the window counts as
                // finished at exactly that moment.
                if (!new Date().before(this.endDate)) {
                    current = false;
                }
                return current;
            } else {
                return current;
            }
        }

        public final String getText() {
            return this.text;
        }
    }
}
