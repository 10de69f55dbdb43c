// Stand-in for the Umeng feedback SDK's listener (outside code that can't be had here).
package com.umeng.fb.util;

public interface FeedBackListener {
}
