/*
 * Hosts an XWalkView that loads a page URL taken from the intent extras, with the stored token
 * appended. It links the page to native code through a JavaScript interface named "Elf". Native
 * events reach the page by evaluating Elf.appCallWeb with a JSON command string: PageBack for the
 * back key, ScanQrCode for a scan result, and OpenPushMessage after a page finishes loading when
 * the launch came from a push. File inputs on the page open a chooser for a gallery image or a
 * camera photo, and the picked Uri is returned in onActivityResult. onCreate sets up the views
 * and, when isShowDialog is false, asks a service for the latest app version and offers to
 * download it through a bound UpdateService.
 */
package com.norvario.rcp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.norvario.rcp.service.UpdateService;
import com.norvario.rcp.utils.BaseJavaScriptInterface;
import com.norvario.rcp.utils.GifView;
import com.norvario.rcp.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebActivity extends BaseActivity {
    public XWalkView mXWalkView;

    /**
     * Extra key that holds the decoded text in a scan result intent.
     */
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String DECODED_BITMAP_KEY = "codedBitmap";
    /**
     * Request code that onActivityResult matches to treat a result as a QR scan.
     */
    public static final int REQUEST_CODE_SCAN = 2;

    /**
     * Loading overlay; its touch listener consumes every touch so the page underneath cannot be
     * used while it is visible.
     */
    public ViewGroup progress;
    private NotificationManager mNotificationManager;
    private UpdateService updateService;
    /**
     * Set only by bindUpdateService; onDestroy unbinds only when it is non-null, so an activity
     * that never started an update does not call unbindService.
     */
    private ServiceConnection conn;
    private Context mContext;
    /**
     * Raw JSON push payload. It is set only for launches whose Type extra is "1" and is read in
     * onLoadFinished.
     */
    public String PushExtra;

    @Override
    protected void onStart() {
        super.onStart();
        // The cache is cleared on both start and stop, so each time the screen becomes visible the
        // page resources are fetched again.
        mXWalkView.clearCache(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mXWalkView.clearCache(true);
    }

    /**
     * The persistable overload only calls super; loading and client setup happen in the
     * one-argument onPostCreate.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web);


        mXWalkView = findViewById(R.id.baseWebView);

        progress = findViewById(R.id.playProgress);

        progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Animated loading image shown inside the progress overlay.
        GifView gifView = findViewById(R.id.gif1);
        gifView.setMovieResource(R.raw.loading);
        mContext = this;

        //  isShowDialog 为 false 时进行更新检测
        boolean isShowDialog = getIntent().getBooleanExtra("isShowDialog", true);
        // The extra defaults to true, so a launch without it skips the update check.
        if (!isShowDialog) {
            // 检测更新
            checkUpdate();
        }
    }

    /**
     * Passes straight to super; the back key is handled in onKeyUp instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pending callback from a page file input. It is held until onActivityResult delivers a Uri or
     * null, then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Target file for a camera capture. It is rebuilt each time the chooser is created and read
     * back when the chooser returns without data.
     */
    private String mCameraFilePath = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The overlay stays up until onLoadFinished hides it.
        showLoading();

        mXWalkView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Page scripts reach native code through the name "Elf", and native code calls the page
        // through Elf.appCallWeb.
        mXWalkView.addJavascriptInterface(new BaseJavaScriptInterface(this), "Elf");

        mXWalkView.setUIClient(new XWalkUIClient(mXWalkView) {
            @Override
            public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                // A null callback starts no chooser, so nothing waits in onActivityResult.
                if (uploadFile != null) {
                    mUploadMessage = uploadFile;
                    Intent i = createDefaultOpenableIntent();
                    startActivityForResult(Intent.createChooser(i, "文件选择"), FILECHOOSER_RESULTCODE);
                }
            }

            /**
             * Create a chooser intent to pick an image file or take a photo with the camera
             */
            private Intent createDefaultOpenableIntent() {
                // The main intent picks an openable image. The camera capture is added as an extra
                // initial choice, so one chooser offers both.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Intent chooser = createChooserIntent(createCameraIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, i);
                return chooser;
            }

            private Intent createChooserIntent(Intent... intents) {
                Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
                chooser.putExtra(Intent.EXTRA_TITLE, "文件选择");
                return chooser;
            }

            private Intent createCameraIntent() {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Photos go into a "browser-photo" folder under the public DCIM directory, named
                // <current millis>.jpg. The mkdirs result is not checked, and the path is saved
                // before any choice is made.
                File externalDataDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM);
                File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
                        File.separator + "browser-photo");
                cameraDataDir.mkdirs();
                mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator +
                        System.currentTimeMillis() + ".jpg";
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
                return cameraIntent;
            }

        });
        mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView) {
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                // Runs on every finished load. It hides the overlay and, when a push payload is
                // pending, sends its id and type as
                // {"Command":"OpenPushMessage","Args":{"ID":…,"MessageType":…}}. JSONObject.quote
                // turns the message into a JavaScript string literal. A payload without id or type
                // throws and shows the failure toast.
                super.onLoadFinished(view, url);
                dismissLoading();
                try {
                    if (PushExtra != null) {
                        JSONObject pushExtraJson = new JSONObject(PushExtra);
                        String ID = pushExtraJson.getString("id");
                        String MessageType = pushExtraJson.getString("type");
                        JSONObject pushArgs = new JSONObject();
                        pushArgs.put("ID", ID);
                        pushArgs.put("MessageType", MessageType);
                        JSONObject pushMessage = new JSONObject();
                        pushMessage.put("Command", "OpenPushMessage");
                        pushMessage.put("Args", pushArgs);
                        String message = pushMessage.toString();
                        view.evaluateJavascript("javascript:Elf.appCallWeb(" + JSONObject.quote(message) + ")", null);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "消息推送失败！", Toast.LENGTH_LONG).show();
                }
            }
        });

        // 加载网页
        SharedPreferences prefs = getSharedPreferences("rcp_data", 0);
        Bundle bundle = getIntent().getExtras();
        String targetUrl = bundle.getString("PageUrl") + "?token=" + prefs.getString("token", "");
        String dbid = bundle.getString("dbid");
        // Hand-builds a JSON argument and URL-encodes it. For example, dbid "7", originCode "A",
        // dbName "N" gives {"id":"7","originCode":"A","dbName":"N"}, appended as
        // &args=%7B%22id%22… . Values are inserted as they are, without JSON escaping.
        if (dbid != null) {
            String originCode = bundle.getString("originCode");
            String dbName = bundle.getString("dbName");
            String arg = "{\"id\":\"" + dbid + "\",\"originCode\":\"" + originCode + "\",\"dbName\":\"" + dbName + "\"}";
            String encodeArg = URLEncoder.encode(arg);
            targetUrl = targetUrl + "&args=" + encodeArg;
        }

        String bookId = bundle.getString("bookId");
        // Independent of the dbid branch, so a bundle with both extras appends two args
        // parameters.
        if (bookId != null) {
            String arg = "{\"id\":\"" + bookId + "\"}";
            String encodeArg = URLEncoder.encode(arg);
            targetUrl = targetUrl + "&args=" + encodeArg;
        }

        //忘记密码
        boolean findPassword = bundle.getBoolean("findPassword");
        // A missing extra reads as false. When true, the whole URL is replaced, dropping the token
        // and any args.
        if (findPassword) {
            targetUrl = bundle.getString("PageUrl") + "?op=findpassword";
        }
        mXWalkView.load(targetUrl, null);
        // When the view's current URL contains the data host, the view is switched to fullscreen.
        if (mXWalkView.getUrl().contains("https://data.example/")) {
            mXWalkView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        String Type = bundle.getString("Type");
        // Calling equals on the literal means a missing Type reads as not a push launch instead of
        // throwing.
        if ("1".equals(Type)) {
            PushExtra = bundle.getString("PushExtra");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page timers are paused while the activity is not in the foreground and resumed in
        // onResume.
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A Uri is taken from the result only when it is RESULT_OK with data. If it is OK but has
        // no data, as after a camera capture written to EXTRA_OUTPUT, the saved camera file is
        // used when it exists and is announced to the media scanner. On cancel, null is still
        // delivered so the page's pending request completes.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent
                    .getData();
            if (result == null
                    && resultCode == RESULT_OK) {
                File cameraFile = new File(mCameraFilePath);
                if (cameraFile.exists()) {
                    result = Uri.fromFile(cameraFile);
                    // Broadcast to the media scanner that we have a new photo
                    // so it will be added into the gallery for the user.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                }
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else  if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (null != intent) {
                String qrcode_result = intent.getStringExtra(DECODED_CONTENT_KEY);
                String depth = intent.getStringExtra("depth");
                String from = intent.getStringExtra("from");
                String teachingId = intent.getStringExtra("teachingId");
                JSONObject obj = new JSONObject();
                try {
                    obj.put("depth", depth);
                    obj.put("from", from);
                    obj.put("QrCode", qrcode_result);
                    obj.put("teachingId", teachingId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The Args object is placed raw inside the command, and the whole message is then
                // quoted as a JavaScript string.
                String message = "{\"Command\":\"ScanQrCode\",\"Args\":" + obj.toString() + "}";
                mXWalkView.evaluateJavascript("javascript:Elf.appCallWeb(" + JSONObject.quote(message) + ")", null);
            }
        } else {
            // Any other request goes both to the activity and to the XWalkView, so the view's own
            // started activities receive their results.
            super.onActivityResult(requestCode, resultCode, intent);
            mXWalkView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (conn != null) {
            // Unbinds the update service if it was bound, then releases the web view.
            unbindService(conn);
        }
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is only forwarded to the view; super is not called and the activity's
        // stored intent is not replaced.
        if (null != mXWalkView) {
            mXWalkView.onNewIntent(intent);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean rt;
        // For the back key, super is skipped, so the activity's default back handling does not
        // run. The page receives PageBack and decides what happens. The message is embedded inside
        // single quotes as it stands.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            rt = false;
            String message = "{\"Command\":\"PageBack\",\"Args\":{}}";
            mXWalkView.evaluateJavascript("javascript:Elf.appCallWeb('" + message + "')", null);
        } else {
            rt = super.onKeyUp(keyCode, event);
        }
        return rt;
    }

    public void showLoading() {
        progress.setVisibility(View.VISIBLE);
    }

    public void dismissLoading() {
        // INVISIBLE keeps the overlay's layout space while hiding it.
        progress.setVisibility(View.INVISIBLE);
    }

    /**
     * 提示 检查是否有更新
     *
     */
    private void checkUpdate() {
        // Builds the version query with an empty token and type "android". If JSON building fails,
        // the trace is printed and the request is still sent with whatever was built.
        JSONObject params = new JSONObject();
        try {
            params.put("serviceNumber", "getAppInfos");
            params.put("serviceModule", "RCP-PCService");
            params.put("token", "");
            JSONObject args = new JSONObject();
            args.put("type", "android");
            params.put("args", args);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams rp = new RequestParams();
        rp.addBodyParameter(params.toString(), "");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                "https://services.example/services",
                rp, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            //解析json
                            String response = URLDecoder.decode(responseInfo.result, "utf-8");
                            JSONObject resultObject = new JSONObject(response);
                            JSONObject serviceResultObject = new JSONObject(resultObject.getString("serviceResult"));
                            JSONObject result = serviceResultObject.getJSONObject("result");
                            String type = result.getString("type");
                            if (type != null && "android".equals(type)) {    // 判断返回的类型是否为安卓
                                String version = result.getString("version");
                                if (version != null && !version.equals("V" + Utils.getAppVersionName(mContext))) {      // 判断版本与当前应用版本是否相同
                                    final String path = result.getString("path");
                                    // The dialog cannot be cancelled, so only Update or Cancel
                                    // closes it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
                                    builder.setTitle("提示");                                                           // 设置提示标题
                                    builder.setMessage("有新版本是否要更新?");                                          // 设置提示内容
                                    builder.setCancelable(false);                                                   // 设置提示框不可取消
                                    builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Shows the download notification, ensures an "apk"
                                            // folder exists under the external cache directory,
                                            // then binds the update service with the server path
                                            // and the target file inside that folder.
                                            setUpNotification(mContext);
                                            String pathName = mContext.getExternalCacheDir().getPath() + "/apk";
                                            File dir = new File(pathName);
                                            if (dir != null && !dir.exists()) {                                 // 判断文件是否存在
                                                dir.mkdirs();                                                   // 创建文件夹
                                            }
                                            bindUpdateService(path, pathName + "/数字住培.apk", mContext);                                           // 开启更新服务
                                        }
                                    });
                                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }
                });
    }

    /**
     * 启动更新服务
     */
    private void bindUpdateService(final String url, final String path, Context context) {
        final Intent intent = new Intent(context, UpdateService.class);
        // Once bound, the binder is cast to UpdateBinder and the download starts with the URL and
        // path captured from this call.
        conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                UpdateService.UpdateBinder updateBinder = (UpdateService.UpdateBinder) service;
                updateService = updateBinder.getService();
                updateService.startDownload(url, path);
            }
        };
        // A running service is stopped and started again, so each download begins in a fresh
        // instance.
        if (Utils.isServiceRunning(context, UpdateService.class.getName())) {
            stopService(intent);
            startService(intent);
        } else {
            startService(intent);
        }
        // Bind flags are 0, so binding does not create the service. It relies on the startService
        // call just above.
        bindService(intent, conn, 0);
    }

    /**
     * 启动通知
     */
    private void setUpNotification(Context context) {
        // Posts notification id 1 showing "0%". It is auto-cancel and not ongoing, so the user can
        // dismiss it.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setTicker("开始下载");
        mBuilder.setSmallIcon(R.drawable.appicon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon));
        mBuilder.setContentTitle("数字住培.apk");
        mBuilder.setContentText("0%");
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(false);
        mNotificationManager.notify(1, mBuilder.build());
    }


}
