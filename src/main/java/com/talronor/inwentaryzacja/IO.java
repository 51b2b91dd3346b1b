package com.talronor.inwentaryzacja;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * File input and output for application data; text files are read and written as CP1250.
 */
public class IO {

    /**
     * Fixed at 1, so data goes to the app-specific external directory or the cache.
     */
    private static int filesDirMode = 1; // 0=root, 1=appDir, 2=getFilesDir
    private Context context;

    // PUBLIC constructor
    public IO(Context context) {
        this.context = context;
    } //constructor


    // PUBLIC method to get the directory where all of the application's data reside:
    // shared preferences, catalogs, etc.
    public String GetAppDataDirSpec() {

        File file = null;

        // Determine the directory in which to store application data
        if (IO.filesDirMode==0) {
            file = Environment.getExternalStorageDirectory();
        }
        else if (IO.filesDirMode==1) {
            file = FileHelper.getOutputDir(this.context);
        }
        else if (IO.filesDirMode==2) {
            file = this.context.getFilesDir();
        } //if-else filesDirMode

        if (IO.filesDirMode == 0) {
            return file.getAbsolutePath() + File.separator + this.context.getString(R.string.app_name);
        }
        else {
            return file.getAbsolutePath();
        } //if-else filesDirMode

    } //GetAppDataDirSpec

    public Uri GetFileUri(File file) {
        // From API 24, where a file:// URI may not leave the app, a FileProvider URI with
        // authority "<package>.provider" is used; the provider must be declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", file);
        }
        else {
            return Uri.fromFile(file);
        }
    } //GetFileUri

    // PUBLIC method to load text file specified with filespec into an array of strings
    // If okToFail == true, a read error is reported with a toast; null is returned on error
    public ArrayList<String> load_text_file(String fileSpec, boolean okToFail) {

        String line;
        ArrayList<String> lines = new ArrayList<String>();

        try {

            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileSpec), "CP1250"));

            while ((line = br.readLine()) != null)
                lines.add(line);
            br.close();

        } //try
        catch (IOException e) {

            if (okToFail) {
                new Utils().ShowToast(this.context.getString(R.string.io_err_read_file).replace("{fSpec}", fileSpec).replace("{errMsg}", e.getMessage()), this.context);
            } //if okToFail

            // Null on any read error, whether or not a toast was shown.
            return null;

        } //catch IOException

        return lines;

    } //load_text_file


    // PUBLIC method to save the input text data into a text file specified with fileSpec.
    // Make sure the data and file directories get created as needed.
    public boolean save_text_file(String text, String fileSpec, boolean showSavedMsgOnReplace) {

        String dirSpec;
        File dir;

        // First make sure the data dir exists
        dirSpec = this.GetAppDataDirSpec();
        dir = new File(dirSpec);
        // mkdir creates one level only; a missing parent causes the IOException below.
        if (!dir.isDirectory())
            dir.mkdir();

        try {

            if (!dir.isDirectory()) {
                throw new IOException(this.context.getString(R.string.io_err_create_dir).replace("{0}", dirSpec).replace("{1}", ""));
            } //if !dir.isDirectory()

            File outfile = new File(fileSpec);
            boolean isModification = outfile.exists();

            // Opening truncates an existing file; isModification is recorded before that.
            Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile),"CP1250"));

            writer.write(text);

            if (!isModification) {
                new Utils().ShowToast(this.context.getString(R.string.io_msg_file_created).replace("{fSpec}", fileSpec), this.context);
            } else if (showSavedMsgOnReplace) {
                new Utils().ShowToast(this.context.getString(R.string.io_msg_file_saved).replace("{fSpec}", fileSpec), this.context);
            } //if-else isModification
            writer.close();

        } //try
        catch (IOException e) {

                new Utils().ShowToast(this.context.getString(R.string.io_err_save_file).replace("{fSpec}", fileSpec).replace("{errMsg}", e.getMessage()), this.context);
        return false;

        } //catch IOException

        return true;

    } //save_text_file

    public boolean copy_file(File fromFile, File toFile, boolean allowOverwrite) {


        try {

        // A null parent directory, as for a bare file name, throws NullPointerException, which is
        // not caught here.
        File toDir = toFile.getParentFile();
        if (!toDir.exists())
            toDir.mkdir();

        if (!allowOverwrite && toFile.exists())
            return false;

        return copy_file_stream(fromFile, toFile);

            }
            catch (IOException e) {
                new Utils().ShowToast(this.context.getString(R.string.io_err_copy_file).replace("{fSpec}", fromFile.getPath()).replace("{errMsg}", e.getMessage()), this.context);

                return false;

            } //catch

    } //copy_file


    private boolean copy_file_stream(File fromFile, File toFile) throws IOException {

        InputStream in  = new FileInputStream(fromFile);
        OutputStream out = new FileOutputStream(toFile);
        byte[] buff = new byte[1024];
        int len;

        try {
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            } //while
        }
        finally {
            in.close();
            out.close();
        }

        return true;

    } //copy_file_stream


    // PUBLIC method to delete a file.
    public void delete_file(String FileSpec, boolean showMsg) {

        try {

            File file = new File(FileSpec);
            // A file that is not deleted goes to the error toast, not the success one.
            if (!file.delete())
                throw new IOException("");
            if (showMsg) {
                new Utils().ShowToast(this.context.getString(R.string.io_msg_file_deleted).replace("{fSpec}", FileSpec), this.context);
            } //if showMsg

        } //try

        catch (Exception e) {

                new Utils().ShowToast(this.context.getString(R.string.io_err_delete_file).replace("{fSpec}", FileSpec).replace("{errMsg}", e.getMessage()), this.context);

        } //catch Exception

    } //delete_file


    // Public method to obtain file size in bytes
    public long get_file_size(String filepath) {

        File file = new File(filepath);
        if (!file.exists()) {
            return 0;
        }
        else {
            return file.length();
        }

    } //get_file_size

    public String get_file_name_without_extension(String filename) {

        int pos = filename.lastIndexOf(".");
        // A leading dot, e.g. ".hidden", leaves the name unchanged.
        if (pos > 0) {
            filename = filename.substring(0,pos);
        }
        return filename;

    }

    public String get_file_extension(String filename) {

        int pos = filename.lastIndexOf(".");
        // With no dot after position 0 there is no extension: an empty string is returned.
        if (pos > 0) {
            filename = filename.substring(pos+1);
        }
        else {
            filename = "";
        }
        return filename;

    }

    // PUBLIC method to compute new fspec based on specific file naming formats
    public String ComputeNewFileSpec() {
        // Fills {mag}, {usr} and {dt} in the name schema, e.g. stock "M1" and user "U2" yield a
        // name containing both.
        return this.GetFileSpecByFileName(this.context.getString(R.string.new_file_name_schema).replace("{mag}", new AppPrefs(this.context).settings_magID).replace("{usr}", new AppPrefs(this.context).settings_userID).replace("{dt}", new Utils().NowStr()));
    } //ComputeNewFileSpec


    // PUBLIC method to compute an existing filespec based on the given filename
    public String GetFileSpecByFileName(String filename) {

        return this.GetAppDataDirSpec() + File.separator + filename;

    } //GetFileSpecByFileName

} //class IO
