/*
 * Login screen that authenticates against one of two service modules chosen by a radio group
 * ("rcp" or "360"), then opens BaseWebActivity on a page matching that choice and finishes itself.
 * The chosen category lives in classifyFlag, written by the radio listener, read when the request
 * is built, and persisted through SPUtil before the target page is picked. Sign-in runs
 * UserLoginTask, which posts URL-encoded JSON on a background thread, stores the returned token in
 * the "rcp_data" preferences and sets the push alias, leaving navigation or the error toast to the
 * UI thread. On creation the activity also asks the server for the current Android release and, if
 * its version differs from the installed one, offers to download it through UpdateService with a
 * progress notification.
 */
package com.norvario.rcp;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.norvario.rcp.service.UpdateService;
import com.norvario.rcp.utils.BundleBuilder;
import com.norvario.rcp.utils.SPUtil;
import com.norvario.rcp.utils.Utils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Account input; its untrimmed text is what gets sent as userName, and it regains focus after
     * a failed login.
     */
    AutoCompleteTextView actvEmail;

    EditText txtPassword;

    Button btnSignIn;

    /**
     * Set by UserLoginTask on its background thread from the login response; an empty value there
     * means the server rejected the credentials.
     */
    private String token;

    private Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * Service instance obtained from UpdateBinder once the bind in bindUpdateService connects; the
     * download is started on it.
     */
    private UpdateService updateService;
    /**
     * Created only when the user accepts an update, so onDestroy unbinds only in that case.
     */
    private ServiceConnection connection;
    /**
     * Server-supplied reason for a rejected login, set in doInBackground and shown by
     * onPostExecute, which then resets it to null so a later failure without a reason falls back
     * to the generic E006 message.
     */
    private String loginErrorMessage;

    /**
     * Becomes true as soon as the update check gets any successful HTTP response, even one whose
     * body fails to parse; it stays false if that request fails or has not answered yet, and is
     * passed to the web page as the "isShowDialog" extra.
     */
    private boolean isShowDialog;

    TextView tvFindPwd;

    LinearLayout llNoteRcp;

    LinearLayout llNote360;

    //记录是rcp还是360所登录
    private String classifyFlag;

    //记录分类监听器
    private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this precedes the
        // layout inflation below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_login);

        this.llNoteRcp = this.findViewById(R.id.ll_note_rcp);
        this.llNote360 = this.findViewById(R.id.ll_note_360);
        // Hidden from the start because the default category is "rcp", whose notes stay visible.
        this.llNote360.setVisibility(View.GONE);
        //设置默认分类
        this.classifyFlag = "rcp";
        RadioGroup rgFoot = this.findViewById(R.id.rg_classify);
        // The listener null-checks each view because tvFindPwd is assigned only further down, so
        // any callback fired by the check call below would find it still null.
        rgFoot.setOnCheckedChangeListener(onCheckedChangeListener);
        rgFoot.check(R.id.rb_classify_rcp);

        mContext = this;
        actvEmail = findViewById(R.id.account);
        txtPassword = findViewById(R.id.password);

        btnSignIn = findViewById(R.id.sign_in);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is tested after trimming, the password as typed: an account of "  "
                // is refused, while a password of "  " passes and is hashed.
                String account = actvEmail.getText().toString();
                String password = txtPassword.getText().toString();

                if ("".equals(account.trim())) {
                    Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
                    return;
                } else if ("".equals(password)) {
                    Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    String loginServiceModule = "RCP-PCService";
                    String loginUrl = "https://services.example/services";
                    // Only the "360" category changes the request, switching serviceModule to
                    // 360DEService; any other value, including null, keeps the RCP-PCService
                    // module.
                    if (LoginActivity.this.classifyFlag != null && LoginActivity.this.classifyFlag.equals("360")) {
                        loginServiceModule = "360DEService";
                        loginUrl = "https://services.example/services";
                    }

                    jsonObject.put("serviceNumber", "login");
                    jsonObject.put("serviceModule", loginServiceModule);

                    JSONObject loginUserInfo = new JSONObject();
                    loginUserInfo.put("userName", actvEmail.getText().toString());
                    // The server receives the MD5 digest from Utils.md5Digest under "password",
                    // not the typed text.
                    String passwordMD5 = Utils.md5Digest(password);
                    loginUserInfo.put("password", passwordMD5);
                    jsonObject.put("args", loginUserInfo);
                    UserLoginTask authTask = new UserLoginTask();
                    // A new task is created for every click, since an AsyncTask instance can be
                    // executed only once; params[0] is the endpoint and params[1] the request
                    // body.
                    authTask.execute(loginUrl, jsonObject.toString());

                } catch (JSONException ex) {
                    // Only errors while building the JSON land here; network and response errors
                    // are handled inside UserLoginTask.
                    Log.e(LoginActivity.class.getName(), ex.getMessage());
                    Toast.makeText(LoginActivity.this, "E001-访问服务器异常!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        this.tvFindPwd = this.findViewById(R.id.tv_find_pwd);
        this.tvFindPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the password-recovery web page, flagged with findPassword=true; the radio
                // listener hides this link in the "360" category.
                Bundle bundle = BundleBuilder.normalPageUrl("https://web.example/rcp/ui/phone/index.html");

                bundle.putBoolean("findPassword", true);

                Intent intent = new Intent(LoginActivity.this, BaseWebActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Runs asynchronously on every creation, so the update dialog can appear at any point
        // after the screen is shown.
        checkUpdate();
    }

    //登录界面不能回退
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back launches the home screen as a new task and returns false without calling super, so
        // the default back handling that would close this activity is skipped and it stays in its
        // task.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(home);
            return false;
        } else
            return super.onKeyUp(keyCode, event);
    }

    /**
     * Exchanges a token for the user profile with the same envelope as login (serviceNumber,
     * serviceModule, args) and, on a positive answer, follows the same path as a successful
     * UserLoginTask: push alias, token saved, category persisted, web page opened, activity
     * finished. Each failure shows a toast and leaves the screen as is.
     */
    private void getUserInfo(final String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serviceNumber", "getUserInfo");
            jsonObject.put("serviceModule", "CMRCP-PCService");
            jsonObject.put("token", token);
            JSONObject loginUserInfo = new JSONObject();
            loginUserInfo.put("token", token);
            loginUserInfo.put("equipment", "mobile");
            jsonObject.put("args", loginUserInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams requestParams = new RequestParams();
        // xUtils sends the whole JSON text as the name of a single form parameter with an empty
        // value, so the request body carries the JSON rather than key/value pairs.
        requestParams.addBodyParameter(jsonObject.toString(), "");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://services.example/services", requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // The response is URL-decoded before parsing; a literal '+' in it would become
                    // a space.
                    String response = URLDecoder.decode(responseInfo.result, "utf-8");
                    JSONObject responseLoginResult = new JSONObject(response);

                    String opFlag = responseLoginResult.getString("opFlag");
                    if (TextUtils.equals(opFlag, "true")) {
                        // serviceResult arrives as a string holding JSON, hence getString followed
                        // by a second parse.
                        JSONObject serviceResult = new JSONObject(responseLoginResult.getString("serviceResult"));
                        String flag = serviceResult.getString("flag");
                        if (TextUtils.equals(flag, "true")) {
                            JSONObject result = serviceResult.getJSONObject("result");

                            JSONObject userInfo = result.getJSONObject("userInfo");
                            String uuid = userInfo.getString("uuid");
                            // Aliasing the push registration to the user's uuid lets push messages
                            // be addressed to this user.
                            MiPushClient.setAlias(getApplicationContext(), uuid, null);
                            SharedPreferences settings = getSharedPreferences("rcp_data", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // The saved token is the argument passed in, not a value from this
                            // response.
                            editor.putString("token", token);
                            editor.apply();

                            SPUtil.getInstance(LoginActivity.this).save(SPUtil.CLASSIFY_FLAG, LoginActivity.this.classifyFlag);

                            String pageUrl = "https://web.example/rcp/ui/phone/index.html";
                            // 将持久化分类读出来
                            String classifyFlag = SPUtil.getInstance(LoginActivity.this).getString(SPUtil.CLASSIFY_FLAG, null);
                            //根据分类，跳转到不同的路径
                            if (classifyFlag != null && classifyFlag.equals("360")) {
                                // Any other stored value, or none, keeps the default page.
                                pageUrl = "https://partner.example/phone/360.html";
                            }

                            Bundle args = BundleBuilder.normalPageUrl(pageUrl);
                            Intent intent = new Intent(LoginActivity.this, BaseWebActivity.class);
                            args.putBoolean("isShowDialog", isShowDialog);
                            intent.putExtras(args);
                            startActivity(intent);
                            // Finishing removes the login screen from the back stack of the opened
                            // page.
                            finish();
                        } else {
                            // getString throws if "error" is absent, which sends control to the
                            // catch below and the generic toast.
                            String msg = serviceResult.getString("error");
                            if (!TextUtils.isEmpty(msg)) {
                                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached on a decoding error, malformed JSON or any missing key such as
                    // opFlag, flag, result, userInfo or uuid.
                    Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Transport failures get the same generic message as a rejected login.
                Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The system calls this overload only for activities marked with persistableMode
     * persistAcrossReboots; it only delegates to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    /**
     * Asks for the latest Android app info with an empty token and args {"type":"android"}, using
     * the same form-parameter body as getUserInfo; a differing version triggers a non-cancelable
     * dialog whose update button starts the download.
     */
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
        rp.addBodyParameter(jsonObject.toString(), "");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://services.example/services", rp, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Set before parsing, so it marks that the check answered rather than that an
                // update exists.
                isShowDialog = true;
                try {
                    String response = URLDecoder.decode(responseInfo.result, "utf-8");
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject serviceResult = new JSONObject(jsonObject.getString("serviceResult"));
                    JSONObject result = serviceResult.getJSONObject("result");
                    String type = result.getString("type");
                    // getString throws rather than returning null for a missing key, so a missing
                    // type ends in the catch below.
                    if (type != null && "android".equals(type)) {
                        final String version = result.getString("version");
                        Log.i("  LoginActivity ", "version  " + version + "   appVersion = " + Utils.getAppVersionName(mContext));

                        // The char 'V' plus the installed version name gives e.g. "V1.2.0" for
                        // versionName "1.2.0"; a server value of "V1.2.0" shows nothing, while any
                        // other string, including an older "V1.1.0", shows the dialog.
                        if (version != null && !version.equals('V' + Utils.getAppVersionName(mContext))) {
                            final String path = result.getString("path");
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
                            builder.setTitle("提示");
                            builder.setMessage("有新版本是否要更新?");
                            // Not cancelable, so the user has to pick one of the two buttons.
                            builder.setCancelable(false);
                            builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setUpNotification(mContext);
                                    // The package goes into an "apk" folder under the app's
                                    // external cache directory, created here so the download
                                    // target path exists before the service writes to it.
                                    String savePath = mContext.getExternalCacheDir().getPath() + "/apk";
                                    File file = new File(savePath);
                                    if (file != null && !file.exists()) {
                                        file.mkdirs();
                                    }
                                    bindUpdateService(path, savePath + "/数字住培.apk", mContext);
                                }
                            });
                            // Declining does nothing; the check runs again next time this activity
                            // is created.
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            builder.show();
                        }
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    // Malformed or incomplete responses are dropped silently and no dialog
                    // appears.
                    e.printStackTrace();
                }
            }

            // A failed check is ignored, leaving isShowDialog false.
            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    /**
     * Starts UpdateService explicitly before binding because bindService is called with flags 0,
     * which does not create the service; when the binding connects, the service's download of url
     * into target begins. An already running instance is stopped and started again first.
     */
    private void bindUpdateService(final String url, final String target, Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Relies on UpdateService returning its UpdateBinder from onBind; another binder
                // type would throw ClassCastException here.
                UpdateService.UpdateBinder binder = (UpdateService.UpdateBinder) service;
                updateService = binder.getService();
                updateService.startDownload(url, target);

            }
        };
        if (Utils.isServiceRunning(context, UpdateService.class.getName())) {
            stopService(intent);
            startService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, connection, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws for a connection that was never bound, so the null check limits it
        // to the case where the user accepted an update.
        if (connection != null) {
            unbindService(connection);
        }
    }

    /**
     * Posts a download notification under id 1 showing "0%"; a later notify with id 1 from this
     * app replaces it in place.
     */
    private void setUpNotification(Context context) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setTicker("开始下载");
        mBuilder.setSmallIcon(R.drawable.appicon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.appicon));
        mBuilder.setContentTitle("数字住培.apk");
        mBuilder.setContentText("0%");
        mBuilder.setAutoCancel(true);
        // Auto-cancel removes it when tapped, and not being ongoing lets the user swipe it away.
        mBuilder.setOngoing(false);
        mNotificationManager.notify(1, mBuilder.build());//开始通知
    }

    /**
     * Performs the login request off the UI thread: params[0] is the endpoint URL and params[1]
     * the JSON body. doInBackground returns true only once a non-empty token has been parsed, the
     * push alias set and the token saved; onPostExecute then navigates or reports the error on the
     * UI thread.
     */
    public class UserLoginTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                // 输出
                OutputStream outputStream = conn.getOutputStream();
                // The whole JSON text is URL-encoded before sending, e.g. {"a":1} becomes
                // %7B%22a%22%3A1%7D, so the bytes are plain ASCII whatever the default charset of
                // getBytes.
                outputStream.write(URLEncoder.encode(params[1], "utf-8").getBytes());
                outputStream.flush();

                // 接收
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Copies the response in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }

                inputStream.close();
                baos.close();

                // The body is decoded with the platform default charset, then URL-decoded,
                // mirroring the encoding used for the request.
                JSONObject jsonObject = new JSONObject(URLDecoder.decode(new String(baos.toByteArray()), "utf-8"));
                JSONObject responseLoginResult = jsonObject.getJSONObject("responseLoginResult");
                token = responseLoginResult.getString("token");
                // An empty token marks a rejected login; if errorMessage is also missing,
                // getString throws and the catch returns false with no message, which gives the
                // generic toast.
                if (token.isEmpty()) {
                    loginErrorMessage = responseLoginResult.getString("errorMessage");
                    return false;
                }
                JSONObject userInfo = responseLoginResult.getJSONObject("userInfo");
                String uuid = userInfo.getString("uuid");
                MiPushClient.setAlias(getApplicationContext(), uuid, null);
                // 保存本次登录的token
                SharedPreferences settings = getSharedPreferences("rcp_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("token", token);
                // apply writes the preferences asynchronously, so this thread does not wait for
                // disk.
                editor.apply();


            } catch (Exception e) {
                // Any failure, including an HTTP error status that makes getInputStream throw,
                // ends as a false result.
                Log.e(LoginActivity.class.getName(), e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread, so it can touch views and start activities.
            if (success) {

                // 将此次的登陆分类存储起来
                SPUtil.getInstance(LoginActivity.this).save(SPUtil.CLASSIFY_FLAG, LoginActivity.this.classifyFlag);

                String pageUrl = "https://web.example/rcp/ui/phone/index.html";
                // 将持久化分类读出来
                String classifyFlag = SPUtil.getInstance(LoginActivity.this).getString(SPUtil.CLASSIFY_FLAG, null);
                //根据分类，跳转到不同的路径
                if (classifyFlag != null && classifyFlag.equals("360")) {
                    pageUrl = "https://partner.example/phone/360.html";
                }
                Bundle args = BundleBuilder.normalPageUrl(pageUrl);
                Intent intent = new Intent(LoginActivity.this, BaseWebActivity.class);
                args.putBoolean("isShowDialog", isShowDialog);
                intent.putExtras(args);
                startActivity(intent);

                finish();
            } else {
                // 用户名密码输入错误
                if (!TextUtils.isEmpty(loginErrorMessage)) {
                    Toast.makeText(LoginActivity.this, loginErrorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！", Toast.LENGTH_SHORT).show();
                }
                // Focus goes back to the account field for another attempt.
                actvEmail.requestFocus();
            }
            // Cleared after every attempt so a stale message is never shown for the next one.
            loginErrorMessage = null;
        }

    }

    /**
     * RadioGroup的监听器类
     */
    private class OnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * "rcp" shows the find-password link and the rcp notes and hides the 360 notes; "360" does
         * the reverse; any other id leaves classifyFlag and the views unchanged. The null checks
         * cover callbacks that arrive before onCreate has looked the views up.
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_classify_rcp:
                    LoginActivity.this.classifyFlag = "rcp";
                    if (LoginActivity.this.tvFindPwd != null) {
                        LoginActivity.this.tvFindPwd.setVisibility(View.VISIBLE);
                    }
                    if (LoginActivity.this.llNoteRcp != null) {
                        LoginActivity.this.llNoteRcp.setVisibility(View.VISIBLE);
                    }
                    if (LoginActivity.this.llNote360 != null) {
                        LoginActivity.this.llNote360.setVisibility(View.GONE);
                    }
                    break;
                case R.id.rb_classify_360:
                    LoginActivity.this.classifyFlag = "360";
                    if (LoginActivity.this.tvFindPwd != null) {
                        LoginActivity.this.tvFindPwd.setVisibility(View.GONE);
                    }
                    if (LoginActivity.this.llNoteRcp != null) {
                        LoginActivity.this.llNoteRcp.setVisibility(View.GONE);
                    }
                    if (LoginActivity.this.llNote360 != null) {
                        LoginActivity.this.llNote360.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
