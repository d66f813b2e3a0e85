// Stand-in for the Cocos2d-x 2.x engine's GL view. No engine or renderer runs here, so there is no GL
// thread: queued events run at once, and the render mode is kept in a field.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private int renderMode = RENDERMODE_CONTINUOUSLY;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// The engine routes the keyboard through the text field; no engine runs here.
	public void setTextField(Cocos2dxEditText textField) {
	}

	@Override
	public void queueEvent(Runnable event) {
		event.run();
	}

	@Override
	public void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	@Override
	public int getRenderMode() {
		return renderMode;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
