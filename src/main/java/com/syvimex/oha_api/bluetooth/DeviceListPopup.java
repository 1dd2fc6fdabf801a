/*
 * Shows the Bluetooth devices held by a BluetoothOutputController in a popup list, strongest
 * signal first, and turns taps on each row into DeviceListener calls. refreshList takes the
 * controller's device list, sorts it by RSSI and posts an adapter refresh to the main thread.
 * DeviceAdapter binds each row and attaches a new listener object that remembers the row's
 * position. Those listeners read the device at that position again, then either report a connect
 * or run request, toggle an LED state kept per address, or step one parameter byte within 0..15
 * and report the change. setCallback has to be called before any button is tapped, and
 * showAtLocation creates the adapter the first time it runs.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvimex.oha_api.R;
import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.oMass.MassTables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The popup keeps no device list of its own. devices points at whatever list refreshList last took
 * from the controller, or at the empty list the adapter's constructor installs.
 */
public class DeviceListPopup extends PopupWindow {
    private Context context;
    View contentView;
    TextView titleView;
    RelativeLayout backgroundLayout;
    ListView listView;

    private List<BluetoothMultiCtrl.DeviceInfo> devices;
    /**
     * Bound to the main looper in the constructor, so a Runnable posted here always runs on the UI
     * thread, whatever thread posts it.
     */
    public Handler handler = null;
    DeviceAdapter adapter = null;
    List<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Both sizes are replaced by the constructor arguments before setupView reads them, so these
     * defaults never reach the window.
     */
    private int width = 600;
    private int height = 600;
    int maxItems = 5;
    boolean autoRefresh = true;
    EditText inputField = null;
    String status = "";
    /**
     * Written by RunClickListener with the position of the row whose run button was last tapped.
     */
    int selectedIndex = 0;
    boolean scanning = true;
    /**
     * Null until setCallback is called, and every button listener calls it without a null check.
     */
    private DeviceListener callback;
    BluetoothOutputController deviceManager;
    /**
     * When false, getView hides the run and parameter buttons, collapses the parameter rows and
     * makes a row tap connect. It is only ever set here, to false.
     */
    boolean controlsVisible = false;
    /**
     * Holds the state most recently chosen by LedClickListener, for whichever device was toggled
     * last.
     */
    boolean ledOn = false;
    /**
     * Maps a device address to its last LED state. A missing address counts as off, so the first
     * tap on a device turns its LED on.
     */
    private HashMap<String, Boolean> ledStates = new HashMap<>();


    public static boolean logEnabled;

    /**
     * Receives every user action from the popup: a refresh, an LED toggle, a connect, a close, a
     * parameter change and a run request. Each method is called on the UI thread from a click
     * handler.
     */
    public interface DeviceListener {
        void onRefresh();

        void onLedChanged(BluetoothDevice device, boolean on);

        void onConnect(BluetoothMultiCtrl.DeviceInfo info);

        void onClose();

        void onParamChanged(BluetoothMultiCtrl.DeviceInfo info);

        void onRun(BluetoothMultiCtrl.DeviceInfo info);
    }

    private Calendar calendar = Calendar.getInstance(Locale.CHINA);
    long lastUpdate = 0;

    public DeviceListPopup(Context context, int width, int height, BluetoothOutputController deviceManager) {
        super(context);
        this.context = context;
        this.height = height;
        this.width = width;
        this.deviceManager = deviceManager;
        // The handler has to exist before refreshList runs, because refreshList posts the adapter
        // notification through it.
        this.handler = new Handler(Looper.getMainLooper());
        // Builds the window and wires the header buttons straight away, but the list stays empty
        // until showAtLocation installs the adapter.
        setupView();
    }

    /**
     * Shows or hides the frequency, width and strength rows of one list row, deciding by whether
     * the frequency row is visible now. With a null itemView the row is taken from the ListView's
     * children: index minus the first visible position. For example, index 7 with position 5 at
     * the top gives child 2, so the row must be on screen. Only visibility and the arrow icon
     * change; the value texts are filled the next time getView binds the row.
     */
    private void toggleExpand(View itemView, int index) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        View view = itemView;
        if (itemView == null) {
            view = listView.getChildAt(index - firstVisiblePosition);
        }
        ImageView expandButton = (ImageView) view.findViewById(R.id.ivExtend);
        RelativeLayout rlFreq = (RelativeLayout) view.findViewById(R.id.llFreq);
        RelativeLayout rlWidth = (RelativeLayout) view.findViewById(R.id.llWidth);
        RelativeLayout rlStrg = (RelativeLayout) view.findViewById(R.id.llStrg);
        if (rlFreq.getVisibility() == View.VISIBLE) {
            rlFreq.setVisibility(View.GONE);
            rlWidth.setVisibility(View.GONE);
            rlStrg.setVisibility(View.GONE);
            expandButton.setImageResource(R.drawable.expanded_no);
        } else {
            expandButton.setImageResource(R.drawable.expanded_yes);
            rlFreq.setVisibility(View.VISIBLE);
            rlWidth.setVisibility(View.VISIBLE);
            rlStrg.setVisibility(View.VISIBLE);
        }
    }

    private void setupView() {
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because the PopupWindow itself becomes its
        // container through setContentView.
        contentView = inf.inflate(R.layout.dialog_bluetooth_new, null);
        this.setContentView(contentView);
        this.setWidth(width);
        this.setHeight(height);
        this.setFocusable(true);
        // A background drawable is set together with focusable and outside-touchable so that a
        // touch outside the popup dismisses it; on some platform versions PopupWindow ignores
        // outside touches when it has no background.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setOutsideTouchable(true);

        bindViews();
    }

    /**
     * Takes the controller's list by reference, not as a copy, so the in-place sort below also
     * reorders the controller's own list. The sort runs on the calling thread, and only the
     * adapter notification is moved to the UI thread.
     */
    public void refreshList() {
        devices=deviceManager.devices;
        Collections.sort(devices, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                BluetoothMultiCtrl.DeviceInfo p1 = (BluetoothMultiCtrl.DeviceInfo) o1;
                BluetoothMultiCtrl.DeviceInfo p2 = (BluetoothMultiCtrl.DeviceInfo) o2;
                // Sorts in descending order of rssi. For example, with p1 at -70 and p2 at -40
                // this returns -40 - (-70) = 30, which places p1 after p2, so the stronger device
                // comes first.
                return p2.rssi - p1.rssi;
            }
        });
        // Before the first showAtLocation there is no adapter to notify. Creating the adapter
        // later replaces devices with an empty list, so the list taken here is only shown once
        // refreshList runs again.
        if (adapter != null)
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 adapter.notifyDataSetChanged();
                             }
                         }
            );

    }

    public void setCallback(DeviceListener callboack) {
        this.callback = callboack;
    }

    EditText resultView = null;
    String resultText = "";

    /**
     * Adds one line to a hidden result box, which is found and made visible on the first call. The
     * text builds up across calls and is rewritten in full each time.
     */
    public void appendResult(String result) {
        if (resultView == null) {
            resultView = (EditText) contentView.findViewById(R.id.tvTestResult);
            resultView.setVisibility(View.VISIBLE);
            resultView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        resultText += result;
        resultText += "\n";
        resultView.setText(resultText);
        // Puts the cursor just before the trailing newline, on the last line, so the box scrolls
        // to the newest entry. For example, after "ok" the text is "ok\n", its length is 3, and
        // the selection is set to 2.
        resultView.setSelection(resultText.length() - 1);
    }

    public void bindViews() {
        titleView = (TextView) contentView.findViewById(R.id.tvTitle);
        listView = (ListView) contentView.findViewById(R.id.listView);
        backgroundLayout = (RelativeLayout) contentView.findViewById(R.id.Rlbg);
        // An empty click listener still makes the background clickable, so taps on it are consumed
        // instead of passing to views behind it.
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // The purpose of this view is to respond to the close button
        ImageView ivClose = (ImageView) contentView.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is told before the window is dismissed, so it still sees the popup
                // as showing.
                callback.onClose();
                DeviceListPopup.this.dismiss();
            }
        });
        // Responds to the refresh button
        ImageView ivRefresh = (ImageView) contentView.findViewById(R.id.ivRefresh);
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the callback is notified here; the rows change when something calls
                // refreshList afterwards.
                callback.onRefresh();
            }
        });

    }


    /**
     * Each listener stores the adapter position it was bound with and reads devices at tap time,
     * so it acts on whatever device now sits at that index.
     */
    class ConnectClickListener implements View.OnClickListener {
        private int position;

        ConnectClickListener(int position) {
            this.position = position;
        }

        // Process button response connection
        @Override
        public void onClick(View v) {
            // Stops quietly when the list has shrunk since the row was bound, for example to 3
            // entries while position is 3.
            if (devices.size() <= position)
                return;
            // sort
            Collections.sort(devices, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    BluetoothMultiCtrl.DeviceInfo p1 =(BluetoothMultiCtrl.DeviceInfo) o1;
                    BluetoothMultiCtrl.DeviceInfo p2 =(BluetoothMultiCtrl.DeviceInfo)o2;
                    return p2.rssi - p1.rssi;
                }
            });
            BluetoothMultiCtrl.DeviceInfo info = devices.get(position);
            callback.onConnect(info);
            if (ApiConfig.debugLog)
                Log.d("test", "Bluetooth :onClick+holder.pic_connect --Index: " + position + " name:" + info.device.getName() + "--add:" + info.device.getAddress());
        }
    }

    class RunClickListener implements View.OnClickListener {
        private int position;

        RunClickListener(int position) {
            this.position = position;
        }

        // Handles the run button
        @Override
        public void onClick(View v) {
            if (ApiConfig.debugLog)
                Log.d("test", "onClick+ ibRun" + String.format("%d", position));
            // Records the tapped row before the callback runs, so the callback can read
            // selectedIndex.
            selectedIndex = position;
            callback.onRun(devices.get(position));
        }
    }

    class LedClickListener implements View.OnClickListener {
        private int position;


        LedClickListener(int position) {
            this.position = position;
        }

        // Process button response LED operations
        @Override
        public void onClick(View v) {
            // Same bounds rule as the other row listeners: position must be below devices.size().
            if (devices.size() < position + 1)
                return;
            ImageView im = (ImageView) v;
            BluetoothMultiCtrl.DeviceInfo info = devices.get(position);
            // Toggle button state
            Boolean prev = ledStates.get(info.device.getAddress());
            // Flips the stored state for this address, with a missing entry treated as off. For
            // example, no entry makes it true, true makes it false, and false makes it true.
            ledOn = prev == null || !prev;
            ledStates.put(info.device.getAddress(), ledOn);
            callback.onLedChanged(info.device, ledOn);
            if (ApiConfig.debugLog)
                Log.d("test", (ledOn ? "onClick+holder.mbLedStatus:on" : "onClick+holder.mbLedStatus:off"));
            // The icon is updated straight away from the new state, without waiting for the
            // adapter to rebind the row.
            im.setImageResource(ledOn ? R.drawable.blue_led : R.drawable.blue_led_close);
        }
    }

    class ExpandClickListener implements View.OnClickListener {
        private int position;

        ExpandClickListener(int position) {
            this.position = position;
        }

        // Toggles the expanded parameter rows
        @Override
        public void onClick(View v) {
            if (devices.size() < position + 1)
                return;
            // Passing null makes toggleExpand find the row through the ListView's visible children
            // by position.
            toggleExpand(null, position);
        }
    }

    class WidthDownListener implements View.OnClickListener {
        private int position;

        WidthDownListener(int position) {
            this.position = position;
        }

        // process button response to the smaller pulse width
        @Override
        public void onClick(View v) {
            // mtu is a byte stepped by one and held within 0..15. The value shown is mtu times 50
            // followed by "us", so going from 3 down to 2 changes the display from 150us to 100us.
            int mtu = devices.get(position).mtu - 1;
            // At 0 the step gives -1, which is clamped back to 0, so the device is still reported
            // even though nothing changed.
            if (mtu < 0)
                mtu = 0;
            devices.get(position).mtu = (byte) mtu;
            callback.onParamChanged(devices.get(position));
            if (ApiConfig.debugLog)
                Log.d("test", "onClick+holder.PluseWidth" + String.format("%d:%d", position, mtu));
        }
    }

    class WidthUpListener implements View.OnClickListener {
        private int position;

        WidthUpListener(int position) {
            this.position = position;
        }

        //pulse width treatment buttons increased
        @Override
        public void onClick(View v) {
            int mtu = devices.get(position).mtu + 1;
            // At 15 the step gives 16, which is clamped back to 15. Like the other parameter
            // buttons, it reports the device even when the value stays the same.
            if (mtu > 15)
                mtu = 15;
            devices.get(position).mtu = (byte) mtu;
            callback.onParamChanged(devices.get(position));
            if (ApiConfig.debugLog)
                Log.d("test", "onClick+holder.Iv_plus_PluseWidth" + String.format("%d:%d", position, mtu));
        }
    }

    class FreqDownListener implements View.OnClickListener {
        private int position;

        FreqDownListener(int position) {
            this.position = position;
        }

        //Frequency processing button down
        @Override
        public void onClick(View v) {
            // packetSize is a level from 0 to 15 that selects a pair of entries in
            // MassTables.commandBytes. The entries at 2*level and 2*level+1 are combined into
            // retryLimit, so level 4 reads entries 8 and 9.
            int packetSize = devices.get(position).packetSize - 1;
            if (packetSize < 0)
                packetSize = 0;
            // The level is saved before retryLimit is derived from it, so both fields describe the
            // same level when onParamChanged runs.
            devices.get(position).packetSize = (byte) (packetSize);
            int[] bytes = MassTables.commandBytes;
            int H1 = bytes[2 * packetSize];
            int H2 = MassTables.commandBytes[2 * packetSize + 1];
            // The two entries are the high and low byte of the value. For example, H1 = 0x1 and
            // H2 = 0x2A give 0x12A, which is 298.
            int retry = (H1 << 8) | H2;
            devices.get(position).retryLimit = retry;
            callback.onParamChanged(devices.get(position));
            if (ApiConfig.debugLog)
                Log.d("test", "onClick+holder.iv_minusn_freq" + String.format("%d:%d", position, packetSize));
        }
    }

    class FreqUpListener implements View.OnClickListener {
        private int position;

        FreqUpListener(int position) {
            this.position = position;
        }

        //Frequency processing button increased
        @Override
        public void onClick(View v) {
            int packetSize = devices.get(position).packetSize + 1;
            // Clamping to 15 keeps the table reads at entries 30 and 31 at most, and the same
            // level also indexes MassTables.scaleFactors when getView shows the frequency.
            if (packetSize > 15)
                packetSize = 15;
            devices.get(position).packetSize = (byte) packetSize;
            int[] bytes = MassTables.commandBytes;
            int H1 = bytes[2 * packetSize];
            int H2 = MassTables.commandBytes[2 * packetSize + 1];
            // Same high and low combination as in FreqDownListener: H1 shifted left 8 bits and
            // ORed with H2.
            int retry = (H1 << 8) | H2;
            devices.get(position).retryLimit = retry;
            callback.onParamChanged(devices.get(position));

            if (ApiConfig.debugLog)
                Log.d("test", "onClick+holder.iv_plus_freq" + String.format("%d:%d", position, packetSize));
        }
    }

    class StrengthDownListener implements View.OnClickListener {
        private int position;

        StrengthDownListener(int position) {
            this.position = position;
        }

        // Decreases the strength level
        @Override
        public void onClick(View v) {
            // channelCount is a level from 0 to 15. The strength shown is 25 plus 5 per level, so
            // level 3 shows 40%. frameSize is taken from MassTables.sizeLevels at the same level.
            int channels = devices.get(position).channelCount - 1;
            if (channels < 0)
                channels = 0;
            devices.get(position).channelCount = (byte) channels;
            // frameSize is always derived from the clamped level, so it follows channelCount on
            // every tap.
            devices.get(position).frameSize = (byte) (MassTables.sizeLevels[channels]);
            callback.onParamChanged(devices.get(position));
            if (ApiConfig.debugLog)
                Log.d("test", "onClick+holder.nPluseStrength" + String.format("%d:%d", position, channels));
        }
    }

    class StrengthUpListener implements View.OnClickListener {
        private int position;

        StrengthUpListener(int position) {
            this.position = position;
        }

        // Increases the strength level
        @Override
        public void onClick(View v) {
            int channels = devices.get(position).channelCount + 1;
            if (channels > 15)
                channels = 15;
            devices.get(position).channelCount = (byte) channels;
            // At 15 the step is clamped back to 15, so this reads sizeLevels[15] at most.
            devices.get(position).frameSize = (byte) (MassTables.sizeLevels[channels]);
            callback.onParamChanged(devices.get(position));
            if (ApiConfig.debugLog)
                Log.d("test", "onClick+holder.nPluseStrength" + String.format("%d:%d", position, channels));
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The adapter is created once and kept across dismiss and show, and is set on the ListView
        // each time the popup is shown.
        if (adapter == null)
            adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Caches each row's child views in the row's tag, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        //title part
        TextView nameText;
        TextView addressText;
        ImageView connectIcon;
        ImageView runIcon;
        ImageView plusFreqIcon;
        ImageView minusFreqIcon;
        ImageView plusWidthIcon;
        ImageView minusWidthIcon;
        ImageView plusStrengthIcon;
        ImageView minusStrengthIcon;
        ImageView ledIcon;

        // display section
        TextView freqText;
        TextView widthText;
        TextView strengthText;
        ImageView extendIcon;

        RelativeLayout freqLayout;
        RelativeLayout titleLayout;
    }

    class DeviceAdapter extends BaseAdapter {
        /**
         * Holds the row view first inflated at each position. It is written only when a new row is
         * inflated and never read here.
         */
        HashMap<Integer, View> viewCache = new HashMap<>();
        int spacing = 3;

        public DeviceAdapter() {
            // Constructing the adapter replaces devices with a new empty list, so the popup shows
            // no rows until refreshList assigns the controller's list again.
            devices = new ArrayList<BluetoothMultiCtrl.DeviceInfo>();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.clom_bluetooth_new, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) rowView.findViewById(R.id.tvDeviceName);
                holder.addressText = (TextView) rowView.findViewById(R.id.tvUUID);
                holder.connectIcon = (ImageView) rowView.findViewById(R.id.pic_connect);
                holder.runIcon = (ImageView) rowView.findViewById(R.id.pic_run);
                holder.minusFreqIcon = (ImageView) rowView.findViewById(R.id.iv_minusn_freq);
                holder.plusFreqIcon = (ImageView) rowView.findViewById(R.id.iv_plus_freq);
                holder.minusWidthIcon = (ImageView) rowView.findViewById(R.id.iv_minusn_width);
                holder.plusWidthIcon = (ImageView) rowView.findViewById(R.id.iv_plus_width);
                holder.minusStrengthIcon = (ImageView) rowView.findViewById(R.id.iv_minusn_strg);
                holder.plusStrengthIcon = (ImageView) rowView.findViewById(R.id.iv_plus_strg);
                holder.ledIcon = (ImageView) rowView.findViewById(R.id.iv_led);
                holder.freqText = (TextView) rowView.findViewById(R.id.tvFreqValue);
                holder.widthText = (TextView) rowView.findViewById(R.id.tvWidthValue);
                holder.strengthText = (TextView) rowView.findViewById(R.id.tvstrgValue);
                holder.extendIcon = (ImageView) rowView.findViewById(R.id.ivExtend);
                holder.freqLayout = (RelativeLayout) rowView.findViewById(R.id.llFreq);
                holder.titleLayout = (RelativeLayout) rowView.findViewById(R.id.llTitle);
                viewCache.put(position, rowView);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // When the list is shorter than the position asked for, the row comes back without
            // being bound, keeping its inflated or recycled content.
            if (position >= devices.size())
                return rowView;
            // Set the entire item and click event
            BluetoothMultiCtrl.DeviceInfo info = devices.get(position);
            String name = info.name;
            if (name != null && name.length() > 0) {
                // With debug logging on, the RSSI is added after the name: name "A" with rssi -60
                // gives "A , -60", and a non-empty lastValue is added after a further comma.
                if(ApiConfig.debugLog) {
                    if(!info.lastValue.equals("") )
                        holder.nameText.setText(String.format("%s , %d" + " , " + "%s", name, info.rssi, info.lastValue));
                    else
                        holder.nameText.setText(String.format("%s , %d", name, info.rssi));
                }
                else
                {
                    if(info.lastValue.equals("") )
                        holder.nameText.setText(String.format("%s", name));
                    else
                        holder.nameText.setText(String.format("%s" + " , " + "%s",name,info.lastValue));
                }

            } else {
                holder.nameText.setText(R.string.unknown_device);
            }
            holder.addressText.setText(info.device.getAddress());
            // Only connected devices show the LED button. The parameter and run buttons are also
            // made visible and wired up only when controlsVisible is true.
            if (info.connected) {
                holder.connectIcon.setImageResource(R.drawable.bluetooth_enable);
                holder.ledIcon.setVisibility(View.VISIBLE);
                if (controlsVisible) {
                    holder.runIcon.setVisibility(View.VISIBLE);
                    holder.minusFreqIcon.setVisibility(View.VISIBLE);
                    holder.plusFreqIcon.setVisibility(View.VISIBLE);
                    holder.minusWidthIcon.setVisibility(View.VISIBLE);
                    holder.plusWidthIcon.setVisibility(View.VISIBLE);
                    holder.minusStrengthIcon.setVisibility(View.VISIBLE);
                    holder.plusStrengthIcon.setVisibility(View.VISIBLE);
                    holder.minusFreqIcon.setOnClickListener(new FreqDownListener(position));
                    holder.plusFreqIcon.setOnClickListener(new FreqUpListener(position));
                    holder.minusWidthIcon.setOnClickListener(new WidthDownListener(position));
                    holder.plusWidthIcon.setOnClickListener(new WidthUpListener(position));
                    holder.minusStrengthIcon.setOnClickListener(new StrengthDownListener(position));
                    holder.plusStrengthIcon.setOnClickListener(new StrengthUpListener(position));
                    // The value texts are filled only while the row's frequency section is
                    // expanded. For example, mtu 3 shows "150us" and channelCount 4 shows "45%".
                    // The & 0xFF reads mtu as unsigned.
                    if (holder.freqLayout.getVisibility() == View.VISIBLE) {
                        float freq = MassTables.scaleFactors[info.packetSize];
                        holder.freqText.setText(String.format("%.01fHz", freq));
                        holder.widthText.setText(((int) (info.mtu &0xFf) * 50) + "us");
                        int strength = 25 + info.channelCount * 5;
                        holder.strengthText.setText(String.format("%d%%", strength));
                    }
                    holder.runIcon.setOnClickListener(new RunClickListener(position));
                }
            } else {
                holder.connectIcon.setImageResource(R.drawable.bluetooth_disable);
                holder.ledIcon.setVisibility(View.INVISIBLE);
                // For disconnected rows this hiding repeats the hiding in the final else branch,
                // which is taken whenever controlsVisible is false.
                if (controlsVisible) {
                    holder.runIcon.setVisibility(View.INVISIBLE);
                    holder.minusFreqIcon.setVisibility(View.INVISIBLE);
                    holder.plusFreqIcon.setVisibility(View.INVISIBLE);
                    holder.minusWidthIcon.setVisibility(View.INVISIBLE);
                    holder.plusWidthIcon.setVisibility(View.INVISIBLE);
                    holder.minusStrengthIcon.setVisibility(View.INVISIBLE);
                    holder.plusStrengthIcon.setVisibility(View.INVISIBLE);
                }
            }
            if (controlsVisible) {
                // This expand listener stays only for connected rows. For disconnected rows the
                // connect listener set at the end of getView replaces it.
                holder.titleLayout.setOnClickListener(new ExpandClickListener(position));
                if (info.outputActive)
                    holder.runIcon.setImageResource(R.drawable.ctrl_stop);
                else
                    holder.runIcon.setImageResource(R.drawable.ctrl_play);
            } else {
                holder.runIcon.setVisibility(View.INVISIBLE);
                holder.minusFreqIcon.setVisibility(View.INVISIBLE);
                holder.plusFreqIcon.setVisibility(View.INVISIBLE);
                holder.minusWidthIcon.setVisibility(View.INVISIBLE);
                holder.plusWidthIcon.setVisibility(View.INVISIBLE);
                holder.minusStrengthIcon.setVisibility(View.INVISIBLE);
                holder.plusStrengthIcon.setVisibility(View.INVISIBLE);

                // Without controls, the expand arrow, the three parameter rows and their divider
                // lines are all collapsed, so a recycled row never shows an expanded section.
                ImageView im;
                im = (ImageView) rowView.findViewById(R.id.ivExtend);
                im.setVisibility(View.INVISIBLE);
                RelativeLayout rlFreq = (RelativeLayout) rowView.findViewById(R.id.llFreq);
                rlFreq.setVisibility(View.GONE);
                RelativeLayout rlWidth = (RelativeLayout) rowView.findViewById(R.id.llWidth);
                rlWidth.setVisibility(View.GONE);
                RelativeLayout rlStrg = (RelativeLayout) rowView.findViewById(R.id.llStrg);
                rlStrg.setVisibility(View.GONE);
                RelativeLayout rlLine = (RelativeLayout) rowView.findViewById(R.id.llLine);
                rlLine.setVisibility(View.GONE);
                RelativeLayout rlLine2 = (RelativeLayout) rowView.findViewById(R.id.llLine2);
                rlLine2.setVisibility(View.GONE);
                RelativeLayout rlLine3 = (RelativeLayout) rowView.findViewById(R.id.llLine3);
                rlLine3.setVisibility(View.GONE);


            }

            // Connect and LED listeners are set on every bind, whatever the state; the LED button
            // is simply invisible on disconnected rows.
            holder.connectIcon.setOnClickListener(new ConnectClickListener(position));
            holder.ledIcon.setOnClickListener(new LedClickListener(position));
            // A tap on the title bar expands the row only when controls are shown and the device
            // is connected. In every other case it connects, just like the connect icon.
            if (!(controlsVisible && info.connected))
                holder.titleLayout.setOnClickListener(new ConnectClickListener(position));
            return rowView;
        }
    }
}
