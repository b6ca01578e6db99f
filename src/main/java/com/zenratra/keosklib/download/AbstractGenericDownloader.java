package com.zenratra.keosklib.download;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.LruCache;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

@SuppressLint("NewApi")
public abstract class AbstractGenericDownloader<T> {

	private static final String LOG_TAG = AbstractGenericDownloader.class.getName();
	protected static final boolean SHOW_LOG = false;
	
	private static final int DEFAULT_DELAY_BEFORE_PURGE = 30;
	public static final String FILE_URL_PREFIX = "file:";

	private final Runnable mPurger = new Runnable() {
		@Override
		public void run() {
			clearMemoryCache();
		}
	};

	// Custom executor, only used on devices running honeycomb or later
	private Executor mCustomExecutor;
	
	private AbstractGenericAPICall.PutParamDataType mPutParamDataType = AbstractGenericAPICall.PutParamDataType.XWwwFormUrlencoded;
	
	/**
	 * The Handler binds to the Looper of the constructing thread. The object must therefore be
	 * created on a thread that has a Looper.
	 */
	private final Handler mPurgeHandler = new Handler();
	private final HashMap<String, String> mPutParameters = new HashMap<String, String>();
	private int mDelayBeforePurgeMemoryCache = DEFAULT_DELAY_BEFORE_PURGE;
	
	private final ConcurrentHashMap<String, DataDownloaderTask> mDownloadTaskCache = new ConcurrentHashMap<String, DataDownloaderTask>();
	private final ConcurrentHashMap<String, SoftReference<T>> mSoftDataCache;
	private final LruCache<String, T> mHardDataCache;
	private final boolean mUseMemoryCache;
	private final File mFileCacheDir;
	private final String mCacheFileExtension;
	private final boolean mPublishDownloadProgress;
	private final int mMaxCacheFileAge;

	/**
	 * Creates an AbstractGenericDownloader to download and cache data
	 * 
	 * @param useMemoryCache
	 *            Whether to use a memory cache
	 * @param fileCacheDir
	 *            A File object of the directory to use for file caching. May
	 *            be null, so that no file caching is done.
	 * @param memoryCacheSize
	 *            The maximal number of items in the memory cache (callers pass item counts)
	 * @param delayBeforePurge
	 *            Determines when the memory cache is purged after the last
	 *            download call, measured in seconds
	 * @param maxCacheFileAge
	 *            The maximal age of a file to qualify as a cached file, measured in
	 *            seconds. Use zero or less for endless file caching.
	 * @param cacheFileExtension
	 *            A String defining the extension the cache files have. May be
	 *            null, so that no extension is added.
	 * @param publishDownloadProgress
	 *            Whether the download progress is published to the listener
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public AbstractGenericDownloader(boolean useMemoryCache, File fileCacheDir, int memoryCacheSize,
			int delayBeforePurge, int maxCacheFileAge, String cacheFileExtension, boolean publishDownloadProgress) {

		mDelayBeforePurgeMemoryCache = delayBeforePurge;

		// Support for memory cache is only given for devices with API version
		// equal or greater to honeycomb (3.1)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			mUseMemoryCache = useMemoryCache;
		} else {
			mUseMemoryCache = false;
		}

		mFileCacheDir = fileCacheDir;
		mCacheFileExtension = cacheFileExtension;
		mPublishDownloadProgress = publishDownloadProgress;
		// Stored in milliseconds; a value of 30 seconds becomes 30000. A value of zero or less
		// keeps cached files valid forever.
		mMaxCacheFileAge = maxCacheFileAge * 1000;

		

		if (mUseMemoryCache) {
			// The item count is used here only as the map's initial capacity, not as a size
			// limit.
			mSoftDataCache = new ConcurrentHashMap<String, SoftReference<T>>(memoryCacheSize / 2);
			// Without an overridden sizeOf, LruCache counts entries rather than bytes, so this
			// limit is a count of items.
			mHardDataCache = new LruCache<String, T>(memoryCacheSize) {

				// Move evicted items from LRU cache to soft reference map
				@Override
				protected void entryRemoved(boolean evicted, String url, T oldValue, T newValue) {
					// Only true evictions are moved to the soft map. Explicit removals such as
					// evictAll in clearMemoryCache also report evicted=true, which is why
					// clearMemoryCache clears the soft map afterwards.
					if (evicted && oldValue != null) {
						mSoftDataCache.put(url, new SoftReference<T>(oldValue));
					}
				}
			};
		} else {
			mSoftDataCache = null;
			mHardDataCache = null;
		}

	}

	public void setCustomExecutor(Executor customExecutor) {
		this.mCustomExecutor = customExecutor;
	}

	protected HashMap<String, String> getPutParameters() {
		return mPutParameters;
	}

	protected void setPutParamDataType(AbstractGenericAPICall.PutParamDataType putParamDataType) {
		this.mPutParamDataType = putParamDataType;
	}

	public void clearMemoryCache() {
		if (mUseMemoryCache) {
			mHardDataCache.evictAll();
			// This must run after evictAll, because evictAll pushes every entry into the soft map
			// through entryRemoved.
			mSoftDataCache.clear();
		}
	}

	public void clearFileCache() {
		try {
			if (mFileCacheDir != null && mFileCacheDir.isDirectory() && mFileCacheDir.canWrite()) {
				File[] files = mFileCacheDir.listFiles();
				// listFiles returns null when the directory cannot be listed. The resulting
				// exception is swallowed by the catch below.
				for (File file : files) {
					file.delete();
				}
			}
		} catch (Exception e) {
		}
	}

	public void clearAllCaches() {
		clearMemoryCache();
		clearFileCache();
	}

	public void cancelDownloads(boolean clearFileCache) {
		for (DataDownloaderTask task : mDownloadTaskCache.values()) {
			task.cancel(true);
		}
		
		clearMemoryCache();
		if(clearFileCache) {
			clearFileCache();
		}
	}

	/**
	 * Download method which should be used by subclasses
	 * 
	 * @param url
	 *            Url which shall be downloaded
	 * @param listener
	 *            Listener, may not be null. Listener's onDownloadAbort
	 *            method is called when url is null or the download failed.
	 * @param cacheFileName
	 *            Name of the cache file. May be null, so that the name is
	 *            derived from the url.
	 * @param threadPriority
	 *            The thread priority used for downloading the data
	 */
	protected DataDownloaderTask download(String url, DataDownloadListener<T> listener, String cacheFileName, int threadPriority) {
		return download(url, listener, null, cacheFileName, threadPriority);
	}

	/**
	 * Download method which should be used by subclasses
	 * 
	 * @param url
	 *            Url which shall be downloaded
	 * @param listener
	 *            Listener, may not be null. Listener's onDownloadAbort
	 *            method is called when url is null or the download failed.
	 * @param dataCacheDir
	 *            Directory to be used for file caching. May be null, so that the directory specified in the constructor is used.
	 * @param cacheFileName
	 *            Name of the cache file. May be null, so that the name is
	 *            derived from the url.
	 * @param threadPriority
	 *            The thread priorities used when pool threads are created for downloading the data
	 */
	protected DataDownloaderTask download(String url, DataDownloadListener<T> listener, File dataCacheDir, String cacheFileName, int threadPriority) {
		
		// Validate there is an url
		if (url == null) {
			
			listener.onDownloadAbort(false, "URL or listener is null");
		}else {

			// Reset the timer for the purge so that the memory gets only purged
			// when no calls happen for the specific time span
			resetPurgeTimer();

			// In case of a post request, all parameters are to be added before
			// the call
			String urlForCache = url;
			if (mPutParamDataType == AbstractGenericAPICall.PutParamDataType.POST) {
				// The cache key must match the one built in getDataFromFileCache and cacheData.
				// For example, url "x/y" with mag_un_id "42" and a "full" parameter gives
				// "x/y42full". A missing mag_un_id is appended as the text "null".
				urlForCache = url + mPutParameters.get("mag_un_id");
				if (mPutParameters.containsKey("full")) {
					urlForCache += "full";
				} else if (mPutParameters.containsKey("teaser")) {
					urlForCache += "teaser";
				}
			}
			
			// Fetch the data from the cache or download it
			T data = getDataFromMemoryCache(urlForCache);
			if (data == null) {

				// The task is keyed by the plain url, not by the POST-augmented cache key. Two
				// POST calls with different parameters for the same url therefore share one entry
				// in mDownloadTaskCache.
				return forceDownload(url, listener, dataCacheDir, cacheFileName, threadPriority);
			}

			// Load from cache
			else {

				listener.onDownloadComplete(data, true, cacheFileName);

			}
		}

		// Null is returned both on a memory-cache hit and when url is null. Callers get a task
		// only when a download was actually started.
		return null;
	}

	protected DataDownloaderTask forceCreateDownloadTask(String urlString, DataDownloadListener<T> listener, File dataCacheDir, int threadPriority) {
		return new DataDownloaderTask(urlString, listener, mPublishDownloadProgress, dataCacheDir, threadPriority);
	}

	private DataDownloaderTask forceDownload(String url, DataDownloadListener<T> listener, File dataCacheDir, String cacheFileName, int threadPriority) {

		DataDownloaderTask task = createDownloadTask(url, listener, dataCacheDir, threadPriority);
		if (task != null) {
			listener.onDownloadStart(task);
			try {
				if (mCustomExecutor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// The first parameter is unused. params[1] carries the cache file name and may
					// be null.
					task.executeOnExecutor(mCustomExecutor, new String[] { null, cacheFileName });
				} else {
					task.executeOnThreadPool(new String[] { null, cacheFileName });
				}
			} catch (RejectedExecutionException e) {
				// the task never runs: it is forgotten and the listener told
				mDownloadTaskCache.remove(url, task);
				listener.onDownloadAbort(false, e.getMessage());
			}
		}
		return task;
	}

	private void resetPurgeTimer() {
		mPurgeHandler.removeCallbacks(mPurger);
		// The delay is given in seconds and converted to milliseconds. Each download call
		// postpones the purge, so the memory cache is cleared only after a quiet period of that
		// length.
		mPurgeHandler.postDelayed(mPurger, mDelayBeforePurgeMemoryCache * 1000);
	}

	private T getDataFromMemoryCache(String url) {

		if (mUseMemoryCache) {
			T data = mHardDataCache.get(url);

			// Check the hard cache
			if (data != null) {
				return data;
			}

			// Check the soft cache
			synchronized (mSoftDataCache) {
				SoftReference<T> softReference = mSoftDataCache.get(url);
				if (softReference != null) {
					data = softReference.get();
					if (data != null) {
						return data;
					} else {
						// Soft reference has been Garbage Collected
						mSoftDataCache.remove(url);
					}
				}
			}

		}
		return null;
	}

	private T getDataFromFileCache(String urlString, String cacheFileName, File dataCacheDir) {

		// In case of a post request, all parameters are to be added before the
		// call
		String keyForCache = urlString;
		if (mPutParamDataType == AbstractGenericAPICall.PutParamDataType.POST) {
			keyForCache += mPutParameters.get("mag_un_id");
			if (mPutParameters.containsKey("full")) {
				keyForCache += "full";
			} else if (mPutParameters.containsKey("teaser")) {
				keyForCache += "teaser";
			}
		}
		
		// Determine the data cache sub folder
		if (dataCacheDir == null) {
			dataCacheDir = mFileCacheDir;
		}

		// Check the file cache
		if (dataCacheDir != null && dataCacheDir.isDirectory() && dataCacheDir.canRead()) {

			File file = createDataFile(dataCacheDir, keyForCache, cacheFileName, mCacheFileExtension);
			long currentTime = System.currentTimeMillis();

			// A file counts as fresh while lastModified + max age lies in the future. With a
			// 60-second age, a file written 59 seconds ago is used and one written 61 seconds ago
			// is ignored.
			if (file.exists() && (mMaxCacheFileAge <= 0 || file.lastModified() + mMaxCacheFileAge > currentTime)) {
				T data = deserializeDataFromFile(file);

				// Place the data back in the memory cache for faster access
				// later
				if (mUseMemoryCache && data != null) {
					// The entry is keyed by the POST-augmented key, so later
					// getDataFromMemoryCache calls with the same parameters hit it.
					mHardDataCache.put(keyForCache, data);
				}
				return data;
			}
		}
		return null;
	}

	private void cacheData(String urlString, T data, byte[] byteData, String fileName, File dataCacheDir) {
		
		// In case of a post request, all parameters are to be added before the call
		String urlForCache = urlString;
		if (mPutParamDataType == AbstractGenericAPICall.PutParamDataType.POST) {
			urlForCache = urlForCache + mPutParameters.get("mag_un_id");
			if (mPutParameters.containsKey("full")) {
				urlForCache += "full";
			} else if (mPutParameters.containsKey("teaser")) {
				urlForCache += "teaser";
			}
		}

		// Cache the data in memory
		if (mUseMemoryCache) {
			// A null data value here would make LruCache.put throw. The method is reached only
			// after deserializeDataFromByteArray, and that result is not null-checked.
			mHardDataCache.put(urlForCache, data);
		}
		
		// Determine the data cache sub folder
		if (dataCacheDir == null) {
			dataCacheDir = mFileCacheDir;
		}

		// Store file into file cache
		OutputStream out = null;
		if (dataCacheDir != null && dataCacheDir.isDirectory() && dataCacheDir.canWrite()) {
			File file = null;
			try {
				file = createDataFile(dataCacheDir, urlForCache, fileName, mCacheFileExtension);
				out = new BufferedOutputStream(new FileOutputStream(file));
				serializeDataToStream(data, byteData, out);
				out.close();
			} catch (final Exception e) {
				// a partly written file would later be read as cached data
				if (file != null) {
					file.delete();
				}
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	protected abstract void serializeDataToStream(T data, byte[] byteData, OutputStream out) throws IOException;

	protected abstract T deserializeDataFromFile(File file);

	protected abstract T deserializeDataFromByteArray(byte[] byteArray);

	private DataDownloaderTask createDownloadTask(String url, DataDownloadListener<T> listener, File dataCacheDir, int threadPriority) {
		synchronized (mDownloadTaskCache) {
			DataDownloaderTask existingTask = mDownloadTaskCache.get(url);
			if (existingTask != null) {
				DataDownloadListener<T> existingListener = existingTask.getDataDownloadListener();
				// Only the same listener asking for the same url is dropped. A different listener
				// gets a new task, which replaces the older one in mDownloadTaskCache.
				if (existingListener != null && listener == existingListener) {
					// Null tells forceDownload not to start anything or notify the listener.
					return null;
				}
			}

			DataDownloaderTask task = forceCreateDownloadTask(url, listener, dataCacheDir, threadPriority);
			mDownloadTaskCache.put(url, task);
			return task;
		}
	}

	private static File createDataFile(File dataCacheDir, String urlString, String cacheFileName, String cacheFileExtension) {

		String fileName = cacheFileName;
		if (fileName == null) {
			// For file: URLs the remainder after the prefix is used as a path relative to
			// dataCacheDir.
			if (urlString.startsWith(FILE_URL_PREFIX)) {
				fileName = urlString.substring(FILE_URL_PREFIX.length());
			} else {
				fileName = urlString.substring(urlString.lastIndexOf("/") + 1);
				if (fileName.startsWith("COVER_")) {
					// For COVER_ names everything after the last "/mag_" is used, with slashes
					// removed. For example, ".../mag_12/COVER_a" becomes "12COVER_a".
					fileName = urlString.substring(urlString.lastIndexOf("/mag_") + 5);
					fileName = fileName.replace("/", "");
				}
			}
		}

		return new File(dataCacheDir, fileName + (cacheFileExtension != null ? "." + cacheFileExtension : ""));
	}

	public class DataDownloaderTask extends AsyncTaskThreadPool<String, Integer, T> {

		public static final int PRIORITY_HIGH = Process.THREAD_PRIORITY_URGENT_DISPLAY;
		public static final int PRIORITY_DEFAULT = Process.THREAD_PRIORITY_DEFAULT;
		public static final int PRIORITY_LOW = Process.THREAD_PRIORITY_LOWEST;

		public static final int IO_BUFFER_SIZE = 16 * 1024;

		protected final String mUrl;
		private final DataDownloadListener<T> mDataDownloadListener;
		protected final boolean mPublishProgress;
		protected final File mFileCacheDir;
		protected final int mThreadPriority;
		protected volatile String mErrorMessage;
		protected String mFilename;

		public DataDownloaderTask(String urlString, DataDownloadListener<T> listener, boolean publishProgress, File dataCacheDir, int threadPriority) {
			mUrl = urlString;
			mDataDownloadListener = listener;
			mPublishProgress = publishProgress;
			mFileCacheDir = dataCacheDir;

			// Only the known priorities are accepted, any other value falls
			// back to the default priority
			switch (threadPriority) {
			case Process.THREAD_PRIORITY_URGENT_DISPLAY:
				mThreadPriority = threadPriority;
				break;

			case Process.THREAD_PRIORITY_DEFAULT:
				mThreadPriority = threadPriority;
				break;

			case Process.THREAD_PRIORITY_LOWEST:
				mThreadPriority = threadPriority;
				break;

			// Any unrecognised value is mapped to PRIORITY_DEFAULT, so only the three constants
			// above can reach setThreadPriority.
			default:
				mThreadPriority = Process.THREAD_PRIORITY_DEFAULT;
				break;
			}

		}

		public DataDownloadListener<T> getDataDownloadListener() {
			return mDataDownloadListener;
		}

		public String getUrl() {
			return mUrl;
		}

		@Override
		protected T doInBackground(String... params) {

			/*
			 * params[1] is the name of the cache file, may be null
			 */

			// Set the thread priority requested for this task
			android.os.Process.setThreadPriority(mThreadPriority);

			// Check the file cache first
			T data = getDataFromFileCache(mUrl, params[1], mFileCacheDir);

			// Data found in cache
			if (data != null) {

				return data;
			}

			// Download the data unless it is a local file
			else if (!mUrl.startsWith(FILE_URL_PREFIX)) {

				HttpURLConnection urlConnection = null;
				InputStream in = null;
				ByteArrayOutputStream output = null;
				try {
					// Determine the content size
					// for better ByteArrayOutputStream space allocation
					final URL url = new URL(mUrl);
					// Only plain http URLs use the retry-on-IOException-free path. All other
					// schemes are cast to HttpsURLConnection, and a non-https URL would throw
					// ClassCastException there, which the generic catch absorbs.
					if (url.toString().startsWith("http://")) {
						urlConnection = launchHttpUrlConnection(url, 5);
					} else {
						urlConnection = launchUrlConnection(url, 5, 0, 0);
					}

					if (urlConnection != null) {
						output = null;
						if(params[1] != null) {
							mFilename = params[1];
						} else {
							List<String> contentDispositionHeaderFields = urlConnection.getHeaderFields().get("Content-Disposition");
							if(contentDispositionHeaderFields != null) {
								String contentDispositionFieldString = contentDispositionHeaderFields.get(0);
								// The value after the first '=' is cut down to its last path
								// segment. Empty, "." and ".." yield null, which keeps names such
								// as "../x" from leaving the cache directory. Surrounding quotes
								// are kept as part of the name.
								mFilename = lastPathSegment(contentDispositionFieldString.substring(contentDispositionFieldString.indexOf("=") + 1));
							} else {
								mFilename = null;
							}
						}
				
						in = urlConnection.getInputStream();
						int contentSize = urlConnection.getContentLength();

						if (-1 == contentSize) {
							output = new ByteArrayOutputStream();
						} else {
							// getContentLength is -1 when the length is unknown. A known length
							// presizes the buffer to avoid repeated growth.
							output = new ByteArrayOutputStream(contentSize);
						}

						copyAndPublishProgress(in, output, urlConnection.getContentLength());

						final byte[] byteData = output.toByteArray();

						// A cancelled copy leaves byteData incomplete. Returning here keeps that
						// partial data out of both caches.
						if (isCancelled()) {
							return null;
						}
						
						data = deserializeDataFromByteArray(byteData);

						// Cache the data
						cacheData(mUrl, data, byteData, mFilename, mFileCacheDir);
					}
				} catch (IOException e) {
					Log.w(LOG_TAG, "I/O error while retrieving data from " + mUrl, e);
					mErrorMessage = e.getMessage();
				} catch (final IllegalStateException e) {
					mErrorMessage = e.getMessage();
				} catch (final Exception e) {
					mErrorMessage = e.getMessage();
				} catch (final OutOfMemoryError e) {
					mErrorMessage = e.getMessage();
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
					if (output != null) {
						try {
							output.close();
						} catch (Exception e) {
						}
					}
				}
			}

			return data;
		}

		private String lastPathSegment(String name) {
			int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
			String segment = name.substring(separator + 1);
			if (segment.length() == 0 || segment.equals(".") || segment.equals("..")) {
				return null;
			}
			return segment;
		}

		private void addPostParams(HttpURLConnection urlConnection) {
			OutputStream os = null;
			try {
				if (mPutParameters.size() > 0) {
					Log.i(LOG_TAG, "post params:");
					int n = mPutParameters.size();
					final StringBuffer buffer = new StringBuffer();
					Set<Map.Entry<String, String>> entries = mPutParameters.entrySet();
					int i = 0;
					for (Map.Entry<String, String> entry : entries) {
						i++;
						buffer.append(String.format(Locale.US, "%s=%s", URLEncoder.encode(entry.getKey(), "UTF-8"), URLEncoder.encode(entry.getValue(), "UTF-8")));
						// The separator goes between entries only: n entries produce n-1 '&'. Keys
						// and values are URL-encoded, as the content type says.
						if (i < n) {
							buffer.append("&");
						}
						Log.i(LOG_TAG, String.format(Locale.US, "    %s = %s", entry.getKey(), entry.getValue()));
					}
					
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					os = urlConnection.getOutputStream();
					os.write(buffer.toString().getBytes("UTF-8"));
				} else {
					urlConnection.setRequestMethod("GET");
				}

			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		protected HttpsURLConnection launchUrlConnection(URL url, int maxRetries, long startBytesRange, long endBytesRange) throws IOException {
			final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			// set before addPostParams, which connects to write the body
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(30000);
			
			if (mPutParamDataType == AbstractGenericAPICall.PutParamDataType.POST) {
				addPostParams(urlConnection);
			} else { 
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
			}
			
			// A Range header is sent only when both bounds are positive, so a range that starts at
			// byte 0 is never requested.
			if (startBytesRange > 0 && endBytesRange > 0) {
				urlConnection.setRequestProperty("Range", "bytes=" + startBytesRange + "-" + endBytesRange);
			}

			HttpsURLConnection connectionToReturn = null;
			try {

				urlConnection.connect();
				final int responseCode = urlConnection.getResponseCode();
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:

					connectionToReturn = urlConnection;
					break;

				case HttpURLConnection.HTTP_PARTIAL:

					connectionToReturn = urlConnection;
					break;

				// The value -1 means no valid HTTP status line was read. Up to maxRetries attempts
				// are made in total, each on a fresh connection.
				case -1:

					// No valid response code could be retrieved, retry if
					// possible
					if (maxRetries > 1) {
						urlConnection.disconnect();
						connectionToReturn = launchUrlConnection(url, maxRetries - 1, startBytesRange, endBytesRange);
					} else {
						mErrorMessage = "Error " + responseCode + " while retrieving data from " + mUrl;
					}
					break;

				default:

					// The caller disconnects only a returned connection.
					urlConnection.disconnect();
					mErrorMessage = "Error " + responseCode + " while retrieving data from " + mUrl;
					break;
				}
			} catch (final IOException e) {
				// Connect or read failures are retried the same way. After the last attempt, null
				// is returned and mErrorMessage is set instead of the exception being thrown.
				if (maxRetries > 1) {
					urlConnection.disconnect();
					connectionToReturn = launchUrlConnection(url, maxRetries - 1, startBytesRange, endBytesRange);
				} else {
					mErrorMessage = "Error " + e + " while retrieving data from " + mUrl;
				}
			}

			return connectionToReturn;
		}

		protected HttpURLConnection launchHttpUrlConnection(URL url, int maxRetries) throws IOException {
			final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			HttpURLConnection connectionToReturn = null;
			
			if (mPutParamDataType == AbstractGenericAPICall.PutParamDataType.POST) {
				addPostParams(urlConnection);
			} else {
				urlConnection.setRequestMethod("GET");
			}
			
			// Unlike the https path, IOExceptions here are not retried and propagate to
			// doInBackground.
			urlConnection.connect();

			final int responseCode = urlConnection.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:

				connectionToReturn = urlConnection;
				break;

			case -1:

				if (maxRetries > 1) {
					urlConnection.disconnect();
					connectionToReturn = launchHttpUrlConnection(url, maxRetries - 1);
				} else {
					mErrorMessage = "Error " + responseCode + " while retrieving data from " + mUrl;
				}
				break;

			default:

				urlConnection.disconnect();
				mErrorMessage = "Error " + responseCode + " while retrieving data from " + mUrl;
				break;
			}

			return connectionToReturn;
		}

		@Override
		protected void onPostExecute(T data) {

			// Removing the entry lets a later call for the same url and listener start a new task;
			// an entry that a newer task took over stays.
			mDownloadTaskCache.remove(mUrl, this);

			// Check for listener interface availability
			if (mDataDownloadListener != null) {

				// Notify the attached listener
				if (data != null && !isCancelled()) {
					mDataDownloadListener.onDownloadComplete(data, false, mFilename);
				} else {
					mDataDownloadListener.onDownloadAbort(isCancelled(), mErrorMessage);
				}
			}
		}

		@Override
		protected void onCancelled(T result) {
			// Cancellation reports an abort with no message, regardless of mErrorMessage.
			mDownloadTaskCache.remove(mUrl, this);

			if (mDataDownloadListener != null) {
				mDataDownloadListener.onDownloadAbort(true, null);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progressBytes) {
			if (mDataDownloadListener != null) {
				// The first value is bytes received so far. The second is the total length, or -1
				// when unknown.
				mDataDownloadListener.onBytesReceived(progressBytes[0], progressBytes[1]);
			}
		}

		protected void copyAndPublishProgress(InputStream inputStream, OutputStream outputStream, int contentLength) throws IOException {
			byte[] buffer = new byte[1024];
			int readByte = inputStream.read(buffer);
			int trafficInBytes = 0;

			while (!isCancelled() && readByte != -1) {
				outputStream.write(buffer, 0, readByte);
				trafficInBytes += readByte;

				if (mPublishProgress) {
					// With publishing on, progress is reported after every 1024-byte read. For a
					// 16 KB body that means 16 updates.
					publishProgress(new Integer[] { trafficInBytes, contentLength });
				}

				readByte = inputStream.read(buffer);
			}
			outputStream.flush();
			// The output stream is closed here. The later close in doInBackground's finally block
			// is a second, harmless close.
			outputStream.close();
		}
	}

}
