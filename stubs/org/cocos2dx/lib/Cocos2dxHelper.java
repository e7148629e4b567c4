// Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is not part of this project):
// only the members that UpdateManager calls.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static String getCocos2dxWritablePath() {
		// JVM temp folder here; cocos2d-x returns the app's files folder.
		return System.getProperty("java.io.tmpdir");
	}

	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
