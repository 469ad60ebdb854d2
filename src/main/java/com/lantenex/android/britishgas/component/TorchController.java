package com.lantenex.android.britishgas.component;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

import java.util.List;

/**
 * This class controls the Torch fired by the camera.
 */
public final class TorchController implements SurfaceHolder.Callback {
	/**
	 * The singleton instance.
	 */
	private static volatile TorchController instance = null;

	// / The instance to the camera and manager.
	private Camera camera;
	private CameraManager cameraManager = null;
	// / Value to represent if the torch is on or off.
	private boolean torchCameraActive;

	/**
	 * Value to represent if the torch is on or off.
	 */
	private boolean torchOn = false;
	/**
	 * Value to represent if the previewSurface is started or off.
	 */
	private boolean previewStarted = false;
	// / Instance of switch sound for playing on switching on/off.
	private MediaPlayer switchSound;

	private SurfaceHolder surfaceHolder;
	private Vibrator vibrator;
	private Context context;

	// / the new wake lock
	private PowerManager.WakeLock wakeLock;

	/**
	 * Instantiates a new torch controller.
	 * 
	 * @param context
	 *            the context
	 */
	private TorchController(final Context context) {
		// MediaPlayer.create returns null if it cannot prepare the sound, hence the null check
		// before playing.
		this.switchSound = MediaPlayer.create(context, R.raw.lightswitch);

		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.context = context;
	}

	/**
	 * Gets the single instance of TorchController.
	 * 
	 * @param context
	 *            the context
	 * @return single instance of TorchController
	 */
	public static TorchController getInstance(final Context context) {
		// Double-checked locking. The volatile field makes the built instance visible to every
		// thread. Only the first caller's context is kept.
		if (instance == null) {
			synchronized (TorchController.class) {
				if (instance == null) {
					instance = new TorchController(context);
				}
			}
		}
		return instance;

	}

	/**
	 * Open camera.
	 * 
	 * @return true, if the torch can be used
	 */
	@SuppressLint("NewApi")
	public boolean openCamera() {
		boolean hasFlash = false;
		try {
			// From Marshmallow on, only the CAMERA permission is checked. The camera2 torch needs
			// nothing opened here.
			if (!CommonUtils.isPreMarshmallow()) {
				if(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
					hasFlash=true;
			} else {
				try {
					// Older systems open the legacy camera and start its preview once so the torch
					// flash mode can take effect.
					camera = Camera.open();
					if (CommonUtils.isPreMarshmallow() && !previewStarted && camera != null) {
						camera.startPreview();
						previewStarted = true;
					}
					// A null flash mode means no flash. A null camera throws here and is also
					// reported as false.
					hasFlash = camera.getParameters().getFlashMode()==null?false:true;
				} catch (RuntimeException e) {
					// catch this flash not available on device
					hasFlash = false;
				}
			}
		} catch (final RuntimeException ex) {
			// catch this flash not available on device
			hasFlash = false;
		} catch (Exception e) {
			// catch this camera not available on device
			hasFlash = false;
		}
		return hasFlash;
	}

	/**
	 * Only the legacy camera needs a preview surface. This object receives its callbacks.
	 */
	public void setPreviewView(SurfaceView mSurfaceView) {
		if (CommonUtils.isPreMarshmallow()) {
			surfaceHolder = mSurfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
	 * Release the camera and do nothing if cameraInstance is not available.
	 */
	@SuppressLint("NewApi")
	public void releaseCamera() {
		// The preview is stopped before the legacy camera is released.
		if ((CommonUtils.isPreMarshmallow()) && previewStarted && camera != null) {
			camera.stopPreview();
			previewStarted = false;
		}
		if (CommonUtils.isPreMarshmallow()) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} else {
			// On newer systems, releasing means switching off the torch on camera "0".
			// cameraManager is null until toggleTorch has run.
			if(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&cameraManager != null){
				try {
					cameraManager.setTorchMode("0", false);
					cameraManager = null;
				} catch (CameraAccessException e) {
					if (BritishGasApplication.isTesting()) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Checks if is torch on.
	 * 
	 * @return true, if is torch on
	 */
	public boolean isTorchOn() {
		return torchOn;
	}

	/**
	 * to toggle torch on/off based on torchOn.
	 * 
	 * @param context
	 *            the context
	 * @param playFeedback
	 *            whether to play the switch sound and vibrate
	 * @return always false
	 */
	@SuppressLint("NewApi")
	public boolean toggleTorch(Context context, boolean playFeedback) {

		// The flag flips before any hardware call, so torchOn reflects the request even if
		// permission is missing or switching fails.
		this.torchOn = !this.torchOn;
		if (playFeedback) {
			if (this.switchSound != null) {
				// The sound is not restarted while it is still playing.
				if (!this.switchSound.isPlaying()) {
					this.switchSound.start();
				}
			}
			// Add 30ms vibrator
			vibrator.vibrate(30);
		}
		if (torchOn) {
			if (!CommonUtils.isPreMarshmallow()) {
				if(this.context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
					try {
						// Camera id "0" is used as the torch camera, both here and when switching
						// off.
						cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
						cameraManager.setTorchMode("0", true);
					} catch (CameraAccessException e) {
						if (BritishGasApplication.isTesting()) {
							e.printStackTrace();
						}
					}
				}
			} else {
				if (this.camera != null) {
					torchCameraActive = true;
					Camera.Parameters parms = this.camera.getParameters();
					List<String> supportedFlashModes = null;
					if (null != parms) {
						supportedFlashModes = parms.getSupportedFlashModes();
						// Torch mode is set only when supported and not already active.
						if ((null != supportedFlashModes) && (!Camera.Parameters.FLASH_MODE_TORCH.equals(parms.getFlashMode())) && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
							parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							this.camera.setParameters(parms);
							this.camera.startPreview();

							// The wake lock is created once and reused. A partial lock keeps the
							// CPU running while the torch is lit.
							if (this.wakeLock == null) {
								TestLog.debug("Torch", "wakeLock is null, getting a new WakeLock");
								PowerManager pm = (PowerManager) this.context
										.getSystemService(Context.POWER_SERVICE);
								TestLog.debug("Torch", "PowerManager acquired");
								this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
										"TORCH_WAKE_LOCK");
								TestLog.debug("Torch", "WakeLock set");
							}
							this.wakeLock.acquire();
							TestLog.debug("Torch", "WakeLock acquired");
						}
					}
				}
			}
		} else {
			if (!CommonUtils.isPreMarshmallow()) {
				if(this.context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
					try {
						cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
						cameraManager.setTorchMode("0", false);
					} catch (CameraAccessException e) {
						if (BritishGasApplication.isTesting()) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// torchCameraActive is set only when a legacy camera existed at switch-on.
				// Otherwise switching off does nothing.
				if (this.torchCameraActive) {
					Camera.Parameters parms;
					this.torchCameraActive = false;

					if (this.camera != null) {
						parms = this.camera.getParameters();
						if (parms != null) {
							List<String> supportedFlashModes = parms.getSupportedFlashModes();
							String flashMode = parms.getFlashMode();
							if ((supportedFlashModes != null) && (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) && supportedFlashModes
									.contains(Camera.Parameters.FLASH_MODE_OFF))
							{
								parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								this.camera.setParameters(parms);
								this.camera.stopPreview();
								// Releases the lock taken when the torch was switched on.
								if (this.wakeLock != null) {
									this.wakeLock.release();
									TestLog.debug("Torch", "WakeLock released");
								}
							}
						}
					}
				}
			}
		}
		// The result does not report the torch state; use isTorchOn instead.
		return false;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Attaches the preview once the surface exists. Nothing happens without an open
			// camera.
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
