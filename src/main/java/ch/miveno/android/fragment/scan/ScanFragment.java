/*
 * Runs a camera QR scanner through the zxing capture classes and offers a manual code field, both
 * ending in a code sent to the app. Camera setup follows the lifecycle: onResume builds a
 * CameraManager, a surface callback opens the driver and creates the decode handler, and onPause
 * tears both down. Results return through updateUi. A scanned card is shown and animated once both
 * a minimum delay and its image load are done, and the animation end restarts preview and
 * decoding. Entering manual input pauses the preview, and leaving it restarts the preview after a
 * short delay.
 */
package ch.miveno.android.fragment.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.util.EnterKeyListener;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.ApiError;
import ch.miveno.entities.Card;
import ch.miveno.entities.Image;
import ch.miveno.entities.InstantPrizeCard;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.DecodeFormatManager;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.camera.open.OpenCameraInterface;

import java.io.IOException;

import net.vplay.util.TextUtil;

import org.holoeverywhere.widget.EditText;

public class ScanFragment extends BaseFragment {

	/**
	 * delay in milliseconds before the scanned card animation may start
	 */
	public static final int CARD_ANIM_DELAY_MILLIS = 1 * 1000;

	/**
	 * Serves both as the duration of the background darkness transition and as the delay before
	 * scanning restarts after leaving manual input, so the preview resumes only once the reversal
	 * has run.
	 */
	private static final int DARKNESS_TRANSITION_TIME = 300;

	private EditText m_edit;

	private Animation m_cardAnim;

	private NetworkImageView m_cardImage;

	private Animation m_instantPrizeAnim;

	private ProgressBar m_progressBar;

	/**
	 * Labels tracking events. It is set true by a non-empty Enter in the field and reset by each
	 * camera decode, so it describes whichever code was submitted last.
	 */
	private boolean m_isManualEntry;

	/**
	 * One of two gates for the card animation, together with m_loadFinished. startCardAnimation
	 * runs only when both are true, so whichever finishes second starts it.
	 */
	private boolean m_waitOver;

	/**
	 * Posted by showCard with CARD_ANIM_DELAY_MILLIS (1000 ms) of delay.
	 */
	private final Runnable m_waitOverAction = new Runnable() {
		@Override
		public void run() {
			m_waitOver = true;
			startCardAnimation();
		}
	};

	private boolean m_loadFinished;

	private Animation m_manualAnimIn;

	private Animation m_manualAnimOut;

	private Animation m_startAnim;

	// barcode scanner
	private CameraManager m_camera;

	private CaptureActivityHandler m_captureActivityHandler;

	/**
	 * Set by surfaceCreated and never cleared here. It lets a later initCamera open the camera at
	 * once on a surface that still exists.
	 */
	private boolean m_surfaceCreated;

	private ViewfinderView m_viewfinder;

	/**
	 * Attached to both card animations. Ending a card animation resumes preview and decoding and
	 * hides the card.
	 */
	private final Animation.AnimationListener m_animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// ignored
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// ignored
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			startPreviewAndScan();
		}
	};

	/**
	 * A failed load also counts as finished, so the card animation still starts, showing the
	 * loading placeholder.
	 */
	private final NetworkImageView.ImageLoadListener m_onImageListener = new NetworkImageView.ImageLoadListener() {

		@Override
		public void onImageLoadingStarted() {
			m_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onImageLoadingFailed() {
			m_loadFinished = true;
			startCardAnimation();
			m_progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onImageLoaded(boolean fromCache) {
			m_loadFinished = true;
			startCardAnimation();
			m_progressBar.setVisibility(View.GONE);
		}
	};

	public ScanFragment() {
		super(R.layout.fragment_scan);
	}

	/**
	 * enter the manual input mode: edit text visible, focused and with keyboard
	 */
	private void enterManualInput(final View manualContainer) {
		manualContainer.setVisibility(View.VISIBLE);
		// Clickable marks the container as in manual mode. The focus listener reads it to avoid
		// entering twice, and the one-argument exit clears it.
		manualContainer.setClickable(true);
		manualContainer.startAnimation(m_manualAnimIn);
		manualContainer.requestLayout();

		stopPreviewAndScan();
		
		m_app.showKeyboard(m_edit);
		m_edit.requestFocus();
		
		trackPageView("/scan/manual");
	}

	/**
	 * Only drops focus and hides the keyboard. The focus listener then sees the loss and calls the
	 * one-argument exit, which animates the container out and restarts scanning.
	 */
	private void exitManualInput() {
		m_edit.clearFocus();
		m_app.hideKeyboard(m_edit);
	}

	/**
	 * exit the manual input mode: animate the edit text out,
	 * restart preview and scanning
	 */
	private void exitManualInput(final View manualContainer) {
		manualContainer.startAnimation(m_manualAnimOut);
		manualContainer.setClickable(false);
		m_edit.setText("");
		
		// restart scanning only if the edit text did not regain the focus meanwhile
		getView().postDelayed(new Runnable() {
			public void run() {
				if (!m_edit.hasFocus()) {
					startPreviewAndScan();
				}
			}
		}, DARKNESS_TRANSITION_TIME);
	}

	private void initCamera() {
		SurfaceView surfaceView = (SurfaceView) getView().findViewById(R.id.camera_surface);
		// onPause nulls m_camera, so each resume gets a fresh CameraManager.
		if (m_camera == null) {
			m_camera = new CameraManager(getActivity());
		}
		m_viewfinder.setCameraManager(m_camera);

		final SurfaceHolder holder = surfaceView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// When the surface from an earlier resume is still valid, the camera opens now instead of
		// waiting for a surfaceChanged callback.
		if (m_surfaceCreated && holder.getSurface().isValid()) {
			surfaceAvailable(holder);
		}

		// surfaceChanged opens the camera. Repeated calls do nothing once a decode handler exists,
		// because of the null check in surfaceAvailable.
		holder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// ignored
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				m_surfaceCreated = true;
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				surfaceAvailable(holder);
			}
		});
	}

	/**
	 * Example: an image that loads in 400 ms waits for the 1000 ms runnable, while one taking 2500
	 * ms starts the animation at 2500 ms. An empty image is gated by the delay alone.
	 */
	private void showCard(Animation anim, Image image) {
		m_waitOver = false;
		m_cardImage.setVisibility(View.VISIBLE);
		m_cardImage.setImageResource(R.drawable.cardplaceholder_loading);
		m_startAnim = anim;
		if (!image.isEmpty()) {
			// animation does not start until the image load finished
			m_loadFinished = false;
			m_cardImage.setImage(image);
		} else {
			m_loadFinished = true;
		}

		// animation starts after the delay at the earliest
		getView().postDelayed(m_waitOverAction, CARD_ANIM_DELAY_MILLIS);
	}

	private void startCardAnimation() {
		if (m_waitOver && m_loadFinished) {
			m_cardImage.startAnimation(m_startAnim);
		}
	}

	/**
	 * restart camera preview and decoding, hide the card image
	 */
	private void startPreviewAndScan() {
		// Guarded by isAdded because this runs from delayed runnables and animation ends, which
		// can fire after the fragment left its activity.
		if (isAdded()) {
			if (m_camera != null) {
				m_camera.startPreview();
			}
			if (m_captureActivityHandler != null) {
				m_captureActivityHandler.resumeDecode();
			}
			if (m_cardImage != null) {
				m_cardImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * pause decoding and stop the camera preview
	 */
	private void stopPreviewAndScan() {
		// Decoding is paused before the preview is stopped.
		if (m_captureActivityHandler != null) {
			m_captureActivityHandler.pauseDecode();
		}
		if (m_camera != null) {
			m_camera.stopPreview();
		}
	}

	private void surfaceAvailable(SurfaceHolder holder) {
		// Opens the camera only once per resume. If opening throws, the handler stays null and a
		// later surfaceChanged tries again.
		if (m_captureActivityHandler == null && m_camera != null) {
			try {
				m_camera.openDriver(holder);

				// Runs after openDriver, because it needs the opened camera object.
				ApplicationLocator.setCameraDisplayOrientation(
				// param 1: window manager
						(WindowManager) getSystemService(Context.WINDOW_SERVICE),
						// param 2: camera id
						OpenCameraInterface.getCameraId(),
						// param 3: camera
						m_camera.getCamera());

				m_captureActivityHandler = new CaptureActivityHandler(
				// param 1: camera UI
						new CaptureActivityHandler.CaptureUi() {
							@Override
							public ViewfinderView getViewfinderView() {
								return m_viewfinder;
							}

							@Override
							public boolean handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
								// Scanning is not resumed here. It resumes through the
								// restart-scanning instruction in updateUi or when the card
								// animation ends.
								m_isManualEntry = false;
								m_app.handleQrCode(rawResult.getText());

								/* do not restart scan or similar, will be
								 * handled in response to update UI action
								 */
								return false;
							}
						},
						// param 2: activity
						getActivity(),
						// param 3: formats
						DecodeFormatManager.QR_CODE_FORMATS,
						// param 4: localized formats
						null,
						// param 5: character set
						null,
						// param 6: camera manager
						m_camera);
			} catch (IOException e) {
				Log.e(LOG_TAG, "could not open camera", e);
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "could not open camera", e);
			}
			m_camera.startPreview();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The handler quits before the driver closes, and both fields are nulled so onResume and
		// the surface callback rebuild them.
		if (m_captureActivityHandler != null) {
			m_captureActivityHandler.quitSynchronously();
			m_captureActivityHandler = null;
		}
		if (m_camera != null) {
			m_camera.closeDriver();
			m_camera = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		initCamera();
	}

	@Override
	public void onStart() {
		super.onStart();

		m_app.getApiClient().loadCardUnits();
		trackPageView("/scan");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		m_isManualEntry = false;
		
		/*
		 * view initialization
		 */
		View redeemCodeView = view.findViewById(R.id.action_redeem_code);
		// Assumes the background ImageView holds a TransitionDrawable. The focus listener
		// tolerates null.
		final TransitionDrawable darkness = (TransitionDrawable) ((ImageView) view.findViewById(R.id.background)).getDrawable();
		m_cardImage = (NetworkImageView) view.findViewById(R.id.card_image);
		m_cardImage.setOnImageListener(m_onImageListener);
		final View manualContainer = view.findViewById(R.id.manual_input);
		m_edit = (EditText) view.findViewById(R.id.edit_text);

		// animations
		final int cardAnimDuration = getResources().getInteger(R.integer.card_to_drawer_animation_duration_ms);
		m_cardAnim = AnimationUtils.loadAnimation(getCustomContext(), R.anim.card_scanned);
		m_cardAnim.setAnimationListener(m_animationListener);
		// Both card animations take their duration from the same resource value.
		m_cardAnim.setDuration(cardAnimDuration);

		m_instantPrizeAnim = AnimationUtils.loadAnimation(getCustomContext(), R.anim.instant_price_card_scanned);
		m_instantPrizeAnim.setAnimationListener(m_animationListener);
		m_instantPrizeAnim.setDuration(cardAnimDuration);

		// manual input view
		final int manualAnimDuration = getResources().getInteger(R.integer.scan_manual_input_animation_duration);
		m_manualAnimIn = AnimationUtils.loadAnimation(getCustomContext(), R.anim.card_manual_input_in);
		m_manualAnimIn.setDuration(manualAnimDuration);
		
		m_manualAnimOut = AnimationUtils.loadAnimation(getCustomContext(), R.anim.card_manual_input_out);
		m_manualAnimOut.setDuration(manualAnimDuration);

		m_progressBar = (ProgressBar) view.findViewById(R.id.progress);

		m_viewfinder = (ViewfinderView) view.findViewById(R.id.viewfinder_view);

		/*
		 * view logic
		 */
		redeemCodeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterManualInput(manualContainer);
			}
		});
		
		m_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// change background darkness
				if (darkness != null) {
					// reverseTransition flips the transition's direction, so each focus change
					// alternates the background between its two layers.
					darkness.reverseTransition(DARKNESS_TRANSITION_TIME);
				}
				
				// The manual-entry click enters itself; the container is clickable once entered.
				if (hasFocus) {
					// animate edit view, this item keeps focus
					if (!manualContainer.isClickable()) {
						enterManualInput(manualContainer);
					}
				} else {
					// animate edit view, this item lost focus
					exitManualInput(manualContainer);
				}
			}
		});

		m_edit.setOnEditorActionListener(new EnterKeyListener() {

			@Override
			protected void onEnterPressed(TextView v, CharSequence text) {
				// Spaces are removed after the AllCaps filter has already uppercased the input.
				// For example, "ab 12" becomes "AB12", and a field holding only spaces submits
				// nothing.
				final String trimmed = text.toString().replace(" ", "");

				if (!TextUtil.isEmpty(trimmed)) {
					// A camera scan resets this flag, so only the events of this code are
					// labelled as manual entry.
					m_isManualEntry = true;
					m_app.getApiClient().redeemCode(trimmed);
					exitManualInput();
				}
			}
		});

		// The 17-character limit counts spaces, so a full field can hold fewer than 17 characters
		// once spaces are stripped.
		m_edit.setFilters(new InputFilter[] {
				// uppercase
				new InputFilter.AllCaps(),

				// limit to 17 characters
				new InputFilter.LengthFilter(17) });

		
		// leave the manual input when touching the camera view with no code entered
		view.findViewById(R.id.camera_surface).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps leave manual mode only while the field is empty, so typed text is not lost.
				if (TextUtil.isEmpty(m_edit.getText())) {
					exitManualInput();
				}
			}
		});
	}

	@Override
	public void updateUi(int uiInstruction, Object... args) {
		// Instructions are dispatched by number. Every instruction, handled or not, also reaches
		// the base class afterwards.
		switch (uiInstruction) {

			// card scanned
			case 46944: {
				final Card card = (Card) args[0];
				trackEvent("cards", m_isManualEntry ? "CodeManualEntry" : "CodeScan", "deal" + card.getDealServerId());
				
				// The card image comes from the session. showCard stores m_cardAnim as the
				// animation to run.
				showCard(m_cardAnim, m_app.getSession().getCardImage(card));
				break;
			}

			// instant prize card scanned
			case 46945: {
				final InstantPrizeCard instantPrizeCard = (InstantPrizeCard) args[0];
				trackEvent("cards", m_isManualEntry ? "CodeManualEntry" : "CodeScan", "instantPrize" + instantPrizeCard.getServerId());
				
				// An instant prize opens its web view URL in a new pushed fragment, with no card
				// animation or scan restart here.
				getBaseActivity().pushWithTitleId(
						// param 1: fragment
						WebViewFragment.instantiate(instantPrizeCard.getWebviewUrl()),

						// param 2: title
						R.string.title_instant_prize,

						// param 3
						null).commit();
				break;
			}

			// restart scanning
			case 59409:
				startPreviewAndScan();
				break;

			// scan failed
			case 46957: {
				final ApiError error = (ApiError) args[0];
				// A positive API error code wins over the HTTP code. For example, errorCode 0 with
				// HTTP 404 is tracked as "error404".
				final int errorCode = error.getErrorCode() > 0 ? error.getErrorCode() : error.getHttpCode();
				trackEvent("cards", m_isManualEntry ? "CodeManualEntry" : "CodeScan", "error" + errorCode);
				break;
			}
		}
		
		super.updateUi(uiInstruction, args);
	}
}
