/*
 * Loads bitmaps for views in two phases. addTask tags a view with its URL, or with a
 * DownloadImageMode holding the URL and a callback; it answers memory-cache hits at once and
 * otherwise queues the view in taskMap. doTask then submits each queued view to a thread pool.
 * Workers try the file cache, then HTTP, and post the result to a TaskHandler, which delivers it
 * only if the view's tag still names that URL and then removes the view from taskMap.
 */
package com.zenvenor.peer.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片下载器
 * 
 */

public class DownloadImage {
	/**
	 * The pool gets POOL_SIZE threads per processor; for example, 4 processors give 20 threads.
	 */
	private int POOL_SIZE = 5;
	private ExecutorService executorService;
	private ImageFileCache imageFileCache;
	private ImageMemoryCache imageMemoryCache;
	/**
	 * Views waiting for doTask, keyed by Integer.toString(view.hashCode()); addTask and doTask
	 * synchronize on the map itself.
	 */
	private Map<String, View> taskMap;
	private DownloadImageMode downloadImageMode;

	public DownloadImage() {
		int cpuNums = Runtime.getRuntime().availableProcessors();
		this.executorService = Executors.newFixedThreadPool(POOL_SIZE * cpuNums);
		this.imageMemoryCache = new ImageMemoryCache();
		this.imageFileCache = new ImageFileCache();
		this.downloadImageMode = new DownloadImageMode();
		this.taskMap = new HashMap<String, View>();
	}

	/**
	 * 添加下载图片任务
	 * 
	 * @param imageUrl 图片地址
	 * @param img ImageView控件
	 */
	public void addTask(String imageUrl, ImageView img) {
		addTask(imageUrl, img, null);
	}

	/**
	 * 添加下载任务
	 * 
	 * @param imageUrl 图片地址
	 * @param view 控件
	 * @param callback 返回图片
	 */
	public void addTask(String imageUrl, View view, ImageCallback callback) {
		if (view == null || TextUtils.isEmpty(imageUrl)) {
			return;
		}
		// The tag records the current request, and later phases read the URL back from it, so a
		// newer addTask on the same view supersedes an older one.
		if (callback != null) {
			downloadImageMode = new DownloadImageMode();
			downloadImageMode.setCallback(callback);
			downloadImageMode.setImageUrl(imageUrl);
			view.setTag(downloadImageMode);
		} else {
			view.setTag(imageUrl);
		}
		// A memory hit is delivered synchronously, and the view is not queued.
		Bitmap bitmap = imageMemoryCache.getBitmapFromCache(imageUrl);
		if (bitmap != null) {
			if (callback != null) {
				callback.imageLoaded(bitmap, downloadImageMode);
			} else if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(bitmap);
			}
		} else {
			if (this.taskMap != null) {
				synchronized (taskMap) {
					String mapKey = Integer.toString(view.hashCode());
					// A view already queued keeps its single entry, and doTask reads its newest
					// URL from the tag.
					if (!this.taskMap.containsKey(mapKey)) {
						this.taskMap.put(mapKey, view);
					}
				}
			}
		}
	}

	/**
	 * Must run on a thread with a Looper, because TaskHandler binds to the calling thread; if its
	 * construction throws, loadImage's catch swallows the error and nothing loads. Entries leave
	 * taskMap only on delivery, so a second doTask before then submits the same view again.
	 */
	public void doTask(int width, int height) {
		if (this.taskMap == null) {
			return;
		}
		synchronized (this.taskMap) {
			Collection<View> collection = this.taskMap.values();
			for (View view : collection) {
				if (view != null) {
					String url = null;
					Object object = view.getTag();
					if (object instanceof DownloadImageMode) {
						url = ((DownloadImageMode) object).getImageUrl();
					} else {
						url = (String) object;
					}
					if (!TextUtils.isEmpty(url)) {
						loadImage(url, view, width, height);
					}
				}
			}
		}
	}

	private void loadImage(final String url, final View view, final int width, final int height) {
		try {
			loadImage(url, view, null, width, height);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
	}

	/**
	 * 提交图片下载任务
	 */
	private void loadImage(final String imageUrl, final View view, ImageCallback callback, final int width, final int height) {
		try {
			executorService.submit(new TaskWithResult(new TaskHandler(imageUrl, view, callback), imageUrl, width, height));
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
	}

	/**
	 * An empty URL is replaced by the default image under Contant.IMG_URL.
	 */
	private Bitmap getBitmap(String imageUrl, int width, int height) {
		if (imageUrl.length() == 0) {
			imageUrl = Contant.IMG_URL + "/Images/default.jpg";
		}
		Bitmap bitmap = null;
		boolean flag = false;
		try {
			if (!flag) {
				// Checks the file cache first, then HTTP; a download fills both caches, and a file
				// hit is copied into memory. A throw before a bitmap exists returns null, while a
				// throw after it still returns the bitmap.
				bitmap = imageFileCache.getImage(imageUrl);
				if (bitmap == null) {
					bitmap = ImageGetForHttp.downloadBitmap(imageUrl);
					if (bitmap != null) {
						imageMemoryCache.addBitmapToCache(imageUrl, bitmap);
						imageFileCache.saveBmpToSd(bitmap, imageUrl);
					}
				} else {
					imageMemoryCache.addBitmapToCache(imageUrl, bitmap);
				}
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return bitmap;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, DownloadImageMode downloadImageMode);

		public void imageLoaded(Bitmap bitmap, String url);
	}

	public void deleteImageCache(String url) {
		imageMemoryCache.deleteBitmapFromCache(url);
		imageFileCache.deleteImage(url);
	}

	private class TaskWithResult implements Callable<String> {
		private Handler handler;
		private String url;
		private int width;
		private int height;

		public TaskWithResult(Handler handler, String url, int width, int height) {
			this.url = url;
			this.handler = handler;
			this.width = width;
			this.height = height;
		}

		@Override
		public String call() throws Exception {
			// Runs on a pool thread; the bitmap, possibly null, goes to the handler as msg.obj,
			// and handleMessage runs on the handler's thread.
			Message message = handler.obtainMessage(0, DownloadImage.this.getBitmap(this.url, width, height));
			handler.sendMessage(message);
			return url;
		}
	}

	private class TaskHandler extends Handler {
		private String url;
		private View img;
		private ImageCallback callback;

		public TaskHandler(String url, View img, ImageCallback callback) {
			this.url = url;
			this.img = img;
			this.callback = callback;
		}

		@Override
		public void handleMessage(Message msg) {
			// The tag is read at delivery time, so it reflects the view's latest request.
			Object object = img.getTag();
			if (object instanceof DownloadImageMode) {
				DownloadImageMode downloadImageMode = (DownloadImageMode) object;
				// The result of an older URL is not for the view's newer request, whose entry stays.
				if (!url.equals(downloadImageMode.getImageUrl())) {
					return;
				}
				downloadImageMode.getCallback().imageLoaded((Bitmap) msg.obj, downloadImageMode);
				if (DownloadImage.this.taskMap != null) {
					DownloadImage.this.taskMap.remove(Integer.toString(img.hashCode()));
				}
			} else {
				if (object instanceof String) {
					if (callback != null) {
						callback.imageLoaded((Bitmap) msg.obj, url);
					} else {
						// A String tag that no longer equals this URL means the view has moved on,
						// so the result is dropped and the entry is kept.
						if (object.equals(url)) {
							if (msg.obj != null) {
								Bitmap bitmap = (Bitmap) msg.obj;
								if (bitmap != null && img instanceof ImageView) {
									((ImageView) img).setImageBitmap(bitmap);
								}
							}
						}
					}
					if (DownloadImage.this.taskMap != null && object.equals(url)) {
						DownloadImage.this.taskMap.remove(Integer.toString(img.hashCode()));
					}
				}
			}
		}
	}
}
