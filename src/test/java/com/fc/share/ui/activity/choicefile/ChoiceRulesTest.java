/*
 * Checks two chooser rules without device media. FileTypeResolver maps a file name's extension to
 * a type code and icon, ignoring case; a name with no extension gets the same code as .pdf.
 * FileChoiceAdapter keeps a group's mark in step with its items. The second test builds a real
 * ChoiceFileActivity so the adapter has a host whose count text can be read. It hands the adapter
 * one hand-made group of two items.
 */
package com.fc.share.ui.activity.choicefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.choicefile.pinnedlistview.FileChoiceAdapter;
import com.fc.share.ui.model.GroupItem;
import com.fc.share.ui.model.ImageItem;
import com.feiniaokc.fc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The chooser's rules: file kinds by name, and a group's mark against its items. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceRulesTest {

    @Test
    public void fileTypeAndIconByName() {
        // Codes are compared as bare numbers. The mixed-case inputs "a.APK" and "c.Jpg" show that
        // matching ignores case.
        assertEquals(3, FileTypeResolver.getFileType("a.APK"));
        assertEquals(4, FileTypeResolver.getFileType("b.mp3"));
        assertEquals(5, FileTypeResolver.getFileType("c.Jpg"));
        assertEquals(6, FileTypeResolver.getFileType("d.mp4"));
        assertEquals(10, FileTypeResolver.getFileType("e.vcf"));
        assertEquals(2, FileTypeResolver.getFileType("f.pdf"));
        // A name without a dot falls to the same code as a .pdf file.
        assertEquals(2, FileTypeResolver.getFileType("noext"));
        // Type 1 yields the folder icon whatever the name. Type 2 picks by extension, so an
        // uppercase "PDF" still gets the PDF icon.
        assertEquals(R.drawable.file_icon_folder, FileTypeResolver.getFileIcon(1, "x.pdf"));
        assertEquals(R.drawable.file_icon_pdf, FileTypeResolver.getFileIcon(2, "x.PDF"));
    }

    @Test
    public void groupMarkFollowsItsItemsAndGroupTickFlipsAll() {
        AppConfig.screenWidth = 1080;
        ChoiceFileActivity chooser = Robolectric.buildActivity(ChoiceFileActivity.class).setup().get();
        TextView count = chooser.findViewById(R.id.choiceCount);
        GroupItem group = new GroupItem();
        group.name = "Movies";
        for (int i = 0; i < 2; i++) {
            ImageItem video = new ImageItem();
            video.id = i + 1;
            group.items.add(video);
        }
        FileChoiceAdapter adapter = new FileChoiceAdapter(chooser, 3, Collections.singletonList(group));
        // Trace: ticking item 0 leaves the group unmarked, because only one of two items is
        // ticked. Ticking item 1 marks it. Unticking item 0 clears the mark again, leaving a count
        // of 1.
        adapter.onItemClick(0, 0);
        assertFalse(group.checked);
        adapter.onItemClick(0, 1);
        assertTrue(group.checked);
        adapter.onItemClick(0, 0);
        assertFalse(group.checked);
        assertEquals(chooser.getString(R.string.choice_count, 1), count.getText().toString());

        ExpandableListView list = new ExpandableListView(chooser);
        // With the group unmarked and item 1 ticked, the group tick ticks both items, so the count
        // is 2. A second group tick clears both, so the count is 0. The group tick sets or clears
        // every item rather than flipping each one.
        adapter.getGroupView(0, true, null, list).findViewById(R.id.checkClick).performClick();
        assertTrue(group.checked && ((ImageItem) group.items.get(0)).checked);
        assertEquals(chooser.getString(R.string.choice_count, 2), count.getText().toString());
        adapter.getGroupView(0, true, null, list).findViewById(R.id.checkClick).performClick();
        assertFalse(group.checked || ((ImageItem) group.items.get(1)).checked);
        assertEquals(chooser.getString(R.string.choice_count, 0), count.getText().toString());
    }
}
