/*
 * Shows a bitmap for a path in an ImageView, checking caches before downloading. getFromCache
 * tries a 20-entry LRU map of strong references, then a map of soft references, then decodes the
 * path as a local file. A full miss starts an AsyncTask that downloads the path over HTTP through
 * HttpUtils and caches the result. Both caches and the context are static, so all instances share
 * them. Entries evicted from the first level move to the second and are also written as JPEG files
 * under the app cache directory.
 */
package calnorex.abeasy.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description 具有缓存功能的异步图片加载类
 * 主要方法：
 * 1.loadimage()用于加载图片，并将其显示到对应的imageview中
 *
 */
public class AsyncImageLoader {
    /**
     * Created lazily by getInstace with whatever context the static field holds at that moment,
     * which is null if no constructor or loadimage call has run yet.
     */
    private static AsyncImageLoader asyncImageLoader;
    private static Context context;
    /**
     * Upper bound on first-level entries; the access-ordered map keeps the least recently read or
     * written entry at its head.
     */
    private static final int MAX_IMAGE = 20;
    // 创建第一级缓存，储存的是真实的图片对象
    // 为什么使用了LinkedHashMap，每次在获取数据的时候，都会把对应的数据，添加到链表尾部
    static private LinkedHashMap<String, Bitmap> firstCacheMap = new LinkedHashMap<String, Bitmap>(
            MAX_IMAGE, 0.75f, true) {
        private static final long serialVersionUID = 7077431214968724555L;

        // 当Map中使用了put或者putAll方法的时候，这个方法会被调用
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (this.size() > MAX_IMAGE) {// 如果存储的图片数量大于二十，就将第一级缓存中最旧的图片移动到第二级缓存中，并写入磁盘缓存
                // Example: with 20 entries, a put of a 21st makes size 21, so the head entry is
                // copied into secondCacheMap and to disk, and returning true drops it from this
                // map.
                secondCacheMap.put(eldest.getKey(),
                        new SoftReference<Bitmap>(eldest.getValue()));
                diskCache(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };
    // 创建第二级缓存，储存的是图片的软引用，当系统内存不足的时候，就会清空里面储存的图片
    static private ConcurrentHashMap<String, SoftReference<Bitmap>> secondCacheMap = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    /**
     * Every constructor call replaces the single static context that all instances and diskCache
     * use.
     */
    public AsyncImageLoader(Context context) {
        AsyncImageLoader.context = context;
    }

    public static AsyncImageLoader getInstace() {
        if (asyncImageLoader == null) {
            asyncImageLoader = new AsyncImageLoader(context);
        }
        return asyncImageLoader;
    }

    /**
     * @param context   上下文
     * @param path      图片的地址（手机内部存储路径或者图片的网址）
     * @param imageView 显示图片的imageview
     * @description 具有缓存功能异步加载本地或者网络上的图片，并显示在对应的imageview上
     */
    public void loadimage(final Activity context, String path,
                          final ImageView imageView) {
        // A cache hit is applied on the UI thread through runOnUiThread; a miss starts a
        // background download instead. The disk cache written on eviction needs a context, which
        // nothing else sets.
        AsyncImageLoader.context = context.getApplicationContext();
        Bitmap bitmap = getFromCache(path);
        if (bitmap != null) {
            // Cancelling here stops an earlier task for a different path from later overwriting
            // the cached picture set now.
            cancelAsyncTask(path, imageView);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // bitmap is assigned once, so the anonymous Runnable can capture it.
                    imageView.setImageBitmap(bitmap);
                    imageView.postInvalidate();
                }
            });
        } else {
            cancelAsyncTask(path, imageView);
            AsyncImageLoaderTask task = new AsyncImageLoaderTask(context, imageView);
            // The tag is where the next loadimage call for this view finds the task in order to
            // cancel it.
            imageView.setTag(task);
            task.execute(path);
        }
    }

    /**
     * @param path      图片对应的地址
     * @param imageView 显示图片的imageview
     * @description 取消与该图片地址不符的加载任务
     */

    private void cancelAsyncTask(String path, ImageView imageView) {
        // The task last started for this image view is kept in its tag; one loading another path,
        // or not started yet (path still null), is cancelled and so never shows its picture.
        AsyncImageLoaderTask task = (AsyncImageLoaderTask) imageView.getTag();
        if (task != null) {
            String downkey = task.path;
            if (downkey == null || !downkey.equals(path)) {
                task.cancel(true);
            }
        }
    }



    private void addFirstBitmapCache(String path, Bitmap result) {
        if (result != null) {
            // Puts take the map's own lock, the same one getFromCache holds while it reads and
            // reorders.
            synchronized (firstCacheMap) {
                firstCacheMap.put(path, result);
            }
        }
    }

    /**
     * 把图片缓存到手机存储中
     *
     * @param str    图片对应的网络地址
     * @param bitmap 要缓存的图片
     */
    private static void diskCache(String str, Bitmap bitmap) {
        // The key is appended as the file name under the app cache directory and the bitmap is
        // written as JPEG at quality 100; only FileNotFoundException is caught when opening.
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator
                + str;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从缓存中获取对应的图片，这里是有优先顺序的，第一级缓存中的图片优先获取，再从第二级缓存中获取
     * 如果第二级缓存中存在，就将这个图片重新放到第一级缓存中
     * 第二级缓存也未命中，就只能从手机存储中获取图片了
     *
     * @param path 图片的路径（手机内部存储路径或者图片的网址）
     */
    private Bitmap getFromCache(String path) {

        Bitmap bitmap = null;
        synchronized (firstCacheMap) {
            bitmap = firstCacheMap.get(path);
            if (bitmap != null) {// 从第一级缓存中获得图片，并且将这个图片放到LinkedHashMap的尾部，实现LRU算法
                firstCacheMap.remove(path);
                firstCacheMap.put(path, bitmap);
                return bitmap;
            }
        }
        // Reached only on a first-level miss; a non-null soft reference is promoted back into the
        // first level when its bitmap is still held.
        SoftReference<Bitmap> softReference_bitmap = secondCacheMap.get(path);
        if (softReference_bitmap != null) {
            // The soft reference may already be cleared; then null is returned and nothing is put
            // into the first-level cache.
            bitmap = softReference_bitmap.get();
            addFirstBitmapCache(path, bitmap);
        } else {
            secondCacheMap.remove(path);
            // On a full miss the path is tried as a local file, and a decoded bitmap is put into
            // the first-level map, which can evict an entry to the second level and disk.
            Bitmap local_bitmap = getFromLocal(path);
            if (local_bitmap != null) {
                firstCacheMap.put(path, local_bitmap);
                bitmap = local_bitmap;
            }
        }
        return bitmap;
    }

    /**
     * 从手机存储中找寻图片
     */
    private Bitmap getFromLocal(String path) {
        Bitmap bitmap = null;
        // A null path, a missing file or data that BitmapFactory cannot decode all leave the
        // result null.
        if (path != null) {

            FileInputStream in = null;
            try {
                in = new FileInputStream(path);
                bitmap = BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Each instance serves one view: doInBackground stores the path and downloads on a worker
     * thread, then onPostExecute, on the UI thread, caches and shows the result unless the task
     * was cancelled.
     */
    private class AsyncImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private Bitmap bitmap;
        private String path;
        private Activity activity;

        public AsyncImageLoaderTask(Activity activity, ImageView imageView) {
            this.imageView = imageView;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Setting path here is what lets cancelAsyncTask tell which path a running task
            // belongs to.
            path = params[0];
            return loadBitmap(path);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            super.onPostExecute(result);
            this.bitmap = result;
            // A cancelled task's bitmap is dropped, so it is neither cached nor shown.
            if (isCancelled()) {
                bitmap = null;
            }
            if (bitmap != null) {
                addFirstBitmapCache(path, bitmap);
                imageView.setImageBitmap(bitmap);
            }
        }

    }

    /**
     * A plain file path has no URL protocol, so new URL throws MalformedURLException and null is
     * returned; IO errors also give null, and the stream is always closed.
     */
    private Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = HttpUtils.download(path);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

}
