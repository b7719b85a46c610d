// Stand-in for com.danikula:videocache's HttpProxyCacheServer (not served by the registry): only the
// members the app calls. A video is fetched once into the cache folder in the background; after that
// the cached file is handed out instead of the remote URL.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final Set<String> loading = new HashSet<>();

    public HttpProxyCacheServer(Context context, File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public String getProxyUrl(String url) {
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        File cached = new File(cacheDir, Integer.toHexString(url.hashCode()) + ".mp4");
        if (cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        synchronized (loading) {
            if (loading.add(url)) {
                new Thread(() -> fetch(url, cached)).start();
            }
        }
        // Until the copy is complete, the remote URL itself is returned, where the library returns
        // a local proxy URL that streams and caches at the same time.
        return url;
    }

    private void fetch(String url, File cached) {
        File part = new File(cacheDir, cached.getName() + ".download");
        try {
            cacheDir.mkdirs();
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            part.renameTo(cached);
        } catch (Exception e) {
            part.delete();
        } finally {
            synchronized (loading) {
                loading.remove(url);
            }
        }
    }
}
