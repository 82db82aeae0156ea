/*
 * Holds the expand mode and a link back to the pinned list view. Through setHeaderChecked,
 * subclasses and their owning activity can change a group's pinned header mark without holding the
 * list view themselves.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * Adapter of a PinnedExpandaledListView: knows whether the groups are shown expanded (1) or
 * collapsed (0) and builds the pinned header view of a group.
 */
public abstract class BaseExpandableAdapter extends BaseExpandableListAdapter {
	protected int expandMode;
	private PinnedExpandaledListView pinnedListView;

	public void setExpandMode(int expandMode) {
		this.expandMode = expandMode;
		// Rows are rebuilt so that they follow the new mode.
		notifyDataSetChanged();
	}

	public void setPinnedListView(PinnedExpandaledListView pinnedListView) {
		this.pinnedListView = pinnedListView;
	}

	public abstract View createGroupView(int groupPosition, View headerView, ViewGroup parent);

	public void setHeaderChecked(int groupPosition, boolean checked) {
		// Without a linked list view the call does nothing, and only the group's own data reflects
		// the change.
		if (pinnedListView != null) {
			pinnedListView.setHeaderChecked(groupPosition, checked);
		}
	}
}
