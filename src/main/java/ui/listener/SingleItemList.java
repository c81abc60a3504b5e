/*
 * Mutable list that starts holding just the given entry.
 */
package ui.listener;

import app.groups.model.AppEntry;

import java.util.ArrayList;

public class SingleItemList extends ArrayList<AppEntry> {
	public SingleItemList(AppEntry entry) {
		add(entry);
	}
}
