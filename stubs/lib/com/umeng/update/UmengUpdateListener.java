// Stand-in for the Umeng update SDK's callback (outside code that can't be had here).
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateResponse);
}
