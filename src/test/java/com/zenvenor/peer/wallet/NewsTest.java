/*
 * Opens the news list against the test server and waits for the first page. It loads one more
 * page, then opens the first item's detail and waits for its title, date and image. No list row is
 * clicked until its data has arrived, and each check waits on asynchronous loading.
 */
package com.zenvenor.peer.wallet;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;

import android.widget.ImageView;
import android.widget.ListView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.PeerNewsActivity;
import com.zenvenor.peer.activity.PeerNewsDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/** 资讯列表按页取，新的在前；点一条看详情和图片 */
	@Test
	public void newsListPagesAndOpensDetail() throws Exception {
		server();
		PeerNewsActivity news = Robolectric.buildActivity(PeerNewsActivity.class).setup().get();
		ListView list = (ListView) news.findViewById(R.id.dragListView1);
		// The adapter holds two extra views besides the ten items, so the items sit at positions 1
		// through 10.
		waitFor(() -> list.getAdapter().getCount() == 10 + 2);
		assertEquals("五一出行提示", text(list.getAdapter().getView(1, null, list), R.id.list_title));

		news.findViewById(R.id.load_more_view).performClick();
		// The second page adds two items, 12 + 2 in all, and the last item is at position 12, the
		// oldest.
		waitFor(() -> list.getAdapter().getCount() == 12 + 2);
		assertEquals("同行上线啦", text(list.getAdapter().getView(12, null, list), R.id.list_title));

		// Position 1 is the newest item; clicking its row opens the detail screen.
		list.getAdapter().getView(1, null, list).performClick();
		PeerNewsDetailActivity detail = next(PeerNewsDetailActivity.class);
		waitFor(() -> "五一出行提示".equals(text(detail, R.id.content_title)));
		assertEquals("2015.05.25", text(detail, R.id.time));
		ImageView img = (ImageView) detail.findViewById(R.id.img);
		// The image arrives asynchronously, so the test waits until the ImageView has a drawable.
		waitFor(() -> img.getDrawable() != null);
	}
}
