/*
 * Adapts a URL list for a Gallery, with one ImageView per URL, filled by a single ImageDownloader
 * owned by the adapter.
 */
package com.android.solrano.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.android.solrano.util.ImageDownloader;

import java.util.List;

/**
 * ROM截图适配器，每个url一张图
 */
public class ImageAdapter extends BaseAdapter {

	private List<String> mUrls;

	private Context mContext;

	private ImageDownloader mImageDownloader;

	public ImageAdapter(List<String> urls, Context context) {
		mUrls = urls;
		mContext = context;
		mImageDownloader = new ImageDownloader(context);
	}

	public int getCount() {
		// A null list shows as empty.
		return mUrls != null ? mUrls.size() : 0;
	}

	public Object getItem(int position) {
		return mUrls.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view;
		// Only an ImageView is reused; new views fill the cell and scale to fit.
		if (convertView instanceof ImageView) {
			view = (ImageView) convertView;
		} else {
			view = new ImageView(mContext);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT));
		}
		// Called for reused views too; the downloader's tag check clears the previous URL's
		// picture.
		mImageDownloader.download(mUrls.get(position), view);
		return view;
	}
}
