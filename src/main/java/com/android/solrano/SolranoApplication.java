/*
 * Holds one PhoneDetailEntity for the life of the process, reachable by any code that can get the
 * Application object; it stays null until setmPhoneDetailEntity is called.
 */
package com.android.solrano;

import android.app.Application;

import com.android.solrano.entity.PhoneDetailEntity;

/**
 * 全局应用对象, 保存从服务器取得的机型信息
 */
public class SolranoApplication extends Application {

	private PhoneDetailEntity mPhoneDetailEntity = null;

	public PhoneDetailEntity getmPhoneDetailEntity() {
		return mPhoneDetailEntity;
	}

	public void setmPhoneDetailEntity(PhoneDetailEntity mPhoneDetailEntity) {
		this.mPhoneDetailEntity = mPhoneDetailEntity;
	}
}
