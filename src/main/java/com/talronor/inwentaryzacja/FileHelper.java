/*
 * Static helpers that write bitmaps, byte arrays, base64 text and content-URI streams to files,
 * and derive file names and extensions from paths, URLs and URIs. Most writers pick their
 * directory through getOutputDir, which gives the app's external files directory when external
 * storage is mounted and the cache directory otherwise. They then either overwrite an explicit
 * path or create a uniquely named temp file in that directory. Failures mostly come back as an
 * empty string or null rather than an exception, except getTempFile and saveFileToTempFromUri,
 * which throw IOException. saveFileToTempFromUri chains getFileName, getTempFile, getOnlyFileName
 * and getFileExtension to name its copy after the source.
 */
package com.talronor.inwentaryzacja;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {


    /**
     * Reads to end of stream in 1024-byte chunks and buffers everything in memory; the stream is
     * left open for the caller to close. Only the count actually read is written each pass, so a
     * final read of 300 bytes adds just those 300.
     */
    public static byte[] getBytesFromStream(InputStream stream) throws IOException {
        //Create an in memory byte[] stream
        int number = 0;
        byte[] data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        data = new byte[1024];
        while ((number = stream.read(data, 0, data.length)) != -1) {
            baos.write(data, 0, number);
        }
        return baos.toByteArray();
    }

    /**
     * On IOException this returns File(""), an empty path rather than null, so callers must check
     * the path before writing.
     */
    public static File getImageTempFile(Context con) {
        try {
            File dir = FileHelper.getOutputDir(con);
            return File.createTempFile("IMG_", ".jpg", dir);
        }
        catch (IOException ioex) {
        }
        return new File("");
    }

    public static String saveBitmap(Context con, Bitmap bitmap) {
        return saveBitmap(con,bitmap,"");
    }

    public static String saveBitmap(Context con, Bitmap bitmap, String path) {
        return saveBitmap(con,bitmap,path,"IMG_",".jpg");
    }

    /**
     * A non-empty path is overwritten in place (append is false); otherwise a new temp file
     * prefix+random+suffix is created in the output directory. The result is the temp file's
     * absolute path, the given path, or "" on failure. If the output directory is null, "" is
     * returned even when an explicit path was given.
     */
    public static String saveBitmap(Context con, Bitmap bitmap, String path, String prefix, String suffix) {
        File temp=null;
        if (bitmap==null) {
            return "";
        }
        File dir = FileHelper.getOutputDir(con);
        if (dir==null) {
            return "";
        }
        try {
            FileOutputStream out;
            if (path!=null && !path.isEmpty()) {
                out= new FileOutputStream(path,false);
            }
            else {
                temp = File.createTempFile(prefix, suffix, dir);
                out = new FileOutputStream(temp,false);
            }
            // JPEG at quality 100, whatever the suffix says, so a ".png" suffix still holds JPEG
            // data.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        }
        catch (IOException ioex) {
            temp = null;
            path = "";
        }
        // The bitmap is recycled after the write whether it succeeded or failed, so the caller
        // must not draw it again; the early returns above leave it unrecycled.
        if (bitmap!=null && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }
        // A write failure returns an empty string.
        return (temp!=null) ? temp.getAbsolutePath() : path;
    }

    public static String saveBytes(Context con, byte[] bytes, String path) {
        return saveBytes(con,bytes,path,"IMG_",".jpg");
    }

    /**
     * Same target rules as saveBitmap: a non-empty path is overwritten, otherwise a temp file is
     * created, and "" means a null array, no output directory or an IOException. The bytes are
     * written unchanged, so the default ".jpg" suffix says nothing about their content.
     */
    public static String saveBytes(Context con, byte[] bytes, String path, String prefix, String suffix) {
        File temp=null;
        if (bytes==null) {
            return "";
        }
        File dir = FileHelper.getOutputDir(con);
        if (dir==null) {
            return "";
        }
        try {
            FileOutputStream out;
            if (path!=null && !path.isEmpty()) {
                out= new FileOutputStream(path,false);
            }
            else {
                temp = File.createTempFile(prefix, suffix, dir);
                out = new FileOutputStream(temp,false);
            }
            out.write(bytes);
            out.flush();
            out.close();
        }
        catch (IOException ioex) {
            return "";
        }
        return (temp!=null) ? temp.getAbsolutePath() : path;
    }

    /**
     * With a name, the file is "<output dir>/<name without extension>.pdf", e.g. "/x/report.txt"
     * gives "<dir>/report.pdf". createNewFile leaves an existing file as it is, so that file is
     * returned with its old content. With null, a fresh "IMG_<random>.pdf" temp file is used.
     * IOException gives null.
     */
    public static File getPdfDocumentFile(Context con, String filepath) {
        File dir = FileHelper.getOutputDir(con);
        File temp;
        try {
            if (filepath!=null) {
                String filePath = dir.getAbsolutePath() + File.separator + FileHelper.getOnlyFileName(filepath) + ".pdf";
                temp = new File(filePath);
                temp.createNewFile();
            } else
                temp = File.createTempFile("IMG_", ".pdf", dir);
            return temp;
        }
        catch (IOException ioex) {
            return null;
        }
    }

    /**
     * Callers in this class test the result for null before using it.
     */
    public static File getOutputDir(Context con) {
        if (FileHelper.isExternalStorageWritable()) {
            return con.getExternalFilesDir(null);
        }
        else {
            return con.getCacheDir();
        }
    }

    /**
     * Returns null when the file cannot be created or written.
     */
    public static File saveFileFrom(Context con, String base64data, String prefix, String suffix) {
        File file = null;
        FileOutputStream out=null;
        File dir = FileHelper.getOutputDir(con);
        if (dir==null) {
            return null;
        }
        try {
            // A unique temp file name is created first, then the decoded bytes of the base64 text
            // are written into it.
            file = File.createTempFile(prefix,suffix,dir);
            out = new FileOutputStream(file);
            out.write(Base64.decode(base64data, Base64.DEFAULT));
            out.flush();
            out.close();
        }
        catch (IOException ioex) {
            file = null;
        }
        return file;
    }

    /**
     * Each of the eight listed characters becomes "-", e.g. "a:b?c*" gives "a-b-c-".
     */
    public static String validFileName(String Name) {
        String res = Name;
        String[] chars = new String[]{"|", "\\", "?", "*", "<", "\"", ":", ">"};
        for (int i = 0; i < chars.length; i++) {
            res = res.replace(chars[i], "-");
        }
        return res;
    }

    /**
     * Creates the directory and any missing parents; any exception is swallowed, so failure is
     * silent.
     */
    private static void mkDirIfNotExists(File dir) {
        try {
            if (!dir.exists())
                dir.mkdirs();
        }
        catch(Exception esec) {}
    }

    /**
     * Returns null without trying the cache directory when external storage is not mounted
     * writable. The name is passed through validFileName and the file is overwritten if present;
     * null also means an IOException.
     */
    public static File saveFileInTempFolder(Context con, String fileName, byte[] buffer) {
        File dir;
        File temp=null;
        if (!FileHelper.isExternalStorageWritable()) {
            return null;
        }
        try {
            String newFileName = FileHelper.validFileName(fileName);
            dir = FileHelper.getOutputDir(con);
            if (dir==null) {
                return null;
            }
            temp = new File(dir.getAbsoluteFile(),newFileName);
            FileOutputStream fos = new FileOutputStream(temp,false);
            fos.write(buffer);
            fos.flush();
            fos.close();
        }
        catch (IOException ioex) {
            temp=null;
        }
        return temp;
    }


    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Keeps the extension: "/a/b/photo.jpg" gives "photo.jpg".
     */
    public static String getFileName(String path) {
        return FileHelper.getOnlyFileName(path, false);
    }

    /**
     * Drops the extension: "/a/b/photo.jpg" gives "photo".
     */
    public static String getOnlyFileName(String path) {
        return FileHelper.getOnlyFileName(path, true);
    }

    /**
     * Null or empty input gives "". Without any "/" the whole string is kept, since lastIndexOf
     * returns -1 and substring(0) takes all.
     */
    public static String getOnlyFileName(String path,boolean removeExtension) {
        if (path==null) return "";
        if (path.isEmpty()) return "";
        // Example: "/a/img.jpg?v=2" gives "img.jpg?v=2". getFileExtension drops the query, so ext
        // is ".jpg", found at index 3, and the result is "img".
        int plc = path.lastIndexOf("/");
        String res = path.substring(plc + 1);
        if (removeExtension) {
            String ext = FileHelper.getFileExtension(res);
            if ((ext!=null) && (!ext.isEmpty())) {
                // Matching is case-insensitive; the last occurrence is used, so "a.jpg.jpg" gives
                // "a.jpg".
                int i = res.toLowerCase().lastIndexOf(ext.toLowerCase());
                // Index 0 means the name is only its extension, as in ".jpg", so the whole name is
                // kept instead of becoming empty.
                if ((i <= 0) || (i > res.length())) {
                    i = res.length();
                }
                res=res.substring(0, i);
            }
        }
        if (res==null) return "";
        return res;
    }

    public static String getFileExtension(String path) {
        String res;
        if (path==null) return "";
        if (path.isEmpty()) return "";
        if (path.indexOf("?")>-1) {
            // Remove url parameters...
            path = path.substring(0,path.indexOf("?"));
        }
        int i = path.lastIndexOf(".");
        if (i==-1) return "";
        res = path.substring(path.lastIndexOf("."));
        // Cuts at the first "%", so "file.jpg%3Fa" gives ".jpg".
        if (res.indexOf("%")>-1) {
            // Remove encoded parameters...
            res = res.substring(0,res.indexOf("%"));
        }
        // Cuts at a "/", which happens when the last dot sits in a directory name: "my.dir/file"
        // gives ".dir".
        if (res.indexOf("/")>-1) {
            // Remove encoded parameters...
            res = res.substring(0,res.indexOf("/"));
        }
        return res.toLowerCase();
    }

    /**
     * Returns false when decoding fails, whether it gives null or throws.
     */
    public static boolean isBitmapFile(String filespec) {
        try {
            // The whole image is decoded into memory just for the test, then recycled at once.
            Bitmap bitmap = BitmapFactory.decodeFile(filespec);
            if (bitmap==null) return false;
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Get the value of the data column for this Uri. This is useful for MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     * @param selection (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};

        try {
            // Only the first row is read. getColumnIndexOrThrow throws when the provider has no
            // "_data" column, and that exception reaches the caller. The cursor is closed in
            // finally on both return paths.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Deletes only the directory's direct entries; any exception is swallowed. Subdirectories that
     * still hold files stay, since File.delete does not remove a non-empty directory.
     */
    public static void clearDir(File dir) {
        try {
            if (testFolderFileList(dir)) 
                return;
            
            File[] files = dir.listFiles();
            for(File file : files) {
                file.delete();
            }
        }
        catch (Exception exsec) {
        }
    }
    
    /**
     * True means there is nothing to clear: a null or missing directory, one that cannot be listed
     * (listFiles gives null), or an empty one.
     */
    private static boolean testFolderFileList(File dir) {
        boolean res = false;
        if (dir==null) return true;
        if (!dir.exists()) return true;
        if (dir.listFiles()==null) return true;
        if (dir.listFiles().length==0) res=true;
        return res;
    }

    /**
     * The postfix is appended as given, so "report.txt" with ".csv" gives "<dir>/report.csv",
     * while "csv" gives "<dir>/reportcsv". An existing file is returned unchanged. With a null
     * name, a "tmp_<random><postfix>" temp file is created.
     */
    public static File createNewFile(Context con, String filepath, String postfix) {
        File dir = FileHelper.getOutputDir(con);
        if (dir==null) {
            return null;
        }
        File temp;
        try {
            if (filepath!=null) {
                String filePath = dir.getAbsolutePath() + File.separator + FileHelper.getOnlyFileName(filepath) + postfix;
                temp = new File(filePath);
                temp.createNewFile();
            } else
                temp = File.createTempFile("tmp_", postfix, dir);
            return temp;
        }
        catch (IOException ioex) {
            return null;
        }
    }

    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")){
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Returns the DISPLAY_NAME value that getFileName reads, or null when the query gives no row
     * or throws.
     */
    public static String getFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        String filepath = null;
        final String[] projection = {OpenableColumns.DISPLAY_NAME};
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                filepath = cursor.getString(column_index);
            }
            else {
                return null;
            }
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return filepath;
    }
    
    public static File getTempFile(Context context, String url) throws IOException {
        File file = null;
        String fileName = getOnlyFileName(url);
        String prefixName="";
        String suffixName="";
        // File.createTempFile rejects a prefix shorter than three characters, hence the fallback.
        // "ab.txt" becomes "MBR_<random>.txt" and "inventory.csv" becomes "inventory<random>.csv".
        if (fileName.length()<3) {
            // Name is too short, replace with prefix
            prefixName = "MBR_";
        }
        else {
            // Else add name as prefix
            prefixName=fileName;
        }
        suffixName = FileHelper.getFileExtension(url);
        file = File.createTempFile(prefixName, suffixName, getOutputDir(context));
        return file;
    }

    /**
     * Copies the content behind the URI into a new temp file and returns its path; the input
     * stream and descriptor are closed when the copy ends.
     */
    public static String saveFileToTempFromUri(Context context, Uri sourceuri) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        // The descriptor is opened read-only; its stream is read until end of stream.
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(sourceuri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        input = new FileInputStream(fileDescriptor);
        // The temp copy is named after the source's display name, keeping its extension.
        String path = FileHelper.getTempFile(context, FileHelper.getFileName(context, sourceuri)).getAbsolutePath();
        output = new FileOutputStream(path);
        try {
            byte[] buffer = new byte[4 * 1024]; // or other buffer size
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        catch (Throwable thr) {
            try {
                output.close();
            }
            catch(Throwable closeThr) {}
            throw thr;
        }
        finally {
            input.close();
            parcelFileDescriptor.close();
        }
        // On success the output is closed only here, after the flush in the try block.
        output.close();
        return path;
    }

}
