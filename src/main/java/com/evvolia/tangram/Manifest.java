/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.evvolia.tangram;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.evvolia.tangram.permission.C2D_MESSAGE";
	}
}
