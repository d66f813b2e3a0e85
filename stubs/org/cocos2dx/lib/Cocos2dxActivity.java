// Stand-in for the Cocos2d-x 2.x engine's Cocos2dxActivity: the engine is not in this project.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	public static Cocos2dxActivity cocos2dxActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cocos2dxActivity = this;
	}

	// The engine reads its resources from this package's APK; there is no engine here.
	public void setPackageName(String packageName) {
	}
}
