/*
 * Stand-in for androidx.core's FileProvider (androidx.core is not served as a jar): the provider
 * the manifest declares, and getUriForFile, which names a file by the root of the provider's
 * paths xml (meta-data android.support.FILE_PROVIDER_PATHS) that holds it:
 * content://<authority>/<root name>/<path below the root>.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            PackageManager pm = context.getPackageManager();
            ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
            XmlResourceParser paths = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
            String bestName = null;
            String bestRoot = null;
            for (int type = paths.getEventType(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = null;
                switch (paths.getName()) {
                    case "files-path": base = context.getFilesDir(); break;
                    case "cache-path": base = context.getCacheDir(); break;
                    case "external-path": base = Environment.getExternalStorageDirectory(); break;
                    // Other root tags, such as external-files-path, external-cache-path or
                    // root-path, are skipped here, while androidx resolves them as roots.
                    default: continue;
                }
                String root = new File(base, paths.getAttributeValue(null, "path")).getCanonicalPath();
                if ((path.equals(root) || path.startsWith(root + "/")) && (bestRoot == null || root.length() > bestRoot.length())) {
                    bestName = paths.getAttributeValue(null, "name");
                    bestRoot = root;
                }
            }
            if (bestRoot == null) {
                throw new IllegalArgumentException("no root in the paths file holds " + path);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(bestName) + "/" + Uri.encode(path.substring(bestRoot.length()).replaceFirst("^/", ""), "/"))
                    .build();
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always null in this stub. androidx answers with a cursor giving the file's display name
        // and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while androidx derives a MIME type from the file's extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
