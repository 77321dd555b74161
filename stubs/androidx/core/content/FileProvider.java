package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for androidx.core's FileProvider (not on Maven Central): content Uris for files under the
 * files-path roots that the provider's android.support.FILE_PROVIDER_PATHS meta-data names, and
 * openFile to read them back.
 */
public class FileProvider extends ContentProvider {
  public static Uri getUriForFile(Context context, String authority, File file) {
    try {
      String path = file.getCanonicalPath();
      for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
        String rootPath = root.getValue().getCanonicalPath() + "/";
        if (path.startsWith(rootPath)) {
          return new Uri.Builder().scheme("content").authority(authority)
              .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/")).build();
        }
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot resolve " + file, e);
    }
    throw new IllegalArgumentException("No configured root for " + file);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    List<String> segments = uri.getPathSegments();
    File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
    if (root == null) throw new FileNotFoundException(uri.toString());
    try {
      File file = new File(root, String.join("/", segments.subList(1, segments.size()))).getCanonicalFile();
      if (!file.getPath().startsWith(root.getCanonicalPath() + "/")) throw new FileNotFoundException(uri.toString());
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    } catch (IOException e) {
      throw new FileNotFoundException(uri + ": " + e.getMessage());
    }
  }

  private static Map<String, File> roots(Context context, String authority) {
    Map<String, File> roots = new HashMap<>();
    PackageManager packageManager = context.getPackageManager();
    try (XmlResourceParser paths = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
        .loadXmlMetaData(packageManager, "android.support.FILE_PROVIDER_PATHS")) {
      for (int event = paths.next(); event != XmlPullParser.END_DOCUMENT; event = paths.next()) {
        // Only files-path elements become roots here; androidx's FileProvider also reads
        // cache-path, external-path and the other path types.
        if (event == XmlPullParser.START_TAG && "files-path".equals(paths.getName())) {
          roots.put(paths.getAttributeValue(null, "name"), new File(context.getFilesDir(), paths.getAttributeValue(null, "path")));
        }
      }
    } catch (XmlPullParserException | IOException e) {
      throw new IllegalStateException("Cannot read the paths of " + authority, e);
    }
    return roots;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Null here; androidx's FileProvider returns a cursor with the file's display name and size.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    // Always null here, whereas androidx's FileProvider answers a MIME type from the file
    // extension.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Deletes nothing and answers 0, unlike androidx's FileProvider, which deletes the file.
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
