/*
 * Hosts a Crosswalk XWalkView page in an activity and bridges it to native features. onCreate
 * inflates the layout, sets up a loading overlay that swallows touches, and may start an update
 * check. onPostCreate registers the "Elf" JavaScript interface, a UI client for image upload and a
 * resource client that hides the overlay and forwards push data, then builds the page URL from
 * intent extras and the stored token. File-chooser and QR-scan results return through
 * onActivityResult and reach the page as Elf.appCallWeb commands. The update check posts a
 * request, asks the user when the server version differs, then shows a notification and binds
 * UpdateService to download the package.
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
import android.util.Log;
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

public class BaseWebActivity extends BaseActivity {


    /**
     * Request code that onActivityResult matches to treat a returned intent as a QR scan result;
     * it is public, so code outside this class can start the scan with it.
     */
    public static final int REQUEST_CODE_SCAN = 0x0002;
    /**
     * Request code for the upload chooser; mUploadMessage is only consumed for results carrying
     * this code.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Extra key under which the scan result intent carries the decoded text.
     */
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String DECODED_BITMAP_KEY = "codedBitmap";
    /**
     * Pending upload callback, held from openFileChooser until onActivityResult delivers a value
     * and then set back to null, so each request receives exactly one result.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Path the camera intent was told to write to; onActivityResult falls back to it when the
     * chooser returns RESULT_OK without a data URI.
     */
    private String mCameraFilePath = null;


    public XWalkView mXWalkView;
    private Context mContext;
    /**
     * Set once the update service binds, in onServiceConnected.
     */
    private UpdateService updateService;
    /**
     * Kept so onDestroy can unbind; it stays null if no update download was ever started.
     */
    private ServiceConnection conn;
    private NotificationManager mNotificationManager;
    /**
     * Push payload JSON with "id" and "type", stored only when the launch extra Type is "1" and
     * read after every page load.
     */
    public String PushExtra;
    public ViewGroup progress;

    /**
     * Clearing the cache, disk files included, on both start and stop makes each visible session
     * fetch page resources again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mXWalkView.clearCache(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mXWalkView.clearCache(true);
    }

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
        // Returning true consumes every touch, so the page under the overlay cannot be tapped
        // while loading is shown.
        progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        GifView gifView = findViewById(R.id.gif1);
        gifView.setMovieResource(R.raw.loading);
        mContext = this;

        // Missing extra defaults to true, so the update check runs only when the caller explicitly
        // passes false.
        boolean isShowDialog = getIntent().getBooleanExtra("isShowDialog", true);
        if (!isShowDialog) {
            checkUpdate();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs after onCreate, so mXWalkView and progress already exist here.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The overlay stays up until the resource client's onLoadFinished hides it.
        showLoading();
        mXWalkView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//全屏
        // "Elf" is also the page-side object that appCallWeb is invoked on when native code sends
        // commands back.
        mXWalkView.addJavascriptInterface(new BaseJavaScriptInterface(this), "Elf");

        //mxWalVIew消费者浏览器 设置UIClient   拍照或者文件上传时会涉及到
        mXWalkView.setUIClient(new XWalkUIClient(mXWalkView) {
            @Override
            public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                if (uploadFile != null) {
                    mUploadMessage = uploadFile;
                    Intent i = createDefaultOpenableIntent();
                    startActivityForResult(Intent.createChooser(i, "文件选择"), FILECHOOSER_RESULTCODE);
                }

            }



            // The chooser offers the camera as an initial option and an image-only content picker
            // as its main target; openFileChooser wraps this chooser once more with
            // Intent.createChooser.
            private Intent createDefaultOpenableIntent() {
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

            // Creates DCIM/browser-photo if needed and names the photo from
            // System.currentTimeMillis(), so each chooser launch points at a fresh file path.
            private Intent createCameraIntent() {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photo");
                cameraDataDir.mkdirs();
                mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
                return cameraIntent;
            }

        });

        //设置这个url的ResouceClient的onLoadFinished  加载完成时会调用
        mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView) {
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                dismissLoading();

                // 点击推送通知栏消息,展示消息详情
                try {
                    if (PushExtra != null) {
                        JSONObject pushExtraJson = new JSONObject(PushExtra);
                        // A payload missing "id" or "type", or not valid JSON, throws
                        // JSONException and ends in the failure toast.
                        String ID = pushExtraJson.getString("id");
                        String MessageType = pushExtraJson.getString("type");

                        String command = "{\"Command\":\"OpenPushMessage\",\"Args\":{\"ID\":\"" + ID + "\",\"MessageType\":\"" + MessageType + "\"}}";
                        // JSONObject.quote turns the command into a JavaScript string literal,
                        // escaping its inner quotes, so the page receives the whole JSON as one
                        // string argument.
                        view.evaluateJavascript("javascript:Elf.appCallWeb(" + JSONObject.quote(command) + ")", null);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "消息推送失败！", Toast.LENGTH_LONG).show();
                }
            }
        });


        // Token comes from the private "rcp_data" preferences; with none stored the URL ends in
        // "?token=".
        SharedPreferences settings = BaseWebActivity.this.getSharedPreferences("rcp_data", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String PageUrl = bundle.getString("PageUrl");//接收传参
        String token = settings.getString("token", "");
        // For example, PageUrl "p" and token "abc" give "p?token=abc".
        String newUrl = PageUrl + "?token=" + token; //加载链接

        String dbid = bundle.getString("dbid");//接收传参
        // The args JSON is URL-encoded before being appended; when both dbid and bookId are
        // present, two separate args parameters end up in the URL.
        if (dbid != null) {
            String originCode = bundle.getString("originCode");//接收传参
            String dbName = bundle.getString("dbName");//接收传参
            String args = "{\"id\":\"" + dbid + "\",\"originCode\":\"" + originCode + "\",\"dbName\":\"" + dbName + "\"}";
            String url = URLEncoder.encode(args);
            newUrl += "&args=" + url;
        }
        String bookId = bundle.getString("bookId");
        if (bookId != null) {
            String args = "{\"id\":\"" + bookId + "\"}";
            String url = URLEncoder.encode(args);
            newUrl += "&args=" + url;
        }
        boolean findPassword = bundle.getBoolean("findPassword");
        // Replaces the whole URL, dropping the token and any args built above.
        if (findPassword) {
            newUrl = bundle.getString("PageUrl") + "?op=findpassword";
        }

        mXWalkView.load(newUrl, null);
        // Logs the bare PageUrl, not the final URL with token and args.
        Log.i("url---", PageUrl);

        // Pages whose URL contains that host prefix switch from layout-fullscreen to full
        // fullscreen, hiding the status bar.
        if (mXWalkView.getUrl().contains("https://data.vendor.example/")) {
            mXWalkView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        String Type = bundle.getString("Type");
        // Type "1" marks a launch from a push notification.
        if ("1".equals(Type)) {
            PushExtra = bundle.getString("PushExtra");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing timers and hiding the view stops page scripts while in the background; onResume
        // reverses both.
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
        // Branches by request code: upload results, scan results, and everything else, which is
        // passed on to super and the view.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // Cancelled results, and results without an intent, yield null; the callback still
            // receives that null so the page's pending upload completes.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            // With RESULT_OK but no data URI, the camera path is used, and only if the photo file
            // was actually written.
            if (result == null && resultCode == RESULT_OK) {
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
        } else if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            // JSONObject.put with a null value adds no key, so scan extras that are absent are
            // left out of the Args object.
            if (intent != null) {
                String codeResult = intent.getStringExtra(DECODED_CONTENT_KEY);
                String depth = intent.getStringExtra("depth");
                String from = intent.getStringExtra("from");
                String teachingId = intent.getStringExtra("teachingId");
                JSONObject object = new JSONObject();
                try {
                    object.put("depth", depth);
                    object.put("from",from);
                    object.put("QrCode", codeResult);
                    object.put("teachingId", teachingId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Example: a decoded text "X" gives {"Command":"ScanQrCode","Args":{"QrCode":"X"}}
                // when the other extras are absent.
                String command = "{\"Command\":\"ScanQrCode\",\"Args\":"+object.toString()+"}";
                mXWalkView.evaluateJavascript("javascript:Elf.appCallWeb(" + JSONObject.quote(command) + ")", null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
            mXWalkView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only unbinds when bindUpdateService has created a connection.
        if (conn != null) {
            unbindService(conn);
        }
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (mXWalkView != null) {
            mXWalkView.onNewIntent(intent);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean state;
        // Back is not passed to super.onKeyUp, so the activity does not close on its own and the
        // page decides what PageBack does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String command = "{\"Command\":\"PageBack\",\"Args\":{}}";
            // The command is placed inside single quotes rather than run through JSONObject.quote;
            // it contains no single quotes, so the literal stays intact.
            mXWalkView.evaluateJavascript("javascript:Elf.appCallWeb('" + command + "')", null);
            state = false;
        } else {
            state = super.onKeyUp(keyCode, event);
        }
        return state;
    }

    public void showLoading() {
        progress.setVisibility(View.VISIBLE);
    }

    public void dismissLoading() {
        // INVISIBLE hides the overlay but keeps its layout space.
        progress.setVisibility(View.INVISIBLE);
    }

    //检查版本核对
    private void checkUpdate() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serviceNumber", "getAppInfos");
            jsonObject.put("serviceModule", "RCP-PCService");
            jsonObject.put("token", "");
            JSONObject args = new JSONObject();
            args.put("type", "android");
            jsonObject.put("args", args);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams rp = new RequestParams();
        // The whole JSON string becomes the body parameter's name, with an empty value.
        rp.addBodyParameter(jsonObject.toString(), "");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://services.vendor.example/services", rp, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String message) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // The response is URL-decoded first, and its serviceResult field is itself a
                    // JSON string, so it is parsed a second time before reading "result".
                    String result = URLDecoder.decode(responseInfo.result, "utf-8");
                    JSONObject response = new JSONObject(result);
                    String serviceResult = response.getString("serviceResult");

                    JSONObject object = new JSONObject(serviceResult);

                    JSONObject appInfo = object.getJSONObject("result");
                    String type = appInfo.getString("type");
                    if (type != null && "android".equals(type)) {
                        String Version = appInfo.getString("version");

                        // The server version is compared with "V" plus the installed version name;
                        // for example, "V1.2.0" against installed "1.2.0" matches and shows
                        // nothing, while any other difference shows the prompt.
                        if (Version != null && !Version.equals("V" + Utils.getAppVersionName(mContext))) {
                            final String path = appInfo.getString("path");
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
                            builder.setTitle("提示");
                            builder.setMessage("有新版本是否要更新?");
                            // Not cancelable, so the dialog closes only through one of its two
                            // buttons.
                            builder.setCancelable(false);
                            builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            setUpNotification(mContext);

                                            // The package is saved under the app's external cache
                                            // in an "apk" folder, which is created if it is
                                            // missing.
                                            String savePath = mContext.getExternalCacheDir().getPath() + "/apk";
                                            File downFile = new File(savePath);
                                            if (downFile != null && !downFile.exists()) {
                                                downFile.mkdirs();
                                            }
                                            bindUpdateService(path, savePath + "/数字住培.apk", mContext);

                                        }
                                    }
                            );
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
        });

    }


    /**
     * Binding with flag 0 does not create the service, so startService must run first;
     * onServiceConnected then starts the download of url into target.
     */
    private void bindUpdateService(final String url, final String target, final Context context) {
        Intent intent = new Intent(context, UpdateService.class);

        // Each call replaces conn, and onDestroy unbinds only the most recent connection.
        conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                UpdateService.UpdateBinder updateBinder = (UpdateService.UpdateBinder) service;
                updateService = updateBinder.getService();
                updateService.startDownload(url, target);
            }
        };
        // A service that is already running is stopped and started again before binding.
        if (Utils.isServiceRunning(context, UpdateService.class.getName())) {
            stopService(intent);
            startService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, conn, 0);
    }

    /**
     * 设置notification
     */
    private void setUpNotification(Context context) {
        // Posts notification id 1 with "0%" as its first progress text; auto-cancel lets a tap
        // remove it.
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setTicker("开始下载");

        mBuilder.setSmallIcon(R.drawable.appicon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.appicon));
        mBuilder.setContentTitle("数字住培" + ".apk");
        mBuilder.setContentText("0%");
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(false);
        mNotificationManager.notify(1, mBuilder.build());
    }


}
