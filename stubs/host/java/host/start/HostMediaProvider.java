// Stand-in for the Android host / launcher: the system's media provider (authority "media"), as far as the
// framework itself calls it. On Android 11+ an app targeting an older SDK that hands a file: uri to the camera
// (MediaStore.EXTRA_OUTPUT) has the uri turned into a content: uri by Intent.migrateExtraStreamToClipData, which
// asks the media provider to scan the file (MediaStore.scanFile, call "scan_file"). Robolectric has no media
// provider, so this one answers that call and remembers which file each content: uri stands for.
package host.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** Answers MediaStore.scanFile; maps each content: uri it hands out to its file. */
public class HostMediaProvider extends ContentProvider {

    static final String AUTHORITY = "media";
    private static final String SCAN_FILE_CALL = "scan_file";

    private static final Map<Uri, File> FILES = new HashMap<>();
    private static int sNextId = 1;

    /** The file a content: uri handed out here stands for, or null. */
    static synchronized File fileFor(Uri uri) {
        return FILES.get(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!SCAN_FILE_CALL.equals(method) || arg == null) {
            return null;
        }
        Uri uri;
        synchronized (HostMediaProvider.class) {
            uri = Uri.parse("content://" + AUTHORITY + "/external/images/media/" + (sNextId++));
            FILES.put(uri, new File(arg));
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return fileFor(uri) == null ? null : "image/jpeg";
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
