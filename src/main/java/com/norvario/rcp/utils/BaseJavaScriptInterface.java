/*
 * Bridges JavaScript in a Crosswalk web view to native screens. webCallApp parses a JSON message
 * with a Command and optional Args, and most commands become a Message posted to MyHandler.
 * MyHandler then starts activities, finishes the host, toggles its loading indicator or clears the
 * stored token, all on the thread that built the interface. The Download command instead starts a
 * DownloadTask, which saves a book under the external down directory; the read command later
 * decrypts that file next to itself and opens it in MuPDFActivity. The remaining methods pass
 * book-list queries straight through to DBHelper.
 */
package com.norvario.rcp.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.library.zxing.android.CaptureActivity;
import com.norvario.rcp.BaseWebActivity;
import com.norvario.rcp.LoginActivity;
import com.norvario.rcp.OuterWebActivity;
import com.norvario.rcp.WebActivity;
import com.norvario.rcp.algorithm.JtestsecretAES;
import com.norvario.rcp.db.DBHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xwalk.core.JavascriptInterface;

public class BaseJavaScriptInterface {

  private Activity theActivity;
  /**
   * Created in the constructor, so it binds to the Looper of the constructing thread. Bridge calls
   * post to it so that activity work happens on that thread rather than the one that called
   * webCallApp.
   */
  private MyHandler handler;

  /**
   * The activity must be a WebActivity or BaseWebActivity. Both the loading commands and the
   * Download completion cast it to one of those two types.
   */
  public BaseJavaScriptInterface(Activity activity) {
    theActivity = activity;
    handler = new MyHandler(activity);
  }

  /**
   * Page script calls this with a JSON string such as {"Command":"OpenUrl","Args":{"Url":"..."}}.
   * A missing key throws JSONException, which is logged and drops the command, and an unknown
   * command does nothing.
   */
  @JavascriptInterface
  public void webCallApp(String json) {
    JSONTokener jsonParser = new JSONTokener(json);
    try {
      JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
      String command = jsonObject.getString("Command");
      // One Message is built up front and is only sent by the branch that needs it; the Download
      // branch never sends it.
      Message msg = new Message();
      switch (command) {
        case "OpenPage":
          JSONObject pageArgs = jsonObject.getJSONObject("Args");
          String pageCode = pageArgs.getString("PageCode");
          String pageUrl= "";
          // The classify flag stored through SPUtil selects the page set. When it equals "360", or
          // when the page code is not listed, pageUrl keeps its initial value.
          String classifyFlag = SPUtil.getInstance(theActivity).getString(SPUtil.CLASSIFY_FLAG,null);
          switch (pageCode) {
            case "forum":
              if(classifyFlag!=null && classifyFlag.equals("360")){

              }else{
                pageUrl = "https://portal.example/forum/ui/phone/index.html";
              }
              break;
            case "database":
              if(classifyFlag!=null && classifyFlag.equals("360")){
              }else{
                pageUrl = "https://data.example/";
              }
              break;
            case "library":
              if(classifyFlag!=null && classifyFlag.equals("360")){
              }else{
                pageUrl = "https://portal.example/book/ui/phone/index.html";
              }
              break;
          }
          // what 1 makes MyHandler open WebActivity with Type NORMAL and this PageUrl.
          Bundle extras = BundleBuilder.normalPageUrl(pageUrl);
          msg.setData(extras);
          msg.what = 1;
          handler.sendMessage(msg);
          break;
        case "LogOut":
        // Both commands share what 3, which removes the saved token and returns to the login
        // screen.
        case "tokenInvalid":
          msg.what = 3;
          handler.sendMessage(msg);
          break;
        case "ReturnHomePage":
          msg.what = 4;
          handler.sendMessage(msg);
          break;
        case "OpenUrl":
          pageArgs = jsonObject.getJSONObject("Args");
          String url = pageArgs.getString("Url");
          extras = BundleBuilder.normalPageUrl(url);
          msg.setData(extras);
          // The page-supplied URL is passed on unchanged, and what 5 opens OuterWebActivity
          // instead of WebActivity.
          msg.what = 5;
          handler.sendMessage(msg);
          break;
        case "FinishMe":
          msg.what = 6;
          handler.sendMessage(msg);
          break;
        case "showLoading":
          msg.what = 7;
          handler.sendMessage(msg);
          break;
        case "dismissLoading":
          msg.what = 8;
          handler.sendMessage(msg);
          break;
        // The download starts here directly rather than through the handler. path is the server
        // base that DownloadTask joins with BookDir/ and the entity's s9id, and the entity
        // supplies the fields recorded once the file is saved.
        case "Download":
          JSONObject args = jsonObject.getJSONObject("Args");
          String path = args.getString("path");
          JSONObject entity = args.getJSONObject("entity");
          DownloadTask task = new DownloadTask(theActivity, entity);
          task.execute(path);

          break;

        // s9id is the file name under the down directory that DownloadTask saved. MyHandler only
        // acts on names containing .enc.
        case "read":
          msg.what =10;
          args = jsonObject.getJSONObject("Args");
          String  s9id = args.getString("s9id");
          Bundle readExtras = new Bundle();
          readExtras.putString("s9id", s9id);
          msg.setData(readExtras);
          handler.sendMessage(msg);
          break;
        // Opens WebActivity at the data page, with dbid, originCode and dbName added as extras
        // next to Type and PageUrl. The "360" flag replaces the URL.
        case "ViewDatabase":
          msg.what = 1;
          JSONObject databaseArgs = jsonObject.getJSONObject("Args");
          String id = databaseArgs.getString("id");
          String originCode = databaseArgs.getString("originCode");
          String dbName = databaseArgs.getString("dbName");
          String DBpageUrl = "https://data.example/";
          String classifyFlagSTR = SPUtil.getInstance(theActivity).getString(SPUtil.CLASSIFY_FLAG,null);
          if(classifyFlagSTR!=null && classifyFlagSTR.equals("360")){
            DBpageUrl = "";
          }
          Bundle databaseExtras = BundleBuilder.normalPageUrl(DBpageUrl);
          databaseExtras.putString("dbid",id);
          databaseExtras.putString("originCode",originCode);
          databaseExtras.putString("dbName",dbName);
          msg.setData(databaseExtras);
          handler.sendMessage(msg);
          break;
        // Same pattern as ViewDatabase, using the book page and a bookId extra.
        case "ViewBookCity":
          msg.what = 1;
          JSONObject bookArgs = jsonObject.getJSONObject("Args");
          String bookId = bookArgs.getString("id");
          String BookCitypageUrl = "https://portal.example/book/ui/phone/index.html";
          String Flag = SPUtil.getInstance(theActivity).getString(SPUtil.CLASSIFY_FLAG,null);
          if(Flag!=null && Flag.equals("360")){
            BookCitypageUrl = "";
          }
          Bundle bookExtras = BundleBuilder.normalPageUrl(BookCitypageUrl);
          bookExtras.putString("bookId",bookId);
          msg.setData(bookExtras);
          handler.sendMessage(msg);
          break;
        case "ScanQrCode":
          // what 11 starts the QR scanner for a result, passing depth, from and teachingId to
          // CaptureActivity as extras.
          msg.what =11;
          JSONObject scanArgs = jsonObject.getJSONObject("Args");
          String depth = scanArgs.getString("depth");
          String from = scanArgs.getString("from");
          String teachingId = scanArgs.getString("teachingId");
          Bundle scanExtras = new Bundle();
          scanExtras.putString("depth", depth);
          scanExtras.putString("from",from);
          scanExtras.putString("teachingId",teachingId);
          msg.setData(scanExtras);
          handler.sendMessage(msg);
          break;
      }
    } catch (JSONException e) {
      Log.e(BaseWebActivity.class.getName(), e.getMessage());
    }
  }


  /**
   * Falls back to "[]" when DBHelper throws JSONException, so the page still receives a parsable
   * string.
   */
  @JavascriptInterface
  public String bookSheet() {
    String result = "[]";
    try {
      result = DBHelper.getAllBooks();
    } catch (JSONException e) {
      Log.e(BaseWebActivity.class.getName(), e.getMessage());
    }
    return result;
  }

  /**
   * Same fallback as bookSheet. The key reaches DBHelper unchanged.
   */
  @JavascriptInterface
  public String searchBooks(String key) {
    String result = "[]";
    try {
      result = DBHelper.searchBooks(key);
    } catch (JSONException e) {
      Log.e(BaseWebActivity.class.getName(), e.getMessage());
    }
    return result;
  }

  @JavascriptInterface
  public void deleteBookByS9id(String s9id) {
    DBHelper.deleteBookByS9id(s9id);
  }

  @JavascriptInterface
  public boolean isBookDownloaded(String s9id) {
    return DBHelper.isBookDownloaded(s9id);
  }

  /**
   * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
   * separator stops a sibling such as /sdcard/downloads from matching /sdcard/down, and it also
   * means the directory itself does not count. An IOException counts as outside.
   */
  private static boolean isInDirectory(File dir, File file) {
    try {
      return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Static and holding the activity only weakly, so queued messages do not keep a finished
   * activity reachable through an inner-class reference.
   */
  private static class MyHandler extends Handler {

    private final WeakReference<Activity> mActivity;

    public MyHandler(Activity activity) {
      mActivity = new WeakReference<>(activity);
    }

    /**
     * Case numbers are the what values set in webCallApp. Values 0 and 2 are handled, but
     * webCallApp never sends them.
     */
    @Override
    public void handleMessage(Message msg) {
      final Activity activity = mActivity.get();
      Intent intent;
      switch (msg.what) {
        case 0:
          break;
        case 1:
          intent = new Intent(activity, WebActivity.class);
          intent.putExtras(msg.getData());
          activity.startActivity(intent);
          break;
        case 2:
        case 3:
          // Mode 0 is MODE_PRIVATE. apply writes to disk asynchronously, but the in-memory
          // preferences lose the token at once, before the login screen starts.
          SharedPreferences settings = activity.getSharedPreferences("rcp_data", 0);
          SharedPreferences.Editor editor = settings.edit();
          editor.remove("token");
          editor.apply();

          intent = new Intent(activity, LoginActivity.class);
          activity.startActivity(intent);
          // Finishing the host keeps the back button from returning to the logged-out page.
          activity.finish();
          break;
        case 4:
          activity.finish();
          break;
        case 5:
          intent = new Intent(activity, OuterWebActivity.class);
          intent.putExtras(msg.getData());
          activity.startActivity(intent);
          break;
        case 6:
          activity.finish();
          break;
        case 7:
          // An activity that is not a WebActivity is cast to BaseWebActivity, so a host of any
          // other type throws ClassCastException here.
          if (activity instanceof WebActivity) ((WebActivity) activity).showLoading(); else ((BaseWebActivity) activity).showLoading();
          break;
        case 8:
          if (activity instanceof WebActivity) ((WebActivity) activity).dismissLoading(); else ((BaseWebActivity) activity).dismissLoading();
          break;
        case 10:
          // decrypt the downloaded book next to the encrypted file and open it in the PDF viewer
          String fileName = msg.getData().getString("s9id");
          // Names without .enc are ignored. The decrypted name drops everything from the last .enc
          // onward: "b1.enc" becomes "b1", and "b1.enc.bak" also becomes "b1".
          if (!fileName.contains(".enc")) break;
          String newName = fileName.substring(0, fileName.lastIndexOf(".enc"));
          final File encryptedFile = new File(Environment.getExternalStorageDirectory() + "/down" + "/" + fileName);
          final File decryptedFile = new File(Environment.getExternalStorageDirectory() + "/down" + "/" + newName);
          final File downDir = new File(Environment.getExternalStorageDirectory() + "/down");
          // If either name resolves outside the down directory, for example an s9id of "../x.enc",
          // the message is dropped before anything is decrypted or opened.
          if (!isInDirectory(downDir, encryptedFile) || !isInDirectory(downDir, decryptedFile)) {
            break;
          }
          JtestsecretAES.decryptMAC3(encryptedFile.getAbsolutePath(), decryptedFile.getAbsolutePath());

          // The Uri is the bare decrypted path with no scheme. MuPDFActivity is the explicit
          // target of the ACTION_VIEW intent.
          Uri uri = Uri.parse(decryptedFile.getAbsolutePath());
          Intent it = new Intent(activity, MuPDFActivity.class);
          it.setAction(Intent.ACTION_VIEW);
          it.setData(uri);
          activity.startActivity(it);
        break;
        case 11:
          intent = new Intent( activity, CaptureActivity.class);
          Bundle pData = msg.getData();
          intent.putExtras(pData);
          // The request code lets the host's onActivityResult recognise the scan result.
          activity.startActivityForResult(intent, BaseWebActivity.REQUEST_CODE_SCAN);
          break;
      }
    }
  }


}
