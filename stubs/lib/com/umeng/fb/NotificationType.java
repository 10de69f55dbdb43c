// Stand-in for the Umeng feedback SDK's notification kinds (outside code that can't be had here).
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
