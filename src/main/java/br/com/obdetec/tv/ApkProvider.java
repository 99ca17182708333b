package br.com.obdetec.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update.apk to the package installer (content:// URI, read-only). The
 * provider is not exported; the installer reads it through the URI permission that
 * MainActivity.install() grants.
 */
public class ApkProvider extends ContentProvider {
    // o unico arquivo da atualizacao, no cache do app
    static File file(Context c) {
        return new File(c.getCacheDir(), "update.apk");
    }

    // mesma autoridade do manifest
    static String auth(Context c) {
        return c.getPackageName() + ".apk";
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    // so serve o update.apk: o resto nao faz nada
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }

    @Override public int delete(Uri u, String s, String[] a) { return 0; }

    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
