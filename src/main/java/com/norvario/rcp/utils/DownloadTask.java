/*
 * Downloads one book in the background and records it. doInBackground streams the file into the
 * external down directory from a URL built from the given base and the entity's s9id, while
 * onProgressUpdate drives a percentage bar. onPostExecute then adds the entity's name, s9id,
 * author and cover through DBHelper and notifies the page via Elf.appCallWeb. The saved file is
 * named by the s9id, which is the name the read command later opens. Any download failure gives a
 * null result, which only shows a failure toast.
 */
package com.norvario.rcp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.norvario.rcp.BaseWebActivity;
import com.norvario.rcp.WebActivity;
import com.norvario.rcp.db.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class DownloadTask extends AsyncTask<String, Integer, File> {
     /**
      * Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI thread.
      */
     ProgressDialog pdialog;
     private Context context;
    /**
     * Must hold s9id for the download, and name, s9id, author and cover for the database row.
     */
    JSONObject entity ;

    DownloadTask(Context context, JSONObject entity) {
        this.context = context;
        this.entity = entity;
    }

    @Override
    protected void onPreExecute() {
        pdialog = new ProgressDialog(context);
        pdialog.setTitle("任务正在执行中");
        pdialog.setMessage("任务正在执行中，敬请等待...");
        pdialog.setCancelable(false);
        // Max 100 matches the percentages published from doInBackground. The dialog cannot be
        // cancelled, so it stays until onPostExecute.
        pdialog.setMax(100);
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdialog.setIndeterminate(false);
        pdialog.show();
        Toast.makeText(context, "开始执行", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected File doInBackground(String... urls) {
        InputStream inputStream = null;
        FileOutputStream fileOut = null;
        try {
            URL url = new URL(urls[0] + "BookDir/"+entity.getString("s9id"));
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("Connection", "close");
            connection.connect();
            inputStream = connection.getInputStream();
            String sdpath = Environment.getExternalStorageDirectory() + "/down/";
            File file = new File(sdpath);
            if (!file.exists()) {
                // mkdir creates only the last level, so the external storage root must already
                // exist.
                file.mkdir();
            }
            File target = new File(sdpath + entity.getString("s9id"));
            // An s9id that resolves outside the down directory aborts the task through the catch
            // below, before any output file is opened.
            if (!isInDirectory(file, target)) {
                throw new IOException("Invalid file name");
            }
            fileOut = new FileOutputStream(target);
            // getContentLength returns -1 when the size is unknown, and then no progress is
            // published. The percentage is computed in long arithmetic: 512 of 2048 bytes gives
            // 51200 / 2048 = 25.
            long total = connection.getContentLength();
            long downloaded = 0;
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                fileOut.write(buffer, 0, count);
                downloaded += count;
                if (total > 0) {
                    publishProgress((int) (downloaded * 100 / total));
                }
            }
            fileOut.close();
            return target;
        } catch (Exception e) {
            // Any failure, including a missing s9id, becomes null. onPostExecute reports null as a
            // failure and adds no database row.
            return null;
        } finally {
            try {
                if (fileOut != null) fileOut.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Unlike the copy in BaseJavaScriptInterface, this version lets an IOException propagate,
     * which fails the download.
     */
    private static boolean isInDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        pdialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File result) {
        pdialog.dismiss();
        if (result == null) {
            Toast.makeText(context, "执行失败", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // A JSONException here only skips the database row; the page is still notified.
            String[] book = new String[]{entity.getString("name"), entity.getString("s9id"),entity.getString("author"),entity.getString("cover")};
            DBHelper.addBook(book);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json = "{\"Command\":\"BookDownloaded\",\"Args\":{}}";
        // The context must be a WebActivity or BaseWebActivity. The JSON is wrapped in single
        // quotes, and its content contains none.
        XWalkView webView = context instanceof WebActivity ? ((WebActivity) context).mXWalkView : ((BaseWebActivity) context).mXWalkView;
        webView.evaluateJavascript("javascript:Elf.appCallWeb('"+json+"')", null);


        Toast.makeText(context, "执行完毕", Toast.LENGTH_SHORT).show();
    }
}
