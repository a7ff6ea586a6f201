/*
 * Holds the page URLs and purchase items parsed from a server resource JSON in one process-wide
 * instance, and caches downloaded files under the app cache folder. init must run before
 * getInstance, which throws until then, and a later init swaps in a fresh instance. Both cache
 * methods map a URL to a file through getCacheFile, so writeCacheFile and findPathForCacheFile
 * agree on locations. Zip archives are unpacked beside themselves so their entries can be looked
 * up by URL.
 */
package com.pririzo.resource;

import android.content.Context;

import com.pririzo.resource.util.Decompress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.evbelio.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * サーバから取得したリソース情報 (画面の URL、課金アイテム) を保持するクラスです。<br>
 * リソースファイルのキャッシュ (アプリのキャッシュフォルダ) も管理します。
 */
public class ResourceManager {

	/**
	 * Subfolder of the app cache folder; each URL host gets its own folder below it.
	 */
	private static final String CACHE_DIR_NAME = "resources";
	private static final String ZIP_EXTENSION = ".zip";
	private static final int TIMEOUT_MS = 30000;

	private static ResourceManager sInstance;

	private final File mCacheDir;
	private final Map<String, String> mUrls;
	private final List<PurchaseItem> mPurchaseItems;

	/**
	 * A missing "urls" or "purchase_items" section leaves the map or list empty rather than
	 * failing, and array elements that are not objects are skipped.
	 */
	private ResourceManager(Context context, JSONObject resources) {
		mCacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);

		Map<String, String> urls = new HashMap<String, String>();
		JSONObject urlsJson = resources.optJSONObject("urls");
		if (urlsJson != null) {
			Iterator<String> keys = urlsJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				urls.put(key, urlsJson.optString(key, null));
			}
		}
		mUrls = Collections.unmodifiableMap(urls);

		List<PurchaseItem> items = new ArrayList<PurchaseItem>();
		JSONArray itemsJson = resources.optJSONArray("purchase_items");
		if (itemsJson != null) {
			for (int i = 0; i < itemsJson.length(); i++) {
				JSONObject item = itemsJson.optJSONObject(i);
				if (item == null) {
					continue;
				}
				items.add(new PurchaseItem(item.optString("product_id", null),
						item.optString("name", null), item.optString("amount", null)));
			}
		}
		mPurchaseItems = Collections.unmodifiableList(items);
	}

	/**
	 * リソース情報からインスタンスを作成します。既にある場合は置き換えます。
	 * @param context コンテキスト
	 * @param resources サーバから取得したリソース情報
	 */
	public static synchronized void init(Context context, JSONObject resources) {
		// Replaces any earlier instance; code that kept the old reference keeps seeing the old
		// URLs and items.
		sInstance = new ResourceManager(context, resources);
	}

	/**
	 * @return init() 済みの場合 true
	 */
	public static synchronized boolean hasInstance() {
		return sInstance != null;
	}

	/**
	 * @return インスタンス
	 */
	public static synchronized ResourceManager getInstance() {
		if (sInstance == null) {
			throw new RuntimeException("Resource is not instantiate yet.");
		}
		return sInstance;
	}

	/**
	 * @param key 画面や API のキー (例 "home", "purchase.request")
	 * @return URL、無い場合は null
	 */
	public String getUrl(String key) {
		return mUrls.get(key);
	}

	/**
	 * @return ショップで販売する課金アイテム
	 */
	public List<PurchaseItem> getPurchaseItems() {
		return mPurchaseItems;
	}

	/**
	 * キャッシュ済みのファイルを探します。
	 * @param url ファイルの URL (zip で展開されたファイルの URL も可)
	 * @return キャッシュファイルのパス、無い場合は null
	 */
	public String findPathForCacheFile(String url) {
		File file = getCacheFile(url);
		// A directory at that path, or a URL with no usable file path, counts as not cached.
		if (file == null || !file.isFile()) {
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * ファイルをダウンロードしてキャッシュに保存します。<br>
	 * zip ファイルは同じフォルダに展開するため、中のファイルも URL で見つかります。
	 * @param url ファイルの URL
	 * @return 保存したファイル
	 * @throws IOException ダウンロードや展開に失敗した場合
	 */
	public File writeCacheFile(String url) throws IOException {
		File file = getCacheFile(url);
		if (file == null) {
			throw new IOException("Invalid URL: " + url);
		}
		File dir = file.getParentFile();
		// isDirectory is checked first because mkdirs returns false when the folder already
		// exists.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}

		// Downloading into a side file and renaming afterwards keeps a partly written file from
		// ever sitting at the path findPathForCacheFile reports.
		File temp = new File(dir, file.getName() + ".download");
		download(url, temp);
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Cannot write " + file);
		}
		LogUtil.d("cached " + url + " : " + file);

		// Entries are unpacked into the archive's own folder; when unzipping fails, the archive
		// has already been renamed into place and stays cached.
		if (file.getName().endsWith(ZIP_EXTENSION)) {
			if (!Decompress.unzipToCacheFile(file, dir)) {
				throw new IOException("Cannot unzip " + file);
			}
		}
		return file;
	}

	private void download(String url, File target) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			// Any status other than 200 throws before the target file is opened, so no file is
			// created for it.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server answered " + status + " for " + url);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * URL に対応するキャッシュファイル (キャッシュフォルダ/ホスト_ポート/パス) を返します。
	 * @return 対応するファイル、URL がファイルを指していない場合は null
	 */
	private File getCacheFile(String url) {
		if (url == null) {
			return null;
		}
		URI uri;
		try {
			// normalize removes dot segments, e.g. /a/../b.png becomes /b.png, while /../x.png
			// keeps its leading /.. and is rejected below so no cache path climbs above the host
			// folder.
			uri = new URI(url).normalize();
		} catch (URISyntaxException e) {
			LogUtil.w("Invalid URL: " + url);
			return null;
		}
		String host = uri.getHost();
		String path = uri.getPath();
		// A path ending in a slash names a folder, not a file; the query and fragment are not part
		// of the path, so URLs differing only in them share one cache file.
		if (host == null || path == null || path.length() == 0 || path.endsWith("/")
				|| path.startsWith("/..")) {
			return null;
		}
		String hostDir = (uri.getPort() == -1) ? host : host + "_" + uri.getPort();
		return new File(new File(mCacheDir, hostDir), path);
	}
}
