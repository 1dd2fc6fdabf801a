/*
 * Shows a settings and info menu as a list inside a fragment and turns row taps into settings
 * dialogs (language, sleep, sound, output mode, auto update) or a full-screen about popup.
 * onCreateView keeps the inflater and the container's context, and onResume calls refreshItems,
 * which picks one of four name and icon sets from massMode, massSubMode and AppConfig.showBanner
 * and installs an InfoAdapter. The adapter gives each row an ItemClickListener that maps its
 * position to an action. The dialogs write choices to AppPreferences and report them through
 * InfoListener. The mode flags must be set before onResume, because onPause clears massMode and
 * the next refresh then builds the regular menu.
 */
package com.syvimex.dialog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.HomeManager;
import com.syvimex.home.SettingStore;
import com.syvimex.home.used_times;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.util.Arrays;
import java.util.HashMap;

public class InfoFragment extends Fragment {
    /**
     * Row labels, loaded from a string array by refreshItems; getCount uses its length and getView
     * reads it by position.
     */
    String[] itemNames;
    /**
     * Icon resources parallel to itemNames: the icon at index i belongs to the row labelled
     * itemNames[i].
     */
    int[] itemIcons;
    ListView listView;
    Context context;
    InfoListener listener;
    private AlertDialog dialog;
    /**
     * Selects the shorter item sets and the click mapping used by ItemClickListener; onPause
     * resets it to false, so a caller must set it again before each resume.
     */
    public boolean massMode = false;
    /**
     * Only read while massMode is true; it picks the five-item set and shifts click positions by
     * two. onPause leaves it unchanged.
     */
    public boolean massSubMode = false;

    private LayoutInflater inflater = null;

    /**
     * Icon sets for the four menus; each one's order must match the matching string array that
     * refreshItems loads.
     */
    int[] omassIcons = {
            R.drawable.info_sounds,
            R.drawable.info_pad_note,
            R.drawable.info_about,
    };

    int[] omass2Icons = {
            R.drawable.info_time,
            R.drawable.info_inout,
            R.drawable.info_sounds,
            R.drawable.info_pad_note,
            R.drawable.info_about,
    };

    int[] menuIcons = {
            R.drawable.info_language,
            R.drawable.info_sleep,
            R.drawable.info_sounds,
            R.drawable.info_about,
    };

    int[] debugIcons = {
            R.drawable.info_language,
            R.drawable.info_sleep,
            R.drawable.info_sounds,
            R.drawable.info_about,
            R.drawable.info_auto_update,
    };

    /**
     * Overwritten from AppConfig.showBanner on every non-mass refresh, so the initial value only
     * matters before the first refresh.
     */
    boolean debugMenu = true;

    /**
     * File names in the order of the sound dialog's choices after its first entry: choice n in the
     * dialog selects soundFiles[n - 1], and showSoundDialog matches AppPreferences.soundName
     * against this list to preselect a row.
     */
    public static final String[] soundFiles = {
            "button01a.ogg",
            "crrect_answer3.ogg",
            "powerdown01.ogg",
            "powerup10.ogg",
            "select01.ogg",
            "jump01.ogg",
            "magic6.ogg",
            "cat_like1a.ogg",
            "drum1.ogg"
    };

    /**
     * Rebuilds the list for the current mode flags; needs the fragment's view to exist, because it
     * looks up the ListView through getView(), so it only runs after onCreateView.
     */
    protected void refreshItems() {

        int[] icons;
        int size;
        // massMode takes priority; AppConfig.showBanner is only consulted when massMode is false.
        if (massMode) {
            if (massSubMode) {
                itemNames = getResources().getStringArray(R.array.info_omass_2);
                icons = omass2Icons;
                size = omass2Icons.length;
            } else {
                itemNames = getResources().getStringArray(R.array.info_omass);
                icons = omassIcons;
                size = omassIcons.length;
            }
        } else {
            // With showBanner true the list gains a fifth row, which ItemClickListener routes to
            // the auto update dialog.
            debugMenu = AppConfig.showBanner;
            if (debugMenu) {
                itemNames = getResources().getStringArray(R.array.info_menu_debug);
                icons = debugIcons;
                size = debugIcons.length;
            } else {
                itemNames = getResources().getStringArray(R.array.info_menu);
                icons = menuIcons;
                size = menuIcons.length;
            }
        }
        // size is always the length of the chosen icon array, so this takes a full copy. The
        // string array must have no more entries than the icons, since getView indexes itemIcons
        // with positions counted from itemNames.
        itemIcons = Arrays.copyOf(icons, size);

        // A new InfoAdapter is installed on each refresh, so rows are rebuilt from the current
        // itemNames and itemIcons.
        listView = (ListView) getView().findViewById(R.id.info_list_main);
        listView.setAdapter(new InfoAdapter(context));
    }

    /**
     * Receives output mode and sound changes; it must be set before those dialogs are used,
     * because their click handlers call it without a null check.
     */
    public void setListener(InfoListener listener) {
        this.listener = listener;
    }

    /**
     * Callback from the dialogs to the host: onModeChanged receives the new output mode value, and
     * onSoundChanged is called after a new sound file is stored.
     */
    public interface InfoListener {

        void onModeChanged(int mode);

        void onSoundChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        context = container.getContext();
        return inflater.inflate(R.layout.info_main_view, container, false);
    }

    /**
     * Detaching the adapter and dropping the ListView reference lets rows be rebuilt on the next
     * onResume; clearing massMode makes the regular menu the default.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        massMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // context is only set in onCreateView; without it refreshItems cannot build the adapter,
        // so the refresh is skipped and only a log line is written.
        if (context == null) {
            if (AppConfig.showTips) {
                Log.v("_context null", "_context null (fragment_info_main)onResume");
            }
            return;
        }

        refreshItems();
        Log.d(getTag(), "webviw info : onResume");
    }

    /**
     * Caches a row's child views in the row's tag so a recycled row can be rebound without
     * lookups; clickView is null for the about-style row, which gets no click listener.
     */
    static class ViewHolder {
        TextView nameView;
        ImageView iconView;
        RelativeLayout clickView = null;
        TextView aboutMsgView;
        TextView aboutNoteView;
        TextView aboutWebView;
        TextView aboutMailView;
    }

    /**
     * Adapter over itemNames and itemIcons; positions run from 0 to itemNames.length - 1.
     */
    class InfoAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        HashMap<Integer, View> viewCache = new HashMap<>();

        /**
         * The context argument is not used; the inflater comes from the enclosing fragment, so
         * onCreateView must have run first.
         */
        public InfoAdapter(Context context) {
            inflater = InfoFragment.this.inflater;
        }

        @Override
        public int getCount() {
            int size = itemNames.length;
            return size;
        }

        @Override
        public Object getItem(int position) {
            return itemNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                if (AppConfig.showTips) {
                    Log.d("MainActivity", "position1 = " + position);
                }

                int size = getCount();
                // Positions below the item count get a name and icon row; the branch below builds
                // an about-style row with version text and link labels instead.
                if (position < size) {
                    view = inflater.inflate(R.layout.clom_info_main, null);
                    holder = new ViewHolder();
                    holder.clickView = (RelativeLayout) view.findViewById(R.id.llClickView);
                    holder.nameView = (TextView) view.findViewById(R.id.tvInfoName);
                    holder.iconView = (ImageView) view.findViewById(R.id.small_photo);
                    if (AppConfig.showTips) {
                        Log.d("MainActivity", String.format("InfoView getview:[%d]", position) + itemNames[position]);
                    }
                    holder.nameView.setText(itemNames[position]);
                    holder.iconView.setImageResource(itemIcons[position]);
                } else {
                    view = inflater.inflate(R.layout.clom_info_about, null);
                    holder = new ViewHolder();
                    holder.clickView = null;
                    holder.aboutMsgView = (TextView) view.findViewById(R.id.msg_tv);
                    holder.aboutNoteView = (TextView) view.findViewById(R.id.tvNoteLink);
                    holder.aboutWebView = (TextView) view.findViewById(R.id.tvWebLink);
                    holder.aboutMailView = (TextView) view.findViewById(R.id.tvMail);

                    // Falls back to the literal "ver.." when the package manager cannot find this
                    // app's own package.
                    String version = "ver..";
                    try {
                        version = context.getPackageManager().getPackageInfo(
                                context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String serial = null;
                    // Build.SERIAL is read only when SDK_INT is 9 or above; below that serial
                    // stays null and the serial line is left out.
                    if (Build.VERSION.SDK_INT >= 9) {
                        serial = Build.SERIAL;
                    }

                    String versionText;
                    // While HomeManager is loading or refreshing, the text adds the cached
                    // firmware version; release builds may also show the serial, other builds show
                    // an identifier instead.
                    if (HomeManager.isLoading || HomeManager.isRefreshing) {
                        if (AppConfig.releaseBuild) {
                            if (serial != null) {
                                versionText = String.format("%s : %s \n\n%s : %s\n\n%s : %s\n\n%s",
                                        getString(R.string.Version), version, //App ver
                                        getString(R.string.FwVersion), HomeManager.cachedVersion, //Firmware ver
                                        "Serial:", serial,
                                        getString(R.string.Copyright));
                            } else {
                                versionText = String.format("%s : %s \n\n%s : %s\n\n%s",
                                        getString(R.string.Version), version, //App ver
                                        getString(R.string.FwVersion), HomeManager.cachedVersion, //Firmware ver
                                        getString(R.string.Copyright));
                            }
                        } else {
                            // The identifier joins the selected index, device name and device mode
                            // with underscores, for example index 2, name "A" and mode 1 give
                            // "2_A_1". The activity must be a Home for the cast to succeed.
                            versionText = String.format("%s : %s \n\n%s : %s\n\n%s : %s\n\n%s",
                                    getString(R.string.Version), version, //App ver
                                    getString(R.string.FwVersion), HomeManager.cachedVersion, //Firmware ver
                                    "UUID", ((Home) getActivity()).homeManager.getSelectedIndex() + "_" + HomeManager.cachedDevName + "_" + HomeManager.cachedDevMode,
                                    getString(R.string.Copyright));
                        }
                    } else {
                        if (serial != null) {
                            versionText = String.format("%s : %s \n\n%s : %s\n\n%s",
                                    getString(R.string.Version), version, //App ver
                                    "Serial:", serial,
                                    getString(R.string.Copyright));
                        } else {
                            versionText = String.format("%s : %s \n\n%s",
                                    getString(R.string.Version), version, //App ver
                                    getString(R.string.Copyright));
                        }
                    }
                    holder.aboutMsgView.setText(versionText);
                    holder.aboutNoteView.setText(getText(R.string.open_alert_title));

                    holder.aboutWebView.setText(getText(R.string.webLinkName));
                    holder.aboutMailView.setText(getText(R.string.mail));
                }
                // Stores the holder so the recycling branch can read it back with getTag.
                view.setTag(holder);
            } else {
                if (AppConfig.showTips) {
                    Log.d("MainActivity", "position2 = " + 1);
                }
                // A recycled row is returned as is except for the click listener below.
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // A fresh listener is bound on every call, so a reused row always reports its current
            // position.
            if (holder.clickView != null) {
                holder.clickView.setOnClickListener(new ItemClickListener(position));
            }

            return view;
        }
    }

    /**
     * Maps a row position to an action. In mass sub mode positions are shifted down by two, so
     * rows 0 to 4 become -2 to 2; the first two reach the usage-time screen and the output mode
     * dialog, and the rest use the same cases as the plain mass menu.
     */
    class ItemClickListener implements View.OnClickListener {
        private int position;

        ItemClickListener(int position) {
            this.position = position;
            // Example: in mass sub mode row 3 becomes 1 and opens help, matching row 1 of the
            // plain mass menu.
            if (massMode && massSubMode) {
                this.position -= 1;
                this.position -= 1;
            }
            if (AppConfig.showTips) {
                Log.d("MainActivity", "position2 = " + this.position);
            }
        }

        @Override
        public void onClick(View v) {

            if (AppConfig.showTips) {
                Log.d("test", "onClick+ ibRun" + String.format("%d", position));
            }
            if (massMode) {
                // Opens the used_times activity with bIsUserTimmeCharge false. Position -2 then
                // falls through to the switch, where the default case does nothing.
                if (position == -2) {
                    Intent intent = new Intent(getActivity(), used_times.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("bIsUserTimmeCharge", false);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                // The output mode can only be changed while HomeManager.runState is not active;
                // otherwise a toast explains why.
                if (position == -1) {
                    if (!HomeManager.runState.active) {
                        showOutputModeDialog();
                    } else {
                        Toast.makeText(context, context.getText(R.string.ModeSettingErrorMsg), Toast.LENGTH_LONG).show();
                    }
                } else
                    switch (position) {
                        case (0):
                            //sound
                            showSoundDialog();
                            break;
                        case (1):
                            DisplayMetrics metrics = new DisplayMetrics();
                            metrics = getResources().getDisplayMetrics();
                            // The scale is screen width in density-independent units divided by
                            // 480; for example 1080 pixels at density 2.25 gives 1080 / (480 *
                            // 2.25) = 1.0.
                            float screenScale = metrics.widthPixels
                                    / (480.0f * metrics.density);
                            DialogHelper.showHelpDialog(context, getString(R.string.open_alert_title), screenScale, ((Home) getActivity()).homeManager.isUhomassPage);
                            break;
                        case (2):
                            DisplayMetrics metrics2 = new DisplayMetrics();
                            metrics2 = getResources().getDisplayMetrics();
                            float scaleVale = metrics2.widthPixels
                                    / (480.0f * metrics2.density);
                            // The helper returns a check box from the agreement dialog; its state
                            // mirrors SettingStore.alertMsgShow, and each toggle is written
                            // straight back through setAlertMsgShow.
                            CheckBox serverLoggingCheckBox = DialogHelper.showAgreementDialog(context, getString(R.string.open_alert_title), scaleVale, true, ((Home) getActivity()).homeManager.isUhomassPage);

                            serverLoggingCheckBox.setChecked(SettingStore.alertMsgShow);
                            serverLoggingCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    SettingStore.setAlertMsgShow(isChecked);

                                }
                            });
                            break;
                        default:
                    }
            } else {
                if (position == 0) {
                    //Lang setting
                    if (!HomeManager.runState.active) {
                        // Language settings are blocked in the same way as the output mode while a
                        // run is active.
                        new LanguageSettings(context);
                    } else {
                        Toast.makeText(context, context.getText(R.string.LangSetErrMsg), Toast.LENGTH_LONG).show();
                    }
                } else if (position == 1) {
                    //sleep
                    showSleepDialog();

                } else if (position == 2) {
                    //sound
                    showSoundDialog();

                } else if (position == 3) {
                    //show copyright etc
                    showAboutDialog();

                } else {
                    //auto update setting
                    showUpdateDialog();
                }
            }
        }
    }

    /**
     * Builds a full-screen popup with version details and links, anchored to the list's parent, so
     * it needs listView to be set, which is only true between onResume and onPause.
     */
    void showAboutDialog() {

        String version = "ver..";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String serial = null;
        if (Build.VERSION.SDK_INT >= 9) {
            serial = Build.SERIAL;
        }

        String copyRightText = getString(R.string.Copyright);
        if (AppConfig.sessionValid) {
            copyRightText = "";
        }

        String versionText;
        if (HomeManager.isLoading || HomeManager.isRefreshing) {
            if (AppConfig.releaseBuild) {
                if (serial != null) {
                    versionText = String.format("%s : %s \n\n%s : %s\n\n%s : %s\n\n%s",
                            getString(R.string.Version), version, //App ver
                            getString(R.string.FwVersion), HomeManager.cachedVersion, //Firmware ver
                            "Serial:", serial,
                            copyRightText);
                } else {
                    versionText = String.format("%s : %s \n\n%s : %s\n\n%s",
                            getString(R.string.Version), version, //App ver
                            getString(R.string.FwVersion), HomeManager.cachedVersion, //Firmware ver
                            copyRightText);
                }
            } else {
                versionText = String.format("%s : %s \n\n%s : %s\n\n%s : %s\n\n%s",
                        getString(R.string.Version), version, //App ver
                        getString(R.string.FwVersion), HomeManager.cachedVersion, //Firmware ver
                        "UUID", ((Home) getActivity()).homeManager.getSelectedIndex() + "_" + HomeManager.cachedDevName + "_" + HomeManager.cachedDevMode,
                        copyRightText);
            }
        } else {
            if (serial != null) {
                versionText = String.format("%s : %s \n\n%s : %s\n\n%s",
                        getString(R.string.Version), version, //App ver

                        "Serial:", serial,
                        copyRightText);
            } else {
                versionText = String.format("%s : %s \n\n%s",
                        getString(R.string.Version), version, //App ver

                        copyRightText);
            }
        }

        // The popup content is inflated from dialog_about each time, so no state carries over
        // between openings.
        View contentView = inflater.inflate(R.layout.dialog_about, null);

        final PopupWindow popW = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        TextView msg_tv = ((TextView) contentView.findViewById(R.id.msg_tv));

        msg_tv.setText(versionText);
        TextView noteTVView = ((TextView) contentView.findViewById(R.id.tvNoteLink));
        noteTVView.setText(getText(R.string.RightOfPrivacy));

        TextView termsOfUseTVView = ((TextView) contentView.findViewById(R.id.tvterms_of_use_title));
        TextView webTVView = ((TextView) contentView.findViewById(R.id.tvWebLink));
        TextView suportDeviceLinkView = ((TextView) contentView.findViewById(R.id.tvDeviceList));
        TextView checkUpdate = ((TextView) contentView.findViewById(R.id.tvCheckAppUpdate));

        TextView mailTVView = ((TextView) contentView.findViewById(R.id.tvMail));

        // With a valid session, the update and mail entries stay visible only when
        // AppConfig.updateUrl or AppConfig.supportEmail is non-empty.
        if (AppConfig.sessionValid) {
            noteTVView.setVisibility(View.INVISIBLE);
            termsOfUseTVView.setVisibility(View.INVISIBLE);
            webTVView.setVisibility(View.INVISIBLE);
            suportDeviceLinkView.setVisibility(View.INVISIBLE);
            if (AppConfig.updateUrl.length() == 0) {
                checkUpdate.setVisibility(View.INVISIBLE);
            }
            if (AppConfig.supportEmail.length() == 0) {
                mailTVView.setVisibility(View.INVISIBLE);
            }
        }

        webTVView.setText(getText(R.string.webLinkName));
        webTVView.setText(getText(R.string.PC_VERSION));
        // The web link ends GONE whatever the session branch decided, and the device list entry
        // below is hidden the same way.
        webTVView.setVisibility(View.GONE);


        suportDeviceLinkView.setText("getText(R.string.device_support_list)");
        mailTVView.setText(getText(R.string.mail));

        Button btn = ((Button) contentView.findViewById(R.id.btnOk));
        suportDeviceLinkView.setVisibility(View.GONE);

        // A background drawable is set before the focus and outside-touch flags are applied, so a
        // tap outside the popup can close it.
        popW.setBackgroundDrawable(new BitmapDrawable());
        popW.setWidth(getActivity().getWindowManager().getDefaultDisplay()
                .getWidth());
        popW.setHeight(getActivity().getWindowManager().getDefaultDisplay()
                .getHeight());
        popW.setOutsideTouchable(true);
        popW.setFocusable(true);

        popW.showAtLocation((View) listView.getParent(), Gravity.CENTER, 0, 0);

        // The OK button only dismisses this popup; the other entries open further dialogs or start
        // activities while it stays open.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popW.dismiss();
            }
        });

        noteTVView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showPrivacyPolicy(context, context.getString(R.string.RightOfPrivacy), ((Home) getActivity()).screenScale);
            }
        });
        termsOfUseTVView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showMessageDialog(context, context.getString(R.string.open_alert_title), ((Home) getActivity()).screenScale, true);
            }
        });
        webTVView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(getString(R.string.PC_Link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        suportDeviceLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(getString(R.string.device_support_list_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        checkUpdate.setOnClickListener(new View.OnClickListener() {
            // Starting the update check is left to the host activity, which must be a Home.
            @Override
            public void onClick(View view) {
                ((Home) getActivity()).initReporter();
            }
        });

        // Builds a support mail with the app version and device details; the version is read again
        // at tap time, falling back to "ver..".
        mailTVView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String version_mail = "ver..";
                try {
                    version_mail = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String serial_Num = null;
                if (Build.VERSION.SDK_INT >= 9) {
                    serial_Num = Build.SERIAL;
                }

                // The device block holds manufacturer, model, SDK level and release, one per line,
                // with the serial added last when it is available.
                String deviceInfo = "Manufacturer: " + Build.MANUFACTURER + "\n"
                        + "Product Model: " + Build.MODEL + "\n"
                        + "SDK: " + Build.VERSION.SDK + "\n"
                        + "Ver: " + Build.VERSION.RELEASE + "\n";
                if (serial_Num != null) {
                    deviceInfo += "Serial: " + serial_Num;
                }

                // ACTION_SENDTO with a mailto URI addresses the message to AppConfig.supportEmail;
                // subject and body go in as extras.
                Uri uri = Uri.parse("mailto:" + AppConfig.supportEmail);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_TEXT, "System: Android" + "\n"
                        + deviceInfo + "\n"
                        + getString(R.string.Version) + version_mail + "\n");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.mail_sujject));
                startActivity(intent);
            }
        });
    }

    /**
     * Offers two output mode choices whose preselection and result depend on
     * HomeManager.outputMode, and reports the new value through listener.onModeChanged.
     */
    private void showOutputModeDialog() {
        String[] items;
        // Values at or above 0x100 preselect choice 0, lower values choice 1; for example 0x105
        // preselects 0 and 0x05 preselects 1.
        int iNo = HomeManager.outputMode >= 0x100 ? 0 : 1;
        items = context.getResources().getStringArray(R.array.OutputMode_array);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.OutputModeTitle));

        builder.setSingleChoiceItems(items, (int) iNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Keeps the low byte and sets the 0x100 bit: from 0x05 this gives 0x105,
                        // and from 0x105 it gives 0x105 again.
                        listener.onModeChanged((HomeManager.outputMode & 0xff) + 0x100);
                        break;
                    default:
                        // Keeps only the low byte, so 0x105 becomes 0x05.
                        listener.onModeChanged(HomeManager.outputMode & 0xff);
                        break;
                }
            }
        });

        //OKボタン
        builder.setNegativeButton(
                getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog through the shared field, which holds the dialog
                        // created last, the one this button belongs to.
                        InfoFragment.this.dialog.dismiss();

                    }
                }
        );

        //設定したダイアログを表示する
        dialog = (AlertDialog) builder.create(); // インスタンス生成。createメソッドでダイアログ作成。

        dialog.show();
    }

    /**
     * Sleep setting dialog; choice 0 means AppPreferences.sleepMode is true and choice 1 means it
     * is false.
     */
    private void showSleepDialog() {
        String[] items;
        boolean sleepMode = AppPreferences.sleepMode;

        int selItem = sleepMode ? 0 : 1;

        items = context.getResources().getStringArray(R.array.SleepModeMode_array);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.SleepModeTitle));

        // Each choice is stored and the wake lock is replaced at once, so the new mode takes
        // effect before the dialog is closed; other indexes return without storing.
        builder.setSingleChoiceItems(items, selItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean enable;
                switch (which) {
                    case 0:
                        enable = true;
                        break;
                    case 1:
                        enable = false;
                        break;
                    default:
                        return;
                }

                AppPreferences.setSleepMode(enable);
                acquireWakeLock();
            }
        });

        //OKボタン
        builder.setNegativeButton(
                getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The lock is replaced again on OK, so it matches the stored mode even if
                        // no choice was tapped.
                        acquireWakeLock();
                        InfoFragment.this.dialog.dismiss();

                    }
                }
        );

        //設定したダイアログを表示する
        dialog = (AlertDialog) builder.create(); // インスタンス生成。createメソッドでダイアログ作成。

        // The dialog field is overwritten on each show, so only the most recently shown dialog can
        // be dismissed by its OK button.
        dialog.show();
    }

    /**
     * Auto update dialog; unlike the sleep dialog, choice 1 means enabled and choice 0 disabled.
     */
    private void showUpdateDialog() {
        String[] items;
        boolean updateMode = AppPreferences.autoUpdateMode;

        int selItem = updateMode ? 1 : 0;

        items = context.getResources().getStringArray(R.array.UpdateSetting_array);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.UpdatMenuTitle));

        builder.setSingleChoiceItems(items, selItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean enable;
                switch (which) {
                    case 0:
                        enable = false;
                        break;
                    case 1:
                        enable = true;
                        break;
                    default:
                        return;
                }
                // Only the preference is stored here; no listener is notified of the change.
                AppPreferences.setAutoUpdateMode(enable);
            }
        });

        //OKボタン
        builder.setNegativeButton(
                getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK replaces the wake lock even though this dialog does not change the
                        // sleep mode.
                        acquireWakeLock();
                        InfoFragment.this.dialog.dismiss();

                    }
                }
        );

        //設定したダイアログを表示する
        dialog = (AlertDialog) builder.create(); // インスタンス生成。createメソッドでダイアログ作成。

        dialog.show();
    }

    /**
     * Sound dialog whose entry 0 turns the end sound off and whose entries 1 to n select
     * soundFiles[0] to soundFiles[n-1], so sounds_array needs one more entry than soundFiles.
     */
    private void showSoundDialog() {
        String[] items;

        String soundName = AppPreferences.soundName;
        int selItem = 0;
        // When the stored name matches no file, or is null, selItem stays 0 and the off entry is
        // preselected, for example "drum1.ogg" at index 8 preselects entry 9.
        for (int i = 0; i < soundFiles.length; i++) {
            if (soundFiles[i].equals(soundName)) {
                selItem = i + 1;
                break;
            }
        }

        items = context.getResources().getStringArray(R.array.sounds_array);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.selTimerSound));

        builder.setSingleChoiceItems(items, selItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing off only clears the end-sound flag; the stored file name is kept, and
                // the listener is not called.
                if (which == 0) {
                    AppPreferences.setEnableEndSound(false);
                } else {
                    AppPreferences.setEnableEndSound(true);
                    // Entry 3, for example, stores soundFiles[2], which is "powerdown01.ogg".
                    AppPreferences.setSoundName(soundFiles[which - 1]);
                    if (AppConfig.showTips) {
                        Log.d(getTag(), "selsound:" + AppPreferences.soundName);
                    }
                    // Called after the name is stored, so the listener reads the new
                    // AppPreferences.soundName.
                    listener.onSoundChanged();
                }
            }
        });

        //OKボタン
        builder.setNegativeButton(
                getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        acquireWakeLock();
                        InfoFragment.this.dialog.dismiss();

                    }
                }
        );

        //設定したダイアログを表示する
        dialog = (AlertDialog) builder.create(); // インスタンス生成。createメソッドでダイアログ作成。

        dialog.show();
    }

    /**
     * Replaces the shared wake lock held in Home.wakeLock with one whose level follows
     * AppPreferences.sleepMode.
     */
    private void acquireWakeLock() {
        // The old lock is released through Home before a new one is made, so at most one lock from
        // this path is held at a time.
        if (Home.wakeLock != null) {
            Home.releaseWakeLock();
        }

        boolean keepOn = AppPreferences.sleepMode;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int ss = PowerManager.PARTIAL_WAKE_LOCK;

        // sleepMode true gives a PARTIAL_WAKE_LOCK, which keeps the CPU running but lets the
        // screen turn off; false gives SCREEN_DIM_WAKE_LOCK, which keeps the screen on but dimmed.
        Home.wakeLock = pm.newWakeLock(keepOn ? ss : PowerManager.SCREEN_DIM_WAKE_LOCK, "MyWakeLock");

        // Acquired with no timeout, so it stays held until Home.releaseWakeLock is called, either
        // here on the next change or elsewhere.
        Home.wakeLock.acquire();
    }

}
