/*
 * Fixed row positions of the weather, step counter and heart-rate items in the app list, which
 * AppsAdapter.getView switches on.
 */
package com.ralbeto.oclock.oclockentity;

//This class is to set apps position about array.
//It need to modify the position if the position of apps items have somethings wrong
public class appsPosition {
	public static final int WEATHER = 0;
	public static final int STEPCOUNTER = 1;
	public static final int HEARTRATE = 2;
}
