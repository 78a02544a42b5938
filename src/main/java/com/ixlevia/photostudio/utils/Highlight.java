package com.ixlevia.photostudio.utils;

/**
 * A "new" marker shown on a target view inside a container, next to an anchor view.
 */
public class Highlight {
	/**
	 * Stays 0 until setId assigns one; the constructor does not set it.
	 */
	private int id;
	private int containerId;
	private int anchorId;
	private int targetId;
	private int trigger;
	private boolean tip;
	/**
	 * New markers start enabled; only dismiss turns this off, and nothing turns it back on.
	 */
	private boolean enabled = true;

	public Highlight(int containerId, int anchorId, int targetId, int trigger, boolean tip) {
		this.containerId = containerId;
		this.anchorId = anchorId;
		this.targetId = targetId;
		this.trigger = trigger;
		this.tip = tip;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getContainerId() {
		return containerId;
	}

	public int getAnchorId() {
		return anchorId;
	}

	public int getTargetId() {
		return targetId;
	}

	public int getTrigger() {
		return trigger;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isTip() {
		return tip;
	}

	/**
	 * Turns the marker off for good.
	 */
	public void dismiss() {
		enabled = false;
	}
}
