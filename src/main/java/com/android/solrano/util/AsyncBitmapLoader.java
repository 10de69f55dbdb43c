/*
 * Loads images into ImageViews through two caches. The first is an in-memory map of soft
 * references keyed by URL; the second is JPEG files in a cache folder, named by the URL's last
 * path segment and kept for two hours. loadImage tries getFromCache first. On a miss it runs a
 * LoadImageTask, which shows a placeholder, downloads and decodes the image in the background,
 * fills both caches and sets the bitmap. Disk hits are subsampled by computeSampleSize so they
 * stay within 16384 pixels.
 */
package com.android.solrano.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步图片加载类
 */
public class AsyncBitmapLoader {

	/**
	 * 用于对图片的缓存
	 */
	private Map<String,SoftReference<Bitmap>> imageCache = null;
	
	private static AsyncBitmapLoader mAsyncBitmapLoader = null;
	
	/**
	 * 1000 * 3600 * 2 = 7,200,000 ms, the two-hour age limit for cache files.
	 */
	private final long DATELATEST = 1000 * 3600 * 2;
	/**
	 * 缓存地址
	 */
	private final String CACHEPATH = SystemUtil.getSolranoBaseSDCardPath() + File.separator 
	+ "solrano" + File.separator + "cache"; 
	/**
	 * 构造函数私有化 采用单例模式
	 */
	private AsyncBitmapLoader()
	{
		super();
		// Wrapped because background tasks put entries while the UI thread reads them.
		imageCache = Collections.synchronizedMap(new HashMap<String,SoftReference<Bitmap>>());
	}

	/**
	 * 获取AsyncBitmapLoader的实例
	 * @return
	 */
	public static AsyncBitmapLoader getInstance()
	{
		if(mAsyncBitmapLoader == null)
		{
			mAsyncBitmapLoader = new AsyncBitmapLoader();
		}
		return mAsyncBitmapLoader;
	}
	
	/**
	 * 从缓存中获取图片
	 * @return
	 */
	public Bitmap getFromCache(String urlPath)
	{
		Bitmap mBitmap = null;
		// If the key exists but its soft reference was cleared, this returns null without checking
		// disk, and the image is downloaded again.
		if(imageCache.containsKey(urlPath))
		{
			SoftReference<Bitmap> mSoftReference = imageCache.get(urlPath);
			mBitmap = mSoftReference.get();
		} 
		else
		{
			int i = 0;
			//得到文件名
			String bitmapName = urlPath.substring(urlPath.lastIndexOf("/")+1);
			//打开缓存文件夹
			File cacheDir = new File(CACHEPATH);
			//得到缓存文件夹中的所有文件
			File []cacheFiles = cacheDir.listFiles();
			if(cacheFiles!=null)
			{
				//查看是否有该图片的缓存
				for(i=0;i<cacheFiles.length;i++)
				{
					if(bitmapName.equals(cacheFiles[i].getName()))
						break;
				}
				// i equals the array length only when no file name matched.
				if(i < cacheFiles.length)
				{
					//判断是否过时
					long time = cacheFiles[i].lastModified();
					// A file two hours old or older is deleted and null is returned, which forces
					// a new download.
					if(System.currentTimeMillis()-time < DATELATEST)
					{
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// This first pass reads only the image size into opts, without allocating
						// pixels.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(CACHEPATH+File.separator + bitmapName, opts);
						// For example, a 400x300 file has 120000 pixels. The square root of
						// 120000/16384 is about 2.71, which gives 3, rounded up to a sample size
						// of 4. The result is 100x75, or 7500 pixels.
						opts.inSampleSize = computeSampleSize(opts, -1, 16384);
						opts.inJustDecodeBounds = false;
						try
						{
							mBitmap = BitmapFactory.decodeFile(CACHEPATH + File.separator + bitmapName, opts);
						}
						catch(OutOfMemoryError e)
						{
							// Running out of memory is treated as a miss. A disk hit is returned
							// without being added to imageCache.
							mBitmap = null;
						}
					}
					else
					{
						//删除文件
						cacheFiles[i].delete();
					}
				}
			}
		}	
		return mBitmap;
	}
	
	/**
	 * 加载图片 缓存中没有时从服务器获取
	 * @param mImageView
	 * @param urlPath
	 * @param resId 加载时显示图片的id
	 */
	public void loadImage(ImageView mImageView,String urlPath,int resId)
	{
		if(mImageView ==null || urlPath == null)
			return;
		Bitmap mBitmap = getFromCache(urlPath);
		
		/**
		 * 没有对应大小的bitmap从服务器获取
		 */
		if(mBitmap != null)
		{
			mImageView.setImageBitmap(mBitmap);
		}
		else
		{
			LoadImageTask mLoadImageTask = new LoadImageTask();
			mLoadImageTask.setmImageView(mImageView);
			mLoadImageTask.setUrlPath(urlPath);
			mLoadImageTask.setmResId(resId);
			// The string argument is not read; doInBackground uses urlPath.
			mLoadImageTask.execute("load photo");
		}
	}
	
	class LoadImageTask extends AsyncTask<String, Integer, Bitmap>
	{
		public int getmResId() {
			return mResId;
		}

		public void setmResId(int mResId) {
			this.mResId = mResId;
		}

		/**
		 * 图片路径
		 */
		private String urlPath;
		/**
		 * 获取的图片
		 */
		private Bitmap mBitmap;
		/**
		 * ImageView
		 */
		private ImageView mImageView;
		/**
		 * 加载时显示图片的id
		 */
		private int mResId;
		public String getUrlPath() {
			return urlPath;
		}

		public void setUrlPath(String urlPath) {
			this.urlPath = urlPath;
		}

		public Bitmap getmBitmap() {
			return mBitmap;
		}

		public void setmBitmap(Bitmap mBitmap) {
			this.mBitmap = mBitmap;
		}

		public ImageView getmImageView() {
			return mImageView;
		}

		public void setmImageView(ImageView mImageView) {
			this.mImageView = mImageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap mBitmap = null;
			String http_path = this.getUrlPath();
			//缓存文件的修改时间
			long time = System.currentTimeMillis();
			InputStream is = HttpUtils.getStreamFromURL(http_path);
			if(is==null)
				return null;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel and drops alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565; 
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			// The memory cache and the disk file hold this full-size bitmap. Only later disk reads
			// are subsampled.
			mBitmap = BitmapFactory.decodeStream(is,null,opt);
			//放入缓存
			imageCache.put(http_path, new SoftReference<Bitmap>(mBitmap));
			//存储到外部缓存中
			
			//得到缓存文件夹
			File mFile = new File(CACHEPATH);
			if(!mFile.exists())
			{
				mFile.mkdirs();
			}
			
			mFile = new File(CACHEPATH + File.separator 
					+ http_path.substring(http_path.lastIndexOf("/")+1));
			
			try
			{
				mFile.deleteOnExit();
				mFile.createNewFile();
				// This modification time is the age that getFromCache checks against DATELATEST.
				mFile.setLastModified(time);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			try (FileOutputStream fos = new FileOutputStream(mFile))
			{
				// The file is always re-encoded as JPEG at quality 100, whatever the source format
				// was.
				mBitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return mBitmap;
		}

		/**
		 * 任务被取消的回调函数
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * 返回信息后设置图像的回调函数
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// If the download or decode failed, the placeholder set in onPreExecute stays.
			if(mImageView != null && result != null)
			{
				mImageView.setImageBitmap(result);
			}
			this.setmBitmap(result);
		}

		/**
		 * 正式执行前显示进度 界面
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mImageView !=null)
				mImageView.setImageResource(mResId);
		}
		
	}
	
	public int computeSampleSize(BitmapFactory.Options options/*解码参数*/, int minSideLength/*最小宽度限制*/, int maxNumOfPixels/*最大像素限制*/) {
		int initialSize = computeInitialSampleSize(options, minSideLength,maxNumOfPixels);//获得压缩尺度
		int roundedSize;
		// Small scales round up to a power of two, so 3 becomes 4 and 5 becomes 8. Larger ones
		// round up to a multiple of 8, so 10 becomes 16.
		if (initialSize <= 8) {//小范围的缩放，取2的次方
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {//大范围的缩放，取8的倍数
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
    }
	
	  /** 
     * 
     * 功能：计算出需要的压缩的尺度 
     * @param options 解码参数
     * @param minSideLength 最小边长 
     * @param maxNumOfPixels 最大像素
     * @return 
     *  
     */  
    private int computeInitialSampleSize(BitmapFactory.Options options,  
            int minSideLength, int maxNumOfPixels) {
  
        double w = options.outWidth; 
        double h = options.outHeight;
          
        // lowerBound is the smallest scale that brings width times height within maxNumOfPixels;
        // -1 means no pixel limit.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels)); 
          
        // upperBound is the largest scale that keeps both sides at least minSideLength; -1 turns
        // that limit off and uses 128.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
                    Math.floor(h / minSideLength));
          
        // When the pixel limit needs more shrinking than the side limit allows, the pixel limit
        // wins.
        if (upperBound < lowerBound) { 
            // return the larger one when there is no overlapping zone.   
            return lowerBound;
        }  
          
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) { 
            return lowerBound;
        } else {
            return upperBound;
        }
    }  
}
