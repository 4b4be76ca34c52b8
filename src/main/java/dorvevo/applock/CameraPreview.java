/*
 * Starts a camera preview on a SurfaceView's holder once the camera has been set and the surface
 * exists, whichever happens last. setCamera and surfaceCreated each try to start it, and the check
 * in startPreview makes the order of those two calls not matter.
 */
package dorvevo.applock;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Shows the camera's preview on the given surface once both the surface and the camera are there.
 */
public class CameraPreview extends View implements SurfaceHolder.Callback {

	SurfaceHolder holder;
	Camera camera;
	/**
	 * True between surfaceCreated and surfaceDestroyed.
	 */
	boolean surfaceReady;

	public CameraPreview(Context context, SurfaceView surfaceView) {
		super(context);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
		startPreview();
	}

	private void startPreview() {
		if (camera == null || !surfaceReady)
			return;
		try {
			// If attaching the holder fails, the error is printed and the preview stays off.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
