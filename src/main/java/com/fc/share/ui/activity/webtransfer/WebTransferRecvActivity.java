/*
 * Registers as WebRecvServer's only listener and keeps an adapter list in step with the server's
 * items. Added and removed items are mirrored, and every change refreshes the rows and the
 * empty-list view. The callbacks arrive on the main thread because the server posts them there.
 * Back clears the listener but leaves the server running.
 */
package com.fc.share.ui.activity.webtransfer;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The files a browser has sent to the web share, one row each: progress and cancel while
 * arriving, then a button that opens the file.
 */
public class WebTransferRecvActivity extends BaseActivity implements ActionHandler, WebRecvServer.Listener {
    private WebTransferRecvAdapter adapter;
    private View noDataView;

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_file_list);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitle(this, getString(R.string.files_web_recv_title));
        noDataView = findViewById(R.id.noData);
        // The adapter gets a copy taken now, so earlier uploads show; later changes reach it only
        // through the listener callbacks.
        adapter = new WebTransferRecvAdapter(this, new ArrayList<>(WebRecvServer.getInstance().getItems()));
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        // Replaces any earlier listener, since the server holds just one.
        WebRecvServer.getInstance().setListener(this);
        // The item argument is not used, so null just sets the empty-list view for the initial
        // copy.
        onItemChanged(null);
    }

    /** Sets the finished row's button to open its file the way its type is opened. */
    public void bindOperateButton(ImageView icon, Button operate, final String path) {
        operate.setText(R.string.files_open);
        operate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = new File(path).getName();
                // Type codes 3 to 6 go to the APK installer and the audio, image and video
                // openers; any other type goes to openFile with the name.
                switch (FileTypeResolver.getFileType(name)) {
                    case 3:
                        FileUtils.installApk(WebTransferRecvActivity.this, path);
                        break;
                    case 4:
                        FileUtils.openAudio(WebTransferRecvActivity.this, path);
                        break;
                    case 5:
                        FileUtils.openImage(WebTransferRecvActivity.this, path);
                        break;
                    case 6:
                        FileUtils.openVideo(WebTransferRecvActivity.this, path);
                        break;
                    default:
                        FileUtils.openFile(WebTransferRecvActivity.this, name, path);
                }
            }
        });
    }

    @Override
    public void onItemAdded(TransferItem item) {
        // The adapter holds its own list, so the item is added there as well as to the server's.
        adapter.addItem(item);
        onItemChanged(item);
    }

    @Override
    public void onItemChanged(TransferItem item) {
        adapter.notifyDataSetChanged();
        noDataView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemRemoved(TransferItem item) {
        adapter.removeItem(item);
        onItemChanged(item);
    }

    @Override
    public void onBack() {
        // Cleared so the server stops calling this finished screen; uploads go on and appear again
        // when the screen reopens.
        WebRecvServer.getInstance().setListener(null);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
