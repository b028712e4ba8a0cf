/*
 * Holds the ljext command line from a push message's extra data and tells the Cocos2d-x side, on
 * the UI thread, that one is waiting. popCommandLine hands it out once and clears it, so a second
 * call returns an empty string.
 */
package com.lj.ljshell.push;

import com.lj.ljshell.ljshell;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ljNotificationMessage  {
	
	public static final String COMMANDLINEKEY = "ljext"; 
	
	private static String mCommandLine = "";
	
	public static void executeExtraInfo (Map<String,String> extra) {
		if (extra == null)
			return;
		
		// A map without the key clears any earlier command line and sends no notice.
		mCommandLine = extra.get(COMMANDLINEKEY);
		if (mCommandLine == null)
			mCommandLine = "";
		
		if (mCommandLine.isEmpty())
			return;
		
		if (ljshell.thisPage != null) {
			ljshell.thisPage.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxHelper.SendJavaReturn(7000, 0, 0, 0);
				}
			});
		}
	}
	
	public static String popCommandLine () {
		String currentCommandLine = mCommandLine;
		mCommandLine = "";
		return currentCommandLine;
	}
	
	public static void setCommandLine (String commandLine) {
		if (commandLine == null)
			return;
		
		mCommandLine = commandLine;
	}
}
