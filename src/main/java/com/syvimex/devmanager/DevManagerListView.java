/*
 * Shows a list of device pages with toolbar icons (OTG, Bluetooth, web) and sends every user
 * action to a DevManagerListener. It also opens its own dialogs to rename, delete, show version
 * info and offer an item menu. Rows come from a DataMainList's pages list, and DeviceAdapter looks
 * up each stored title through the Home activity's homeManager and AppPreferences. The context
 * must be a Home activity because it is cast to one in several places. The calling order is:
 * construct with a context, then attach (which runs initViews), then setListener before any click,
 * then onResume; refreshList keeps the rows current afterwards. A PageWebClient search overlay
 * sits in searchLayout above the list, and onResume, onBackPressed and refreshList each check its
 * attached flag before changing what is on top.
 */
package com.syvimex.devmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.RenameDialog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.DataMainList.PageItem;
import com.syvimex.home.Home;
import com.syvimex.home.SettingStore;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.PageWebClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DevManagerListView {
	Context context = null;
	RelativeLayout listRoot;
	RelativeLayout searchLayout;
	private LayoutInflater inflater = null;
	/**
	 * Set by attach; nothing in this class clears it again.
	 */
	public boolean attached = false;
	DevManagerListener listener;
	DeviceAdapter adapter = null;
	ListView listView = null;
	private ViewGroup container;
	private View rootView;

	PageWebClient searchPanel = null;
	/**
	 * Cleared by onResume, uiDone, refreshList and the adapter's notifyDataSetChanged; this class
	 * never adds to it.
	 */
	public List<String> pendingNames = new ArrayList<String>();
	/**
	 * Keeps onResume from building a second adapter; refreshList also sets it when it creates the
	 * adapter itself.
	 */
	public boolean adapterReady = false;
	private AlertDialog dialog;
	/**
	 * Together with otgConnected this picks the OTG icon: connected shows otg_connect, enabled but
	 * not connected shows a warning icon, and disabled shows the red warning.
	 */
	boolean otgEnabled = true;
	boolean otgConnected = false;
	boolean urlLoading = false;
	ImageView otgIcon = null;
	ImageView bluetoothIcon = null;
	ImageView wwwIcon = null;
	ImageView addPageIcon;
	Button moreFilesButton;
	Button moreWebsButton;
	Handler handler;

	/**
	 * Recomputed on every searchWith call from the notifications flag and the real argument.
	 */
	private boolean useBrowserSearch = AppConfig.notificationsEnabled;

	/**
	 * Starts as the constructor's list; refreshList replaces it with the activity's homeManager.
	 */
	DataMainList deviceList;

	/**
	 * Leaves context, rootView and handler null, so only refreshList (which returns on a null
	 * handler) can be called on such an instance.
	 */
	public DevManagerListView() {
	}

	public DevManagerListView(Context context, DataMainList ls) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
		// Inflated without a parent; attach adds it to the container later.
		rootView = inflater.inflate(R.layout.dev_manager_list_view, null);

		// Bound to the main looper, so runnables posted from any thread (icon updates,
		// refreshList, the orientation check) run on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		deviceList = ls;

		if (context == null) {
			Log.e("_context null", "fraDevManager:context null");
		} else {
			if (AppConfig.showTips) {
				Log.i("_context null", "fraDevManager:context null = false");
			}
		}
		// With no context the UI is marked as failed in SettingStore and the rest of setup stops.
		if (this.context == null) {
			Log.e("_context null", "fraDevManager:onCreateView _context null");
			SettingStore.setInitUiFail(true);
			return;
		} else {
			if (AppConfig.showTips) {
				Log.i("_context null", "fraDevManager:onCreateView _context null=false");
			}
		}
	}

	/**
	 * Positions passed to these callbacks are indexes into deviceList.pages as they were when the
	 * row was bound; onItemRenamed gets a page id from findPageIdByDevice instead.
	 */
	public interface DevManagerListener {
		void onOtgClick();

		boolean onOtgLongClick();

		void onBluetoothClick();

		void onWwwClick();

		void onMoreFilesClick();

		void onItemFavorite(int position);

		void onItemDelete(int position);

		void onItemUpdate(int position);

		void onItemConnect(int selecteDev);

		void onItemRestart(int position);

		void onItemRun(int position);

		void onItemStop(int position);

		void onItemSelected(int position);

		void onItemRenamed(int devId, String title, String subtitle);
	}

	/**
	 * Holds a row's subviews and is stored as that row's tag, so a recycled row skips
	 * findViewById.
	 */
	static class ViewHolder {
		RelativeLayout clickLayout = null;
		TextView nameView;
		TextView modelView;
		TextView discussView;
		ImageView picView;
		ImageView favoriteIcon;
		ImageView checkedIcon;
		ImageView infoIcon;
		TextView updateButton;
	}

	/**
	 * The menu index picks the action: 0 rename, 1 delete, 2 connect, 3 restart, 4 stop. Any other
	 * index only dismisses. The dialog is kept in a field so the inner listeners can dismiss it,
	 * and a newer menu replaces the field.
	 */
	private void showItemMenu(final int position) {
		String[] strArray = this.context.getResources().getStringArray(R.array.device_item_sel_array);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(this.context.getString(R.string.dev_manager)); // 设置标题
		builder.setItems(strArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// 重命名
				case 0:
					editItemName(position);
					break;
				// 删除
				case 1:
					confirmDelete(position);
					break;
				// 连接
				case 2:
					listener.onItemConnect(position);
					break;
				case 3:
					listener.onItemRestart(position);
					break;
				case 4:
					listener.onItemStop(position);
					break;
				}
				// Runs after the chosen action, so rename and delete dialogs open while this menu
				// closes.
				DevManagerListView.this.dialog.dismiss();
			}
		});
		builder.setNegativeButton(this.context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DevManagerListView.this.dialog.dismiss();
			}
		}); // 设置单击事件
		dialog = builder.create(); // 生成AlertDialog对话框
		dialog.show();
	}

	/**
	 * While the search overlay is attached, this only keeps it on top and leaves the list alone.
	 */
	public void onResume() {
		if (this.context == null) {
			if (AppConfig.showTips) {
				Log.e("_context null", "_context null (fraDevManager)onResume");
			}
			return;
		}
		if (searchPanel != null && searchPanel.attached) {
			searchLayout.bringToFront();
			return;
		}

		pendingNames.clear();
		if (AppConfig.showTips) {
			Log.i(getLogTag(), "fraDevManager.onResume ");
		}

		if (listView == null) {
			if (AppConfig.showTips) {
				Log.i(getLogTag(), "fraDevManager.onResume: initview ");
			}
			// Runs when attach never ran, or after releaseListView cleared the list.
			initViews();
		}
		// With zero pages no adapter is made here; refreshList creates one once pages exist.
		if (!this.adapterReady && deviceList.pages.size() > 0) {
			adapter = new DeviceAdapter(this.context);
			listView.setAdapter(adapter);
			adapterReady = true;
			View emptyView = rootView.findViewById(R.id.emptyView);
			listView.setEmptyView(emptyView);
			listView.bringToFront();
		}

		// Posted so it runs after the current UI work. If the requested orientation has drifted
		// from activity.orientation, it applies that orientation again, sends the A_EVEN command
		// and refreshes the fragment adapter.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Home activity = (Home) DevManagerListView.this.context;
				if (activity.getRequestedOrientation() != activity.orientation) {
					((Home) DevManagerListView.this.context).setRequestedOrientation(activity.orientation);
					if (activity.fragmentAdapter != null) {
						Logger.info("fraDevManager.notifyDataSetChanged()");
						((Home) DevManagerListView.this.context).homeManager.sendCommand("A_EVEN", "fraDevManager.notifyDataSetChanged()", true);
						activity.fragmentAdapter.notifyDataSetChanged();
					}

				}
			}
		});
	}

	/**
	 * Only pages whose modelName starts with "&" can be renamed; any other page gets a toast. When
	 * confirmed, the callback looks up the page id again from model, software URL and config URL,
	 * reports it to the listener, then refreshes the rows.
	 */
	void editItemName(final int position) {
		String title = "";
		String subTitle = "";

		if (position < deviceList.pages.size()) {
			// For example, "&cam" gives index 0 and is editable, while "cam&" gives index 3 and is
			// refused.
			if (deviceList.pages.get(position).modelName.indexOf("&") == 0) {
				title = deviceList.pages.get(position).title;
				subTitle = deviceList.pages.get(position).subtitle;
			} else {
				Toast.makeText(context, context.getString(R.string.title_no_edit), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		new RenameDialog(context, title, subTitle).show(new RenameDialog.RenameCallback() {
			@Override
			public void onRename(boolean ok, String title, String subTitle) {
				if (ok) {
					String strNoSoftwareUrl = deviceList.pages.get(position).softwareUrl;
					String strModel = deviceList.pages.get(position).modelName;
					int devId = ((Home) DevManagerListView.this.context).homeManager.findPageIdByDevice(strModel, strNoSoftwareUrl, deviceList.pages.get(position).configUrl);
					listener.onItemRenamed(devId, title, subTitle);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Call once per instance, because a view can have only one parent.
	 */
	public void attach(ViewGroup container) {
		this.container = container;
		this.attached = true;
		container.addView(rootView);
		initViews();
	}

	public void setListener(DevManagerListener listener) {
		this.listener = listener;
	}

	public void search(String searchKey) {
		searchWith(searchKey, false);
	}

	/**
	 * When AppConfig.notificationsEnabled is on, useBrowserSearch is forced true; otherwise it
	 * follows real. searchPanel is created in initViews, so that must have run with a non-null
	 * context first.
	 */
	public void searchWith(String searchKey, boolean real) {
		if (AppConfig.notificationsEnabled) {
			useBrowserSearch = true;
		} else {
			useBrowserSearch = real;
		}
		String strGoogle = context.getString(R.string.google_search);
		String strBaidu = context.getString(R.string.baidu_search);
		String strSearch = strGoogle;
		Configuration cfg = context.getResources().getConfiguration();
		// The configuration locale is compared by reference, but the default locale uses equals.
		// Either one, or the inChina flag, switches the engine string to the Baidu one.
		if (cfg.locale == Locale.CHINA || Locale.getDefault().equals(Locale.CHINA) || AppPreferences.inChina) {
			strSearch = strBaidu;
		}

		searchPanel.isReady = true;
		searchPanel.showWebView(searchLayout, searchKey, strSearch, real);
		searchLayout.setVisibility(View.VISIBLE);
		searchLayout.bringToFront();

	}

	/**
	 * Needs initViews to have set bluetoothIcon. The change is not posted, so the caller must
	 * already be on the UI thread.
	 */
	public void setBluetoothEnabled(boolean enabled) {
		if (enabled) {
			bluetoothIcon.setImageResource(R.drawable.bluetooth_enable);
		} else {
			bluetoothIcon.setImageResource(R.drawable.bluetooth_disable);
		}

	}

	String getLogTag() {
		return "DevManagerListView";
	}

	/**
	 * The title appears only when the position is in range. One listener serves both buttons, and
	 * only BUTTON_POSITIVE calls onItemDelete.
	 */
	void confirmDelete(int position) {
		String pageTitle = "";
		boolean canTitle = position < deviceList.pages.size();
		if (canTitle) {
			pageTitle = deviceList.pages.get(position).title;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(this.context.getText(R.string.dev_manager)); // 设置标题
		builder.setMessage(this.context.getText(R.string.del_msg) + "\n" + pageTitle + "?"); // 设置内容
		// This local named listener hides the field, which is why the field is reached through
		// DevManagerListView.this below.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (AppConfig.showTips) {
					Log.d("test", "ItemDel_Click" + String.format("%d:%d", position, which));
				}
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					if (AppConfig.showTips) {
						Log.d("test", "ItemDel_Click" + String.format("%d:%d BUTTON_NEGATIVE", position, which));
					}
					break;
				case DialogInterface.BUTTON_POSITIVE:
					if (AppConfig.showTips) {
						Log.d("test", "ItemDel_Click" + String.format("%d:%d pos", position, which));
					}
					DevManagerListView.this.listener.onItemDelete(position);
					break;
				}
			}
		};
		builder.setPositiveButton(this.context.getText(R.string.OK), listener);
		builder.setNegativeButton(this.context.getText(R.string.Cancel), listener);
		builder.show(); // 生成显示对话框
	}

	/**
	 * Before initViews the icon is null and only the flag is stored; initViews later applies the
	 * state through setOtgConnected. The runnable reads both flags when it runs, so the latest
	 * values win.
	 */
	public void setOtgEnabled(boolean enabled) {
		this.otgEnabled = enabled;
		if (this.otgIcon != null) {
			this.otgIcon.post(new Runnable() {
				@Override
				public void run() {
					if (DevManagerListView.this.otgEnabled) {
						if (otgConnected) {
							otgIcon.setImageResource(R.drawable.otg_connect);
						} else {
							// When not connected, usbOtgStatus 0 or 1 gives the gray warning and
							// any other status gives red.
							if (AppPreferences.usbOtgStatus == 1 || AppPreferences.usbOtgStatus == 0) {
								otgIcon.setImageResource(R.drawable.otg_warning_gray);
							} else {
								otgIcon.setImageResource(R.drawable.otg_warning_red);
							}

						}

					} else {
						otgIcon.setImageResource(R.drawable.otg_warning_red);
					}

				}
			});
		}

	}

	/**
	 * Despite the log text, this only clears pendingNames.
	 */
	public void uiDone() {
		if (AppConfig.showTips) {
			Log.i(getLogTag(), "DevManagerListView.onPause ");
		}
		pendingNames.clear();
	}

	/**
	 * A disconnect here chooses gray or red from otgEnabled alone, without usbOtgStatus. For
	 * example, enabled with status 2 gives gray here but red from setOtgEnabled.
	 */
	public void setOtgConnected(boolean otgConnected) {
		this.otgConnected = otgConnected;
		if (otgConnected) {
			// A connect before initViews posts nothing; initViews replays otgConnected later.
			if (otgIcon == null)
				return;
			handler.post(new Runnable() {
				@Override
				public void run() {
					otgIcon.setImageResource(R.drawable.otg_connect);
				}
			});

		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (DevManagerListView.this.otgEnabled) {
						if (otgIcon == null)
							return;
						otgIcon.setImageResource(R.drawable.otg_warning_gray);
					} else {
						if (otgIcon == null)
							return;
						otgIcon.setImageResource(R.drawable.otg_warning_red);
					}
				}
			});
		}
	}

	/**
	 * The message is the Version_ string, then ";", then the page's pageVersion, read at click
	 * time from the current list.
	 */
	class ItemInfoClickListener implements OnClickListener {
		private int position;

		ItemInfoClickListener(int _position) {
			position = _position;
		}

		@Override
		public void onClick(View v) {

			if (AppConfig.showTips) {
				Log.d("test", "ItemInfo_Click" + String.format("%d", position));
			}
			String strTitle = context.getResources().getString(R.string.Version_);
			String senseorVersion = deviceList.pages.get(position).pageVersion;

			strTitle = strTitle + ";" + senseorVersion;

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getText(R.string.dev_manager)); // 设置标题
			builder.setMessage(strTitle); // 设置内容
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			builder.setPositiveButton(context.getText(R.string.OK), listener);
			builder.show(); // 生成显示对话框
		}
	}

	class ItemUpdateClickListener implements OnClickListener {
		private int position;

		ItemUpdateClickListener(int _position) {
			position = _position;
		}

		@Override
		public void onClick(View v) {

			if (AppConfig.showTips) {
				Log.d("test", "ItemUpdate_Click" + String.format("%d", position));
			}
			listener.onItemUpdate(position);

		}
	}

	class ItemFavoriteClickListener implements OnClickListener {
		private int position;

		ItemFavoriteClickListener(int _position) {
			position = _position;
		}

		@Override
		public void onClick(View v) {

			if (AppConfig.showTips) {
				Log.d("test", "ItemFavorite_Click" + String.format("%d", position));
			}
			// Runs on the list first, then queues a redraw, then tells the listener.
			deviceList.updateDuplicateStatus(position);
			refreshList();
			listener.onItemFavorite(position);

		}
	}

	class ItemLongClickListener implements OnLongClickListener {
		private int position;

		ItemLongClickListener(int _position) {
			position = _position;
		}

		@Override
		public boolean onLongClick(View v) {
			showItemMenu(position);
			// Consumed, so the row's click (which opens the page) does not follow the menu.
			return true;
		}
	}

	class ItemCheckClickListener implements OnClickListener {
		private int position;

		ItemCheckClickListener(int _position) {
			position = _position;
		}

		@Override
		public void onClick(View v) {
			listener.onItemSelected(position);
		}
	}

	class ItemRunClickListener implements OnClickListener {
		private int position;

		ItemRunClickListener(int _position) {
			position = _position;
		}

		@Override
		public void onClick(View v) {

			if (AppConfig.showTips) {
				Log.d("test", "onClick+ ibRun" + String.format("%d", position));
			}
			// Clicks on a page with tabId -1 (shown with the unchecked icon) are ignored. An
			// out-of-range position skips this test and still reaches the listener.
			if (deviceList.pages.size() > position && deviceList.pages.get(position).tabId == -1) {
				return;
			}
			listener.onItemRun(position);

		}
	}

	// 创建适配器
	class DeviceAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		HashMap<Integer, View> viewCache = new HashMap<Integer, View>();

		public DeviceAdapter(Context context) {
			// Uses the outer inflater; the context argument is not read.
			this.inflater = DevManagerListView.this.inflater;
		}

		@Override
		public int getCount() {
			return deviceList.pages.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end, and getView then hands back the row without binding it.
			if (position < deviceList.pages.size()) {
				return deviceList.pages.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			pendingNames.clear();
		}

		/**
		 * Synchronized, and any exception is logged with the row returned as it is. Every setting
		 * is reapplied on each bind because rows are recycled across positions.
		 */
		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			try {
				Log.i("MainList", "MainList getView start");
				ViewHolder holder = null;
				PageItem item = (PageItem) getItem(position);

				String modelName = "";
				String strNoSoftwareUrl = "";
				String strNoConfigUrl = "";
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.clom_main_list, null);
					holder.clickLayout = (RelativeLayout) convertView.findViewById(R.id.llClickView);
					holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
					holder.modelView = (TextView) convertView.findViewById(R.id.tvModel);
					holder.discussView = (TextView) convertView.findViewById(R.id.tvDiscuss);
					holder.picView = (ImageView) convertView.findViewById(R.id.pic_info);
					holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.ivFavorite);
					holder.checkedIcon = (ImageView) convertView.findViewById(R.id.ivChecked);
					holder.updateButton = (TextView) convertView.findViewById(R.id.btnUpdate);
					holder.infoIcon = (ImageView) convertView.findViewById(R.id.ivinfo);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (item == null) {
					return convertView;
				}
				modelName = item.modelName;
				strNoSoftwareUrl = item.softwareUrl;
				strNoConfigUrl = item.configUrl;

				holder.modelView.setVisibility(View.GONE);

				if (DevManagerListView.this.context != null) {
					int devId = ((Home) DevManagerListView.this.context).homeManager.findPageIdByDevice(modelName, strNoSoftwareUrl, strNoConfigUrl);

					String strTitle = AppPreferences.getPageTitle(modelName, devId);
					String strSubTitle = AppPreferences.getPageSubTitle(modelName, devId);
					if (AppConfig.showTips) {
						Log.i(getLogTag(), "fraDevManager.strTitle  :(" + devId + ")(" + position + ")" + strTitle + "," + item.title);
						Log.i(getLogTag(), "fraDevManager.strSubTitle :(" + devId + ")(" + position + ")" + strSubTitle + "," + item.subtitle);
					}
					// The stored value is dropped when the id is -1 or the stored string is
					// literally "null"; for example, devId -1 always shows item.title.
					if (devId == -1 || strTitle.equals("null")) {
						strTitle = item.title;
					}
					if (devId == -1 || strSubTitle.equals("null")) {
						strSubTitle = item.subtitle;
					}
					if (item.configUrl.indexOf("Test") > 0) {
						strTitle = "Test url :" + strTitle;
						strSubTitle = "Test url :" + strSubTitle;
					}
					holder.nameView.setText(strTitle);
					holder.discussView.setText(strSubTitle);

					if (AppConfig.showTips) {
						Log.i(getLogTag(), "fraDevManager.getview 1 :(" + position + ")" + strNoSoftwareUrl + "," + strNoConfigUrl + "," + modelName);
						Log.i(getLogTag(), "fraDevManager.getview 2 :(" + position + ")" + ((Home) DevManagerListView.this.context).homeManager.versionInfo + "," + strNoConfigUrl
								+ "," + modelName);
					}
					// Both branches set a background, so a recycled highlighted row does not stay
					// dark. The row is dark when isSamePage matches the page with homeManager's
					// versionInfo, lastVersion and defaultTitle.
					if (DataMainList.isSamePage(strNoSoftwareUrl, strNoConfigUrl, modelName, ((Home) DevManagerListView.this.context).homeManager.versionInfo,
							((Home) DevManagerListView.this.context).homeManager.lastVersion, ((Home) DevManagerListView.this.context).homeManager.defaultTitle)) {
						convertView.setBackgroundResource(R.drawable.bg_dark6);
					} else {
						convertView.setBackgroundResource(R.color.white);
					}
				} else {
					holder.nameView.setText(item.title);
					holder.discussView.setText(item.subtitle);
				}
				holder.picView.setImageDrawable(item.icon);
				if (item.isVisible) {
					if (item.isSynced) {
						holder.favoriteIcon.setImageResource(R.drawable.favorite);
					} else {
						holder.favoriteIcon.setImageResource(R.drawable.favorite_un);
					}
				} else {
					holder.favoriteIcon.setVisibility(View.INVISIBLE);
				}

				// tabId -1 shows the unchecked icon; that same value blocks the run click.
				if (item.tabId == -1) {
					holder.checkedIcon.setImageResource(R.drawable.check_un);
				} else {
					holder.checkedIcon.setImageResource(R.drawable.check);
				}

				// Shown only when the showRating flag and the page's isUpdating are both true.
				if (AppConfig.showRating && item.isUpdating) {
					holder.updateButton.setVisibility(View.VISIBLE);
				} else {
					holder.updateButton.setVisibility(View.INVISIBLE);
				}

				// A recycled row may come with the icon hidden, so it is shown again first.
				holder.infoIcon.setVisibility(View.VISIBLE);
				if (AppConfig.releaseBuild) {
					holder.infoIcon.setVisibility(View.INVISIBLE);
				}

				// The info icon stays only on row 0 or on rows of type 2, and never in release
				// builds. For example, row 3 of type 1 is hidden and row 3 of type 2 is shown.
				if (!(item.type == 2) && position > 0) {
					holder.infoIcon.setVisibility(View.INVISIBLE);
				}

				// Listeners are rebuilt with this bind's position, so a recycled row does not
				// report its old index.
				if (holder.clickLayout != null) {
					holder.clickLayout.setOnClickListener(new ItemRunClickListener(position));
				}
				if (holder.checkedIcon != null) {
					holder.checkedIcon.setOnClickListener(new ItemCheckClickListener(position));
				}
				if (holder.favoriteIcon != null) {
					holder.favoriteIcon.setOnClickListener(new ItemFavoriteClickListener(position));
				}
				if (holder.updateButton != null) {
					holder.updateButton.setOnClickListener(new ItemUpdateClickListener(position));

				}

				// The favorite icon ends up hidden whatever its state
				holder.favoriteIcon.setVisibility(View.INVISIBLE);
				holder.infoIcon.setOnClickListener(new ItemInfoClickListener(position));
				holder.clickLayout.setOnLongClickListener(new ItemLongClickListener(position));

				return convertView;
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("MainList", "MainList Exception:" + ex.toString());
				return convertView;
			}
		}
	}

	/**
	 * The next onResume rebuilds the views; adapterReady is left unchanged.
	 */
	public void releaseListView() {
		listView = null;
	}

	/**
	 * Looks up every view in rootView. The listeners read the listener field at click time, so
	 * setListener may come after this. Each call creates a new search panel.
	 */
	protected void initViews() {
		bluetoothIcon = (ImageView) rootView.findViewById(R.id.ivBluetooth);
		otgIcon = (ImageView) rootView.findViewById(R.id.ivOtg_main_list);
		wwwIcon = (ImageView) rootView.findViewById(R.id.iv_www_main_list);
		// Applies the current connection state to the icon just found.
		setOtgConnected(otgConnected);

		otgIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onOtgClick();
			}
		});
		otgIcon.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press is handed to the listener only while connected; returning false
				// otherwise leaves the press unconsumed.
				if (otgConnected) {
					return listener.onOtgLongClick();
				}
				return false;
			}
		});
		bluetoothIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onBluetoothClick();
			}
		});

		wwwIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onWwwClick();
			}
		});

		listView = (ListView) rootView.findViewById(R.id.fra_list_main);
		listView.setLongClickable(true);
		View emptyView = rootView.findViewById(R.id.emptyView);
		listView.setEmptyView(emptyView);
		listRoot = (RelativeLayout) rootView.findViewById(R.id.rRelativeLayout);
		searchLayout = (RelativeLayout) rootView.findViewById(R.id.rRelativeLayout_All);

		addPageIcon = (ImageView) rootView.findViewById(R.id.ivAddPage);

		moreFilesButton = (Button) rootView.findViewById(R.id.btnMoreFiles);
		moreWebsButton = (Button) rootView.findViewById(R.id.btnMoreWebs);

		moreFilesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onMoreFilesClick();
			}
		});

		moreWebsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the search overlay with an empty key and real set to false.
				search("");
			}
		});

		if (this.context != null) {
			searchPanel = new PageWebClient(this.context);
			searchPanel.setCallback(new PageWebClient.WebOverlayCallback() {
				@Override
				public void onClose() {
					closeSearch();
				}
			});
		}

		// Unless forGmp is set, the bottom bar holding the two "more" buttons is hidden.
		if (!AppPreferences.forGmp) {
			RelativeLayout button_layout = (RelativeLayout) rootView.findViewById(R.id.rlBottom);
			button_layout.setVisibility(View.GONE);
		}
	}

	public void stopLoading() {
		try {
			DialogHelper.dismissProgress();
			urlLoading = false;
		} catch (Exception ex) {
			Log.e("StopLoadUrl", "StopLoadUrl" + ex.toString());
		}
	}

	/**
	 * If the overlay is still attached its toolbar is reset; otherwise the activity's action bar
	 * is restored. The overlay's onClose callback also comes here.
	 */
	public void closeSearch() {
		if (searchPanel != null && searchPanel.attached) {
			searchPanel.initToolbar();
		} else {
			((Home) this.context).setupActionBar(false);
		}
	}

	/**
	 * Returns true when the back press closed the overlay, and false to let the host handle it.
	 */
	public boolean onBackPressed() {
		if (searchPanel != null && searchPanel.attached) {
			searchPanel.closeWebView();
			closeSearch();
			return true;
		}
		return false;
	}

	/**
	 * Does nothing before initViews or without a handler. Otherwise, on the UI thread, it
	 * refreshes or creates the adapter, rebinds the list source, and brings the empty view or the
	 * list to the front. Exceptions are printed and swallowed.
	 */
	public void refreshList() {
		if (listView == null || handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					pendingNames.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else if (listView != null) {
						// The list was empty at resume: pages added since get their adapter here.
						adapter = new DeviceAdapter(context);
						listView.setAdapter(adapter);
						adapterReady = true;
					}

					View emptyView = rootView.findViewById(R.id.emptyView);
					Home activity = (Home) DevManagerListView.this.context;
					// From here on the adapter and the click handlers read the activity's
					// homeManager list instead of the constructor's.
					deviceList = activity.homeManager;
					if (deviceList.pages.size() < 1) {
						emptyView.bringToFront();
					} else {
						// The list is raised only while no search overlay is attached, so a
						// refresh never covers the overlay.
						if (searchPanel == null || !searchPanel.attached) {
							if (listView != null) {
								listView.bringToFront();
							}
						}
					}
					activity.clearSearchFocus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
