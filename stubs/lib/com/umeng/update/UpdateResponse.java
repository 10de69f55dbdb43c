// Stand-in for the Umeng update SDK's reply (outside code that can't be had here).
package com.umeng.update;

public class UpdateResponse {
}
