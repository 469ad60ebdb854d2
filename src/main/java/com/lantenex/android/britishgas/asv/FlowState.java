package com.lantenex.android.britishgas.asv;

/**
 * Holds the enabled, locked and dirty flags together with a target name and id.
 */
public final class FlowState {

	/**
	 * Defaults are enabled, unlocked and clean, with empty strings rather than null, so the
	 * getters return "" until a value is set.
	 */
	private boolean enabled = true;
	private boolean locked = false;
	private boolean dirty = false;
	private String prefix = "";
	private String suffix = "";
	private String targetName = "";
	private String targetId = "";

	public FlowState() {
	}

	public final void enable() {
		this.enabled = true;
	}

	/**
	 * Disabling also clears the lock, and enable() does not restore it.
	 */
	public final void disable() {
		this.enabled = false;
		this.locked = false;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final boolean isLocked() {
		return this.locked;
	}

	public final void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public final boolean isDirty() {
		return this.dirty;
	}

	public final void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public final String getTargetName() {
		return this.targetName;
	}

	public final void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public final String getTargetId() {
		return this.targetId;
	}

}
