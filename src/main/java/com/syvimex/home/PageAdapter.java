/*
 * Shows a list of fragments in a CustomViewPager and reacts to its paging events. The constructor
 * registers the adapter as the pager's adapter and its page-change listener. instantiateItem adds
 * a fragment to the FragmentManager on demand and puts its view into the container, while
 * destroyItem only takes the view out again. onPageSelected pauses the fragment at currentIndex,
 * resumes the new one, gives two fragment classes a bridge whose swift call locks the pager's
 * touch, then stores the index that getWebCtrl reads. Scroll events go to an optional
 * PageScrollListener, and release() removes every fragment and drops the list.
 */
package com.syvimex.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syvimex.OHA.WebCtrl.BridgeHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.usermanual.fra_user_manual_main;

import java.util.List;

public class PageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {


    @Override
    public int getCount() {
        // pages is null after release(), and the count is then 0.
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the fragment's view returned by instantiateItem(ViewGroup, int), so an identity
        // check is enough.
        return view == object;
    }

    /**
     * Index of the page last accepted by onPageSelected, starting at 0; it is used to pause the
     * outgoing fragment and by getWebCtrl.
     */
    private int currentIndex = 0;
    /**
     * Held by reference, so release() clears the very list the caller passed in.
     */
    private List<Fragment> pages = null;
    private FragmentManager fragmentManager;
    private CustomViewPager viewPager;
    private PageScrollListener scrollListener;
    /**
     * Called only from the failure path of instantiateItem, with the position whose fragment could
     * not be added.
     */
    private PageSelectListener behaviorDao;
    ViewGroup currentView = null;

    public PageAdapter(final FragmentManager fragmentManager,
                       CustomViewPager container,
                       List<Fragment> fms) {
        pages = fms;
        this.fragmentManager = fragmentManager;
        viewPager = container;
        // pages is assigned first, so any getCount or instantiateItem call triggered by
        // registering the adapter already sees the list.
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged the pager destroys and
     * re-creates each page instead of keeping it.
     */
    @Override
    public int getItemPosition(Object object) {
        // every page position is reported as changed
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A position past the end returns the first Fragment object itself rather than a view and
        // adds nothing to the container; with 3 pages, position 5 yields pages.get(0).
        if (position >= pages.size()) {
            return pages.get(0);
        }
        //保存当前容器指针
        currentView = container;
        Fragment fragment = pages.get(position);

        // The fragment is added without a container id and tagged with its simple class name; the
        // adapter itself places the view into the pager container further down.
        if (!fragment.isAdded()) {
            try {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(fragment, fragment.getClass().getSimpleName());
                ft.commit();
                // Runs the commit right away so that fragment.getView() below reflects the
                // finished transaction.
                fragmentManager.executePendingTransactions();
            } catch (Exception e) {
                // The failure is logged and passed to behaviorDao; the rethrow is caught at once
                // and only printed, so the exception never leaves this method.
                Log.e("fragment", "FragmentViewPagerAdapter instantiateItem Exception"
                        + e.toString() + " page:" + position);
                behaviorDao.onPageSelected(position);
                try {
                    throw e;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // A view is added only when it has no parent, because ViewGroup.addView rejects a child
        // that is still attached elsewhere; the returned view is what isViewFromObject compares.
        if (fragment.getView() != null
                && fragment.getView().getParent() == null) {
            container.addView(fragment.getView());
        }
        return fragment.getView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (scrollListener != null) {
            scrollListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Positions out of range, or any call after release(), are ignored.
        if (pages == null || pages.size() <= position) {
            return;
        }
        // Only the view is detached; the fragment stays added, so a later instantiateItem skips
        // the transaction and re-attaches the same view.
        container.removeView(pages.get(position).getView());

    }

    public void setScrollListener(PageScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setBehaviorDao(PageSelectListener behaviorDao) {
        this.behaviorDao = behaviorDao;
    }

    /**
     * Replaces the list reference only; no notifyDataSetChanged is issued here.
     */
    public void setPages(List<Fragment> pages) {
        this.pages = pages;
    }


    @Override
    public void onPageSelected(int position) {
        // Positions with no page are ignored; with 3 pages, position 3 gives 3 < 4 and returns.
        if (pages.size() < position + 1) {
            return;
        }
        // Lifecycle methods are called directly, not through the FragmentManager; currentIndex
        // still holds the old page here, which is why it is updated only after this step.
        pages.get(currentIndex).onPause();
        if (pages.get(position).isAdded()) {
            pages.get(position).onResume();
        }
        final String simpleName = pages.get(position).getClass().getSimpleName();
        // The page type is chosen by comparing simple class names; compareTo returning 0 means the
        // names are equal. A new handler is built on every selection of such a page.
        if (simpleName.compareTo("FragmentOhaWebCtrl") == 0) {
            final BridgeHandler bridgeHandler = new BridgeHandler() {
                @Override
                public String command(String url) {
                    return null;
                }

                @Override
                public String readCommand(int devIndex, byte devPid, byte lightIndex, int cmd) {
                    return null;
                }

                @Override
                public void writeCommand(int devIndex, byte[] write) {

                }

                @Override
                public void onTest(String msg) {

                }

                @Override
                public void stopPolling() {

                }

                @Override
                public void swift() {
                    // Of the bridge methods, only swift does anything: it optionally logs and
                    // locks touch on the pager.
                    if (AppConfig.showTips) {
                        Log.i(AppConfig.defaultName, "FragmentViewPagerAdapter.onSwift()");
                    }
                    viewPager.lockTouch();
                }
            };
            ((FragmentOhaWebCtrl) (pages.get(position))).setBridge(bridgeHandler);
        }
        // Same handling for the user manual page, but the handler is installed through
        // setJsCallback.
        if (simpleName.compareTo("fra_user_manual_main") == 0) {
            final BridgeHandler bridgeHandler = new BridgeHandler() {
                @Override
                public String command(String url) {
                    return null;
                }

                @Override
                public String readCommand(int devIndex, byte devPid, byte lightIndex, int cmd) {
                    return null;
                }

                @Override
                public void writeCommand(int devIndex, byte[] write) {

                }

                @Override
                public void onTest(String msg) {

                }

                @Override
                public void stopPolling() {

                }

                @Override
                public void swift() {
                    if (AppConfig.showTips) {
                        Log.i(AppConfig.defaultName, "FragmentViewPagerAdapter.onSwift()");
                    }
                    viewPager.lockTouch();
                }
            };
            ((fra_user_manual_main) (pages.get(position))).setJsCallback(bridgeHandler);
        }
        // Stored after the pause above, then announced to the scroll listener as the start of the
        // new page.
        currentIndex = position;
        if (scrollListener != null) {
            scrollListener.onPageScrolledStart(position);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (scrollListener != null) {
            scrollListener.onPageScrollStateChanged(state);
        }
    }

    public FragmentOhaWebCtrl getWebCtrl() {
        // The full class name must match exactly, so a subclass of FragmentOhaWebCtrl at the
        // current index yields null just like any other page type.
        if (pages.get(currentIndex).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
            return (FragmentOhaWebCtrl) pages.get(currentIndex);
        }
        return null;
    }

    /**
     * Each removal is committed on its own and not executed here; after the list is cleared and
     * nulled, getCount returns 0 and destroyItem returns early.
     */
    public void release() {
        if (pages != null) {
            for (Fragment fragment : pages) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
            pages.clear();
            pages = null;
        }
    }

    /**
     * A concrete class with empty methods, so a caller overrides only the callbacks it needs.
     */
    static class PageScrollListener {
        public void onPageScrolledStart(int index) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageScrollStateChanged(int arg0) {
        }
    }

    /**
     * Invoked by the adapter only when adding a fragment in instantiateItem fails.
     */
    static class PageSelectListener {
        public void onPageSelected(int position) {

        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

}
