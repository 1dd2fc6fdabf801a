/*
 * Hosts the device manager screen in a fragment, showing either a DevManagerWebView or a
 * DevManagerListView depending on AppConfig.fullScreen. newInstance stores the context and page
 * data, and onCreateView inflates the container layout. The first onResume builds the chosen
 * helper in initViews, attaches it to that layout and resumes it. Setters, back and reload
 * requests, and the pause and stop calls go to whichever helper exists, each behind a null check.
 * List events go on to the host's DevManagerCallback, and each resume re-applies the Home
 * activity's stored orientation.
 */
package com.syvimex.devmanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dallafen.alpha.R;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.Home;
import com.syvimex.home.SettingStore;

public class DevManagerFragment extends Fragment {
    // region fields
    Context context = null;
    Handler handler;
    private LayoutInflater inflater = null;
    private DevManagerCallback callback;
    /**
     * Set only in the fullScreen branch of initViews and null otherwise; every relay method below
     * checks it.
     */
    DevManagerWebView devWebView;
    /**
     * Set only in the non-fullScreen branch of initViews, so at most this or devWebView is built
     * by a given initViews call.
     */
    DevManagerListView webViewHelper;
    /**
     * Stays null until initViews looks it up, so onResume treats null as the sign that no helper
     * has been built yet.
     */
    RelativeLayout containerLayout = null;
    DataMainList pageManager;

    public boolean polling = false;
    /**
     * Hold the last values passed to setVisible and setLoadOnStart; before initViews has built a
     * helper, these fields are the only place the values are kept.
     */
    boolean visible = true;
    boolean loadOnStart = false;

    private boolean enabled = AppConfig.notificationsEnabled;

    public interface DevManagerCallback {
        void onLoadStart();
        void onPageFinish();
        void onPageReady();
        void onPageError(int pageId);
        void onUrlRequest(int pageId, String cmd, String value);
        void onProgress(int progress);
        void onSelect(int position);
        void onDismiss(int position);
        void onSwipe(int position);
        void onScroll(int position);
        void onOrientation(int position);
        void onVisibility(int position);
        boolean onBackPressed();
        void onRefresh();
    }
    // endregion

    // region lifecycle
    public static DevManagerFragment newInstance(Context context, DataMainList data) {
        // Context and data are set here rather than from arguments, so a fragment built any other
        // way keeps a null context, and onResume() then returns early.
        DevManagerFragment devManagerFragment = new DevManagerFragment();
        devManagerFragment.initContext(context, data);
        return devManagerFragment;
    }

    /**
     * Needs the view returned by onCreateView, because getView() is null before it; onResume is
     * the caller and runs it only while containerLayout is null. Helpers are only constructed
     * here; onResume attaches them afterwards.
     */
    protected void initViews() {
        containerLayout = (RelativeLayout) getView().findViewById(R.id.rRelativeLayout_DevManger);


        if (AppConfig.fullScreen) {
            devWebView = new DevManagerWebView(context, pageManager);
            devWebView.setListener(new DevManagerWebView.DevManagerListener() {

            });
            // Every WebCallback method here does nothing or returns null, so requests that
            // DevManagerWebView passes on get a null answer and never reach the fragment's
            // callback.
            devWebView.setCallback(new DevManagerWebView.WebCallback() {
                @Override
                public String onSwiftCall(int pageId, byte cmd, byte value, int id) {
                    return null;
                }

                @Override
                public String onUrlCall(int position, int pageId, String value) {
                    return null;
                }

                @Override
                public void onSwift() {

                }

                @Override
                public void onWebFinish2(String url) {

                }

                @Override
                public void onWebStart(String url) {

                }

                @Override
                public void onBinaryData(int pageId, byte[] data) {

                }
            });
        } else {
            webViewHelper = new DevManagerListView(context, pageManager);
            // The callback field is read at event time with no null check, so setCallback must
            // have been called before the user can act on the list.
            webViewHelper.setListener(new DevManagerListView.DevManagerListener() {
                @Override
                public void onWwwClick() {
                    callback.onPageReady();
                }

                @Override
                public void onBluetoothClick() {
                    callback.onLoadStart();
                }

                @Override
                public void onOtgClick() {
                    callback.onPageFinish();
                }

                @Override
                public boolean onOtgLongClick() {
                    // The callback's result tells whether the long click was consumed.
                    return callback.onBackPressed();
                }

                @Override
                public void onMoreFilesClick() {
                    callback.onRefresh();
                }

                @Override
                public void onItemConnect(int position) {
                    callback.onDismiss(position);
                }

                @Override
                public void onItemUpdate(int position) {
                    callback.onSelect(position);
                }

                @Override
                public void onItemRun(int position) {
                    callback.onProgress(position);
                }

                @Override
                public void onItemRestart(int position) {
                    callback.onOrientation(position);
                }

                @Override
                public void onItemStop(int position) {
                    callback.onVisibility(position);
                }

                @Override
                public void onItemDelete(int position) {
                    callback.onSwipe(position);
                }

                @Override
                public void onItemRenamed(int position, String name, String value) {
                    callback.onUrlRequest(position, name, value);
                }

                @Override
                public void onItemSelected(int position) {
                    callback.onPageError(position);
                }

                @Override
                public void onItemFavorite(int position) {
                    callback.onScroll(position);
                }
            });
        }

    }
    // endregion

    // region view helpers
    public void hideHome() {
        // Closes the list's search or resets the web view's action bar, whichever helper exists;
        // before initViews it does nothing.
        if (webViewHelper != null) {
            webViewHelper.closeSearch();
        }

        if (devWebView != null) {
            devWebView.resetHome();
        }
    }

    /**
     * The list helper is asked first; with no helper the result is false, leaving the back press
     * to the caller.
     */
    public boolean canGoBack() {
        if (webViewHelper != null) {
            return webViewHelper.onBackPressed();
        }

        if (devWebView != null) {
            return devWebView.handleBackPressed();
        }

        return false;
    }

    public void reloadPage() {
        if (webViewHelper != null) {
            webViewHelper.refreshList();
        }

        if (devWebView != null) {
            devWebView.reloadPage();
        }
    }

    /**
     * Only the list helper has a load to stop; any exception it throws is logged and swallowed, so
     * callers never see it.
     */
    public void stopLoading() {
        try {
            if (webViewHelper != null) {
                this.webViewHelper.stopLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("StopLoadUrl", "StopLoadUrl" + e.toString());
        }
    }
    // endregion

    // region context setup
    // onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        this.inflater = inflater;

        // A missing context is flagged through SettingStore.setInitUiFail, yet the layout is still
        // inflated so the fragment has a view.
        if (context == null) {
            Log.e("_context null", "fraDevManager:onCreateView _context null");
            SettingStore.setInitUiFail(true);
        } else if (AppConfig.showTips) {
            Log.i("_context null", "fraDevManager:onCreateView _context null=false");
        }
        return inflater.inflate(R.layout.fra_dev_manager, group, false);
    }

    /**
     * Replaces any earlier callback; the list relays read this field each time an event arrives.
     */
    public void setCallback(DevManagerCallback cb) {
        this.callback = cb;
    }

    public void initContext(Context context, DataMainList data) {
        this.context = context;
        // Main-looper handler, so the orientation check in onResume() always runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        pageManager = data;

        // A null context is only logged here; onResume() later skips all view setup for it.
        if (this.context == null) {
            Log.e("_context null", "fraDevManager:context null");
        } else {
            if (AppConfig.showTips) {
                Log.i("_context null", "fraDevManager:context null = false");
            }
        }
    }
    // endregion

    // region lifecycle
    public void setVisible(boolean visible) {
        // Toggles OTG on the list helper or keep-alive on the web helper.
        if (webViewHelper != null) {
            webViewHelper.setOtgEnabled(visible);
        }
        if (devWebView != null) {
            devWebView.setKeepAlive(visible);
        }
        this.visible = visible;
    }

    public void setLoadOnStart(boolean loadOnStart) {
        if (webViewHelper != null) {
            webViewHelper.setOtgConnected(loadOnStart);
        }
        if (devWebView != null) {
            devWebView.setLoadOnStart(loadOnStart);
        }
        this.loadOnStart = loadOnStart;
    }

    /**
     * Unlike the other setters it keeps no field; the value goes to the list's Bluetooth switch or
     * to the web helper's focus handler.
     */
    public void setPolling(boolean polling) {
        if (webViewHelper != null) {
            webViewHelper.setBluetoothEnabled(polling);
        }
        if (devWebView != null) {
            devWebView.onFocusChanged(polling);
        }
    }
    // endregion

    // region lifecycle
    // onActivityCreated
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.context == null) {
            Log.e("_context null", "_context null (fraDevManager)onActivityCreated");
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // onResume
    @Override
    public void onResume() {
        // super.onResume runs first, as the framework requires, even when everything after it is
        // skipped.
        super.onResume();
        if (this.context == null) {
            if (AppConfig.showTips) {
                Log.e("_context null", "_context null (fraDevManager)onResume");
            }
            return;
        }
        if (AppConfig.showTips) {
            Log.i(getTag(), "fraDevManager.onResume ");
        }

        if (containerLayout == null) {
            if (AppConfig.showTips) {
                Log.i(getTag(), "fraDevManager.onResume: initview ");
            }
            initViews();
        }

        // The attached flag stops a later resume from adding the same root view again, which
        // ViewGroup.addView rejects for a view that already has a parent.
        if (AppConfig.fullScreen) {
            if (devWebView != null) {
                if (!devWebView.attached) {
                    devWebView.attachView(containerLayout);
                }
                devWebView.onResume();
            }
        } else {
            if (webViewHelper != null) {
                if (!webViewHelper.attached) {
                    webViewHelper.attach(containerLayout);
                }
                webViewHelper.onResume();
            }
        }

        // notify orientation changes
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after this resume returns. context must be the Home activity or the cast
                // throws. Example: if Home.orientation is landscape while the activity requests
                // portrait, the activity is switched to landscape, "A_EVEN" is sent to homeManager
                // and the fragment adapter is told its data changed; when the two already match
                // nothing happens.
                Home home = (Home) context;
                if (home.getRequestedOrientation() != home.orientation) {
                    getActivity().setRequestedOrientation(home.orientation);
                    if (home.fragmentAdapter != null) {
                        Logger.info("fraDevManager.notifyDataSetChanged()");
                        ((Home) context).homeManager.sendCommand("A_EVEN", "fraDevManager.notifyDataSetChanged()", true);
                        home.fragmentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    // onPause
    @Override
    public void onPause() {
        // Lets the list finish its UI work and clears the web helper's pending URL list.
        super.onPause();
        if (AppConfig.showTips) {
            Log.i(getTag(), "fraDevManager.onPause ");
        }

        if (webViewHelper != null) {
            webViewHelper.uiDone();
        }

        if (devWebView != null) {
            devWebView.onPause();
        }
    }

    @Override
    public void onStop() {
        // containerLayout stays set, so the next onResume reuses the existing helper instead of
        // calling initViews again.
        super.onStop();
        if (webViewHelper != null) {
            webViewHelper.releaseListView();
        }

        if (devWebView != null) {
            devWebView.onDetach();
        }
    }
    // endregion
}
