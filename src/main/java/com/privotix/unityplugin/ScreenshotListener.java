package com.privotix.unityplugin;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Listens to the media store for new images that look like screenshots.
 */
public final class ScreenshotListener {
	public interface ScreenshotCallback {
		/**
		 * callback
		 * 
		 * @param mediaData is file path
		 */
		void onNotify(String mediaData);
	}

	public interface MediaContentChangedCallback {
		/**
		 * callback
		 * 
		 * @param info is message
		 */
		void onNotify(String info);
	}

	/**
	 * listen media content Observer
	 * 
	 */
	private final static class MediaContentObserver extends ContentObserver {
		public interface ChangedCallback {
			/**
			 * callback
			 * 
			 * @param uri
			 */
			void onNotify(Uri uri);
		}

		private ChangedCallback mChangedCallback;
		private Uri mContentUri;

		/**
		 * @param contentUri
		 * @param handler
		 * @param callback
		 */
		public MediaContentObserver(Uri contentUri, Handler handler, ChangedCallback callback) {
			// The handler runs on the main looper, so onChange arrives on the main thread. The
			// queries run on the notify thread.
			super(handler);
			this.mContentUri = contentUri;
			this.mChangedCallback = callback;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.database.ContentObserver#onChange(boolean)
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (this.mChangedCallback != null) {
				this.mChangedCallback.onNotify(this.mContentUri);
			}
		}
	}

	private final static String TAG = "ScreenshotListener";

	// columns queried for new images
	private static final String[] MEDIA_PROJECTIONS = {
			MediaStore.Images.ImageColumns._ID, // 图片编号
			MediaStore.Images.ImageColumns.DATA, // 图片绝对路径
			MediaStore.Images.ImageColumns.DATE_TAKEN, // 创建日期
			MediaStore.Images.ImageColumns.DATE_ADDED, // 添加日期
	};

	// columns queried for new images
	private static final String[] MEDIA_PROJECTIONS_API_16 = {
			MediaStore.Images.ImageColumns._ID, // 图片编号
			MediaStore.Images.ImageColumns.DATA, // 图片绝对路径
			MediaStore.Images.ImageColumns.DATE_TAKEN, // 创建日期
			MediaStore.Images.ImageColumns.WIDTH,
			MediaStore.Images.ImageColumns.HEIGHT,
			MediaStore.Images.ImageColumns.DATE_ADDED, // 添加日期
	};

	// columns queried for new images on Android Q and above
	private static final String[] MEDIA_PROJECTIONS_API_Q = {
			MediaStore.Images.ImageColumns._ID, // 图片编号
			MediaStore.Images.ImageColumns.RELATIVE_PATH,
			MediaStore.Images.ImageColumns.DISPLAY_NAME,
			MediaStore.Images.ImageColumns.DATE_TAKEN, // 创建日期
			MediaStore.Images.ImageColumns.WIDTH,
			MediaStore.Images.ImageColumns.HEIGHT,
			MediaStore.Images.ImageColumns.DATE_ADDED, // 添加日期
	};

	/**
	 * media info data
	 */
	private List<String> mHasCallbackPaths = new ArrayList<String>();

	private boolean mDebug = false;
	private String mCopyFilePath = null;

	/**
	 * keywords array
	 */
	private static List<String> mKeywords = null;

	/**
	 * single
	 */
	private static ScreenshotListener mInstance = null;

	/**
	 * context
	 */
	private Context mContext = null;

	/**
	 * callback
	 */
	private MediaContentChangedCallback mMediaContentChangedCallback = null;
	private ScreenshotCallback mScreenshotCallback = null;

	/**
	 * content change uri info
	 */
	private Uri mContentUri = null;

	/**
	 * file path
	 */
	private String mFilePath = "";

	/**
	 * listen flag
	 */
	private boolean mIsListened = false;

	/**
	 * time listening started, in milliseconds
	 */
	private long mStartListenTime = 0;

	/**
	 * handler
	 */
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());

	/**
	 * listen media content Observer of internal
	 */
	private MediaContentObserver mInternalObserver = null;

	/**
	 * listen media content Observer of external
	 */
	private MediaContentObserver mExternalObserver = null;

	/**
	 * callback
	 */
	private MediaContentObserver.ChangedCallback onMediaContentChangedCallback = null;

	/**
	 * thread that processes pending uri notifications
	 */
	private Thread mNotifyThread = null;

	/**
	 * uri info
	 */
	private ConcurrentHashMap<String, Uri> mLastNotifiedURIInfos = new ConcurrentHashMap<String, Uri>();

	private ScreenshotListener() {
		// The keyword list is static and filled only by the first constructor call. addKeyword and
		// removeKeyword change it for every caller.
		if (mKeywords == null) {
			mKeywords = new ArrayList<String>();
			mKeywords.addAll(Arrays.asList("screenshot", "screen shot", "screen-shot", "screen_shot", "screencapture",
					"screen capture", "screen-capture", "screen_capture", "screencap", "screen cap", "screen-cap",
					"screen_cap", "\u93b4\ue044\u7746"));
		}
	}

	/**
	 * single
	 * 
	 * @return
	 */
	public static ScreenshotListener getInstance() {
		// Creates the single shared instance on first use.
		if (mInstance == null) {
			synchronized (ScreenshotListener.class) {
				if (mInstance == null) {
					mInstance = new ScreenshotListener();
				}
			}
		}
		return mInstance;
	}

	/**
	 * SetCopyFilePath
	 * @param filePath
	 */
	public void setCopyFilePath(String filePath) {
		this.mCopyFilePath = filePath;
	}

	/**
	 * set debug
	 * 
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.mDebug = debug;
	}

	/**
	 * add keyword
	 * 
	 * @param keyword
	 */
	public void addKeyword(String keyword) {
		if (keyword == null || keyword.isEmpty()) { // null, empty
			return;
		}
		if (mKeywords == null) { // null
			return;
		}
		mKeywords.add(keyword);
	}

	/**
	 * remove keyword
	 * 
	 * @param keyword
	 */
	public void removeKeyword(String keyword) {
		if (keyword == null || keyword.isEmpty()) { // null, empty
			return;
		}
		if (mKeywords == null) { // null
			return;
		}
		mKeywords.remove(keyword);
	}

	/**
	 * start listen
	 * 
	 * @param context
	 * @param changedCallback
	 * @param screenshotCallback
	 */
	public void startListen(Context context, MediaContentChangedCallback changedCallback,
			ScreenshotCallback screenshotCallback) {
		if (context == null) {
			if (mDebug) {
				Utile.LogWarn(TAG, "startListen, context is null");
			}
			return;
		}

		// A second start while listening is ignored and keeps the first call's context and
		// callbacks.
		if (this.mIsListened) { // already listening
			return;
		}

		this.mContext = context;
		this.mMediaContentChangedCallback = changedCallback;
		this.mScreenshotCallback = screenshotCallback;
		this.mStartListenTime = 0;

		// Built once and shared by both observers. stopListen clears it, so the next start builds
		// a new one.
		if (this.onMediaContentChangedCallback == null) { // null
			this.onMediaContentChangedCallback = new MediaContentObserver.ChangedCallback() {

				public void onNotify(Uri uri) {
					if (uri == null) { // null
						return;
					}
					try {

						String strUri = uri.toString();
						if (strUri == null || strUri.isEmpty()) { // null
							return;
						}

						// A uri already pending is dropped, so a burst of onChange calls collapses
						// into one query. Each observer always reports its own collection uri, so
						// at most two keys, internal and external, are ever pending.
						if (mLastNotifiedURIInfos.containsKey(strUri)) { // exist
							if (mDebug) {
								Utile.LogWarn(TAG, "startListen, onNotify, exist uri: " + strUri);
							}
							return;
						}

						mLastNotifiedURIInfos.put(strUri, uri);
						if (mDebug) {
							Utile.LogDebug(TAG, "startListen, onNotify, uri: " + strUri);
						}
						checkNotifyThread(); // new thread
					} catch (Throwable e) {
						if (mDebug) {
							Utile.LogError(TAG, "startListen, onNotify, Throwable: " + e.toString());
						}
					}
				}
			};
		}

		boolean notifyForDescendents = false;
		// From API 29, changes to item uris beneath the collection uri are also delivered. They
		// still arrive here as the collection uri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			notifyForDescendents = true;
		} else {
			notifyForDescendents = false;
		}

		// internal
		try {
			this.mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
					this.mUIHandler, this.onMediaContentChangedCallback);
			this.mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
					notifyForDescendents, this.mInternalObserver);
			// Listening counts as started if either the internal or the external registration
			// succeeds.
			this.mIsListened = true;
		} catch (Throwable e) {
			if (mDebug) {
				Utile.LogError(TAG, "startListen, Throwable: " + e.toString());
			}
		}

		// external
		try {
			this.mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					this.mUIHandler, this.onMediaContentChangedCallback);
			this.mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					notifyForDescendents, this.mExternalObserver);
			this.mIsListened = true;
		} catch (Throwable e) {
			if (mDebug) {
				Utile.LogError(TAG, "startListen, Throwable: " + e.toString());
			}
		}

		// valid
		if (this.mIsListened) {
			// Set only when a registration succeeded. Images taken before this moment never count
			// as screenshots.
			this.mStartListenTime = System.currentTimeMillis();
		}

		this.mContentUri = null;
	}

	/**
	 * check notify thread
	 */
	private synchronized void checkNotifyThread() {
		// not running
		if (this.mNotifyThread == null) {

			// new notify thread
			try {

				this.mNotifyThread = new Thread(new Runnable() {

					public void run() {

						// thread priority
						try {
							// background priority
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); // 10
						} catch (Throwable e) {
							if (mDebug) {
								Log.w(TAG, "checkNotifyThread, run, setThreadPriority Throwable: " + e.toString());
							}
						}

						// Each pass takes the last entry the map iteration yields, removes it and
						// handles it, so a change arriving during the query queues it again. The
						// loop then sleeps 100 ms and goes again while entries remain, and clears
						// mNotifyThread once the map is empty, so the next notification starts a
						// fresh thread.
						while (true) {

							Uri info = null;
							try {
								// takes the last entry of the iteration
								Iterator<Map.Entry<String, Uri>> it = mLastNotifiedURIInfos.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry<String, Uri> entry = it.next();
									info = entry.getValue();
								}
							} catch (Throwable e) {
								if (mDebug) {
									Utile.LogError(TAG, "checkNotifyThread, run, entrySet Throwable: " + e.toString());
								}
							}

							if (info == null) { // null
								// exit thread
								return;
							}
							try {
								mLastNotifiedURIInfos.remove(info.toString());
								onMediaContentChanged(info);
							} catch (Throwable e) {
								if (mDebug) {
									Utile.LogError(TAG,
											"checkNotifyThread, run, onMediaContentChanged Throwable: " + e.toString());
								}
							}
							try {
								String strInfo = info.toString();
								if (strInfo == null || strInfo.isEmpty()) { // null or empty
									
								} else { // has 
									if (!mLastNotifiedURIInfos.isEmpty()) { // has

										// sleep
										try {
											// Spaces out the queries when more uris are pending.
											Thread.sleep(100);
										} catch (Throwable e) {
											if (mDebug) {
												Utile.LogError(TAG,
														"checkNotifyThread, run, sleep Throwable: " + e.toString());
											}
										}

										// loop
										continue;
									} else { // empty

										// exit thread, unless a uri was queued after the check above:
										// checkNotifyThread still saw this thread and started none
										synchronized (ScreenshotListener.this) {
											if (!mLastNotifiedURIInfos.isEmpty()) {
												continue;
											}
											mNotifyThread = null;
										}
									}
								}
							} catch (Throwable e) {
								if (mDebug) {
									Utile.LogError(TAG, "checkNotifyThread, run, remove Throwable: " + e.toString());
								}
							}

							// exit thread
							return;
						}
					}
				}, "ScreenshotListener-checkNotifyThread");

				this.mNotifyThread.start();
			} catch (Throwable e) {
				if (mDebug) {
					Utile.LogError(TAG, "checkNotifyThread, run, new thread Throwable: " + e.toString());
				}
			}
		}
	}

	/**
	 * stop listen
	 */
	public void stopListen() {
		// kept to unregister the observers below
		Context context = this.mContext;
		// context
		this.mContext = null;
		// callback
		this.mMediaContentChangedCallback = null;
		this.mScreenshotCallback = null;
		// start time
		this.mStartListenTime = 0;

		// param null
		this.onMediaContentChangedCallback = null;
		this.mContentUri = null;

		if (!this.mIsListened) { // not listening
			return;
		}

		// flag
		this.mIsListened = false;

		// internal
		if (this.mInternalObserver != null) {
			try {
				context.getContentResolver().unregisterContentObserver(this.mInternalObserver);
			} catch (Throwable e) {
				if (mDebug) {
					Utile.LogError(TAG, "stopListen, Throwable: " + e.toString());
				}
			}

			this.mInternalObserver = null;
		}

		// external
		if (this.mExternalObserver != null) {
			try {
				context.getContentResolver().unregisterContentObserver(this.mExternalObserver);
			} catch (Throwable e) {
				if (mDebug) {
					Utile.LogError(TAG, "stopListen, Throwable: " + e.toString());
				}
			}

			this.mExternalObserver = null;
		}
	}

	/**
	 * GetFilePath
	 * 
	 * @return
	 */
	public String getFilePath() {
		return this.mFilePath;
	}

	/**
	 * redo
	 */
	public void redo() {
		// Reruns the query for the last uri that did not reach handleMediaRowData. After a handled
		// row, or after start or stop, mContentUri is null and nothing happens.
		onMediaContentChanged(this.mContentUri);
	}

	/**
	 * on media content changed
	 * 
	 * @param contentUri
	 */
	private void onMediaContentChanged(final Uri contentUri) {

		// null
		this.mContentUri = contentUri;

		if (!this.mIsListened) { // stop
			return;
		}

		if (contentUri == null) { // null
			return;
		}

		if (this.mDebug) {
			Utile.LogDebug(TAG, "onMediaContentChanged, contentUri: " + contentUri.toString());
		}

		Cursor cursor = null;
		try {
			final long DURATION = 10; // 10 S
			final long start_data = System.currentTimeMillis() / 1000;
			final String condition = String.format("%s >= ? and %s <= ?", MediaStore.Images.ImageColumns.DATE_ADDED,
					MediaStore.Images.ImageColumns.DATE_ADDED);
			// DATE_ADDED is in seconds, so this selects rows added in the last 10 seconds
			// inclusive. With start_data 1000 the arguments are "990" and "1000".
			final String selectionArgs[] = { start_data - DURATION + "", start_data + "" };

			// projection
			String[] projection = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				projection = MEDIA_PROJECTIONS_API_Q;
			} else {
				projection = MEDIA_PROJECTIONS_API_16;
			}

			// fall back through less specific queries until one returns a cursor

			// DESC limit 1
			try {
				// field column
				cursor = this.mContext.getContentResolver().query(contentUri, projection, condition, selectionArgs,
						MediaStore.Images.ImageColumns.DATE_ADDED + " DESC limit 1"); // limit 1
			} catch (Throwable e) {
				if (mDebug) {
					Utile.LogWarn(TAG, "onMediaContentChanged, MEDIA_PROJECTIONS, DESC limit 1, Throwable: " + e.toString());
				}
			}

			// DESC
			if (cursor == null) {
				try {
					cursor = this.mContext.getContentResolver().query(contentUri, projection, condition, selectionArgs,
							MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
				} catch (Throwable e) {
					if (mDebug) {
						Utile.LogWarn(TAG, "onMediaContentChanged, MEDIA_PROJECTIONS, DESC, Throwable: " + e.toString());
					}
				}
			}

			// all column, limit 1
			if (cursor == null) {
				try {
					cursor = this.mContext.getContentResolver().query(contentUri, null, condition, selectionArgs,
							MediaStore.Images.ImageColumns.DATE_ADDED + " DESC limit 1"); // limit 1
				} catch (Throwable e) {
					if (mDebug) {
						Utile.LogWarn(TAG, "onMediaContentChanged, null, DESC limit 1, Throwable: " + e.toString());
					}
				}
			}

			// all column
			if (cursor == null) {
				try {
					cursor = this.mContext.getContentResolver().query(contentUri, null, condition, selectionArgs,
							MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
				} catch (Throwable e) {
					if (mDebug) {
						Utile.LogWarn(TAG, "onMediaContentChanged, null, DESC, Throwable: " + e.toString());
					}
				}
			}

			// all column
			if (cursor == null) {
				try {
					cursor = this.mContext.getContentResolver().query(contentUri, null, condition, selectionArgs,
							MediaStore.Images.ImageColumns.DATE_ADDED);
				} catch (Throwable e) {
					if (mDebug) {
						Utile.LogWarn(TAG, "onMediaContentChanged, null, , Throwable: " + e.toString());
					}
				}
			}

			// cursor is null
			if (cursor == null) {
				String info = "cursor is null";
				if (this.mDebug) {
					Utile.LogWarn(TAG, "onMediaContentChanged, " + info);
				}

				onMediaContentChanged(info);

				return;
			}

			// check cursor moveToFirst
			if (!cursor.moveToFirst()) {
				String info = "cursor can not moveToFirst";
				if (this.mDebug) {
					Utile.LogWarn(TAG, "onMediaContentChanged, " + info);
				}

				onMediaContentChanged(info);

				return;
			} else { // moveToFirst

				// The status callback gets "" on success, or the failure text ("cursor is null",
				// "cursor can not moveToFirst" or an exception string), before any screenshot
				// decision.
				onMediaContentChanged("");
			}

			// android q
			String dataName = null;
			// On API 29 and above the DATA column is not in the projection, so RELATIVE_PATH is
			// read in its place.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				dataName = MediaStore.Images.ImageColumns.RELATIVE_PATH;
			} else { // <= android p
				dataName = MediaStore.Images.ImageColumns.DATA;
			}

			// column field
			int dataColumn = cursor.getColumnIndex(dataName);
			int dateTakenColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

			// data path
			String data = cursor.getString(dataColumn);
			// create date
			long dateTaken = cursor.getLong(dateTakenColumn);
			// A non-positive DATE_TAKEN falls back to DATE_ADDED, converted from seconds to
			// milliseconds, so 1000 becomes 1000000.
			if (dateTaken <= 0) { // error
				if (this.mDebug) {
					Utile.LogDebug(TAG, "onMediaContentChanged, dateTaken < 0");
				}

				// createDataColumn
				int createDataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
				// seconds to ms
				dateTaken = TimeUnit.SECONDS.toMillis(cursor.getLong(createDataColumn));
			}

			// android q
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

				// check copy file path
				if (this.mCopyFilePath == null || this.mCopyFilePath.isEmpty()) {
					if (this.mDebug) {
						Utile.LogError(TAG, "onMediaContentChanged, mCopyFilePath is null or empty");
					}

					return;
				}

				// display name column
				final int displayNameColumn = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DISPLAY_NAME);
				String displayName = cursor.getString(displayNameColumn);

				// Dedup is keyed on the display name from API 29 and on the full path below it, so
				// the same image triggers at most one screenshot callback while its key stays in
				// the list.
				if (checkCallback(displayName)) { // callback
					// not do
					return;
				}

				// The keywords are checked against the image's own path: relative path and name.
				data = data + displayName;
			} else { // <= android p
				if (checkCallback(data)) { // callback
					// not do
					return;
				}
			}

			handleMediaRowData(data, dateTaken);
		} catch (Throwable e) {
			if (this.mDebug) {
				Utile.LogError(TAG, "onMediaContentChanged, Throwable: " + e.toString());
			}

			onMediaContentChanged(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * handle data row of media's database
	 * 
	 * @param data
	 * @param dateTaken
	 */
	private void handleMediaRowData(String data, long dateTaken) {
		try {

			if (checkScreenShot(data, dateTaken)) { // screenshot
				if (this.mDebug) {
					Utile.LogDebug(TAG, "handleMediaRowData, data: " + data + ", dateTaken: " + dateTaken);
				}

				if (this.mScreenshotCallback != null) {
					// Screenshot notification
					onScreenshot("please_use_unity_screenshot");
				}
			} else {
				if (this.mDebug) {
					Utile.LogWarn(TAG, "handleMediaRowData, data: " + data + ", dateTaken: " + dateTaken
							+ " may not be a sreenshot");
				}
			}
		} catch (Throwable e) {
			if (this.mDebug) {
				Utile.LogError(TAG, "handleMediaRowData, Throwable: " + e.toString());
			}
		}

		// null
		this.mContentUri = null;
	}

	/**
	 * check it's screenshot
	 * 
	 * @param data
	 * @param dateTaken
	 * @return
	 */
	private boolean checkScreenShot(String data, long dateTaken) {
		// 现在是毫秒
		if (dateTaken < this.mStartListenTime || System.currentTimeMillis() - dateTaken > 10000) {
			return false;
		}

		// A null or empty path never counts.
		if (data == null || data.isEmpty()) { // null or empty
			return false;
		}

		// 小写
		String lowercase = data.toLowerCase();
		// 文件地址是否包含关键字
		for (int i = 0; i < mKeywords.size(); i++) {
			String keyword = mKeywords.get(i);
			if (lowercase.contains(keyword)) { // contains
				return true;
			}
		}

		return false;
	}

	/**
	 * check callback
	 * 
	 * @param path
	 * @return
	 */
	private boolean checkCallback(String path) {
		if (mHasCallbackPaths.contains(path)) { // contains
			return true;
		}

		// At most 20 keys are kept. When the list is full the 5 oldest are dropped before adding,
		// so the size goes 20, 15, 16. A null key is stored like any other.
		if (mHasCallbackPaths.size() >= 20) { // max 20

			// delete start 5
			for (int i = 0; i < 5; i++) {
				mHasCallbackPaths.remove(0);
			}
		}

		mHasCallbackPaths.add(path);

		return false;
	}

	/**
	 * on media content changed callback
	 * 
	 * @param info
	 */
	private void onMediaContentChanged(String info) {
		if (this.mMediaContentChangedCallback != null) { // not null
			this.mMediaContentChangedCallback.onNotify(info);
		}
	}

	/**
	 * on Screenshot
	 * 
	 * @param info
	 */
	private void onScreenshot(String info) {
		// getFilePath returns this value and stays "" until the first screenshot.
		this.mFilePath = info;

		if (this.mScreenshotCallback != null) { // not null
			this.mScreenshotCallback.onNotify(info);
		}
	}
}
