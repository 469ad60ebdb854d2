/*
 * A torch switch built from a 1x1 SurfaceView and an image button, backed by the shared
 * TorchController for this view's context. initViews builds both views and loads the on and off
 * images. enableTorch opens the camera, hands the surface to the controller as its preview view,
 * records whether that worked in torchOn, and installs the click handler that checks camera
 * permission before switching the torch on. setTorch switches the controller and shows the "on"
 * image only when both the controller and torchOn agree. updateTorchImage and isTorchOn consult
 * the controller alone.
 */
package com.lantenex.android.britishgas.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.component.TorchController;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

public class TorchButton extends FrameLayout
{
	private static String logTag = "TorchButton";

	private SurfaceView surfaceView;
	private ImageButton torchImageButton;
	private Drawable onDrawable;
	private Drawable offDrawable;
	/**
	 * Set only by enableTorch. A failed camera open leaves it false, which makes setTorch always
	 * show the "off" image.
	 */
	boolean torchOn = false;

	public TorchButton(Context context)
	{
		super(context);
		initViews(context);
	}

	public TorchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	@SuppressLint("NewApi")
	private void initViews(final Context context)
	{
		// The surface is 1x1 px, and it is the view enableTorch passes to the controller as the
		// preview view.
		LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(1,1);
		surfaceView = new SurfaceView(context);
		surfaceView.setLayoutParams(surfaceViewParams);

		addView(surfaceView);

		// From API 23 upward the drawables load through the overload that takes a theme, with a
		// null theme. Older releases use the one-argument call.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			offDrawable = getResources().getDrawable(R.drawable.d4_5_7_switch_off_without_label, null);
			onDrawable = getResources().getDrawable(R.drawable.d4_5_8_switch_on_without_label, null);
		}
		else {
			offDrawable = getResources().getDrawable(R.drawable.d4_5_7_switch_off_without_label);
			onDrawable = getResources().getDrawable(R.drawable.d4_5_8_switch_on_without_label);
		}

		// The button is 4 px wider and taller than the "off" image. For example, a 100x50 image
		// gives a 104x54 button.
		LayoutParams params = new FrameLayout.LayoutParams(offDrawable.getIntrinsicWidth() + 4, offDrawable.getIntrinsicHeight() + 4);

		torchImageButton = new ImageButton(context);
		torchImageButton.setImageDrawable(offDrawable);
		torchImageButton.setLayoutParams(params);

		addView(torchImageButton);

	}

	public final boolean enableTorch(final Context context)
	{
		try
		{
			// Any exception while opening the camera or attaching the preview leaves torchOn
			// false, and the click handler below is still installed.
			torchOn = TorchController.getInstance(this.getContext()).openCamera();
			TorchController.getInstance(this.getContext()).setPreviewView(surfaceView);
		}
		catch (RuntimeException rex)
		{
			torchOn = false;
			//ignore if we cant get the camera
		}
		catch(Exception e) {
			torchOn=false;
		}

		com.appdynamics.eumagent.runtime.c.a(torchImageButton, new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(final View view) {

				// Before Marshmallow, camera permission is granted at install time, so no runtime
				// check is made. Otherwise a missing grant shows an explanatory popup instead of
				// switching the torch on.
				if (CommonUtils.isPreMarshmallow() || (context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
					turnOnTorch(context);
				}
				else{
					PopupDialogs.showPermissionPopup(context.getString(R.string.permission_info_overlay_title), context, context.getString(R.string.permission_info_overlay_message_camera));

				}
			}
		});

		// Reports whether the camera opened, not whether the torch is lit.
		return torchOn;
	}

	public final void updateTorchState(final Context context)
	{
		try
		{
			TorchController torchController = TorchController.getInstance(TorchButton.this.getContext());
			try
			{
				// If the controller reports the torch on, it is switched on again, which also
				// refreshes the button image.
				if (torchController.isTorchOn()) {
					setTorch(context,true);
				}
			}
			finally {
				// The camera is released whether or not the torch was on and whether or not
				// setTorch threw. Any exception is then swallowed.
				torchController.releaseCamera();
			}
		}
		catch (RuntimeException rex)
		{
			//ignore if we cant get the camera
		}
		catch(Exception ex)
		{

		}
	}

	public final void turnOnTorch(Context context)
	{
		setTorch(context,true);
	}

	public final void setTorch(final Context context , boolean setOn)
	{
		TorchController torchController = TorchController.getInstance(TorchButton.this.getContext());
		// The image is chosen after the toggle, from the controller's state combined with torchOn.
		// For example, if the controller reports on but enableTorch failed, the "off" image is
		// shown.
		torchController.toggleTorch(context, setOn);
		if (torchController.isTorchOn() && torchOn)
		{
			torchImageButton.setImageDrawable(onDrawable);
		}
		else
		{
			torchImageButton.setImageDrawable(offDrawable);
		}
	}

	public final void updateTorchImage(){
		// Unlike setTorch, this ignores torchOn and follows the controller alone.
		if (TorchController.getInstance(TorchButton.this.getContext()).isTorchOn()) {
			torchImageButton.setImageDrawable(onDrawable);
		}
		else {
			torchImageButton.setImageDrawable(offDrawable);
		}
	}

	public final boolean isTorchOn(){
		// Reads the controller's state, not the torchOn field set by enableTorch.
		return TorchController.getInstance(TorchButton.this.getContext()).isTorchOn();
	}

}
