/*
 * Shows an OTG help overlay: a four-page ViewPager with one indicator dot per page, placed inside
 * a container that the caller passes to show. The constructor inflates the views and wires them
 * through setupPages, records the device's Build fields, and sets a flag that picks the web search
 * engine. Each call to show, and each Refresh click, starts checkDeviceOnline. It queries a server
 * on a worker thread and posts the verdict back to the UI thread, setting nextStep, the page the
 * "next" link jumps to. The page-change listener keeps currentPage up to date, and handleBack and
 * the cancel icon use it to step back one page. setListener must be called before the cancel,
 * close or USB-check buttons are clicked, since their handlers call the listener directly.
 */
package com.syvimex.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallafen.alpha.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.fra_user_manual_main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class OtgHelpPanel {

    /**
     * Callbacks to the host. onClose fires from the cancel icon on the first page and from the
     * close icon; onCheckUsb fires from the USB-check button on the third page.
     */
    public interface OnHelpActionListener {
        public void onClose();
        public void onCheckUsb();
    }


    /**
     * Guards show and hide, so helpView is added to its container only once and removed only while
     * attached.
     */
    public boolean shown = false;
    String title = "";
    /**
     * Index of the page the "next" link opens: 2 when the lookup finds the device, 1 otherwise.
     */
    byte nextStep = 1;
    /**
     * Mirrors the selected pager page; set by onPageSelected and decremented by the back and
     * cancel handling.
     */
    byte currentPage = 0;
    boolean isChinese = false;

    RelativeLayout overlay = null;

    Context context;
    private View helpView;
    private LayoutInflater rootInflater;

    TextView titleView;
    ImageView cancelIcon;
    ImageView closeIcon;
    TextView resultView;
    TextView nextView;
    TextView deviceInfoView;
    Button refreshButton;
    Button webSearchButton;
    Button usbCheckButton;
    TextView mailView;
    TextView faqLinkView ;
    ProgressBar progressBar;
    ScrollView faqScrollView;

    String manufacturer,model,brand,bootloader;
    String helpText;

    private ViewPager viewPager;
    private ArrayList<View> helpPages;
    private ViewGroup container;
    private ViewGroup dotsLayout;
    private ImageView dotView ;
    private ImageView[] dots ;
    LayoutInflater inflater;

    OnHelpActionListener listener;

    /**
     * The context must be a Home activity, because later code casts it to Home for resources,
     * inflation and startActivity. setupPages runs here so every view field is bound before show
     * or any listener uses them.
     */
    public OtgHelpPanel(Context context) {
        this.context = context;
        rootInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        helpView = (View) rootInflater.inflate(R.layout.view_otg_help, null);

        setupPages();

        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        brand = Build.BRAND;
        bootloader = Build.BOOTLOADER;
        // Text for the second page, combining the step-2 string with manufacturer, model and
        // Android release; show puts it into deviceInfoView.
        helpText = ((Home)this.context).getString(R.string.otg_help_step2_1) +
                "\n\nManufacturer: " + manufacturer +
                "\nProduct Model: " + model +
        "\nVer: " + Build.VERSION.RELEASE;

        // Either an exact zh_CN locale or the inChina preference sets the flag, and nothing here
        // clears it again.
        if (context.getResources().getConfiguration().locale.equals(Locale.CHINA)==true) {
            isChinese = true;
        }
        if (AppPreferences.inChina == true) {
            isChinese = true;
        }
    }



    /**
     * Pages are inflated in a fixed order, and the hard-coded indices 0 to 3 below depend on it:
     * page 0 holds the online result, page 1 the device info and web search, page 2 the USB check,
     * page 3 mail and FAQ.
     */
    private void bindViews(){
        titleView = (TextView) helpView.findViewById(R.id.tvTitle);
        cancelIcon = (ImageView) helpView.findViewById(R.id.action_cancel);
        closeIcon = (ImageView) helpView.findViewById(R.id.action_close);

        viewPager =(ViewPager)helpView.findViewById(R.id.myviewpager);
        dotsLayout = (ViewGroup)helpView.findViewById(R.id.mybottomviewgroup);

        helpPages = new ArrayList<View>();
        inflater = ((Home)this.context).getLayoutInflater();

        helpPages.add(inflater.inflate(R.layout.view_otg_help_1, null));
        helpPages.add(inflater.inflate(R.layout.view_otg_help_2, null));
        helpPages.add(inflater.inflate(R.layout.view_otg_help_3, null));
        helpPages.add(inflater.inflate(R.layout.view_otg_help_4, null));

        progressBar =  (ProgressBar)helpPages.get(0).findViewById(R.id.progressBar_onlineRead);

        resultView = (TextView) helpPages.get(0).findViewById(R.id.tvResult);
        nextView = (TextView) helpPages.get(0).findViewById(R.id.tvSupportOtgNext);

        refreshButton = (Button) helpPages.get(0).findViewById(R.id.btnRefresh);

        deviceInfoView = (TextView) helpPages.get(1).findViewById(R.id.tvDeviceInfo);
        webSearchButton = (Button) helpPages.get(1).findViewById(R.id.btnWebSearch);

        usbCheckButton = (Button) helpPages.get(2).findViewById(R.id.btnChkUsbHost);

        mailView = (TextView) helpPages.get(3).findViewById(R.id.tvMail);
        // The support mail link is hidden while AppConfig reports a valid session.
        if (AppConfig.sessionValid==true)
            mailView.setVisibility(View.INVISIBLE);
        faqLinkView = (TextView) helpPages.get(3).findViewById(R.id.tvUsbOtgFaqLink);
        faqScrollView =(ScrollView) helpPages.get(3).findViewById(R.id.scrollView_otg_faq);

        // The "next" link stays hidden until a lookup result decides which step it points to.
        nextView.setVisibility(View.INVISIBLE);
        resultView.setTextColor(((Home)this.context).getResources().getColor( R.color.gray4));

        // One page indicator dot per help page
        dots = new ImageView[helpPages.size()];
        // Builds one 30 by 30 dot per page with horizontal margins. Only dot 0 starts active, to
        // match the pager's initial page 0.
        for(int i=0;i<dots.length;i++){
            dotView = new ImageView(this.context);
            dotView.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
            dotView.setPadding(20, 0, 20, 0);
            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(dotView.getLayoutParams());
            margin.setMargins(20, 0, 30, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
            dotView.setLayoutParams(layoutParams);
            if(i==0){
                dotView.setBackgroundResource(R.drawable.circle_activity) ;
            }
            else{
                dotView.setBackgroundResource(R.drawable.circle_non_activity);
            }
            dots[i] = dotView;
            dotsLayout.addView(dots[i]);
        }
    }

    /**
     * Must run after bindViews, because every handler here uses the views bound there.
     */
    private void bindListeners(){
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets page 0 to its pending look, then starts a new lookup. The button is
                // disabled right after the call; the worker posts its result to the UI thread,
                // which runs after this handler returns, so the result re-enables the button.
                progressBar.setVisibility(View.VISIBLE);
                resultView.setText("...");
                nextView.setVisibility(View.INVISIBLE);
                resultView.setTextColor(((Home)OtgHelpPanel.this.context).getResources().getColor(R.color.gray4));

                try {
                    checkDeviceOnline();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshButton.setEnabled(false);
            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to whatever page the last lookup chose, for example page 2 after the
                // device was found.
                viewPager.setCurrentItem( nextStep);
            }
        });

        webSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri ;
                // The query is manufacturer, model and "OTG". Baidu is used when the Chinese flag
                // is set, Google otherwise.
                if(isChinese==true)
                    uri= Uri.parse(String.format("http://www.baidu.com/s?wd= %s %s %s", manufacturer ,model,"OTG"));
                else
                    uri= Uri.parse(String.format("https://www.google.com/search?oe=UTF-8&ie=UTF-8&q= %s %s %s", manufacturer ,model,"OTG"));

                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                ((Home)context).startActivity(it);
            }
        });

        usbCheckButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onCheckUsb();
            }
        });

        mailView = (TextView) helpPages.get(3).findViewById(R.id.tvMail);
        faqLinkView = (TextView) helpPages.get(3).findViewById(R.id.tvUsbOtgFaqLink);
        faqScrollView =(ScrollView) helpPages.get(3).findViewById(R.id.scrollView_otg_faq);

        mailView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shown in the mail body when the package's version name cannot be read.
                String version = "ver..";
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Home home = ((Home) context);
                String model = "Manufacturer: " + Build.MANUFACTURER
                        + "\n" + "Product Model: " + Build.MODEL
                        + "\n" + "SDK: " + Build.VERSION.SDK + "\nVer: " + Build.VERSION.RELEASE;
                // ACTION_SENDTO with a mailto URI limits the handlers to mail apps. The body holds
                // the OS, device model, SDK and release, plus the app version.
                Uri uri = Uri.parse("mailto:" + AppConfig.supportEmail);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_TEXT, "System: Android\n" + model
                        + "\n" + home.getString(R.string.Version) + version
                        + "\n");
                intent.putExtra(Intent.EXTRA_SUBJECT, home.getString(R.string.app_name) + " "
                        + home.getString(R.string.mail_sujject));

                home.startActivity(intent);
            }

        });
        faqLinkView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Toggles the FAQ between VISIBLE and INVISIBLE. INVISIBLE keeps its layout space.
                if(faqScrollView.getVisibility()== View.VISIBLE)
                    faqScrollView.setVisibility(View.INVISIBLE);
                else{
                    faqScrollView.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * The order matters: views are bound, then listeners, and only then the adapter that serves
     * helpPages.
     */
    public void setupPages(){
        bindViews();
        bindListeners();
        viewPager.setAdapter(new HelpPagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps exactly one dot active. For example, swiping to page 2 marks dots[2]
                // active and the other three inactive.
                for(int i=0;i<dots.length;i++){
                    if(i==position){
                        dots[i].setBackgroundResource(R.drawable.circle_activity) ;
                    }
                    else{
                        dots[i].setBackgroundResource(R.drawable.circle_non_activity);
                    }
                }
                helpPages.get(position).bringToFront();
                // This record is the only way the back and cancel handlers know the page, so
                // programmatic setCurrentItem calls also reach it through this listener.
                currentPage = (byte)position;

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }


    /**
     * The container is stored even on a repeated call, but the early return keeps helpView from
     * being added a second time. Each first show re-binds the header and starts a fresh online
     * lookup.
     */
    public void show( ViewGroup container, String title) {
        this.container = container;
        if(shown)
            return;
        container.setVisibility(View.VISIBLE);
        shown = true;

        container.addView(helpView);
        this.title  = title;
        bindHeader();

        try {
            checkDeviceOnline();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fills the device-info page from the text built in the constructor.
        deviceInfoView.setText(helpText);

        // Move view to Front
        helpView.bringToFront();
        container.bringToFront();
    }

    public void setListener (OnHelpActionListener listener) {
        this.listener = listener;
    }

    /**
     * Removes helpView from the container last passed to show.
     */
    public void hide() {
        if(shown) {
            container.removeView(helpView);
            shown = false;
        }
    }

    /**
     * Returns false when it consumed the back press by moving one page back, for example page 2 to
     * page 1. On page 0 it hides the panel and returns true, and it also returns true when the
     * panel is not shown. Unlike the cancel icon, it does not call onClose.
     */
    public boolean handleBack() {
        if (shown == true) {
            if (currentPage != 0) {
                currentPage--;
                viewPager.setCurrentItem(currentPage);
                return false;
            }
            else {
                hide();
            }
        }
        return true;
    }

    /**
     * Runs on each show and replaces the previous icon handlers. Cancel steps back one page, or
     * hides and notifies the host on page 0.
     */
    public void bindHeader(){
        titleView.setText(title);
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentPage != 0){
                    currentPage--;
                    viewPager.setCurrentItem( currentPage);
                }
                else
                {
                    hide();
                    listener.onClose();
                }
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rewinds to page 0 before hiding, so the next show starts on the first page.
                currentPage = 0;
                viewPager.setCurrentItem( currentPage);
                hide();
                listener.onClose();
            }
        });
    }

    /**
     * Serves the prebuilt views from helpPages instead of inflating new ones. instantiateItem
     * attaches the stored view and returns that same view as the page key, which is why
     * isViewFromObject compares by identity. No pager state is saved or restored.
     */
    class HelpPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return helpPages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(helpPages.get(position));
            return helpPages.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(helpPages.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0==arg1;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * Shared between the worker thread and the UI runnables it posts. firstLine in particular is
     * parsed later on the UI thread.
     */
    String currentLine = null;
    String firstLine = null;
    String responseBody=null;

    /**
     * Sends a GET to the statistics server with the URL-encoded manufacturer and model and
     * GetCount=1, then judges the response by line count. Exactly one line means the device may be
     * listed and that line is parsed as a number. More lines mean not supported, and any exception
     * shows the network-failure message. Every UI change is posted through progressBar to the main
     * thread.
     */
    public void checkDeviceOnline() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    int count=0;
                    currentLine = null;
                    String strChkURL=fra_user_manual_main.statisticsServer + "/oMass/AndroidDeviceOKList.php?Manufacturer="+ URLEncoder.encode(manufacturer, "UTF-8") +"&ModelName="+URLEncoder.encode(model, "UTF-8")+"&GetCount=1";

                    if(AppConfig.showTips == true)  Log.d("encodedURL", "strChkURL" + strChkURL);

                    URL iputURL = new URL(strChkURL);
                    URLConnection con = iputURL.openConnection();
                    // Each phase, connecting and reading, gives up after 10 seconds, and the
                    // failure lands in the catch below.
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    con.connect();
                    InputStreamReader iStreamReader = new InputStreamReader(con.getInputStream(), "UTF-8");
                    BufferedReader bReader = new BufferedReader(iStreamReader);

                    // The first line is kept apart, and count counts only the lines after it. A
                    // body of "12" gives count 0, while "1\n2" gives count 1 and takes the
                    // not-supported branch.
                    firstLine = bReader.readLine();
                    responseBody = firstLine;
                    currentLine =bReader.readLine();

                    if(AppConfig.showTips == true) Log.d("encodedURL", "strChkURL result:_FirstLine"+firstLine+";_line"+currentLine) ;

                    while (currentLine != null) {
                        responseBody = responseBody+currentLine;
                        count++;
                        currentLine =bReader.readLine();
                    }
                    if(count == 0){//DeviceInOnlineSupportList
                        // Only the one-line path waits a second before posting its result.
                        Thread.sleep(1000);
                        if (progressBar != null) {
                            progressBar.post(new Runnable() {

                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    Home home = ((Home) context);

                                    resultView.setTextColor(home.getResources().getColor(R.color.green2));
                                    resultView.setText(home.getText(R.string.otg_ok_msg));
                                    // The success state is set before parsing, then overwritten if
                                    // the number turns out invalid or zero.
                                    nextStep = 2;
                                    nextView.setVisibility(View.VISIBLE);
                                    nextView.setText(home.getText(R.string.otg_help_step1_1));
                                    int num = 0;
                                    try {
                                        // A non-numeric first line such as "abc" throws here. The
                                        // panel then shows the red "no" state, points next at page
                                        // 1, re-enables Refresh and returns early.
                                        num = Integer.parseInt(firstLine);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        resultView.setTextColor(home.getResources().getColor(R.color.red));
                                        resultView.setText(home.getText(R.string.no_msg));
                                        nextStep = 1;
                                        nextView.setVisibility(View.VISIBLE);
                                        nextView.setText(home.getText(R.string.otg_help_step1_2));
                                        refreshButton.setEnabled(true);
                                        return;
                                    }
                                    // A count of "0" means not supported: red text, and next
                                    // points at page 1.
                                    if (num == 0) {
                                        resultView.setTextColor(home.getResources().getColor(R.color.red));
                                        resultView.setText(home.getText(R.string.no_msg));
                                        nextStep = 1;
                                        nextView.setVisibility(View.VISIBLE);
                                        nextView.setText(home.getText(R.string.otg_help_step1_2));
                                    } else {
                                        // Any non-zero count, for example "12" shown as " 12",
                                        // replaces the OK text but keeps the green color and
                                        // nextStep 2.
                                        resultView.setText(" " + String.format("%d", num));
                                    }
                                    refreshButton.setEnabled(true);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (progressBar != null) {
                            progressBar.post(new Runnable() {

                                public void run() {
                                    // With more than one response line, the result is not
                                    // supported and the "next" link points at page 1.
                                    progressBar.setVisibility(View.INVISIBLE);
                                    Home home = ((Home) context);
                                    resultView.setTextColor(home.getResources().getColor(R.color.red));
                                    resultView.setText(home.getText(R.string.no_msg));
                                    nextView.setVisibility(View.VISIBLE);
                                    nextView.setText(home.getText(R.string.otg_help_step1_2));
                                    refreshButton.setEnabled(true);
                                    nextStep = 1;
                                }
                            });
                        }
                    }
                    iStreamReader.close();
                    bReader.close();
                } catch (Exception e) {
                    // Any failure, including an invalid URL, timeout or read error, shows the
                    // network-failure text. The "next" link's visibility is left unchanged, but
                    // its target resets to page 1.
                    e.printStackTrace();

                    if (progressBar != null) {
                        progressBar.post(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                                Home home = ((Home) context);
                                resultView.setTextColor(home.getResources().getColor(R.color.red));
                                resultView.setText(home.getText( R.string.NetworkFailMsg));
                                refreshButton.setEnabled(true);
                                nextStep = 1;
                            }
                        });

                    }
                }
            }
        });
        thread.start();
    }

}
