package fontprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Stand-in font provider (another app on a phone, the host's part here, not the app's): serves the
 * font files in its files/fonts directory, one family per file named "<family>.ttf". A query names
 * the family; the answer has the columns a font provider gives, with result code 1 (font not found)
 * for a family it lacks. The font's file is read through content://<authority>/file/<id>.
 */
public class StandInFontProvider extends ContentProvider {

    private File fontDir() {
        return new File(getContext().getFilesDir(), "fonts");
    }

    private String[] fontFiles() {
        String[] names = fontDir().list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int id = Arrays.asList(fontFiles()).indexOf(selectionArgs[0] + ".ttf") + 1;
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case "_id": case "file_id": row[i] = id; break;
                // Every font is reported at weight 400, whatever its file holds, and columns not
                // named here, such as font_italic and font_ttc_index, get 0, whereas a real font
                // provider reports each file's own style.
                case "font_weight": row[i] = 400; break;
                case "result_code": row[i] = id > 0 ? 0 : 1; break;
                case "font_variation_settings": row[i] = null; break;
                default: row[i] = 0;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] files = fontFiles();
        int id = Integer.parseInt(uri.getLastPathSegment());
        if (id < 1 || id > files.length) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(fontDir(), files[id - 1]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "font/ttf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
