/*
 * Lists property types with display names and the integer codes used to store and exchange them;
 * fromServerCode searches the codes in order and returns FLAT for any code not listed, so 7 gives
 * FLAT.
 */
package com.lantenex.android.britishgas.comparison;

public enum PropertyType {
	FLAT("Flat/Maisonette", 0),
	TERRACED("Terraced House", 1),
	SEMI_DETACHED("Semi-Detached House", 2),
	DETACHED("Detached House", 3),
	BUNGALOW("Bungalow", 4);

	private String displayName;
	private int serverCode;

    private PropertyType(final String displayName, final int serverCode) {
        this.displayName = displayName;
        this.serverCode = serverCode;
    }

	public static PropertyType fromServerCode(final int serverCode) {
        PropertyType result = PropertyType.FLAT;
        for (final PropertyType type : PropertyType.values()) {
            if (type.serverCode == serverCode) {
				result = type;
				break;
            }
        }

		return result;
    }

}
