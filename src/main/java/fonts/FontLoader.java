/*
 * Loads downloadable fonts through FontsContractCompat and caches successful typefaces by key.
 * Every failure becomes an int result code. requestFont checks the LRU cache first, then fetches
 * the font family and checks its status and each font's result. Only when all of them report
 * success does it build a Typeface, cache it and return it. The class also creates static shared
 * state: a single-thread executor, and a string-keyed map of consumer lists with a lock object.
 */
package fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FontLoader {
    /**
     * Holds up to 16 typefaces. The least recently used entry is evicted when a new one is added
     * to a full cache.
     */
    public static final LruCache<String, Typeface> cache = new LruCache<>(16);
    public static final Object lock = new Object();
    public static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingRequests = new SimpleArrayMap<>();
    public static final ExecutorService executor;

    public static final class FontResult {
        public final Typeface typeface;
        /**
         * 0 with a typeface means success. Any other value is one of the failure codes set in
         * requestFont and comes with a null typeface.
         */
        public final int resultCode;

        public FontResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }

        @SuppressLint("WrongConstant")
        public FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }
    }

    static {
        PriorityThreadFactory threadFactory = new PriorityThreadFactory("fonts-androidx", 10);
        // At most one worker thread, created on demand with an unbounded queue. Core timeout lets
        // that thread end after 10 seconds idle, so no thread lingers between requests.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPool.allowCoreThreadTimeOut(true);
        executor = threadPool;
    }

    /**
     * Runs synchronously on the calling thread, so the fetch must not run on the main thread. A
     * cache hit for cacheKey returns at once without a fetch, even if context, request or style
     * differ.
     */
    public static FontResult requestFont(String cacheKey, Context context, FontRequest request, int style) {
        Typeface typeface = cache.get(cacheKey);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        FontFamilyResult familyResult = null;
        try {
            familyResult = FontsContractCompat.fetchFonts(context, null, request);
            int resultCode = -3;
            // A non-zero family status gives -2 when it is 1 and -3 for any other value.
            if (familyResult.getStatusCode() != 0) {
                if (familyResult.getStatusCode() == 1) {
                    resultCode = -2;
                }
            } else if (familyResult.getFonts() != null && familyResult.getFonts().length != 0) {
                FontInfo[] fonts = familyResult.getFonts();
                int fontCount = fonts.length;

                resultCode = 0;
                for (int i = 0; i < fontCount; ++i) {
                    FontInfo info = fonts[i];
                    int result = info.getResultCode();
                    if (result != 0) {
                        // The first font with a non-zero result decides the outcome. A negative
                        // code becomes -3 and a positive one is passed through. For example, codes
                        // {0, 2, -1} stop at 2 and return 2, and {0, -5} returns -3.
                        resultCode = (result < 0) ? -3 : result;
                        break;
                    }
                }
            } else {
                resultCode = 1;
            }

            if (resultCode != 0) {
                return new FontResult(resultCode);
            }

            // A null typeface from font files that reported success still fails with -3, and
            // nothing is cached.
            Typeface createdTypeface = TypefaceCompat.createFromFontInfo(context, null, familyResult.getFonts(), style);
            if (createdTypeface != null) {
                cache.put(cacheKey, createdTypeface);
                return new FontResult(createdTypeface);
            }

            return new FontResult(-3);
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(-1);
        }
    }
}
