// Stand-in for the Umeng feedback SDK (outside code that can't be had here): no feedback server is
// rebuilt, so these calls do nothing. The app's own feedback screen (SolranoUserAdvicesActivity)
// sends feedback to the catalog server instead.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.util.FeedBackListener;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setGoBackButtonVisible() {
	}

	public static void setFeedBackListener(FeedBackListener listener) {
	}
}
