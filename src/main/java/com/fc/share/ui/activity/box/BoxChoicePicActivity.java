/*
 * Lists the device's media-store pictures and moves the ticked ones into a box folder. loadPaths
 * fills paths and a parallel checked array, and the adapter draws rows from both. Row taps, the
 * gallery's result and refresh keep the move button in step with the ticks. moveIn copies on a
 * worker thread and hands the moved items back on the UI thread. The video screen reuses the whole
 * flow by overriding mediaUri, boxDir, titleRes, fileType and preview.
 */
package com.fc.share.ui.activity.box;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.event.EventBus;
import com.fc.share.data.AppConfig;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses pictures on the device (from the media store) and moves the ticked ones into the box.
 * The moved items go back to the page in AppConfig.selectedItems with RESULT_OK. A tap on a
 * thumbnail previews the pictures in GalleryActivity ("choicePic"), where they can be ticked too.
 */
public class BoxChoicePicActivity extends BoxScreenActivity {
    protected ArrayList<String> paths = new ArrayList<>();
    /**
     * One flag per entry of paths, in the same order. It is sized in loadPaths and replaced as a
     * whole by the gallery's result.
     */
    protected boolean[] checked;
    private BaseAdapter adapter;
    private Button okButton;

    /**
     * The query source, target folder, title and thumbnail type are the only parts a subclass
     * changes.
     */
    protected Uri mediaUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    protected String boxDir() {
        return BoxFiles.getPicDir();
    }

    protected int titleRes() {
        return R.string.box_choice_pic;
    }

    /** The loader's file type: 3 a picture, 5 a video frame. */
    protected int fileType() {
        return 3;
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_box_choice);
        EventBus.getInstance().register(this);
        ViewTitle title = findViewById(R.id.viewTitle);
        title.initTitleRes(this, titleRes());
        // Must run before the adapter is built, since getCount and getView read paths and checked.
        loadPaths();
        findViewById(R.id.noData).setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);

        ListView listView = findViewById(R.id.list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                if (view == null) {
                    // Rows are recycled, so every field below is set on each call, not only when
                    // the row is inflated.
                    view = View.inflate(BoxChoicePicActivity.this, R.layout.item_box_file, null);
                }
                String path = paths.get(position);
                ((TextView) view.findViewById(R.id.name)).setText(new File(path).getName());
                ((ImageView) view.findViewById(R.id.check)).setImageResource(checked[position]
                        ? R.drawable.ph_check_on : R.drawable.ph_check_off);
                ImageView icon = view.findViewById(R.id.icon);
                loadIcon(icon, path);
                // The icon has its own listener, so tapping the thumbnail previews the picture
                // instead of ticking it; the rest of the row ticks through the item listener.
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preview(position);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                checked[position] = !checked[position];
                refresh();
            }
        });

        okButton = findViewById(R.id.ok);
        okButton.setText(R.string.box_move_in);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveIn();
            }
        });
        // Runs after setOnClickListener, which makes the button clickable again, so the button
        // starts unclickable while nothing is ticked.
        refresh();
    }

    /** The media store's files that still exist, newest first. */
    private void loadPaths() {
        // Reads only the DATA column, newest DATE_ADDED first; rows with a null path, or whose
        // file is gone, are skipped.
        Cursor cursor = getContentResolver().query(mediaUri(), new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    paths.add(path);
                }
            }
            cursor.close();
        }
        // Sized after the list is complete, so index i always matches paths.get(i).
        checked = new boolean[paths.size()];
    }

    private void loadIcon(ImageView icon, String path) {
        ImageRequest request = new ImageRequest();
        request.type = 1;
        request.mode = fileType();
        request.key = path;
        request.path = path;
        // A 48 dp square, converted to pixels for the loader.
        request.width = FileUtils.dp2px(getApplicationContext(), 48F);
        request.height = request.width;
        // Keyed by the source path itself, with no cache path, unlike the box thumbnails.
        BoxPicAdapter.loadThumbnail(request, icon);
    }

    protected void preview(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "choicePic");
        // The gallery gets the same path list and the current ticks, so it can show them and
        // change them.
        bundle.putStringArrayList("image_urls", paths);
        bundle.putInt("image_index", position);
        bundle.putBooleanArray("checkArray", checked);
        ActivityNavigator.startActivityForResult(this, GalleryActivity.class, 1, bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // The returned array replaces the ticks outright; it must hold one flag per path.
            checked = data.getBooleanArrayExtra("checkArray");
            refresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void refresh() {
        adapter.notifyDataSetChanged();
        boolean any = false;
        for (boolean b : checked) {
            // The move button is enabled as soon as at least one entry is ticked.
            any |= b;
        }
        okButton.setClickable(any);
        okButton.setBackgroundResource(any ? R.drawable.box_btn_on : R.drawable.box_btn_off);
    }

    /** Moves the ticked files on a worker thread, then hands them to the page. */
    private void moveIn() {
        showLoading();
        // Ticked paths are gathered on the UI thread before the worker starts, so later changes to
        // checked can't affect the move.
        final List<String> chosen = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (checked[i]) {
                chosen.add(paths.get(i));
            }
        }
        new Thread() {
            @Override
            public void run() {
                final List<BoxItem> moved = new ArrayList<>();
                for (String path : chosen) {
                    BoxItem item = BoxFiles.moveIn(path, boxDir());
                    // A null result means the copy or the rename failed. That file stays where it
                    // was and is left out of the result.
                    if (item != null) {
                        moved.add(item);
                        FileUtils.refreshFile(path);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // Set before setResult and close, so the calling page finds the moved
                        // items when it handles RESULT_OK. If nothing moved, this is an empty
                        // list, not null.
                        AppConfig.selectedItems = moved;
                        setResult(RESULT_OK);
                        close();
                    }
                });
            }
        }.start();
    }
}
