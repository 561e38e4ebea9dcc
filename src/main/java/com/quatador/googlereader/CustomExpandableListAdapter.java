/*
 * Lets a SimpleExpandableListAdapter swap its data after creation. The public constructor copies
 * the caller's lists into ArrayLists and hands those same objects both to the superclass and to
 * its own fields. update() then edits them in place and notifies the view, since the superclass
 * keeps reading those lists.
 */
package com.quatador.googlereader;

import android.content.Context;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The labels and their feeds: binds each map's keys (from) into the views (to) of the group and
 * child layouts. update() hands in the lists of a later load.
 */
public class CustomExpandableListAdapter extends SimpleExpandableListAdapter {
	private final List<Map<String, String>> groups;
	private final List<List<Map<String, String>>> children;

	public CustomExpandableListAdapter(Context context, List<Map<String, String>> groups, int groupLayout,
			String[] groupFrom, int[] groupTo, List<List<Map<String, String>>> children, int childLayout,
			String[] childFrom, int[] childTo) {
		// The copies are made once and routed through the private constructor, so super and the
		// fields hold the very same list objects. If they were copied separately, update() would
		// edit lists the superclass never reads.
		this(context, new ArrayList<Map<String, String>>(groups), groupLayout, groupFrom, groupTo,
				childLayout, new ArrayList<List<Map<String, String>>>(children), childFrom, childTo);
	}

	private CustomExpandableListAdapter(Context context, ArrayList<Map<String, String>> groups, int groupLayout,
			String[] groupFrom, int[] groupTo, int childLayout, ArrayList<List<Map<String, String>>> children,
			String[] childFrom, int[] childTo) {
		super(context, groups, groupLayout, groupFrom, groupTo, children, childLayout, childFrom, childTo);
		this.groups = groups;
		this.children = children;
	}

	public void update(List<Map<String, String>> newGroups, List<List<Map<String, String>>> newChildren) {
		// Copied before the clear, so passing the adapter's own lists back in does not empty them.
		List<Map<String, String>> g = new ArrayList<Map<String, String>>(newGroups);
		List<List<Map<String, String>>> c = new ArrayList<List<Map<String, String>>>(newChildren);
		groups.clear();
		groups.addAll(g);
		children.clear();
		children.addAll(c);
		notifyDataSetChanged();
	}
}
