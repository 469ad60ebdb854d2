package com.ixnotec.guide.event;

/**
 * What a guide transition does when its guard decides.
 */
public class GuideEvent {
}
