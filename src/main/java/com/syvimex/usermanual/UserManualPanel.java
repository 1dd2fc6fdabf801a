/*
 * Shows a manual of ailments, points and reflex regions inside a host view group, as either a flat
 * list or an expandable grouped list chosen by the integer mode. show2 attaches the root view,
 * opens the manual and favourites databases, stores mode and key, builds the action bar and calls
 * refreshList. refreshList either fills itemNames plus counters that mark where each section
 * starts, or builds an ExpandableAdapter. Row and child clicks turn the row text into a key, raise
 * a press count in the database and pass mode, key and a helps array to helpDialog.show3. close
 * detaches the view, closes both databases and notifies closeListener, so it depends on state set
 * by show2.
 */
package com.syvimex.usermanual;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance holds the list contents, counters and mode as shared fields. Both adapters and
 * every click listener read these fields live, so whatever refreshList last wrote decides how rows
 * are drawn and handled.
 */
public class UserManualPanel {
	private ActionBar actionBar;
	private ViewGroup container; // 本面板容器

	private LayoutInflater inflater;
	private View rootView;
	private ManualDatabase database;
	private UserItemsDatabase favorites;
	/**
	 * Read when a row is drawn or clicked, not when an adapter is built. Changing it without
	 * calling refreshList changes how the existing rows behave.
	 */
	int mode = 1;// 操作模式:0-搜索;1-症患清单;2~7-分类;8-反射清单;9-身体路线;10-收藏
	TextView titleText;
	String logTag = "_user_manual_";
	/**
	 * Ailment name used as the lookup key in mode 0 and as the default title. show2 sets it from
	 * subItemName, and picking a saved ailment in mode 10 replaces it.
	 */
	String currentKey = "";

	ImageView cancelImage;
	ImageView titleCancelImage;
	Button detailButton;
	Button reflectButton;
	Button bodyLineButton;
	ImageView favoriteImage;
	ListView listView;
	private ExpandableListView expandableList;

	ExpandableAdapter adapter;

	/**
	 * Backing data of ItemAdapter. refreshList often swaps in a new instance instead of clearing
	 * the old one. This works because the adapter reads the field on every call rather than
	 * keeping its own reference.
	 */
	ArrayList<String> itemNames = new ArrayList<String>();
	/**
	 * Filled only in category modes 3 to 7. It grows only when itemNames grows, so getView can
	 * read the note at the same index as the name.
	 */
	ArrayList<String> itemNotes = new ArrayList<String>();
	/**
	 * Filled in mode 0 alongside itemNames, with an empty entry standing for the title row at
	 * index 0.
	 */
	ArrayList<PositionInfo> positionInfos = new ArrayList<PositionInfo>();
	ArrayList<ArrayList<String>> groupChildren = new ArrayList<ArrayList<String>>();

	/**
	 * One list of child names per group, appended by each fill method in group order.
	 */
	ArrayList<ArrayList<String>> childNames = new ArrayList<ArrayList<String>>();
	/**
	 * Section boundaries inside itemNames. The row click listener and getView use them to tell
	 * which section a flat position belongs to. Each count includes its section's title row.
	 */
	int positionCount = 0;
	int applicationCount = 0;

	int reflectCount = 0;

	CloseListener closeListener;

	/**
	 * Four stimulation parameters for a listed point, copied from the TimePeriod, Frequency,
	 * Strength and PulseWidth columns in mode 0.
	 */
	public class PositionInfo {
		private String timePeriod = "";
		private String frequency = "";
		private String strength = "";
		private String pulseWidth = "";
	}

	Context context; // 上下文
	/**
	 * Set true by show2 and false by close. close and onBackPressed check it, so repeated calls do
	 * nothing once the panel is hidden.
	 */
	public boolean isShown = false;// 是否显示本面板
	/**
	 * While false, setupActionBar hides the favourite icon instead of refreshing its image.
	 */
	boolean showFavorite = false;
	/**
	 * Detail view opened by row and child clicks. While its mbShow flag is set, further clicks and
	 * back presses go to it instead of the panel.
	 */
	UserManualPointView helpDialog;

	/**
	 * Inflates the layout and wires views and buttons at once but opens no database. show2 must
	 * run before any refresh, click or favourite action, because those use database and favorites.
	 */
	public UserManualPanel(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the layout params come from addView in show2.
		rootView = inflater.inflate(R.layout.user_manual, null); // 初始化根布局

		helpDialog = new UserManualPointView(this.context);
		// When the help dialog reports it has closed, the panel puts its own action bar back in
		// place of the dialog's.
		helpDialog.setListener(new UserManualPointView.PointListener() {
			@Override
			public void onClosed() {
				setupActionBar();
			}
		});
		this.initialize();
	}

	private void showToast(String text) {
		Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Looks up views inside rootView only. setupActionBar later reassigns titleText from the
	 * activity's view tree.
	 */
	private void bindViews() {

		expandableList = (ExpandableListView) rootView
				.findViewById(R.id.expandableListView);

		// Collapses every other index whenever a group expands, so at most one group is open at a
		// time.
		expandableList
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					public void onGroupExpand(int groupPosition) {
						for (int i = 0; i < expandableList.getCount(); i++) {
							if (groupPosition != i) {
								expandableList.collapseGroup(i);
							}
						}
					}
				});

		// Stays hidden until a grouped mode (1, 8 or 9) makes it visible in refreshList.
		expandableList.setVisibility(View.INVISIBLE);

		cancelImage = (ImageView) rootView.findViewById(R.id.action_cancel);
		listView = (ListView) rootView.findViewById(R.id.ListView);
		detailButton = (Button) rootView.findViewById(R.id.btnapplicationDetail);
		bodyLineButton = (Button) rootView.findViewById(R.id.btnBodyLine);
		reflectButton = (Button) rootView.findViewById(R.id.btnREFLECT_LIST);
		titleText = (TextView) rootView.findViewById(R.id.tvTitle);

	}

	private void bindButtons() {
		// 症患清单监听
		detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Mode 1 shows the grouped ailment list. updateFavoriteIcon then hides the
				// favourite icon, because it only shows it in mode 0.
				mode = 1;
				refreshList();
				updateFavoriteIcon();
			}
		});

		// 反射清单监听
		reflectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mode = 8;
				refreshList();
				updateFavoriteIcon();
			}
		});

		// 身体路线监听
		bodyLineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mode = 9;
				refreshList();
				updateFavoriteIcon();
			}
		});

		// 隐藏清单按钮
		reflectButton.setVisibility(View.GONE);
		// With all three buttons gone, the list shown is decided only by the mode passed to show2
		// and by row clicks.
		bodyLineButton.setVisibility(View.GONE);
		detailButton.setVisibility(View.GONE);
	}

	// 刷新列表
	@SuppressLint("DefaultLocale")
	private void refreshList() {
		// Rebuilds the content for the current mode. Modes 1, 8 and 9 switch to the expandable
		// list and return early after their fill method. Modes 0, 2, 3 to 7 and 10 fill itemNames
		// and fall through to a new ItemAdapter and a new item click listener.
		Cursor cursor = null;
		// Modes 1, 8 and 9 overwrite this title with a fixed string below.
		titleText.setText(currentKey);

		// Mode 0 layout: a title row, the ailment's points, then optionally a second title row and
		// the reflex regions.
		if (mode == 0) { // 集合：包含SICK标题和对应穴点
			if (itemNames != null) {
				itemNames.clear();
				positionInfos.clear();
			}

			if (showFavorite)
				favoriteImage.setVisibility(View.VISIBLE);

			// The new instances replace the just-cleared lists. Since the adapter reads the
			// fields, nothing from the previous mode survives.
			itemNames = null;
			itemNames = new ArrayList<String>();
			positionInfos = null;
			positionInfos = new ArrayList<PositionInfo>();

			// Row 0 is the section title. The placeholder PositionInfo at index 0 lines
			// positionInfos up with itemNames for the point rows that follow.
			itemNames
					.add(context.getResources().getString(R.string.applicationVsPosition_list)); // 清单标题
			PositionInfo item = new PositionInfo();
			positionInfos.add(item);

			// 取得症患对应穴点
			cursor = database.getPositionsBySick(currentKey); // 取得症患对应穴点
			positionCount = 0;
			// 循环取得症患的穴点明细和反射
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				String unitid = cursor.getString(cursor.getColumnIndex("unit_id"));
				Cursor spc = database.getSickPositionLinksByCure(unitid);
				if (spc != null && spc.getCount() > 0 && spc.moveToFirst()) {
					// Column indexes are resolved once, before the loop reads every link row.
					int IndexTimePeriod = spc.getColumnIndex("TimePeriod");
					int IndexFrequency = spc.getColumnIndex("Frequency");
					int IndexStrength = spc.getColumnIndex("Strength");
					int IndexPulseWidth = spc.getColumnIndex("PulseWidth");
					do {
						String positioncode = spc.getString(spc.getColumnIndex("sick_position_id"));
						// Points without valid picture coordinates are left out. The same test
						// decides which ailments are listed in the other modes.
						if (database.hasValidCoordinates(positioncode)) {
							String positionName = database.getPositionNameByCode(positioncode);
							itemNames.add(positionName);

							item.timePeriod = spc.getString(IndexTimePeriod);
							item.frequency = spc.getString(IndexFrequency);
							item.strength = spc.getString(IndexStrength);
							item.pulseWidth = spc.getString(IndexPulseWidth);
							positionInfos.add(item);
						}
					} while (spc.moveToNext());
					spc.close();
				}
				cursor.close();
			}

			// Counts the title row plus the listed points. For example, a title and 4 points give
			// 5, so the reflex title lands at position 5 and the reflexes at 6 onward. The click
			// listener treats any position at or above this count as a reflex row.
			positionCount = itemNames.size();
			Configuration cfg = context.getResources().getConfiguration();
			boolean reflectFlag = false;
			// Reflex rows are added when the configured locale is TAIWAN or CHINA. If it is
			// neither KOREA nor ENGLISH, they are also added when the default locale string is
			// zh_TW or zh_CN.
			if (cfg.locale == Locale.TAIWAN || cfg.locale == Locale.CHINA
					|| ((cfg.locale == Locale.KOREA || cfg.locale == Locale.ENGLISH) ? false
							: (Locale.getDefault().toString().equals("zh_TW") || Locale
									.getDefault().toString().equals("zh_CN"))))
				reflectFlag = true;

			reflectCount = 0;
			if (reflectFlag) {
				// 加入反射
				itemNames.add(context.getResources().getString(R.string.applicationVsReflect_list));
				// Reflexes come from the first matching ailment row and are resolved to region
				// names by their reflect id.
				cursor = database.getReflectSickCures(currentKey); // 取得症患对应反射
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					String unitid = cursor.getString(cursor.getColumnIndex("unit_id"));
					Cursor sr = database.getSickCureReflects(unitid);
					if (sr != null && sr.getCount() > 0 && sr.moveToFirst()) {
						int IndexReflectID = sr.getColumnIndex("sick_reflect_id");
						do {
							String reflectID = sr.getString(IndexReflectID);
							String positionName = database.getReflectRegionByUnitId(reflectID);
							itemNames.add(positionName);
						} while (sr.moveToNext());
						sr.close();
					}
					cursor.close();
				}
			}

		} else if (mode == 2) { // 集合：标志2的症患
			// Lists ailments from the flag-two query that have at least one point with valid
			// coordinates under flag 2. Names are added in cursor order without a duplicate check.
			itemNames = null;
			itemNames = new ArrayList<String>();
			cursor = database.getPositionsFlagTwo();
			int IndexSick = 0;
			if (cursor != null && cursor.moveToFirst()) {
				IndexSick = cursor.getColumnIndex("cure_sick");
				do {
					String name = cursor.getString(IndexSick);
					if (hasPositionsFor(name, "2"))
						itemNames.add(name);
				} while (cursor.moveToNext());
				cursor.close();
			}
		} else if (mode == 4 || mode == 3 || mode == 5 || mode == 6 || mode == 7) { // 集合：分类

			itemNames = null;
			itemNames = new ArrayList<String>();
			itemNotes = null;
			itemNotes = new ArrayList<String>();
			// The mode number itself is the category flag; for example, mode 5 queries flag "5".
			cursor = database.getPositionsByCategoryFlag(String.format("%s", mode));
			int IndexSick = cursor.getColumnIndex("cure_sick");
			int IndexNote = cursor.getColumnIndex("_note");
			// 循环写入当前分类
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String name = cursor.getString(IndexSick);
					// indexOf skips names already listed, so each ailment appears once. Its note
					// is added in the same step, which keeps itemNotes index-aligned with
					// itemNames.
					if (itemNames.indexOf(name) == -1
							&& hasPositionsFor(name, String.format("%s", mode))) {
						itemNames.add(name);
						String note = cursor.getString(IndexNote);
						itemNotes.add(note);
					}
				} while (cursor.moveToNext());
				cursor.close();
			}
		} else if (mode == 1) {
			titleText.setText(context.getResources().getText(R.string.applicationsListDetail));
			listView.setVisibility(View.INVISIBLE);
			expandableList.setVisibility(View.VISIBLE);
			// The grouped list is built by fillDetailList and never reaches the ItemAdapter set up
			// at the end.
			fillDetailList();
			return;
		} else if (mode == 9) {
			titleText.setText(context.getResources().getText(R.string.BodyLine));
			if (itemNames != null)
				itemNames.clear();
			itemNames = null;
			itemNames = new ArrayList<String>();
			listView.setVisibility(View.INVISIBLE);
			expandableList.setVisibility(View.VISIBLE);
			fillBodyLineList();
			return;
		} else if (mode == 8) {
			titleText.setText(context.getResources().getText(R.string.REFLECT_LIST));
			listView.setVisibility(View.INVISIBLE);
			expandableList.setVisibility(View.VISIBLE);
			fillReflectList();
			return;
		} else if (mode == 10) {
			// Favourites view with up to three sections. Each section begins with a title row only
			// when its cursor has rows.
			if (itemNames != null)
				itemNames.clear();
			itemNames = null;
			itemNames = new ArrayList<String>();
			titleText.setText(currentKey);

			cursor = favorites.getSavedSicks();
			positionCount = 0;
			applicationCount = 0;
			reflectCount = 0;
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				itemNames.add(context.getResources().getString(R.string.HelpSaveItems_application)); // 清单标题
				int IndexID = cursor.getColumnIndex("sick_unit_id");
				do {
					String cureid = cursor.getString(IndexID);
					String curename = database.getCureSickByUnitId(cureid);
					itemNames.add(curename);
				} while (cursor.moveToNext());
				// Includes the title row. For example, 2 saved ailments give applicationCount 3.
				applicationCount = itemNames.size();
				cursor.close();
			}

			cursor = favorites.getSavedPositions();
			positionCount = 0;
			if (cursor != null && cursor.moveToFirst()) {
				itemNames.add(context.getResources().getString(R.string.HelpSaveItems_points)); // 清单标题
				int IndexPositionID = cursor.getColumnIndex("position_international_code");
				do {
					String positionCode = cursor.getString(IndexPositionID);
					String position = database.getPositionNameByCode(positionCode);
					itemNames.add(position);
				} while (cursor.moveToNext());
				// Counts the points title row and its points. With applicationCount 3 and 3 saved
				// points, itemNames has 7 entries, so positionCount is 4.
				positionCount = itemNames.size() - applicationCount;
				cursor.close();
			}

			// 加入反射

			Configuration cfg = context.getResources().getConfiguration();
			boolean reflectFlag = false;
			if (cfg.locale == Locale.TAIWAN || cfg.locale == Locale.CHINA
					|| ((cfg.locale == Locale.KOREA || cfg.locale == Locale.ENGLISH) ? false
							: (Locale.getDefault().toString().equals("zh_TW") || Locale
									.getDefault().toString().equals("zh_CN"))))
				reflectFlag = true;

			reflectCount = 0;

			if (reflectFlag) {
				cursor = favorites.getSavedReflects();
				if (cursor != null && cursor.moveToFirst()) {
					itemNames.add(context.getResources().getString(R.string.HelpSaveItems_reflect)); // 清单标题
					int IndexReflectUnitID = cursor.getColumnIndex("reflect_unit_id");
					do {
						String reflectUnitId = cursor.getString(IndexReflectUnitID);
						String reflectName = database.getReflectRegionByUnitId(reflectUnitId);

						itemNames.add(reflectName);
					} while (cursor.moveToNext());
					// Whatever remains after the first two sections: the reflex title row and the
					// reflex rows.
					reflectCount = itemNames.size() - positionCount - applicationCount;
					cursor.close();
				}
			}

		}

		// Flat-list modes end here. Each refresh installs a new ItemAdapter and a new click
		// listener.
		listView.setVisibility(View.VISIBLE);
		expandableList.setVisibility(View.INVISIBLE);
		listView.setAdapter(new ItemAdapter(context));// 创建适配器

		// Reads the clicked row's text as the key and ignores title rows. It then records a press
		// in the database and opens helpDialog with a showMode telling it what the key names.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// Clicks are ignored while the help dialog is open.
				if (helpDialog.mbShow)
					return;
				String key = ((TextView) row.findViewById(R.id.tvMainapplication)).getText()
						.toString();
				Cursor cursor = null;
				String[] helps = null;
				int showMode = 1;

				if (mode == 0) {
					if (key.equals(context.getResources().getString(R.string.applicationVsPosition_list)))
						return;
					else if (key
							.equals(context.getResources().getString(R.string.applicationVsReflect_list)))
						return;
					// Drops the number prefix that getView adds by removing text up to and
					// including the first dot, so "3.Name" becomes "Name". Text without a dot is
					// kept whole, because indexOf returns -1.
					key = key.substring(key.indexOf(".") + 1, key.length());
					// Positions at or above positionCount belong to the reflex section; its title
					// row was already returned above.
					if (position >= positionCount) { // 显示反射帮助
						showMode = 8;
						database.incrementReflectPressCount(key); // 增加反射点击次数

						helps = context.getResources().getStringArray(R.array.reflect_helps);
					} else {
						// showMode 9 opens a point and 8 a reflex. Both pass a fixed help string
						// array from resources.
						showMode = 9;

						helps = context.getResources().getStringArray(R.array.points_helps);

						database.incrementPositionPressCount(key);
					}
				} else if (mode == 10) {
					if (key.equals(context.getResources().getString(R.string.HelpSaveItems_application))
							|| key.equals(context.getResources().getString(R.string.HelpSaveItems_points)))
						return;
					else if (key.equals(context.getResources().getString(R.string.HelpSaveItems_reflect)))
						return;

					key = key.substring(key.indexOf(".") + 1, key.length());
					// Rows before applicationCount, the title excluded above, are saved ailments.
					// Instead of opening the dialog, the panel switches itself to mode 0 for that
					// ailment.
					if (position < applicationCount) { // 收藏查看症患

						mode = 0;
						currentKey = key;
						refreshList();
						updateFavoriteIcon();
						return;
					} else if (position > applicationCount
							&& position < applicationCount + positionCount) {
						showMode = 9;
						database.incrementPositionPressCount(key);

						helps = context.getResources().getStringArray(R.array.points_helps);
					} else { // 显示反射帮助
						showMode = 8;
						database.incrementReflectPressCount(key); // 增加反射点击次数
						helps = context.getResources().getStringArray(R.array.reflect_helps);
					}
				} else if (mode == 2) {
					// In this mode helps holds the codes of the ailment's points that have valid
					// coordinates, not help text.
					key = key.substring(key.indexOf(".") + 1, key.length());

					// 取得症患的穴点
					cursor = database.getPositionsBySickAndFlag(key, "2");

					if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
						String unitid = cursor.getString(cursor.getColumnIndex("unit_id"));
						Cursor spc = database.getSickPositionLinksByCure(unitid);
						if (spc != null && spc.getCount() > 0 && spc.moveToFirst()) {
							ArrayList<String> positions = new ArrayList<String>();
							do {
								String positionCode = spc.getString(spc
										.getColumnIndex("sick_position_id"));
								if (database.hasValidCoordinates(positionCode))
									positions.add(positionCode);
							} while (spc.moveToNext());
							helps = positions.toArray(new String[0]);
						}
						spc.close();

						database.incrementSickPressCount(key); // 增加症患点击次数

						cursor.close();
					}
					// The dialog receives the list mode itself as showMode: 2 here, 3 to 7 in the
					// next branch.
					showMode = mode;
				} else if (mode == 4 || mode == 3 || mode == 5 || mode == 6 || mode == 7) {// 查看症患

					key = key.substring(key.indexOf(".") + 1, key.length());

					// 取得症患的穴点
					cursor = database.getPositionsBySickAndFlag(key, String.format("%d", mode));

					if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
						String unitid = cursor.getString(cursor.getColumnIndex("unit_id"));
						Cursor spc = database.getSickPositionLinksByCure(unitid);
						if (spc != null && spc.getCount() > 0 && spc.moveToFirst()) {
							ArrayList<String> positions = new ArrayList<String>();
							do {
								String positionCode = spc.getString(spc
										.getColumnIndex("sick_position_id"));
								if (database.hasValidCoordinates(positionCode))
									positions.add(positionCode);
							} while (spc.moveToNext());
							helps = positions.toArray(new String[0]);

						}
						spc.close();

						database.incrementSickPressCount(key); // 增加症患点击次数

						cursor.close();
					}
					showMode = mode;
				} else {
					// Any other mode opens the dialog with an empty key and no helps.
					showMode = mode;
					key = "";
				}

				// container is the view group given to show2.
				helpDialog.show3(container, showMode, key, helps);
			}
		});

	}

	/**
	 * 自定义适配器
	 */
	private class ItemAdapter extends BaseAdapter {
		/**
		 * Row adapter over itemNames. getItem returns the position itself. The row layout is
		 * chosen from mode when a row view is first inflated.
		 */
		private LayoutInflater inflater = null;

		public ItemAdapter(Context c) {
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads the field on every call, so it follows whichever list refreshList assigned
			// last.
			return itemNames.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Two row layouts exist. The mode-0 search layout holds layoutContainer and subText.
			// The main layout, used by every other mode, holds noteText and has its group icon
			// hidden.
			View view = null;
			ListHolder holder = null;
			if (convertView == null) {
				holder = new ListHolder();
				if (AppConfig.showTips)
					Log.i(logTag, String.format("getView...%d", position));

				if (mode == 0) {
					view = inflater.inflate(R.layout.clom_user_manual_search_result, null);
					LinearLayout container = (LinearLayout) view
							.findViewById(R.id.linearLayout);
					holder.layoutContainer = container;
					holder.subText = (TextView) view.findViewById(R.id.tvMainText);
				} else {
					view = inflater.inflate(R.layout.clom_user_manual_main, null);
					ImageView image = (ImageView) view.findViewById(R.id.groupimage);
					image.setVisibility(View.GONE);

					holder.noteText = (TextView) view.findViewById(R.id.tvNote);
				}

				holder.itemText = (TextView) view.findViewById(R.id.tvMainapplication);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ListHolder) view.getTag();
			}

			// Each mode numbers its rows differently. Title rows are shown unnumbered on the dark
			// background.
			String item = itemNames.get(position);

			// In mode 10 the position becomes a 1-based index within its section. With
			// applicationCount 3 and positionCount 4, position 4 shows "1." as the first point,
			// and position 8 becomes 8 - 7 = 1 for the first reflex.
			if (mode == 10) {
				holder.itemText.setText(String.format("%d.%s", position + 1, item));

				if (position > applicationCount
						&& position < applicationCount + positionCount)
					position -= applicationCount;
				else if (position > applicationCount + positionCount) {
					if (applicationCount != 0)
						position -= applicationCount + positionCount;
					else
						position -= positionCount;
				}

				// Section titles skip numbering and return early with the dark background.
				if (item.equals(context.getResources().getString(R.string.HelpSaveItems_application))
						|| item.equals(context.getResources()
								.getString(R.string.HelpSaveItems_points))
						|| item.equals(context.getResources().getString(R.string.HelpSaveItems_reflect))) {
					holder.itemText.setText(item);
					view.setBackgroundDrawable(context.getResources().getDrawable(
							R.drawable.bg_dark3));
					return view;
				} else
					holder.itemText.setText(String.format("%d.%s", position, item));
			} else if (mode == 2) {
				holder.itemText.setText(String.format("%d.%s", position + 1, item));
			} else if (mode == 4 || mode == 3 || mode == 5 || mode == 6 || mode == 7) {
				holder.itemText.setText(String.format("%d.%s", position + 1, item));
				String note = itemNotes.get(position);
				if (note.length() <= 2) {
					holder.noteText.setVisibility(View.GONE);
					return view;
				}
				holder.noteText.setVisibility(View.VISIBLE);
				holder.noteText.setText(note);
			} else {
				// layoutContainer exists only in the mode-0 layout, hence the null check.
				if (holder.layoutContainer != null)
					holder.layoutContainer.setVisibility(View.INVISIBLE);

				// Rows past positionCount are reflexes and are renumbered from 1. With
				// positionCount 5, the first reflex at position 6 shows "1.".
				if (position > positionCount) {
					position -= positionCount;
					holder.subText.setVisibility(View.VISIBLE);
				}

				// Both section titles are drawn as a plain title on the dark background, with the
				// title text repeated in subText.
				if (item.equals(context.getResources().getString(R.string.applicationVsPosition_list))
						|| item.equals(context.getResources()
								.getString(R.string.applicationVsReflect_list))) {
					holder.itemText.setText(item);
					view.setBackgroundDrawable(context.getResources().getDrawable(
							R.drawable.bg_dark3));
					holder.layoutContainer.setVisibility(View.INVISIBLE);
					holder.subText.setVisibility(View.VISIBLE);
					holder.subText.setText(item);
				} else {
					// The same numbered text goes into itemText and subText.
					holder.itemText.setText(String.format("%d.%s", position, item));
					holder.subText.setText(String.format("%d.%s", position, item));
					holder.subText.setVisibility(View.VISIBLE);
				}

			}

			return view;
		}
	}

	// 弹出帮助
	public void hideHelp() {
		// Does nothing unless the help dialog exists and is showing; otherwise it delegates to the
		// dialog's relayout.
		if (helpDialog == null)
			return;
		if (!helpDialog.mbShow)
			return;
		helpDialog.relayout();
	}

	// 显示面板
	public void show2(ViewGroup v, final int showMode, String subItemName) {
		// Stores the container and attaches rootView filling it. It opens a new ManualDatabase and
		// UserItemsDatabase on each call. It then sets mode and key, which setupActionBar and
		// refreshList read. close relies on everything set here.
		container = v;
		this.isShown = true; // 设置显示状态为开启
		v.addView(this.rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 将本面板加入到主布局，占满弹出区

		// Both databases stay open until close.
		database = new ManualDatabase(context); // 数据库
		database.open(); // 打开数据库

		favorites = new UserItemsDatabase(context);
		favorites.open();

		mode = showMode;
		currentKey = subItemName;

		setupActionBar();
		refreshList();
		this.expandableList.setEnabled(true);

		this.isShown = true;
	}

	/**
	 * Notified at the end of close, after both databases are closed. close calls it directly, so a
	 * listener must be set before the panel is closed.
	 */
	public interface CloseListener {
		abstract void onClose();
	}

	public void setCloseListener(CloseListener lis) {
		this.closeListener = lis;
	}

	/**
	 * True when the first flag-one ailment row named application links to at least one point with
	 * valid coordinates. The loop stops at the first such point. fillDetailList uses this to leave
	 * out ailments with nothing to show.
	 */
	boolean hasValidPosition(String application) {
		Cursor positionCursor = null;
		boolean result = false;
		// 取得症患对应穴点
		positionCursor = database.getPositionsBySickFlagOne(application); // 取得症患对应穴点
		// 循环穴点
		if (positionCursor != null && positionCursor.moveToFirst()) {
			String unitid = positionCursor.getString(positionCursor.getColumnIndex("unit_id"));
			Cursor spc = database.getSickPositionLinksByCure(unitid);
			if (spc != null && spc.getCount() > 0 && spc.moveToFirst()) {
				ArrayList<String> positions = new ArrayList<String>();
				do {
					String positionCode = spc.getString(spc.getColumnIndex("sick_position_id"));
					database.getPositionContentByCode(positionCode);
					if (database.hasValidCoordinates(positionCode))

					{
						result = true;
						break;
					}
				} while (spc.moveToNext());
				spc.close();
			}
			positionCursor.close();
		}
		return result;
	}

	/**
	 * Same test as hasValidPosition, but with the category flag chosen by the caller; refreshList
	 * uses it in modes 2 to 7. An empty link cursor gives false, because moveToFirst fails.
	 */
	boolean hasPositionsFor(String application, String categoryFlag) {
		Cursor positionCursor = null;
		boolean result = false;
		// 取得症患对应穴点
		positionCursor = database.getPositionsBySickAndFlag(application, categoryFlag); // 取得症患对应穴点
		// 循环穴点
		if (positionCursor != null && positionCursor.moveToFirst()) {
			String unitid = positionCursor.getString(positionCursor.getColumnIndex("unit_id"));
			Cursor spc = database.getSickPositionLinksByCure(unitid);
			if (spc != null && spc.moveToFirst()) {
				ArrayList<String> positions = new ArrayList<String>();
				do {
					String positionCode = spc.getString(spc.getColumnIndex("sick_position_id"));
					if (database.hasValidCoordinates(positionCode))

					{
						result = true;
						break;
					}
				} while (spc.moveToNext());
				spc.close();
			}
			positionCursor.close();
		}
		return result;
	}

	/**
	 * Called once from the constructor. Views must be bound before bindButtons attaches listeners
	 * to them.
	 */
	@SuppressLint("DefaultLocale")
	public void initialize() {
		this.bindViews(); // 绑定所有组件·
		this.bindButtons(); // 绑定本窗口所有的监听器
	}

	public void close() {
		// Acts only while shown, so a second call changes nothing. It hides the host action bar,
		// detaches rootView from the container saved by show2, and closes both databases before
		// notifying the listener.
		if (isShown) {
			((Home) context).hideActionBar();
			container.removeView(rootView);// 将本面板从主布局中移除
			isShown = false; // 设置显示状态为关闭
			database.close();
			favorites.close();
			closeListener.onClose();
		}
	}

	public boolean onBackPressed() {
		// Returns false when the press only dismissed the help dialog. It returns true otherwise,
		// both after closing the panel and when the panel is not shown.
		if (this.isShown) {
			if (helpDialog.mbShow) {
				helpDialog.dismiss();
				return false;
			} else
				this.close();
		}
		return true;
	}

	public void setupActionBar() {

		// Assumes context is a Home activity. While the help dialog is showing, the dialog sets up
		// its own bar and the panel's custom title is not installed.
		Home main = ((Home) context);
		main.hideActionBar();

		if (helpDialog != null && helpDialog.mbShow) {
			helpDialog.setupActionBar();
			return;
		}

		actionBar = main.getActionBar();
		// A mask of -1 covers every option bit, so all display options are cleared before the
		// individual flags below are set.
		actionBar.setDisplayOptions(0, -1);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		View customNav = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.user_manual_title, null, false);

		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		// A fresh custom view is inflated on each call, so the title views are looked up again
		// below.
		actionBar.setCustomView(customNav, layout);// 给ActionBar设置自定义的布局
		actionBar.show();

		favoriteImage = (ImageView) main.findViewById(R.id.ivFavorite_user_manual);
		titleText = (TextView) main.findViewById(R.id.tvTitle);
		titleCancelImage = (ImageView) main.findViewById(R.id.action_cancel);

		// favoriteImage must be found before this branch. It either sets the icon from the saved
		// state or hides it.
		if (showFavorite)
			updateFavoriteIcon();
		else
			favoriteImage.setVisibility(View.INVISIBLE);

		titleText.setText(currentKey);

		ColorDrawable colorDrawable = new ColorDrawable();
		colorDrawable.setColor(0xfffefefe);
		actionBar.setBackgroundDrawable(colorDrawable);

		favoriteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the saved state of the ailment named by currentKey, looked up by its
				// unit id. When removal reports failure, the icon and toast are left unchanged.
				String unitID = database.getUnitIdBySick(currentKey);

				if (favorites.isSickSaved(unitID)) {
					if (!favorites.removeSavedSick(unitID))
						return;
					favoriteImage.setImageResource(R.drawable.omassage_unfavorite);
					showToast(context.getString(R.string.DelToapplicationList));
				} else {
					favorites.addSavedSick(unitID);
					favoriteImage.setImageResource(R.drawable.omassage_favorite_title);
					showToast(context.getString(R.string.AddToapplicationList));
				}
			}
		});

		titleCancelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	void updateFavoriteIcon() {
		// The icon is visible only in mode 0, where currentKey names an ailment; its image shows
		// whether that ailment's unit id is saved. Needs the databases opened by show2 and the
		// favoriteImage found by setupActionBar.
		if (mode == 0) {
			favoriteImage.setVisibility(View.VISIBLE);
			String unitID = database.getUnitIdBySick(currentKey);

			if (favorites.isSickSaved(unitID))
				favoriteImage.setImageResource(R.drawable.omassage_favorite_title);
			else
				favoriteImage.setImageResource(R.drawable.omassage_unfavorite);
		} else {
			favoriteImage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 组Holder，用于提高适配器的使用效率
	 */
	static class GroupHolder {
		ImageView groupIcon;
		TextView titleText;
	}

	/**
	 * 列表Holder，用于提高适配器的使用效率
	 */
	static class ListHolder {
		/**
		 * Fields stay null when the inflated layout lacks them. noteText is set only outside mode
		 * 0; layoutContainer and subText only in mode 0.
		 */
		TextView itemText = null;
		TextView noteText = null;
		TextView subText = null;
		LinearLayout layoutContainer = null;
	}

	/**
	 * 子Holder，用于提高适配器的使用效率
	 */
	static class ChildHolder {
		TextView label;
	}

	/**
	 * 适配器的实现类，用于设置分组数据和子数据
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter {
		/**
		 * Grouped data for the expandable list: one map per group under the key "group", and one
		 * list of child maps per group.
		 */
		private Context context;
		private LayoutInflater inflater;
		List<Map<String, String>> groupData;
		List<List<Map<String, String>>> childData;

		public ExpandableAdapter(Context context, List<Map<String, String>> groupData,
				List<List<Map<String, String>>> childData) {
			this.groupData = groupData;
			this.childData = childData;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		public Object getChild(int groupPosition, int childPosition) {
			// The fill methods add one shared map per group once for each child. For three
			// children, the list holds the same map three times with keys child_key0 to
			// child_key2. getChildView picks a name by building the key from the child index.
			return childData.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@SuppressLint("DefaultLocale")
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			if (AppConfig.showTips)
				Log.i(logTag,
						String.format("getChildView...Gropupositon[%d]:childPosition[%d]",
								groupPosition, childPosition));

			ChildHolder holder = null;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = inflater.inflate(R.layout.clom_user_manual_sub, null);
				holder.label = (TextView) convertView.findViewById(R.id.tvMainapplication);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			// For example, child 2 reads child_key2 from the group's shared map.
			String childKey = String.format("child_key%d", childPosition);
			String dayDate = (String) ((Map<String, ?>) getChild(groupPosition,
					childPosition)).get(childKey);

			holder.label.setText(dayDate);
			if (AppConfig.showTips)
				Log.i(logTag, String.format("getChildView...textDayDate[%s]", dayDate));

			// A new listener is set on each bind, replacing the one left on a recycled view. The
			// key is read from the row text at click time.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View row) {
					if (helpDialog.mbShow) {
						if (AppConfig.showTips)
							Log.i(logTag, String.format("click return"));
						return;
					}

					String key = ((TextView) row.findViewById(R.id.tvMainapplication)).getText()
							.toString();
					Cursor cursor = null;
					String[] helps = null;

					// Mode 1 children are ailments. helps becomes the codes of the ailment's
					// points with valid coordinates, and its press count rises even when no point
					// is found.
					if (mode == 1) {
						// 取得症患的穴点
						cursor = database.getPositionsBySickFlagOne(key);
						if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
							String unitid = cursor.getString(cursor.getColumnIndex("unit_id"));
							Cursor spc = database.getSickPositionLinksByCure(unitid);
							if (spc != null && spc.getCount() > 0 && spc.moveToFirst()) {
								ArrayList<String> positions = new ArrayList<String>();
								do {
									String positionCode = spc.getString(spc
											.getColumnIndex("sick_position_id"));
									database.getPositionContentByCode(positionCode);
									if (database.hasValidCoordinates(positionCode))
										positions.add(positionCode);
								} while (spc.moveToNext());
								helps = positions.toArray(new String[0]);
								spc.close();
							}
							cursor.close();
						}
						database.incrementSickPressCount(key); // 增加症患点击次数

					} else if (mode == 9) {
						helps = context.getResources().getStringArray(R.array.points_helps);
						database.incrementPositionPressCount(key);
					} else {
						database.incrementReflectPressCount(key);
						helps = context.getResources().getStringArray(R.array.reflect_helps);
					}
					// The dialog receives the panel's current mode as showMode.
					helpDialog.show3(container, mode, key, helps);
				}
			});
			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}

		public int getGroupCount() {
			return groupData.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@SuppressLint("DefaultLocale")
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (AppConfig.showTips)
				Log.i(logTag, String.format("getGroupView...groupPosition[%d] begin...",
						groupPosition));

			GroupHolder holder = null;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.clom_user_manual_main, null);
				holder.groupIcon = (ImageView) convertView.findViewById(R.id.groupimage);
				holder.titleText = (TextView) convertView.findViewById(R.id.tvMainapplication);

				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			// The icon reflects the expanded state passed in on every bind.
			if (!isExpanded) {
				holder.groupIcon.setImageResource(R.drawable.expanded_no);
			} else {
				holder.groupIcon.setImageResource(R.drawable.expanded_yes);
			}

			String title = (String) ((Map<String, ?>) getGroup(groupPosition))
					.get("group");
			// Groups are numbered from 1 with a space after the dot, unlike the flat list rows.
			holder.titleText.setText(String.format("%d. %s", groupPosition + 1, title));

			return convertView;
		}

		/**
		 * Children are reported as not selectable; their clicks are handled by the listener set in
		 * getChildView.
		 */
		public boolean isChildSelectable(int arg0, int arg1) {
			return false;
		}

		public boolean hasStableIds() {
			return false;
		}
	}

	// 清单目录
	@SuppressLint("DefaultLocale")
	private void fillDetailList() {
		// Builds one group per distinct cure_sick_category of the flag-one ailments. Each group
		// lists the ailments in that category that pass hasValidPosition.
		if (AppConfig.showTips)
			Log.i(logTag, "FillExpandableList...Begin...");

		List<Map<String, String>> categories = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> positionData = new ArrayList<List<Map<String, String>>>();

		// Keyed by category, so repeats collapse into one group while the order of first
		// appearance is kept.
		LinkedHashMap<String, String> group = new LinkedHashMap<String, String>();

		Cursor cursor = database.getPositionsFlagOne();// 取得所有症患
		// The flat list is emptied, because this mode shows the expandable list instead.
		itemNames.clear();

		// 循环写入所有分类
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

			do {
				String category = cursor.getString(cursor.getColumnIndex("cure_sick_category"));
				group.put(category, category);
			} while (cursor.moveToNext());
			cursor.close();
		}

		for (Map.Entry<String, String> entry : group.entrySet()) {
			Map<String, String> categoryData = new HashMap<String, String>();
			String title = entry.getKey();
			categoryData.put("group", title);

			categories.add(categoryData);

			List<Map<String, String>> daysData = new ArrayList<Map<String, String>>();

			ArrayList<String> children = new ArrayList<String>();
			cursor = database.getPositionsByCategory(title); // 取得当前分类的症患
			// 循环写入当前分类
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				// One map per group holds every child under child_key0, child_key1 and so on. It
				// is added to daysData once per accepted child.
				Map<String, String> application = new HashMap<String, String>();
				int count = 0;

				do {
					String name = cursor.getString(cursor.getColumnIndex("cure_sick"));

					// The counter advances only for accepted names, so child keys stay contiguous
					// from 0.
					if (hasValidPosition(name)) {
						children.add(name);

						String childKey = String.format("child_key%d", count++);
						application.put(childKey, name);
						daysData.add(application);
					}
				} while (cursor.moveToNext());
				cursor.close();
			}

			// Appended in the same order as categories, so index i of each list refers to the same
			// group.
			childNames.add(children);
			positionData.add(daysData);
		}

		if (AppConfig.showTips)
			Log.i(logTag, "FillExpandableList...End...");
		/*
		 * 为ExpandableListView准备数据适配器
		 */
		adapter = new ExpandableAdapter(context, categories, positionData);
		// Replaces whatever adapter the previous fill method installed.
		expandableList.setAdapter(adapter);

		if (AppConfig.showTips)
			Log.i(logTag, "FillExpandableList...SetAdapterDone...");
	}

	@SuppressLint("DefaultLocale")
	private void fillBodyLineList() {
		// Builds groups from the category_method_1 values of content rows. Each group lists
		// position_name values from getPositionsByMethod, without a coordinate check on the
		// children.
		if (AppConfig.showTips)
			Log.i(logTag, "FillBodyLineExpandableList...Begin...");

		List<Map<String, String>> categories = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> positionData = new ArrayList<List<Map<String, String>>>();

		LinkedHashMap<String, String> group = new LinkedHashMap<String, String>();

		Cursor cursor = database.getContents();// 取得所有内容

		// 循环写入所有分类
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

			do {
				String category = cursor.getString(cursor.getColumnIndex("category_method_1"));
				String coordinate = cursor.getString(cursor.getColumnIndex("picture_coordinate"));
				// Keeps the part after the first colon, so "a:0,0" gives "0,0". A value without a
				// colon has no index 1 and throws.
				coordinate = coordinate.split(":")[1];

				// A category is included when at least one of its rows has coordinates other than
				// 0,0.
				if (!coordinate.equals("0,0"))
					group.put(category, category);

			} while (cursor.moveToNext());
			cursor.close();
		}

		for (Map.Entry<String, String> entry : group.entrySet()) {
			Map<String, String> categoryData = new HashMap<String, String>();
			String title = entry.getKey();
			categoryData.put("group", title);

			categories.add(categoryData);

			List<Map<String, String>> daysData = new ArrayList<Map<String, String>>();

			ArrayList<String> children = new ArrayList<String>();
			cursor = database.getPositionsByMethod(title); // 取得当前分类的穴点
			// 循环写入当前分类
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				Map<String, String> application = new HashMap<String, String>();
				int count = 0;

				do {
					String name = cursor.getString(cursor.getColumnIndex("position_name"));
					children.add(name);

					String childKey = String.format("child_key%d", count++);
					application.put(childKey, name);
					daysData.add(application);
				} while (cursor.moveToNext());
				cursor.close();
			}

			childNames.add(children);
			positionData.add(daysData);
		}

		if (AppConfig.showTips)
			Log.i(logTag, "FillExpandableList...End...");
		/*
		 * 为ExpandableListView准备数据适配器
		 */
		adapter = new ExpandableAdapter(context, categories, positionData);
		// Replaces the current adapter with the body-line groups.
		expandableList.setAdapter(adapter);

		if (AppConfig.showTips)
			Log.i(logTag, "FillExpandableList...SetAdapterDone...");
	}

	@SuppressLint("DefaultLocale")
	private void fillReflectList() {
		// Builds one group per distinct category_method_1 of the reflex contents. Each group lists
		// reflect_region names from getReflectsByMethod, in cursor order.
		if (AppConfig.showTips)
			Log.i(logTag, "FillReflectExpandableList...Begin...");

		List<Map<String, String>> categories = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> positionData = new ArrayList<List<Map<String, String>>>();

		LinkedHashMap<String, String> group = new LinkedHashMap<String, String>();

		Cursor cursor = database.getReflectContents();
		// The flat list is emptied, because this mode shows the expandable list instead.
		itemNames.clear();

		// 循环写入所有分类
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

			do {
				String category = cursor.getString(cursor.getColumnIndex("category_method_1"));
				group.put(category, category);
			} while (cursor.moveToNext());
			cursor.close();
		}

		for (Map.Entry<String, String> entry : group.entrySet()) {
			Map<String, String> categoryData = new HashMap<String, String>();
			String title = entry.getKey();
			categoryData.put("group", title);

			categories.add(categoryData);

			List<Map<String, String>> daysData = new ArrayList<Map<String, String>>();

			ArrayList<String> children = new ArrayList<String>();
			cursor = database.getReflectsByMethod(title); // 取得当前分类的反射区
			// 循环写入当前分类
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				// The same shared per-group map is used as in the other fill methods, keyed
				// child_key0 upward.
				Map<String, String> application = new HashMap<String, String>();
				int count = 0;

				do {
					String name = cursor.getString(cursor.getColumnIndex("reflect_region"));
					children.add(name);

					String childKey = String.format("child_key%d", count++);
					application.put(childKey, name);
					daysData.add(application);
				} while (cursor.moveToNext());
				cursor.close();
			}

			childNames.add(children);
			positionData.add(daysData);
		}

		if (AppConfig.showTips)
			Log.i(logTag, "FillExpandableList...End...");
		/*
		 * 为ExpandableListView准备数据适配器
		 */
		adapter = new ExpandableAdapter(context, categories, positionData);
		// Replaces the current adapter with the reflex groups.
		expandableList.setAdapter(adapter);

		if (AppConfig.showTips)
			Log.i(logTag, "FillExpandableList...SetAdapterDone...");
	}

}
