/*
 * Shows a set of images full screen in a swipeable pager with a strip of thumbnails below. The
 * launching Intent carries the image paths, a start index, a "from" mode and, in some modes,
 * display names or a checked array. initViews reads those extras and builds both views. As the
 * page changes, it keeps currentIndex, the title and, in "choicePic" mode, the check icon in step.
 * In "choicePic" mode the user toggles a working copy of the checked array, and back returns that
 * copy as the result only if it differs from the one passed in. The screen stays on the shared
 * event bus while open, event 108 closes it, and in "box" mode going to the background posts that
 * event.
 */
package com.fc.share.ui.activity.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.event.EventBus;
import com.app.event.EventListener;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.ui.activity.transfermoment.TransferMomentUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;

public class GalleryActivity extends Activity implements EventListener {

    private RelativeLayout titleBar;
    private ImageView backButton;
    private CustomViewPager imagePager;
    private ThumbListView thumbList;

    private TextView titleText;

    private GalleryPagerAdapter pagerAdapter;
    private ArrayList<String> imageUrls;
    private ArrayList<String> imageNames;

    private String from;

    private ImageView checkButton;
    /**
     * A working copy that the user toggles on this screen, while originalChecked keeps the
     * caller's array for comparison on back; both are set only in "choicePic" mode and stay null
     * otherwise.
     */
    private boolean[] checked;
    private boolean[] originalChecked;
    /**
     * Page now on screen; the page listener, the check button and the title code all index with
     * it.
     */
    public int currentIndex;

    private void initViews() {

        // Registered first so event 108 can reach this screen; back, event 108, the box background
        // check and onDestroy all unregister it.
        EventBus.getInstance().register(this);

        titleBar = (RelativeLayout) findViewById(R.id.title_bg);
        imagePager = (CustomViewPager) findViewById(R.id.viewPager);
        backButton = (ImageView) findViewById(R.id.title_back);
        checkButton = (ImageView) findViewById(R.id.title_check);
        titleText = (TextView) findViewById(R.id.title_text);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();

        // Defaults to 0 when absent; it must be a valid index into imageUrls, and into imageNames
        // in "box" mode, since the title is read with it directly below.
        currentIndex = intent.getIntExtra("image_index", 0);
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        imageNames = getIntent().getStringArrayListExtra("nameArray");
        from = getIntent().getStringExtra("from");
        // Only "choicePic" reads checkArray; its length must cover every page, because checked is
        // indexed by page position.
        if (!TextUtils.isEmpty(from) && from.equals("choicePic")) {
            // 只有在选择图片的时候因为会有选中的操作，所以才会需要传一个勾选状态的数组
            originalChecked = getIntent().getBooleanArrayExtra("checkArray");
            // 为了对这个数组在此页面的操作不影响之前的那个页面，自己新建一个数组来操作
            checked = new boolean[originalChecked.length];
            for (int i = 0, len = originalChecked.length; i < len; ++i) {
                checked[i] = originalChecked[i];
            }
            checkButton.setVisibility(View.VISIBLE);
        }else {
            checkButton.setVisibility(View.INVISIBLE);
        }
        thumbList = (ThumbListView) findViewById(R.id.tl);

        pagerAdapter = new GalleryPagerAdapter(this, imageUrls, from);
        imagePager.setAdapter(pagerAdapter);
        imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A report for the page already recorded changes nothing, so the title, thumbnail
                // highlight and icon are updated only on a real move.
                if (currentIndex != position) {
                    currentIndex = position;
                    thumbList.selectItem(currentIndex);

                    if(!TextUtils.isEmpty(from) && from.equals("box")) {
                        // 修改title
                        titleText.setText(imageNames.get(currentIndex));
                    }
                    else {
                        // 修改title
                        titleText.setText(FileUtils.getFileName(imageUrls.get(currentIndex)));
                    }

                    if (!TextUtils.isEmpty(from) && from.equals("choicePic")) {
                        checkButton.setImageResource(checked[currentIndex] ? com.ads.sdk.res.R.id.tt_splash_express_container : com.ads.sdk.res.R.id.tt_splash_close_btn);
                    }
                }
            }
        });
        // Two pages on each side stay built, so neighbouring images remain loaded while swiping;
        // the 15dp margin separates the pages.
        imagePager.setOffscreenPageLimit(2);
        imagePager.setPageMargin(FileUtils.dp2px(getApplicationContext(), 15.0F));
        // Set after the listener, but the listener skips a position equal to currentIndex, so the
        // start title and check icon are set directly below.
        imagePager.setCurrentItem(currentIndex);

        thumbList.setData(GalleryActivity.this, imageUrls, currentIndex, from);

        // "box" titles come from the names list at the same index, other modes show the file name
        // taken from the path.
        if(!TextUtils.isEmpty(from) && from.equals("box")) {
            // 设置title
            titleText.setText(imageNames.get(currentIndex));
        }
        else {
            // 设置title
            titleText.setText(FileUtils.getFileName(imageUrls.get(currentIndex)));
        }

        if (!TextUtils.isEmpty(from) && from.equals("choicePic")) {
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checked[currentIndex]) {
                        checked[currentIndex] = false;
                        checkButton.setImageResource(com.ads.sdk.res.R.id.tt_splash_close_btn);
                    } else {
                        checked[currentIndex] = true;
                        checkButton.setImageResource(com.ads.sdk.res.R.id.tt_splash_express_container);
                    }
                }
            });


            // Shows the start page's state, since the listener only updates the icon when the page
            // changes.
            checkButton.setImageResource(checked[currentIndex] ? com.ads.sdk.res.R.id.tt_splash_express_container : com.ads.sdk.res.R.id.tt_splash_close_btn);
        }
    }

    public void toggleBars() {
        // The thumbnail strip copies the bar's new visibility, so the two always show or hide
        // together; a visible bar becomes INVISIBLE and the strip follows.
        titleBar.setVisibility(titleBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        thumbList.setVisibility(titleBar.getVisibility());
    }

    public void scrollToPage(int page) {
        // Passing false jumps to the page without the scroll animation.
        imagePager.setCurrentItem(page, false);
    }

    @Override
    public void onEvent(int type, int arg1, int arg2, Object obj) {
        // 108: 退出事件
        if (108 == type) {
            EventBus.getInstance().unregister(this);
            ActivityNavigator.finishActivity(GalleryActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(from) && from.equals("choicePic")) {
            // Set if any entry differs; for example, original {true,false} with checked
            // {true,true} returns RESULT_OK carrying {true,true}, while toggling an entry and back
            // again gives RESULT_CANCELED with no data.
            boolean changed = false;
            for (int i = 0, len = checked.length; i < len; ++i) {
                if (checked[i] != originalChecked[i]) {
                    changed = true;
                }
            }
            if (changed) {
                Intent data = new Intent();
                data.putExtra("checkArray", checked);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
        }

        // Other modes set no result. super.onBackPressed is not called, so every mode finishes
        // through ActivityNavigator after leaving the bus.
        EventBus.getInstance().unregister(this);
        ActivityNavigator.finishActivity(GalleryActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView, or Android throws; the
        // fullscreen flag hides the status bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.aty_gallery);

        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //检测是否退到后台
        if(!TextUtils.isEmpty(from) && from.equals("box")) {//相册
            // In box mode, leaving the app (none of its screens in the foreground) closes this
            // gallery and tells the others to close.
            if(!TransferMomentUtil.isAppForeground(getApplicationContext(), getPackageName())) {
                // The screen unregisters before posting 108, so only other registered listeners
                // handle the exit event.
                EventBus.getInstance().unregister(this);
                ActivityNavigator.finishActivity(GalleryActivity.this);

                // 发送退出消息
                EventBus.getInstance().post(108, 0, 0, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // However the gallery ends (e.g. recreated on a configuration change), it leaves the bus.
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }
}
