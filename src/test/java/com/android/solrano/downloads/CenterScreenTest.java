/*
 * Drives the download center screen against the served ROM catalog. The list shows ten ROMs a
 * page, with a footer that loads the next page; sorting and OS filters are chosen from a popup;
 * and an error view replaces the list while the network is down. choose() opens the popup, clicks
 * one option and waits for the expected row count and first ROM id.
 */
package com.android.solrano.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.solrano.R;
import com.android.solrano.SolranoDownLoadCenterActivity;
import com.android.solrano.entity.RomEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CenterScreenTest extends DownloadsBase {

	private SolranoDownLoadCenterActivity center;
	private ListView list;

	/**
	 * The list carries a footer, so its adapter is a HeaderViewListAdapter and the ROM rows live
	 * in the wrapped adapter.
	 */
	private BaseAdapter roms() {
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private int romId(int pos) {
		return ((RomEntity) roms().getItem(pos)).getRomid();
	}

	/**
	 * id picks the popup option; the wait ends when count rows are shown with firstRom first.
	 */
	private void choose(int id, final int firstRom, final int count) throws Exception {
		center.findViewById(R.id.one_key_tool_rom_more).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(id).performClick();
		waitFor("the chosen list", () -> roms().getCount() == count && romId(0) == firstRom);
	}

	@Test
	public void browsesTenAPageSortsFiltersAndShowsTheNetworkError() throws Exception {
		center = Robolectric.buildActivity(SolranoDownLoadCenterActivity.class).setup().get();
		list = (ListView) center.findViewById(R.id.one_key_tool_rom_list);
		waitFor("page 1", () -> roms().getCount() == 10);
		assertEquals("青柠 4.1 夜间版", text(row(list, 0), R.id.one_key_tool_rom_name));
		assertEquals("6.0", text(row(list, 0), R.id.one_key_tool_rom_score));
		assertEquals("最新", text(center.findViewById(R.id.one_key_download_head), R.id.one_key_tool_down_load_sort_text));

		// Position 10 is just past the ten rows, so this is the footer's view.
		View more = list.getAdapter().getView(10, null, list);
		more.performClick();
		// The second page adds only ROM 107, and because it is short the footer is removed.
		waitFor("page 2", () -> roms().getCount() == 11);
		assertEquals(107, romId(10));
		assertEquals(0, list.getFooterViewsCount());

		// A sort choice reloads from page one with ten rows, so the footer returns.
		choose(R.id.down_load_click_2, 104, 10);
		assertEquals(1, list.getFooterViewsCount());
		// The 4.x filter keeps the sort and shows six rows, 102 first.
		choose(R.id.down_load_4x, 102, 6);
		assertEquals("最热", text(center.findViewById(R.id.one_key_download_head), R.id.one_key_tool_down_load_sort_text));
		assertEquals("4.x", text(center.findViewById(R.id.one_key_download_head), R.id.one_key_tool_down_load_os_text));
		choose(R.id.down_load_2x, 104, 5);
		choose(R.id.down_load_all, 104, 10);
		assertEquals("two short pages in a row still bring the footer back", 1, list.getFooterViewsCount());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, followed by the connectivity broadcast the screen listens for.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		final View error = center.findViewById(R.id.one_key_down_errview);
		waitFor("the network error view", () -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("网络连接失败", text(error, R.id.error_text_1));
		error.findViewById(R.id.one_key_tool_goto_network_set).performClick();
		// The error view's button opens the Wi-Fi settings.
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(center).getNextStartedActivity().getAction());

		// A connected Wi-Fi network brings the list back under the last choice, with 104 first.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the list again", () -> list.getVisibility() == View.VISIBLE && error.getVisibility() == View.GONE);
		assertEquals(104, romId(0));
	}
}
