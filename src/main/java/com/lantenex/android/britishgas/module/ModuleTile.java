package com.lantenex.android.britishgas.module;

/**
 * Representation of a home page menu module / tile.
 * <p>
 * Holds the position, name, icons for the enabled and disabled states and the classes associated with the tile.
 */
public final class ModuleTile{

	/**
	 * The position in the grid
	 */
	private int id = 0;

	/** The label */
	private String label;

	/** Whether it's visible or hidden */
	private boolean visible;

	/** Whether user need to be logged in or not to access this page */
	private boolean mustBeLoggedIn;

	/**
	 * The FQN of the preview view for this tile.
	 */
	private String previewFQN;

	/**
	 * The FQN of the activity to be started when the tile is pressed
	 */
	private String activityFQN;

	/**
	 * The name of the disabled icon for this module tile.
	 */
	private String disabledIcon;

	/**
	 * The name of the tile
	 */
	private String name;

	/**
	 * The name of the enabled icon for this module tile.
	 */
	private String enabledIcon;

	/**
	 * The subtitle of this module tile.
	 */
	private String subtitle;

	/**
	 * Creates a tile from a database row
	 */
	public ModuleTile(final int id, final String name, final String viewFQN, final String activityFQN, final boolean mustBeLoggedIn, final String label,
			final String enabledIcon, final String disabledIcon, final Boolean visible){
		// The subtitle stays null.
		super();

		this.id = id;
		this.name = name;
		this.previewFQN = viewFQN;
		this.activityFQN = activityFQN;
		this.mustBeLoggedIn = mustBeLoggedIn;
		this.label = label;
		this.enabledIcon = enabledIcon;
		this.disabledIcon = disabledIcon;
		// visible is unboxed, so passing null throws NullPointerException.
		this.visible = visible;
	}

	/**
	 * For loading from Json
	 */
	public ModuleTile(final int id, final String name, final String activityFQN, final boolean mustBeLoggedIn, final String enabledIcon,
			final String disabledIcon, final Boolean visible){
		// Leaves previewFQN, label and subtitle null, so resolveAction returns PASSTHROUGH for
		// these tiles.
		super();

		this.id = id;
		this.name = name;
		this.activityFQN = activityFQN;
		this.mustBeLoggedIn = mustBeLoggedIn;
		this.enabledIcon = enabledIcon;
		this.disabledIcon = disabledIcon;
		this.visible = visible;
	}

	/**
	 * Creates a visible tile at position 2 that requires the user to be logged in
	 */
	public ModuleTile(final String name, final String activityFQN, final String disabledIcon, final String enabledIcon,final String previewFQN, final String subtitle){
		super();

		// The position is always 2 here; setId moves it afterwards.
		this.id = 2;
		this.name = name;
		this.activityFQN = activityFQN;
		this.disabledIcon = disabledIcon;
		this.enabledIcon = enabledIcon;
		this.mustBeLoggedIn = true;
		this.previewFQN = previewFQN;
		this.visible = true;
		this.subtitle = subtitle;
	}

	/**
	 * @param id the id to set
	 */
	public final void setId(final int id){
		this.id = id;
	}

	/**
	 * @return the id
	 */
	public final int getId(){
		return id;
	}

	/**
	 * @return the name
	 */
	public final String getName(){
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public final void setName(final String name){
		this.name = name;
	}

	/**
	 * @return the previewFQN
	 */
	public final String getPreviewFQN(){
		return previewFQN;
	}

	/**
	 * @return the activityFQN
	 */
	public final String getActivityFQN(){
		return activityFQN;
	}

	/**
	 * @return the mustBeLoggedIn
	 */
	public final boolean isMustBeLoggedIn(){
		return mustBeLoggedIn;
	}

	/**
	 * @return the enabled icon
	 */
	public final String getEnabledIcon(){
		return enabledIcon;
	}

	/**
	 * @return the label
	 */
	public final String getLabel(){
		return label;
	}

	/**
	 * @return the visible
	 */
	public final boolean isVisible(){
		return visible;
	}

	/**
	 * The display order of the tile
	 */
	private int order = 0;

	/**
	 * @return the order
	 */
	public final int getOrder(){
		return order;
	}

	/**
	 * @param order the order to set
	 */
	public final void setOrder(final int order){
		this.order = order;
	}

}
