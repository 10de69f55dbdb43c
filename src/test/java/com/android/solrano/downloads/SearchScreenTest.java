/*
 * Tests the search screen against the stub catalog. It covers the empty-key toast, typed and
 * preset keys, the result count text, back returning to the key panel and opening a result. It
 * also covers paging ten results at a time through a footer row that later searches reset. The
 * footer wraps the result adapter in a HeaderViewListAdapter, so roms() unwraps it to count only
 * the results.
 */
package com.android.solrano.downloads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.android.solrano.R;
import com.android.solrano.RomDetailActivity;
import com.android.solrano.SolranoSearchActivity;
import com.android.solrano.entity.RomEntity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchScreenTest extends DownloadsBase {

	private SolranoSearchActivity search;
	private ListView list;

	@Before
	public void open() {
		// Each test gets a new activity, built after DownloadsBase has reset the singletons and
		// started the server.
		search = Robolectric.buildActivity(SolranoSearchActivity.class).setup().get();
		list = (ListView) search.findViewById(R.id.one_key_tool_search_list);
	}

	private BaseAdapter roms() {
		// The cast holds only while the list wraps its adapter, which it does once a footer has
		// been added.
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Sets the key, presses search and waits until the hit count is exact and the list is visible.
	 */
	private void type(String key, final int hits) throws Exception {
		((EditText) search.findViewById(R.id.search_text)).setText(key);
		search.findViewById(R.id.search_btn).performClick();
		waitFor(hits + " hits for " + key, () -> roms().getCount() == hits && list.getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchesByTypedAndPresetKeysAndOpensAResult() throws Exception {
		// An empty key is refused with a toast, and the key panel stays shown.
		search.findViewById(R.id.search_btn).performClick();
		assertEquals("请输入搜索关键字", toast());
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_main).getVisibility());

		type("晨光", 2);
		assertEquals("共找到2个刷机包", ((android.widget.TextView) search.findViewById(R.id.textView2)).getText().toString());
		// Showing results hides the key panel.
		assertEquals(View.GONE, search.findViewById(R.id.search_main).getVisibility());

		// Back returns to the key panel rather than closing the screen.
		search.onBackPressed();
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_main).getVisibility());
		search.findViewById(R.id.one_key_tool_lesspower_id).performClick();
		waitFor("the preset's hit", () -> roms().getCount() == 1 && list.getVisibility() == View.VISIBLE);
		assertEquals("点滴 2.3 省电版", text(row(list, 0), R.id.one_key_tool_rom_name));

		list.performItemClick(row(list, 0), 0, 0);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(RomDetailActivity.class.getName(), next.getComponent().getClassName());
		// Opening the preset's only hit passes its romId, 107, to the detail screen.
		assertEquals(107, next.getIntExtra("romId", 0));
	}

	@Test
	public void pagesTenAtATimeAndEachSearchStartsAgainAtPageOne() throws Exception {
		// The key matches 12 roms: the first page shows 10 results and adds a footer.
		type("版", 10);
		assertEquals(1, list.getFooterViewsCount());
		// The footer sits at adapter position 10, right after the ten results, and clicking its
		// view loads page two.
		list.getAdapter().getView(10, null, list).performClick();
		waitFor("page 2", () -> roms().getCount() == 12);
		// Once all 12 are loaded the footer goes away, and the count text shows 12.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("共找到12个刷机包", ((android.widget.TextView) search.findViewById(R.id.textView2)).getText().toString());
		// Repeating the same key starts again at page one, so the footer returns.
		type("版", 10);
		assertEquals(1, list.getFooterViewsCount());

		type("4.0", 4);
		for (int i = 0; i < 4; i++) {
			// Every hit for 4.0 must have a version that starts with 4.0.
			assertEquals("4.0", ((RomEntity) roms().getItem(i)).getRomvs().substring(0, 3));
		}
		type("没有这个包", 0);
		assertEquals("共找到0个刷机包", ((android.widget.TextView) search.findViewById(R.id.textView2)).getText().toString());
		type("版", 10);
		assertEquals("two short pages in a row still bring the footer back", 1, list.getFooterViewsCount());
	}
}
