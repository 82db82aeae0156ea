/*
 * Hosts a two-page pager of boxed pictures and videos and keeps its single edit button in step
 * with whichever page is showing. Setup runs from initContent in this order: views and event
 * registration, a pass over both storage folders, the pages, tab strip and pager listener, and
 * finally page 0 selected and loaded. Each page loads its data only the first time it is shown;
 * later visits only reread its hasItems flag. Pick and manage screens are opened for results with
 * request codes 1 to 4, and onActivityResult sends each reply back to the matching page. The
 * screen closes on back, on event 108, or when it is stopped while the app is in the background.
 */
package com.fc.share.ui.activity.box;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.app.event.EventBus;
import com.app.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.choicefile.PageViewAdapter;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.PageTitleListener;
import com.fc.share.ui.view.ViewPagerTitle;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;
import com.fc.share.util.TaskHelper;
import com.fc.share.ui.activity.transfermoment.TransferMomentUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class BoxContentActivity extends BaseActivity implements EventListener, ActionHandler {
    private ViewTitle viewTitle;
    private ViewPagerTitle viewPagerTitle;
    private ViewPager viewPager;
    private RelativeLayout setButton, editButton;

    private BoxPagePic picPage;
    private BoxPageVideo videoPage;
    private ArrayList<View> pages;

    // 为true时onStop不关闭页面
    boolean loading;

    // 各页面是否已加载数据
    private int[] loadedFlags = {0, 0};

    /**
     * Index 0 is the picture page and 1 the video page, which matches both the pager order and
     * loadedFlags; any other position would overrun loadedFlags. The first visit sets the flag
     * before calling setData, so selecting the page again while its load thread runs does not
     * start a second load. Later visits skip loading and only show the edit button when that page
     * reports it has items.
     */
    final void refreshPage(int position) {
        if (loadedFlags[position] == 0) {
            loadedFlags[position] = 1;

            switch (position) {
                case 0:
                    picPage.setData(this);
                    break;
                case 1:
                    videoPage.setData(this);
                    break;
            }
        } else {
            if (position == 0) {
                if (picPage.hasItems()) {
                    setEditVisibility(View.VISIBLE);
                } else {
                    setEditVisibility(View.INVISIBLE);
                }
            } else {
                if (videoPage.hasItems()) {
                    setEditVisibility(View.VISIBLE);
                } else {
                    setEditVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void initViews() {
        // Registered before anything else so that close events reach this screen; finishActivity,
        // onEvent and onStop each unregister before finishing.
        EventBus.getInstance().register(this);

        viewTitle = findViewById(R.id.viewTitle);
        viewTitle.initTitleRes(this, com.adsdk.resources.R.string.tt_appdownloader_notification_download_complete_open);

        viewPagerTitle = findViewById(R.id.viewPageTitle);
        viewPager = findViewById(R.id.viewPager);

        setButton = findViewById(R.id.boxSet);
        editButton = findViewById(R.id.boxEdit);
        // 编辑按钮默认不可见
        editButton.setVisibility(View.INVISIBLE);

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startActivity(BoxContentActivity.this, BoxSetActivity.class, null);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page in view decides which manage screen opens. Its items are handed over as
                // a copy through the static AppConfig fields, since no extras are passed, and the
                // manage screen answers with request code 3 or 4.
                if (viewPager.getCurrentItem() == 0) {
                    AppConfig.picManageItems = picPage.getCurData();
                    ActivityNavigator.startActivityForResult(BoxContentActivity.this, BoxPicManageActivity.class, 3, null);
                } else {
                    AppConfig.videoManageItems = videoPage.getCurData();
                    ActivityNavigator.startActivityForResult(BoxContentActivity.this, BoxVideoManageActivity.class, 4, null);
                }
            }
        });
    }

    /**
     * Called once from initContent after initViews, because it uses viewPagerTitle and viewPager,
     * which must already have been found.
     */
    private void initPages() {
        // 把目录中的*.play文件改名为*.fnkc，并删除*.temp文件
        String newPicDir = BoxFiles.getPicDir();
        // A null or empty folder path skips the scan for that folder.
        if (!TextUtils.isEmpty(newPicDir)) {
            // The filter runs once per name and always answers false, so list() returns an empty
            // array; it is used only for its per-file rename or delete.
            new File(newPicDir).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String s) {
                    // Only the extension changes: "playlist.play" becomes "playlist.fnkc".
                    if (s.endsWith(".play")) {
                        File playFile = new File(dir, s);
                        String name = s.substring(0, s.length() - ".play".length()) + ".fnkc";
                        File fnkcFile = new File(dir, name);
                        playFile.renameTo(fnkcFile);
                        FileUtils.refreshFile(fnkcFile.getPath());
                    } else if (s.endsWith(".temp")) {
                        Logger.debug("tag", "fileName==" + s + ",dir==" + dir.getAbsolutePath());
                        File f = new File(dir, s);
                        f.delete();
                    }
                    return false;
                }
            });
        }

        // The same pass for the video folder, without the debug log.
        String newVideoDir = BoxFiles.getVideoDir();
        if (!TextUtils.isEmpty(newVideoDir)) {
            new File(newVideoDir).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String s) {
                    if (s.endsWith(".play")) {
                        File playFile = new File(dir, s);
                        String name = s.substring(0, s.length() - ".play".length()) + ".fnkc";
                        File fnkcFile = new File(dir, name);
                        playFile.renameTo(fnkcFile);
                        FileUtils.refreshFile(fnkcFile.getPath());
                    } else if (s.endsWith(".temp")) {
                        File f = new File(dir, s);
                        f.delete();
                    }
                    return false;
                }
            });
        }

        pages = new ArrayList<>();
        // Both pages are built with the application context; their link to this activity is set
        // later by setData.
        picPage = new BoxPagePic(this.getApplicationContext());
        videoPage = new BoxPageVideo(this.getApplicationContext());

        // Add order fixes the page indexes, pictures at 0 and videos at 1, which refreshPage and
        // onActivityResult rely on.
        pages.add(picPage);
        pages.add(videoPage);

        // The three arrays are parallel, with one entry per page in the same order as pages.
        int[] texts = new int[]{com.adsdk.resources.R.string.tt_confirm_download,
                com.adsdk.resources.R.string.tt_confirm_download_have_app_name};
        int[] imgs = new int[]{com.adsdk.resources.R.id.text, com.adsdk.resources.R.id.time};
        viewPagerTitle.setData(new PageTitleListener() {
            @Override
            public void onTabClick(int index) {
                // A tab click only moves the pager; the title update and first-visit load follow
                // from onPageSelected when the page actually changes.
                super.onTabClick(index);
                selectPage(index);
            }
        }, texts, imgs, new int[]{com.adsdk.resources.R.id.text2, com.adsdk.resources.R.id.title});

        viewPager.setAdapter(new PageViewAdapter(pages));
        // A limit of 2 covers both pages, so neither page view is detached when it is swiped away.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTitle(position);
                refreshPage(position);
            }
        });

        showFirstPage();
    }

    private void showFirstPage() {
        selectTitle(0);
        loadFirstPage();
    }

    /**
     * setCurrentItem(0) on a pager that is already at 0 does not report a page change, so
     * refreshPage(0) is called directly to start the first load.
     */
    private void loadFirstPage() {
        loading = true;
        loading = false;
        selectPage(0);
        refreshPage(0);
    }

    @Override
    public void finishActivity() {
        EventBus.getInstance().unregister(this);

        ActivityNavigator.finishActivity(this);
    }

    public void selectTitle(int index) {
        viewPagerTitle.selectTab(index);
    }

    @Override
    public void onEvent(int eventId, int arg1, int arg2, Object obj) {
        // Event 108 closes this screen; onStop posts it so other registered listeners close as
        // well.
        if (108 == eventId) {
            EventBus.getInstance().unregister(this);
            ActivityNavigator.finishActivity(this);
        }
    }

    @Override
    protected void initContent() {
        // The layout must be set before initViews looks up its views, and initViews must run
        // before initPages, which uses the pager and tab views.
        setContentView(R.layout.aty_box);
        initViews();
        initPages();
    }

    public void selectPage(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Called by both pages as well as refreshPage, so the button shows whatever was reported last.
     */
    public void setEditVisibility(int visible) {
        editButton.setVisibility(visible);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 come from the pages' add buttons and bring back new items through
        // AppConfig.selectedItems. Codes 3 and 4 come from the edit button and return the removed
        // paths in the "list" extra. Every result, handled or not, is passed on to the base class
        // afterwards.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                picPage.restoreItems();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                videoPage.restoreItems();
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // data is read only on RESULT_OK; a missing "list" extra gives null, and
                // removeItems returns early on null.
                ArrayList<String> results = data.getStringArrayListExtra("list");
                picPage.removeItems(results);
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra("list");
                videoPage.removeItems(results);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishActivity so the event listener is removed before the screen
        // closes.
        finishActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Being stopped because the app went to the background closes this screen and broadcasts
        // 108; being stopped because another screen of the app came to the front keeps it open.
        // Unregistering before the post keeps this screen from handling its own event.
        if (loading) {
            return;
        }
        if (!TransferMomentUtil.isAppForeground(getApplicationContext(), getPackageName())) {
            EventBus.getInstance().unregister(this);
            ActivityNavigator.finishActivity(this);
            EventBus.getInstance().post(108, 0, 0, null);
        }
    }

    static class LoadFirstPageCallback implements TaskHelper.Callback {
        final BoxContentActivity activity;

        LoadFirstPageCallback(BoxContentActivity boxcontentactivity) {
            activity = boxcontentactivity;
        }

        @Override
        public void onFinish() {
            activity.loading = false;
            activity.selectPage(0);
            activity.refreshPage(0);
        }
    }
}
