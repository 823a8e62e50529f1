/*
 * Holds the version name as a constant.
 */
package com.evvafen.mc3;

public final class Version
{
	// Version name shown in the app's UI.
	public static final String NAME = "v1.0.10";

	private Version() {}
}
