package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.feiniaokc.fc.R;

/**
 * An {@link ExpandableListView} that pins the header of the group shown at the top
 * of the list above the list.
 */
public class PinnedExpandaledListView extends FrameLayout implements View.OnClickListener,
		ExpandableListView.OnGroupClickListener {
	/**
	 * Inner list that does the scrolling. The pinned header below is a separate view drawn over
	 * its top edge.
	 */
	private ExpandableListView listView;
	/**
	 * Holds a single child: the current header view. Its id is the group position the header
	 * shows.
	 */
	private LinearLayout headerLayout;
	/**
	 * The adapter of list view
	 */
	private BaseExpandableAdapter adapter;

	/**
	 * The item height of the header
	 */
	private int headerHeight;
	/**
	 * The Y offset of the head view and the top
	 */
	private int headerOffset;
	// 1: groups expanded, 0: groups collapsed
	private int expandType = 1;
	/**
	 * Group last bound to the pinned header, or -1 before the first bind.
	 */
	private int headerGroup = -1;

	public PinnedExpandaledListView(Context context) {
		super(context);
		// -1 means "no style given", so initViews picks the constructor with fewer arguments.
		initViews(context, null, -1);
	}

	public PinnedExpandaledListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs, -1);
	}

	public PinnedExpandaledListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs, defStyle);
	}

	/**
	 * Update header
	 */
	private void updateHeader() {
		// In collapsed mode every group row is visible, so no pinned header is shown.
		if (expandType == 0) {
			if (headerLayout.getVisibility() != View.GONE) {
				headerLayout.setVisibility(View.GONE);
			}
		} else {
			if (adapter != null && adapter.getGroupCount() > 0) {
				// Flat position of the row under the top-left corner of the list.
				int pos = listView.pointToPosition(0, 0);
				if (pos != android.widget.ListView.INVALID_POSITION) {
					final long pakedPosition = listView.getExpandableListPosition(pos);
					final int groupPosition = ExpandableListView.getPackedPositionGroup(pakedPosition);
					// The top row is a group row. Its height becomes the header height. If it sits
					// exactly at the top, the real row already looks pinned, so the copy is
					// hidden.
					if (ExpandableListView.getPackedPositionChild(pakedPosition) < 0) {
						View firstView = listView.getChildAt(0);
						headerHeight = firstView.getHeight();
						if (firstView.getTop() == 0) {
							if (headerLayout.getVisibility() != View.GONE) {
								headerLayout.setVisibility(View.GONE);
							}
							return;
						}
					}
					if (groupPosition != headerGroup) {
						headerGroup = groupPosition;
					}
					// No group could be resolved for the top row, so the header is left as it is.
					if (headerGroup == -1) {
						return;
					}
					bindHeader(groupPosition);
					headerOffset = headerHeight;
					// Looks at the row just below the header's bottom edge. If that row belongs to
					// the next group, the header is pushed up by it.
					int belowPos = listView.pointToPosition(0, headerHeight);
					if (belowPos != android.widget.ListView.INVALID_POSITION) {
						final long belowPackedPosition = listView.getExpandableListPosition(belowPos);
						final int belowGroupPosition = ExpandableListView.getPackedPositionGroup(belowPackedPosition);
						if (belowGroupPosition != headerGroup) {
							// Converts the flat position to a child index, since getChildAt counts
							// only visible rows.
							View view = listView.getChildAt(belowPos - listView.getFirstVisiblePosition());
							headerOffset = view.getTop();
						}
					}
					// Shifts the header up by the overlap. For example, with headerHeight 48 and
					// the next group's top at 30, it is laid out from -18 to 30, so its bottom
					// meets the incoming row.
					headerLayout.layout(0, -(headerHeight - headerOffset), headerLayout.getWidth(), headerOffset);
					headerLayout.setVisibility(View.VISIBLE);
					return;
				}
				// There is no row at the top, for example while the list is empty or not laid out
				// yet.
				if (headerLayout.getVisibility() == View.GONE) {
					return;
				}
			} else if (headerLayout.getVisibility() == View.GONE) {
				return;
			}
			headerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * A negative position means "don't scroll". setAdapter passes -1 so the list is not moved on
	 * first setup.
	 */
	private void selectGroup(int groupPosition, int prePosition) {
		if (prePosition < 0) {
			return;
		}
		listView.setSelectedGroup(groupPosition);
	}

	private void initViews(Context context, AttributeSet attrs, int defStyle) {
		// Create the Header layout and ListView and add it to the parent container
		headerLayout = new LinearLayout(context);

		// The XML attributes and style go to the inner list, so list attributes set on this view
		// apply to it.
		if (attrs == null) {
			listView = new ExpandableListView(context);
		} else if (defStyle == -1) {
			listView = new ExpandableListView(context, attrs);
		} else {
			listView = new ExpandableListView(context, attrs, defStyle);
		}
		// Insert ListView at the bottom
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The list is added first and the header second; FrameLayout draws later children on top.
		addView(listView, params);
		// The head view is pasted on the outermost layer
		listView.setOnScrollListener(new ScrollListener());
		params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(headerLayout, params);
		headerLayout.setOnClickListener(this);

		// Initial hide header
		headerLayout.setVisibility(View.GONE);
	}

	/**
	 * Header display binding data, via the Adapter createView interface
	 * 
	 * @param groupPosition Header to display the corresponding group
	 */
	private void bindHeader(int groupPosition) {
		// Get the existing header view
		final View headerView = headerLayout.getChildAt(0);
		// Rebuilds only when the header shows a different group, or has no child yet.
		if (headerView == null || headerView.getId() != groupPosition) {
			// Create the view and populate the data calling Adapter's method
			final View view = adapter.createGroupView(groupPosition, headerView, headerLayout);
			if (view != headerView) {
				// If the new view object changes, the cached one is cleared
				headerLayout.removeAllViews();
				if (view != null) {
					// Add updated view
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					headerLayout.addView(view, params);
					view.setId(groupPosition);
				}
			}
			// Bind this view to groupPosition
			headerLayout.setId(groupPosition);
		}
	}

	/**
	 * Expand all groups
	 */
	public void expandAllGroups(int group) {
		int count = adapter.getGroupCount();
		for (int position = 0; position < count; position++) {
			listView.expandGroup(position);
		}
		// Passing the same value twice scrolls to the group only when it is not negative.
		selectGroup(group, group);
	}

	/**
	 * collapse all groups
	 */
	public void collapseAllGroups(int group) {
		int count = adapter.getGroupCount();
		for (int position = 0; position < count; position++) {
			listView.collapseGroup(position);
		}
		selectGroup(group, group);
	}

	public int getHeaderViewPosition() {
		if (headerLayout == null || headerLayout.getVisibility() != View.VISIBLE) {
			return -1;
		}
		// -1 while the header is hidden, otherwise the group it shows.
		return headerLayout.getId();
	}

	/**
	 * Returns the below ListView
	 * 
	 * @return ListView
	 */
	public ExpandableListView getListView() {
		return listView;
	}

	/**
	 * Updates the check mark of the pinned header if it shows the given group
	 */
	public void setHeaderChecked(int position, boolean checked) {
		try {
			// Acts only if the header is currently bound to this group. Any failure is ignored.
			if (headerLayout.getId() == position) {
				ImageView img = (ImageView) headerLayout.findViewById(R.id.checked);
				if (img != null) {
					img.setImageResource(checked ? com.jalrazo.aaa.a.R.id.tt_splash_express_container
							: com.jalrazo.aaa.a.R.id.tt_splash_close_btn);
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Refreshes the pinned header while the list scrolls
	 */
	class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (headerLayout != null) {
				updateHeader();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}

	@Override
	public void onClick(View v) {
		// v is the header, so its id is the group it shows; the list jumps back to that group
		// after the toggle.
		int id = v.getId();
		if (expandType == 1) {
			expandType = 0;
			adapter.setExpandMode(expandType);
			collapseAllGroups(id);

		} else {
			expandType = 1;
			adapter.setExpandMode(expandType);
			expandAllGroups(id);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs after super so updateHeader's manual header placement overrides FrameLayout's.
		super.onLayout(changed, l, t, r, b);
		if (headerLayout != null) {
			updateHeader();
		}
	}

	public void setAdapter(ExpandableListAdapter adapter, int mode) {
		// The adapter must extend BaseExpandableAdapter, otherwise this cast throws.
		this.adapter = (BaseExpandableAdapter) adapter;
		this.adapter.setPinnedListView(this);
		this.expandType = mode;
		// The mode is set before the list gets the adapter so the first group rows use the
		// matching row type.
		this.adapter.setExpandMode(mode);
		listView.setAdapter(adapter);
		if (mode == 1) {
			expandAllGroups(-1);
		} else {
			collapseAllGroups(-1);
		}
	}

	
	public void setExpandType(boolean isExpand) {
		if (isExpand) {
			// With this listener, tapping any group toggles all groups. With null, the list's own
			// per-group expand and collapse applies.
			listView.setOnGroupClickListener(this);
		} else {
			listView.setOnGroupClickListener(null);
		}

	}

	@Override
	public boolean onGroupClick(ExpandableListView listView, View v, int position, long id) {
		if (expandType == 1) {
			expandType = 0;
			adapter.setExpandMode(expandType);
			collapseAllGroups(position);

		} else {
			expandType = 1;
			adapter.setExpandMode(expandType);
			expandAllGroups(position);
		}
		// Consuming the click stops the list's own expand or collapse of the single group.
		return true;
	}
}
