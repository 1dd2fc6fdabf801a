/*
 * Builds the app's modal screens and runs small view animations: an agreement dialog, a
 * full-screen terms popup, a progress overlay, privacy, message and help dialogs, plus slide,
 * scale and rotate effects and a screen brightness setter. Static fields hold the current
 * instances and their guards. dialogShowing blocks a second agreement dialog, termsPopup and
 * progressPopup hold the live popups, and msgDialog caches the message dialog. Popups are shown
 * and dismissed on the UI thread, either directly or by posting to a view such as rootView or the
 * terms anchor. Several paths cast the context to Activity or Home, so callers must pass such an
 * activity.
 */
package com.syvimex.OHA.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallafen.alpha.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class DialogHelper {
	static boolean enabled;
	static String message = "";
	static byte[] scratchBuffer;
	static byte[] data;
	static int state = -1;
	static String label = "";
	/**
	 * Set while the agreement dialog is open, so showAgreementDialog will not open a second one.
	 * The dialog's buttons, any key event or cancelling the dialog clear it.
	 */
	static boolean dialogShowing;
	/**
	 * Null until showTermsView builds it. It is reset to null if showing fails or when it is
	 * dismissed, so the next call rebuilds it.
	 */
	public static PopupWindow termsPopup;
	/**
	 * The single progress overlay. showProgressMessage rebuilds it whenever it is null or not
	 * showing, and dismissProgress closes it.
	 */
	private static PopupWindow progressPopup;
	/**
	 * Content view of the activity from the last showProgressMessage call. It serves as the
	 * popup's parent and as the view to post to from other threads.
	 */
	private static View rootView;
	/**
	 * Set by showTermsView. The privacy title's click handler toggles this view's text.
	 */
	static TextView privacyContentView;
	static int counter;
	/**
	 * Built by the first showMessageDialog call with useDefault set, then reused by later calls.
	 */
	static AlertDialog msgDialog;
	static int alphaValue = 0x80;
	private static AnimationType animationType;
	private static Animation currentAnimation;
	private static boolean animating;
	/**
	 * Text view of the current overlay. It is updated in place when showProgressMessage is called
	 * while the overlay is showing.
	 */
	private static TextView progressText;

	public enum SlideDirection {
		LeftToRight, RightToLeft, TopToButtom, ButtomToTop
	}

	public enum AnimationType {
		Scale, Alpha, TranslateLR, TranslateRL, TranslateTB, TranslateBT, Rotate

	}

	/**
	 * Offsets are fractions of the view's own size and start at its resting place. LeftToRight
	 * ends at x = -1, one width to the left. RightToLeft ends one width to the right. ButtomToTop
	 * ends one height below, and TopToButtom one height above. Each runs for 500 ms and is also
	 * stored in currentAnimation.
	 */
	private static TranslateAnimation createTranslateAnimation(
			SlideDirection slideDirection) {
		float fromXValue = 0f;
		float toXValue = 0f;
		float fromYValue = 0f;
		float toYValue = 0f;
		switch (slideDirection) {
		case LeftToRight:
			fromXValue = 0f;
			toXValue = -1f;
			fromYValue = 0f;
			toYValue = 0f;
			break;
		case RightToLeft:
			fromXValue = 0f;
			toXValue = 1f;
			fromYValue = 0f;
			toYValue = 0f;
			break;
		case ButtomToTop:
			fromXValue = 0f;
			toXValue = 0f;
			fromYValue = 0f;
			toYValue = 1f;
			break;
		case TopToButtom:
			fromXValue = 0f;
			toXValue = 0f;
			fromYValue = 0f;
			toYValue = -1f;
			break;
		default:
			fromXValue = -1f;
			break;
		}
		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, fromXValue,
				TranslateAnimation.RELATIVE_TO_SELF, toXValue,
				TranslateAnimation.RELATIVE_TO_SELF, fromYValue,
				TranslateAnimation.RELATIVE_TO_SELF, toYValue);
		translateAnimation.setDuration(500);
		currentAnimation = translateAnimation;
		return translateAnimation;
	}

	/**
	 * Show agreement dialog
	 */
	public static CheckBox showAgreementDialog(final Context context, String s,
			float density, final boolean isHomeContext, boolean isChinaModel) {
		// Returns null without building anything while an agreement dialog is open, so callers
		// must handle a null result.
		if (dialogShowing)
			return null;
		
		dialogShowing = true;
		View view = LayoutInflater.from(context).inflate(R.layout.msg_enter,
				null);
		ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView1);
		ImageView noteImage = (ImageView) view.findViewById(R.id.ivNote);

		Configuration conf = context.getResources().getConfiguration();
		context.getResources().getDisplayMetrics();
		
		// Picks the note image: the isChinaModel image comes first. Otherwise the locale must
		// match exactly, so zh_TW, zh_CN and ja_JP each get their own image and every other
		// locale, zh_HK included, gets the English one.
		int imgID = isChinaModel?R.drawable.app_note_gmp_cht:conf.locale.equals(Locale.TRADITIONAL_CHINESE) ? 
				R.drawable.app_note_cht : conf.locale.equals(Locale.CHINA) ?
				R.drawable.app_note_chs : conf.locale.equals(Locale.JAPAN)?
						R.drawable.app_note_jp:R.drawable.app_note_en;
		
		noteImage.setImageResource(imgID);
		
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb1);
		// setTextSize takes scaled pixels, so the size is multiplied by density again; with
		// density 2.0 the box text is 24 sp.
		checkBox.setTextSize(12 * density);

		try {
			// The Home variant offers only agree, which also clears the search focus. Any key
			// event just clears the flag and returns false, so the key keeps its normal effect,
			// such as back cancelling the dialog.
			AlertDialog agreementDialog = isHomeContext ? new AlertDialog.Builder(
					context)
					.setCancelable(true)
					.setView(view)
					.setPositiveButton(context.getString(R.string.agree_msg),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialogShowing = false;
									((Home) context).clearSearchFocus();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							dialogShowing = false;
							return false;
						}
					}).create()
					: new AlertDialog.Builder(context)
							.setCancelable(true)
							.setView(view)
							.setPositiveButton(
									context.getString(R.string.agree_msg),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialogShowing = false;
										}
									})
							.setNegativeButton(
									context.getString(R.string.quit_msg),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialogShowing = false;
											System.exit(0);
										}
									})
							.setOnKeyListener(
									new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(
												DialogInterface dialog,
												int keyCode, KeyEvent event) {
											dialogShowing = false;
											// In the non-Home dialog, every key event, back
											// included, ends the process, just as the quit button
											// does.
											System.exit(0);
											return false;
										}
									}).create();
			// Cancelling goes through neither button, so this listener clears the flag as well.
			// Without it, no later agreement dialog could open.
			agreementDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialogShowing = false;
				}
			});
			 agreementDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The check box is returned even if building or showing the dialog failed above, so the
		// caller can read its state later.
		return checkBox;
	}

	public static void showProgress(Context context) {
		try {
			// A null message hides the text line of the overlay.
			showProgressMessage(context, null);
		} catch (Exception e) {
			Log.e("showProgressing", "showProgressing", e);
		}
	}

	/**
	 * Brightness from 0 to 255, set -1 to default
	 */
	public static void setScreenBrightness(Context context, int brightness) {
		Activity activity = (Activity) context;
		Window mWindow = activity.getWindow();
		WindowManager.LayoutParams mParams = mWindow.getAttributes();
		// Worked values: -1 gives -1f, which is the window's default brightness. 128 gives
		// 128/255, about 0.50. Any value of 0 or below (other than -1) is raised to 1, giving
		// about 0.004, so the screen is never set fully dark.
		float f = brightness == -1 ? -1f
				: (brightness <= 0 ? 1 : brightness) / 255f;
		mParams.screenBrightness = f;
		mWindow.setAttributes(mParams);

	}

	@SuppressWarnings("deprecation")
	public static void showProgressMessage(final Context context,
			String message) {
		// Shares the context with AlertHelper. The posted show below casts that shared field to
		// Home, so a later call that changes it affects a pending show.
		AlertHelper.context = context;
		// A new overlay is built whenever none is visible. When one is visible, only its text
		// changes.
		if (progressPopup == null || !progressPopup.isShowing()) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Activity activity = (Activity) context;
			rootView = (ViewGroup) activity.getWindow().getDecorView()
					.findViewById(android.R.id.content);
	        Point point = new Point();
	        // The popup is sized to the whole display, so it covers the screen and takes touches
	        // while progress runs.
	        wm.getDefaultDisplay().getSize(point);
			int width = point.x;
			int height = point.y;
			View view;
			view = LayoutInflater.from(context).inflate(
					R.layout.progress_dialog_generic, null);
			progressText = (TextView) view.findViewById(R.id.progTv);
			if (message != null) {
				progressText.setVisibility(View.VISIBLE);
				progressText.setText(message);
			} else {
				progressText.setText("");
				progressText.setVisibility(View.GONE);
			}
			progressPopup = new PopupWindow(context);
			progressPopup.setContentView(view);
			progressPopup.setWidth(width);
			progressPopup.setHeight(height);
			
			progressPopup.getBackground().setAlpha(0x40);
			progressPopup.setFocusable(true);
			progressPopup.setOutsideTouchable(true);
			// Without a content view the popup is built and stored but never shown, so
			// isProgressShowing stays false.
			if (rootView == null)
				return;
			// Off the main thread, the show is posted to the content view. Until that post runs
			// the popup reports not showing, so another call in the meantime builds a fresh
			// overlay.
			if (Looper.myLooper() == Looper.getMainLooper()) {

				try {
					progressPopup.showAtLocation(rootView, Gravity.CENTER, 0,
							0);
				} catch (Exception e) {
					Log.e("showProgressing", "showAtLocation", e);
				}
			} else {
				rootView.post(new Runnable() {
					@Override
					public void run() {
						if (rootView != null) {
							// Skips the show when the activity is already finishing.
							if (!((Home) AlertHelper.context).isFinishing()) {
								progressPopup.showAtLocation(rootView,
										Gravity.CENTER, 0, 0);
							}
						} else
							Log.d("tag", "rootView==null");
					}
				});
			}
		} else {
			// already showing: only update the message text
			if (message != null) {
				// progressText here comes from the overlay built by an earlier call, since it is
				// assigned before progressPopup is.
				progressText.setVisibility(View.VISIBLE);
				progressText.setText(message);
			} else if (progressText != null) {
				progressText.setVisibility(View.GONE);
			}
		}
	}

	public static void showPrivacyPolicy(final Context context, String s,
			float density) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.terms_of_msg, null);
		TextView message = null;
		message = (TextView) view.findViewById(R.id.msg_tv);
		message.setTextSize(15 * density);
		try {
			// Loads the country-specific HTML asset and falls back to US.html on any IOException,
			// including a missing file. readLine drops line breaks, so the lines are joined with
			// nothing between them before Html.fromHtml renders them.
			InputStream in = context.getAssets().open(
					"PrivacyPolicy/"
							+ LanguageSettings.getCountryCode(context)
							+ ".html");
			StringBuilder buf = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			String str;
			while ((str = reader.readLine()) != null) {
				buf.append(str);
			}
			reader.close();
			Spanned htmlSpan = Html.fromHtml(buf.toString());
			message.setText(htmlSpan);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				InputStream in = context.getAssets().open(
						"PrivacyPolicy/US.html");
				StringBuilder buf = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				String str;
				while ((str = reader.readLine()) != null) {
					buf.append(str);
				}
				reader.close();
				Spanned htmlSpan = Html.fromHtml(buf.toString());
				message.setText(htmlSpan);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setCancelable(true).setView(view)
				.setPositiveButton(context.getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Any key event, back included, ends the process. Only the OK button
						// closes the dialog without exiting.
						System.exit(0);
						return false;
					}
				});
		builder.create().show();
	}

	public static void showMessageDialog(final Context context, String s,
			float density, boolean useDefault) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.terms_of_msg, null);
		TextView message = null;
		message = (TextView) view.findViewById(R.id.msg_tv);
		ScrollView scrollView = (ScrollView) view
				.findViewById(R.id.scrollView1);
		message.setTextSize(15 * density);
		// Nothing happens unless useDefault is true. Once msgDialog exists, later calls show that
		// first dialog again, and the view inflated above is used only when a dialog gets built.
		if (useDefault) {
			if (msgDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setCancelable(true).setView(view)
						.setPositiveButton(context.getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								System.exit(0);
								return false;
							}
						});
				msgDialog = builder.create();
			}
			if (!msgDialog.isShowing()) {
				try {
					msgDialog.show();
				} catch (Exception e) {
					// If showing the cached dialog throws, the cache is dropped and a new dialog
					// is built on the current context and shown once more. A second failure is
					// only logged.
					e.printStackTrace();
					msgDialog = null;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context)
							.setCancelable(true)
							.setView(view)
							.setPositiveButton(
									context.getString(R.string.OK),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})
							.setOnKeyListener(
									new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(
												DialogInterface dialog,
												int keyCode, KeyEvent event) {
											System.exit(0);
											return false;
										}
									});
					msgDialog = builder.create();
					try {
						msgDialog.show();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 缩放视图view
	 */
	public static void scaleView(View view) {
		// Shrinks the view to nothing about its center, with no listener.
		scaleView(view, null);
	}

	public static void showTermsView(final View anchor, final Context context,
			String s, float density, final boolean isHomeContext) {
		if (AppConfig.showTips)
			Log.i("showTermsView", "showTermsView  cp1");
		// Returns at once while the popup is visible, so repeated calls do not stack popups.
		if (termsPopup != null && termsPopup.isShowing()) {
			if (AppConfig.showTips)
				Log.i("showTermsView", "showTermsView  cp2");
			return;
		}
		if (AppConfig.showTips)
			Log.i("showTermsView", "showTermsView  cp3");

		// Builds and shows only when no popup exists. An existing popup that is not yet showing is
		// left as it is.
		if (termsPopup == null) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.terms_of_view, null);
			TextView message = null;
			message = (TextView) view.findViewById(R.id.msg_tv);
			ScrollView scrollView = (ScrollView) view
					.findViewById(R.id.scrollView1);
			Button btnOK = (Button) view.findViewById(R.id.btnOk);
			Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
			TextView tvRightOfPrivacyTitle = (TextView) view
					.findViewById(R.id.tvRightOfPrivacyTitle);
			privacyContentView = (TextView) view
					.findViewById(R.id.tvRightOfPrivacyContent);
			message.setTextSize(15 * density);
			tvRightOfPrivacyTitle.setTextSize(15 * density);
			privacyContentView.setTextSize(15 * density);

			// Full-screen and focusable, so the popup takes input from the activity beneath it.
			// The size is then set again from the display, which needs the context to be a Home
			// activity.
			termsPopup = new PopupWindow(view,
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			WindowManager wmManager = ((Home)context).getWindowManager();
			termsPopup.setWidth(wmManager.getDefaultDisplay().getWidth());
			termsPopup.setHeight(wmManager.getDefaultDisplay().getHeight());
			
			termsPopup.setOutsideTouchable(true);
			termsPopup.setFocusable(true);
			// Clearing the field on dismiss lets the next showTermsView call build a fresh popup.
			termsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					termsPopup = null;
				}
			});

			// The show is posted to the anchor so it runs on the UI thread. The anchor's parent is
			// the view whose window the popup attaches to. If showing throws, the field is cleared
			// so a later call can try again.
			anchor.post(new Runnable() {
				@Override
				public void run() {
					try {
						termsPopup.showAtLocation(
								(View) anchor.getParent(), Gravity.CENTER, 0, 0);
					} catch (Exception e) {
						e.printStackTrace();
						termsPopup = null;
					}
				}
			});

			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Agreement is stored before dismissing. The dismiss listener then nulls
					// termsPopup, and only after that does Home go on to the USB host check.
					AppPreferences.setInitialTermsAgreed(true);
					termsPopup.dismiss();
					((Home) context).checkUsbHostSupport(true, true);

				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Declining is stored as false, then the process exits.
					AppPreferences.setInitialTermsAgreed(false);
					termsPopup.dismiss();
					System.exit(0);
				}
			});
			tvRightOfPrivacyTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				@SuppressLint("ResourceAsColor")
				public void onClick(View v) {

					// Each tap toggles the text. Non-empty text is cleared, and empty text is
					// loaded from the same assets as showPrivacyPolicy, with the same US fallback.
					// Clearing leaves the view visible but empty.
					if (privacyContentView.getText().toString().length() > 0) {
						privacyContentView.setText("");
					} else {
						try {
							InputStream in = context.getAssets().open(
									"PrivacyPolicy/"
											+ LanguageSettings
													.getCountryCode(context)
											+ ".html");
							StringBuilder buf = new StringBuilder();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(in, "UTF-8"));
							String str;
							while ((str = reader.readLine()) != null) {
								buf.append(str);
							}
							reader.close();
							Spanned htmlSpan = Html.fromHtml(buf.toString());

							privacyContentView.setText(htmlSpan);
							privacyContentView.setVisibility(View.VISIBLE);
						} catch (IOException e) {
							e.printStackTrace();
							try {
								InputStream in = context.getAssets().open(
										"PrivacyPolicy/US.html");
								StringBuilder buf = new StringBuilder();
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(in, "UTF-8"));
								String str;
								while ((str = reader.readLine()) != null) {
									buf.append(str);
								}
								reader.close();
								Spanned htmlSpan = Html.fromHtml(buf.toString());
								privacyContentView.setText(htmlSpan);
								privacyContentView.setVisibility(View.VISIBLE);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}

				}
			});
		}
	}

	/**
	 * 缩放视图view
	 */
	public static void scaleView(View view, AnimationListener listener) {
		// The set shrinks the view from full size to zero about its center in 500 ms and keeps
		// that end state, so the view stays invisible until its animation is cleared. A listener,
		// if given, receives the set's events.
		AnimationSet setAnimationSet = createScaleSet();
		if (listener != null) {
			setAnimationSet.setAnimationListener(listener);
		}
		view.startAnimation(setAnimationSet);
	}

	/**
	 * 显示视图的动画
	 */
	public static void animateView(View view, AnimationType type) {
		// The chosen type is kept in animationType. The four translate types map to slideView with
		// the matching direction, Rotate to rotateView and Scale to scaleView.
		animationType = type;
		switch (animationType) {
		case Alpha:
			fadeView(view);
			break;
		case Scale:
			scaleView(view);
			break;
		case Rotate:
			rotateView(view);
			break;
		case TranslateLR:
			slideView(view, SlideDirection.LeftToRight);
			break;
		case TranslateRL:
			slideView(view, SlideDirection.RightToLeft);
			break;
		case TranslateTB:
			slideView(view, SlideDirection.TopToButtom);
			break;
		case TranslateBT:
			slideView(view, SlideDirection.ButtomToTop);
			break;
		default:
			break;
		}
	}

	public static void fadeView(View view) {

	}

	public static void slideView(View view, SlideDirection slideDirection) {
		slideView(view, slideDirection, null);
	}

	public static void slideView(View view, SlideDirection slideDirection,
			AnimationListener listener) {
		AnimationSet slideAnimationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = createTranslateAnimation(slideDirection);
		// The listener is attached to the set, so it reports the start and end of the whole slide.
		if (listener != null) {
			slideAnimationSet.setAnimationListener(listener);
		}
		translateAnimation.setFillAfter(true);
		slideAnimationSet.addAnimation(translateAnimation);
		view.startAnimation(slideAnimationSet);
	}

	/**
	 * True only when a popup exists and is showing. A built popup whose posted show has not run
	 * yet counts as not showing.
	 */
	public static boolean isTermsViewShowing() {
		if (termsPopup != null && termsPopup.isShowing()) {
			if (AppConfig.showTips)
				Log.i("showTermsView", "showTermsView  showing");
			return true;
		} else {
			return false;
		}
	}

	public static void showHelpDialog(final Context context, String s,
			float density, boolean isChinaModel) {

		AlertDialog.Builder builder;
		View view = LayoutInflater.from(context).inflate(
				R.layout.msg_help_stick_patch, null);

		Configuration conf = context.getResources().getConfiguration();
		context.getResources().getDisplayMetrics();
		
		ImageView noteImage = (ImageView) view.findViewById(R.id.ivPadNote);

		// Both Chinese locales share one image here, unlike in the agreement dialog. The
		// isChinaModel image wins over the locale, and all other locales get English.
		int imgID = isChinaModel?R.drawable.app_padsinfo_gmp_cht:conf.locale.equals(Locale.TRADITIONAL_CHINESE) 
				|| conf.locale.equals(Locale.CHINA)? 
				R.drawable.app_padsinfo_cht :  conf.locale.equals(Locale.JAPAN)?
						R.drawable.app_padsinfo_jp:R.drawable.app_padsinfo_en;
		
		noteImage.setImageResource(imgID);
		
		builder = new AlertDialog.Builder(context)
		.setCancelable(true)
		.setView(view)
		.setPositiveButton(context.getString(R.string.quit_msg),
				new DialogInterface.OnClickListener() {
					// The button only closes the dialog, because AlertDialog buttons dismiss it
					// themselves.
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog,
					int keyCode, KeyEvent event) {
				// Returning false leaves the key to the dialog, so back cancels it normally.
				return false;
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void rotateView(View view) {
		rotateAndScaleView(view, null);
	}

	public static void rotateAndScaleView(View view, AnimationListener listener) {
		// Rotates from 360° back to 0° while shrinking to zero. Both parts turn about the center
		// over 500 ms in one set, and each keeps its end state.
		Animation rotateScaleSet = createRotateScaleSet();
		if (listener != null) {
			rotateScaleSet.setAnimationListener(listener);
		}
		view.startAnimation(rotateScaleSet);
	}

	public static boolean isProgressShowing() {
		// False when no overlay has ever been built.
		if (progressPopup != null) {
			return progressPopup.isShowing();
		}
		return false;
	}

	/**
	 * Scale view 1 to 0
	 */
	private static AnimationSet createScaleSet() {
		AnimationSet s = new AnimationSet(true);
		ScaleAnimation sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(500);
		sa.setFillAfter(true);
		currentAnimation = sa;
		s.addAnimation(sa);
		return s;
	}

	private static Animation createRotateScaleSet() {
		AnimationSet s = new AnimationSet(true);
		Animation ra = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(500);
		ra.setFillAfter(true);
		Animation sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(500);
		sa.setFillAfter(true);
		currentAnimation = sa;

		s.addAnimation(ra);
		s.addAnimation(sa);
		return s;
	}

	/**
	 * Returns true when the asset opens. Any IOException, such as a missing asset, gives false.
	 * The stream is closed in finally either way.
	 */
	public static boolean assetExists(Context ctx, String name) {
		AssetManager assetManager = ctx.getResources().getAssets();
		InputStream in = null;

		try {
			in = assetManager.open(name);
			return in != null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return false;
	}

	public static void dismissProgress() {
		try {
			// On the main thread the popup is dismissed directly. Elsewhere the dismiss is posted
			// to rootView, and the popup's state is checked again inside the post because it may
			// change first. With no rootView yet, a call from another thread does nothing.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				if (progressPopup != null && progressPopup.isShowing()) {
					progressPopup.dismiss();
				}
			} else {

				if (rootView != null) {
					rootView.post(new Runnable() {

						@Override
						public void run() {
							if (progressPopup != null
									&& progressPopup.isShowing()) {
								progressPopup.dismiss();
							}
						}
					});
				}
			}
		} catch (Exception e) {
			Log.e("dismissProgressing", "dismissProgressing", e);
		}
	}

}
