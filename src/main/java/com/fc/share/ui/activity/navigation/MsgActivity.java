/*
 * Shows a paged message list: initContentView loads page 1 and ScrollListener requests the next
 * page once the end of the list comes into view. loadPage posts the encrypted page number with
 * user credentials, and the HTTP callback moves to the UI thread and calls bindData with the
 * parsed data or onLoadFinished on any failure. loadPending is the shared guard, true until the
 * first answer, set again before each next-page request and cleared by both bindData and
 * onLoadFinished, so scrolling starts at most one request at a time.
 */
package com.fc.share.ui.activity.navigation;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lib.http.Encryptor;
import com.lib.http.HttpClient;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelMsgListData;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ListViewBottomLoadingUI;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class MsgActivity extends BaseActivity implements ActionHandler{
    private ViewTitle titleBar;
    private LinearLayout noDataLayout;
    private ListView listView;
    private MsgAdapter adapter;
    private ListViewBottomLoadingUI loadingUI;
    /**
     * Starts true so scrolling cannot request a page before the first load has answered.
     */
    private boolean loadPending = true;
    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int first, int visible, int total) {
            // Loads only when nothing is pending, the list is not empty, the last visible position
            // equals the item count (one past the last adapter item), and the current page
            // (currentPage) is below the page count (pageCount). For example, with page 2
            // of 5 loaded, page 3 is requested.
            if (!MsgActivity.this.loadPending && MsgActivity.this.adapter != null && MsgActivity.this.adapter.getCount() != 0 && (first + visible) - 1 == MsgActivity.this.adapter.getCount() && MsgActivity.this.adapter.getCurrentPage() < MsgActivity.this.adapter.getPageCount()) {
                int nextPage = MsgActivity.this.adapter.getCurrentPage() + 1;
                // Page 1 is loaded only by initContentView; with currentPage 0, nextPage is 1 and
                // nothing is requested.
                if (nextPage > 1) {
                    // hideLoading here and showLoading in bindData or onLoadFinished bracket each
                    // next-page request.
                    MsgActivity.this.hideLoading();
                    MsgActivity.this.loadPending = true;
                    MsgActivity.this.loadPage(nextPage);
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Only page 1 shows the loading dialog. Every outcome, including a 200 whose body fails to
     * parse, ends on the UI thread in bindData or onLoadFinished, which clears loadPending.
     */
    private void loadPage(int pageIndex) {
        if (pageIndex == 1) {
            showLoadingDialog();
        }
        Map<String, String> params = new HashMap();
        params.put("page", "" + pageIndex);
        params.put("IDUser", AppConfig.userId);
        params.put("token", AppConfig.token);

        HttpClient.getInstance().post(this,"https://api.example/api/app/v1/message_list", Encryptor.encrypt(params,"ENCRYPTION_KEY"), new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MsgActivity.this.onLoadFinished();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    try {
                        // Parsing runs on the callback thread; only the finished model is handed
                        // to the UI thread.
                        final ModelMsgListData listData = new ModelMsgListData(new JSONObject(response.body().string()).optJSONObject("data"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgActivity.this.bindData(listData);
                                MsgActivity.this.updateEmptyView();
                            }
                        });
                        return;
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgActivity.this.onLoadFinished();
                            }
                        });
                    }
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MsgActivity.this.onLoadFinished();
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        this.titleBar = (ViewTitle) findViewById(R.id.viewTitle);
        this.titleBar.initTitleRes(this, R.string.main_navigation_msg);
        this.listView = (ListView) findViewById(R.id.list);
        this.loadingUI = new ListViewBottomLoadingUI(this.listView);
        this.adapter = new MsgAdapter(this);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(new ScrollListener());
        this.noDataLayout = (LinearLayout) findViewById(R.id.noDataLL);
    }

    public void showLoading() {
        this.loadingUI.show();
    }

    public void hideLoading() {
        this.loadingUI.hide();
    }

    @Override
    public void onBack() {
        ActivityNavigator.finishActivity(this);
    }

    /**
     * Clears the pending flag even when data is null. Page 1 resets the adapter so a fresh load
     * replaces the old items. PageNum is stored as the page count and Page as the current
     * page; the scroll listener compares the two.
     */
    public void bindData(ModelMsgListData data) {
        hideLoadingDialog();
        this.loadPending = false;
        showLoading();
        if ((this.adapter != null && this.listView != null) && data != null) {
            if (data.Page == 1) {
                adapter.reset();
            }
            this.adapter.setPageCount(data.PageNum);
            this.adapter.setCurrentPage(data.Page);
            this.adapter.setItems(data.List);
        }
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.aty_msg);
        initViews();
        loadPage(1);
    }

    /**
     * Runs only after bindData, so it reflects the adapter after the new page; a failed load
     * leaves the empty view as it was.
     */
    public void updateEmptyView() {
        if (this.adapter.getCount() > 0) {
            if (this.noDataLayout.getVisibility() != View.GONE) {
                this.noDataLayout.setVisibility(View.GONE);
            }
        } else {
            this.noDataLayout.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Failure counterpart of bindData: clears the guard without touching the adapter, so
     * currentPage is unchanged and the next scroll to the end requests the same page again.
     */
    public void onLoadFinished() {
        hideLoadingDialog();
        this.loadPending = false;
        this.showLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sent to onBack, which finishes through ActivityNavigator; other
        // keys keep default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        onBack();
        return true;
    }
}
