/*
 * Plays a bundled splash video and, when it ends or the user touches it, opens one of three
 * screens based on values saved in the "rcp_data" preferences. A first launch opens the guide. A
 * stored empty token opens login. Otherwise the web activity opens with a page URL chosen by the
 * saved classify flag. For a logged-in user whose flag is not "360", a login-count POST is also
 * fired before leaving, and its result is ignored.
 */
package com.norvario.rcp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.norvario.rcp.utils.BundleBuilder;
import com.norvario.rcp.utils.CustomVideoView;
import com.norvario.rcp.utils.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends BaseActivity {

    /**
     * Preference key for the first-launch flag; an absent value reads as true, so a fresh install
     * always goes to the guide.
     */
    public static final String IS_FIRST_LAUNCH = "isFirstLaunch";

    CustomVideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);

        videoView = findViewById(R.id.video);

        // A touch skips the rest of the video; returning true consumes the event so the view does
        // nothing else with it.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dispatchIntent();
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                dispatchIntent();
            }
        });
        
        // Builds an android.resource URI that addresses the raw video by its resource id inside
        // this package.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.splash;
        videoView.setVideoURI(Uri.parse(path));
        videoView.start();

    }

    private void dispatchIntent () {
        // The touch listener fires on every touch event (down, move, up) and the completion
        // listener can fire too, so this is reached several times; once finish() has run, later
        // calls return here and only one screen is started.
        if (isFinishing()) return;

        Intent intent;

        SharedPreferences prefs = getSharedPreferences("rcp_data",0);
        Boolean isFirstLaunch = prefs.getBoolean(IS_FIRST_LAUNCH, true);
        String token = prefs.getString("token", "");

        if (isFirstLaunch) {
            intent = new Intent(SplashScreen.this, GuideActivity.class);
        } else {
            if (token.isEmpty()) {
                intent = new Intent(SplashScreen.this, LoginActivity.class);
            } else {
                // Default page for a user who is already logged in.
                String url = "https://portal.example/rcp/ui/phone/index.html";
                //360专用url 检查渠道号 classifyFlag 360 属于360渠道
                String classify = SPUtil.getInstance(SplashScreen.this).getString(SPUtil.CLASSIFY_FLAG, null);
                // Only the exact value "360" swaps the URL and skips the login count; a missing
                // flag (null) takes the default path.
                if (classify != null && classify.equals("360")) {
                    url = "https://partner.example/phone/360.html";
                }else {
                    //  用户成功登入成功 调用登入统计 360渠道号不属于登录统计
                    loginCount(token, url);
                }
                // The page URL travels in the bundle built by BundleBuilder, and isShowDialog is
                // forced to false for this launch.
                Bundle bundle = BundleBuilder.normalPageUrl(url);
                bundle.putBoolean("isShowDialog", false);
                intent = new Intent(SplashScreen.this, BaseWebActivity.class);
                intent.putExtras(bundle);
            }
        }

        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return to the video.
        finish();


    }

    /**
     * Wraps the token both at the top level and inside args, sends it to the same page URL that is
     * about to be opened, and ignores both success and failure. On a JSONException the trace is
     * printed and no request is sent.
     */
    private void loginCount(String token, String url) {
        JSONObject params = new JSONObject();
        try {
            params.put("serviceNumber", "0139000");
            params.put("serviceModule", "RCP-PCService");
            params.put("token", token);
            JSONObject args = new JSONObject();
            args.put("token", token);
            params.put("args",args);
            RequestParams rp = new RequestParams();
            // The serialized JSON is sent as the name of a body parameter whose value is empty.
            rp.addBodyParameter(params.toString(), "");
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST,
                    url,
                    rp,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
