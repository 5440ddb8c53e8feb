/*
 * Logs a user in to the multimedia service through ApiRequester, either as an agent with name and
 * password or as a customer under an enterprise id, and receives the reply in its own
 * onThreadResponse because it passes itself as the HttpCallback. A successful reply saves the
 * profile in PrefsStore, starts the LPS push client and moves state to READY. For agent init, a
 * saved session lets the SDK report success offline first and refresh the profile afterwards. The
 * LPS listener registered in the constructor pulls messages with getMessage only while READY, and
 * it passes connection changes on to the registered listeners. Fatal server codes go through
 * handleFatalError, which notifies the fatal callback and runs unInit to wipe the saved settings,
 * keeping only the uid and the push register ids.
 */
package com.calvodor.multimediaservice.sdkbase.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;
import com.calvodor.android.lps.ConnectState;
import com.calvodor.android.lps.LPS;
import com.calvodor.android.lps.NPSMessageListener;
import com.calvodor.multimediaservice.sdkbase.HttpStatus;
import com.calvodor.multimediaservice.sdkbase.RKServiceBase;
import com.calvodor.multimediaservice.sdkbase.RKServiceErrorCode;
import com.calvodor.multimediaservice.sdkbase.http.ApiRequester;
import com.calvodor.multimediaservice.sdkbase.http.HttpResultType;
import com.calvodor.multimediaservice.sdkbase.interfaces.InitCallBack;
import com.calvodor.multimediaservice.sdkbase.interfaces.LPSConnectionStateChange;
import com.calvodor.multimediaservice.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.multimediaservice.sdkbase.util.DeviceInfo;
import com.calvodor.multimediaservice.sdkbase.util.PrefsStore;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

/** 多媒体服务实现类，封装初始化，会话控制相关接口   */
public class MultimediaServiceImpl extends RKServiceBase implements HttpCallback
{
    private static final String TAG = MultimediaServiceImpl.class.getSimpleName();

    // 初始化状态
    private static final class InitState
    {
        public static final int STATE_IDLE = 1;
        public static final int STATE_INITIALIZING = 2;
        public static final int STATE_PENDING = 3;
        public static final int STATE_READY = 4;
        private static final int[] ALL_STATES = new int[] {
                STATE_IDLE, STATE_INITIALIZING, STATE_PENDING, STATE_READY
        };
    }

    /**
     * Built eagerly when the class loads. The constructor is private, so this is the only
     * instance, and both getServiceInstance and getInstance return it.
     */
    private static final MultimediaServiceImpl INSTANCE = new MultimediaServiceImpl();

    /**
     * Application context, set by either init method or by registerPush. registerLogReceiver and
     * lpsClient.init read it, so those steps work only after one of these calls has set it.
     */
    private Context context;// 上下文

    /**
     * Starts as IDLE. The init methods set INITIALIZING while a login request is out,
     * handleInitResult or offlineInit set READY, and failures and unInit set it back to IDLE.
     */
    private int state = InitState.STATE_IDLE;// 初始化状态
    private boolean debugMode = false;// 是否Debug版本
    private String userName;// 用户名
    

    private PrefsStore preferences;// 本地配置信息

    // api 主机地址
    private String rootHost;
    /**
     * rootPort stays 0 until setRootHost gets a non-empty host and a positive port. The init
     * methods pass host and port to the requester only when rootPort is positive; otherwise the
     * requester keeps its own root host.
     */
    private int rootPort;
    private ApiRequester httpManager;
    /**
     * Comes from the "ss" field of a login reply, or from the saved session during offline init.
     * It is handed to LPS together with uid and is emptied by unInit.
     */
    private String session;
    private String uid;

    private String enterpriseId;// 企业号
    /**
     * Every profile reply overwrites this with optInt("mmsmax", 0), so a reply without that field
     * sets it to 0, and getMediaMmsMaxSize then falls back.
     */
    private long mmsMaxSize = 2097152L;// 文件上传大小限制
    
    private int audioMaxDuration=60;//音频长度限制

    /**
     * The flag is set before registering, so registerLogReceiver registers remoteLogReceiver at
     * most once for this singleton. Nothing here resets it or unregisters the receiver.
     */
    private boolean receiverRegistered = false;// 日志广播接收器是否已注册
    private boolean useEnterpriseKey; // 标示是否调用customer登陆接口
    /**
     * Only agent init sets this. handleInitResult saves it, and updateRegisterId returns without a
     * request when it is empty, so register id refreshes happen only after agent logins.
     */
    private String servicePassword; // 代理模式接口下的服务用户密码

    /**
     * Holds one callback list per message type key, filled by addMessageCallBack. Unlike
     * connectionStateChanges, access to it is not synchronized.
     */
    private SparseArray<List<MessageCallBack>> messageCallBacks = new SparseArray<List<MessageCallBack>>();

    /**
     * Each accepted init call replaces it. offlineInit and the login reply report through
     * whichever callback was stored last.
     */
    private InitCallBack initCallBack; // sdk初始化结果回调函数

    /**
     * Holds a single callback that addRKCloudFatalExceptionCallBack replaces. While it is null,
     * handleFatalError skips the notice but still runs unInit.
     */
    private RKCloudFatalExceptionCallBack fatalExceptionCallBack; // 重要异常结果回调函数

    /**
     * Guarded by synchronizing on the set itself, both in add and remove and while the LPS
     * listener iterates over it. The HashSet drops a listener added twice.
     */
    private Set<LPSConnectionStateChange> connectionStateChanges = new HashSet<LPSConnectionStateChange>();

    /**
     * The channel string matches the one the constructor registers the NPS listener under, so the
     * messages and connection events of this client reach that listener.
     */
    private final LPS lpsClient = new LPS("vnd.android.calvodor.lps/multimediaservice"); // lps模块

    /**
     * Returns the same singleton as getInstance, typed as the base class.
     */
    public static RKServiceBase getServiceInstance()
    {
        return INSTANCE;
    }
    
    public static MultimediaServiceImpl getInstance() {
		return INSTANCE;
	}

    /**
     * Runs once, when INSTANCE is built, so the LPS listener exists before any init. context and
     * preferences are still null at this point and are set later by init or registerPush.
     */
    private MultimediaServiceImpl()
    {
        httpManager = ApiRequester.getInstance();
        // 注册LPS消息监听
        LPS.registerNPSMessageListener("vnd.android.calvodor.lps/multimediaservice", new NPSMessageListener()
        {

            @Override
            public void onReciveMessage(String packageName, String message)
            {
                // The message body is only logged. Before READY the notice is dropped; otherwise
                // it only triggers a pull of the actual messages through getMessage.
                RKCloudLog.i(TAG, "onReciveMessage begin type : " + packageName + ",  message = " + message);
                if (!isSDKInitSuccess())
                {
                    RKCloudLog.w(TAG, "onReciveMessage notify, but not init; so  just return.");
                    return;
                }
                
                httpManager.getMessage();
                RKCloudLog.i(TAG, "onReciveMessage end type : " + packageName + ",  message = " + message);
            }

            @Override
            public void onConnectionChange(String lpsAddress, ConnectState state)
            {
                // On CONNECTED while READY, a message pull starts. On CONNECTED before READY the
                // method returns early, so the state listeners hear nothing in that case. All
                // other states always reach them.
                RKCloudLog.i(TAG, "onConnectionChange state : " + state);
                if (ConnectState.CONNECTED == state)
                {
                    if (!isSDKInitSuccess())
                    {
                        RKCloudLog.w(TAG, "onConnectionChange notify, but not init; so  just return.");
                        return;
                    }
                    httpManager.getMessage();
                }
                
                synchronized (connectionStateChanges)
                {
                    // Listeners receive lpsClient.getConnectState() rather than the state
                    // argument, so they see the client's state at the moment they are notified.
                    Iterator<LPSConnectionStateChange> iterator = connectionStateChanges.iterator();
                    while (iterator.hasNext())
                    {
                        LPSConnectionStateChange connectionStateChange = iterator.next();
                        connectionStateChange.onConnectionChange(lpsClient.getConnectState());
                    }
                }
            }

            @Override
            public void onReciveAuthResult(String lpsAddress, boolean result)
            {
                // A rejected LPS auth counts as an invalid session: handleFatalError reports code
                // 1 to the fatal callback and then runs unInit.
                RKCloudLog.i(TAG, "onReciveAuthResult result : " + result);
                if (!result)
                {
                    handleFatalError(ResponseCode.INVALID_SESSION);
                }
            }
        });
    }

    
    /**
     * 更新小米推送registerid
     * 
     * @param registerid 小米推送registerid
     */
    public final void updateRegisterId(String registerid)
    {
        // The new id is saved first in every case. If this call returns early below, the
        // AGENT_LOGIN success branch in onThreadResponse can still compare it with the last
        // confirmed id and send it then.
        preferences.put("key_new_xiaomi_registerid", registerid);
        
        String last = preferences.get("key_last_xiaomi_registerid", null);
        if (registerid.equals(last)) {
            // The id equals the last one the server confirmed, so there is nothing to send.
            RKCloudLog.d(TAG, "--------------------register id not change-----------------");
            return;
        }
        
        // 如果正在初始化sdk 先不更新
        if (state == InitState.STATE_INITIALIZING) {
            // Nothing is sent while a login is pending. After a successful agent login,
            // onThreadResponse calls this method again with the saved new id.
            return;
        }
        
        // A saved session plus a user name and a service password are needed, and only an agent
        // login provides all three. After unInit the session key is cleared and userName is empty,
        // so this returns without a request.
        final String oldSession = preferences.get("key_user_session", null);
        if (TextUtils.isEmpty(oldSession) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(servicePassword)) {
            return;
        }
        
        // This local callback handles the reply instead of onThreadResponse. It refreshes the
        // profile like the PROFILE_UPDATE branch, but it does not call getMessage, and on a
        // failure code it neither changes state nor calls handleFatalError.
        HttpCallback callback = new HttpCallback() {

            @Override
            public void onThreadProgress(Progress progress)
            {

            }

            @Override
            public void onThreadResponse(Result result)
            {
                if (result.getResultCode() == 0) {
                    try {
                        JSONObject json = result.getJsonResult();
                        httpManager.setUserApiHost(json.getString("api"));
                        uid = json.getString("uid");
                        // 保存当前最新的文件上传大小限制
                        mmsMaxSize = json.optInt("mmsmax", 0);
                        String lpsAddress = json.getString("lps");

                        preferences.put("key_api_host", json.getString("api"));
                        preferences.put("key_user_lps", lpsAddress);
                        preferences.put("key_user_uid", uid);
                        preferences.put("key.fdfs.host", json.getString("fdfs"));
                        preferences.put("key_mediafile_size_max", mmsMaxSize);
                        preferences.put("key.last.getprofile.sucess.json", result.getJsonResult().toString());

                        // The lps value is expected as host:port. For example, "host:9000" splits
                        // into "host" and "9000", which go to init and startLPS as address and
                        // port.
                        String[] lpsitems = lpsAddress.split(":");
                        lpsClient.init(context, uid, lpsitems[0], lpsitems[1], session);
                        lpsClient.startLPS(uid, lpsitems[0], lpsitems[1], session);
                        RKCloudLog.d(TAG, "update profile success.");
                        
                        // mid comes from the request's extra data. Saving it as the last id makes
                        // the next updateRegisterId call with the same id return early.
                        String registerID = String.valueOf(result.getExtraData().get("mid"));
                        preferences.put("key_last_xiaomi_registerid", registerID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        
        // Sends the agent credentials together with the saved session and the new register id.
        httpManager.getAgentProfileWithSs(userName, servicePassword, oldSession, callback, registerid);
    }
    
    /**
     * Registers with the application context, so context must already be set. Both init methods
     * call this, and so does every HTTP reply that reaches onThreadResponse.
     */
    private void registerLogReceiver()
    {
        if (!receiverRegistered)
        {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_remote_log");
            context.registerReceiver(remoteLogReceiver, intentFilter);
        }
    }

    @Override
    public void onThreadProgress(Progress progress)
    {
    }

    @Override
    public void onThreadResponse(Result result)
    {
        // Repeat calls do nothing because of receiverRegistered.
        registerLogReceiver();
        // CUSTOMER_LOGIN and AGENT_LOGIN follow one rule. Code 0 is a fresh profile for
        // handleInitResult, and code 1 falls back to the saved session through offlineInit, which
        // fails with RK_FAILURE when none is saved. Any other code resets state to IDLE and passes
        // code and message to initCallBack.
        if (result.getType() == HttpResultType.CUSTOMER_LOGIN)
        {
            if (result.getResultCode() == 0)
            {
                handleInitResult(result);
            }
            else if (result.getResultCode() == 1)
            {
                offlineInit();
            }
            else
            {
                state = InitState.STATE_IDLE;
                initCallBack.onFail(result.getResultCode(), result.getErrMsg());
            }
        }
        else if (HttpResultType.AGENT_LOGIN == result.getType())
        {
            if (result.getResultCode() == 0)
            {
                handleInitResult(result);
                
                // A register id that arrived while state was INITIALIZING was saved but not sent,
                // and now that a session exists it is sent. When the new id is empty or equals the
                // last one, nothing happens.
                String newRegisterID = preferences.get("key_new_xiaomi_registerid", "");
                String lastRegisterID = preferences.get("key_last_xiaomi_registerid", "");
                if (!TextUtils.isEmpty(newRegisterID) && !newRegisterID.equals(lastRegisterID))
                {
                    updateRegisterId(newRegisterID);
                }
            }
            else if (result.getResultCode() == 1)
            {
                offlineInit();
            }
            else
            {
                state = InitState.STATE_IDLE;
                initCallBack.onFail(result.getResultCode(), result.getErrMsg());
            }
        }
        else if (HttpResultType.PROFILE_UPDATE == result.getType())
        {
            // Profile refresh: reads the same fields as handleInitResult except "ss", so session,
            // state and initCallBack stay as they are. It then restarts LPS and pulls messages.
            if (result.getResultCode() == 0)
            {
                try
                {
                    JSONObject json = result.getJsonResult();
                    httpManager.setUserApiHost(json.getString("api"));
                    uid = json.getString("uid");
                    // 保存当前最新的文件上传大小限制
                    mmsMaxSize = json.optInt("mmsmax", 0);
                    String lpsAddress = json.getString("lps");

                    preferences.put("key_api_host", json.getString("api"));
                    preferences.put("key_user_lps", lpsAddress);
                    preferences.put("key_user_uid", uid);
                    preferences.put("key.fdfs.host", json.getString("fdfs"));
                    preferences.put("key_mediafile_size_max", mmsMaxSize);
                    preferences.put("key.last.getprofile.sucess.json", result.getJsonResult().toString());

                    String[] lpsitems = lpsAddress.split(":");
                    lpsClient.init(context, uid, lpsitems[0], lpsitems[1], session);
                    lpsClient.startLPS(uid, lpsitems[0], lpsitems[1], session);
                    RKCloudLog.d(TAG, "update profile success.");
                    httpManager.getMessage();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Only an invalid session or a wrong account or password is fatal here. Any other
                // failure code leaves the current state untouched.
                if (ResponseCode.INVALID_SESSION == result.getResultCode())
                {
                    handleFatalError(result.getResultCode());
                }
                else if (ResponseCode.ACCOUNT_OR_PASSWORD_ERROR == result.getResultCode())
                {
                    handleFatalError(result.getResultCode());
                }
            }
        }
    }

    /**
     * 初始化返回处理器
     * 
     * @param result 初始化请求的结果
     */
    private void handleInitResult(Result result)
    {
        // getString throws JSONException for any missing required field (api, ss, uid, lps, fdfs),
        // which jumps to the catch below. mmsmax is optional and becomes 0 when absent.
        try
        {
            JSONObject json = result.getJsonResult();

            httpManager.setUserApiHost(json.getString("api"));
            session = json.getString("ss");
            uid = json.getString("uid");
            mmsMaxSize = json.optInt("mmsmax", 0);
            String lpsAddress = json.getString("lps");

            // Saves everything offlineInit later needs: session, api host, lps address, uid, user
            // name and size limit. enterpriseId and servicePassword are saved as the fields stand,
            // so the one this login path did not set is saved with whatever value that field
            // already holds.
            preferences.put("key_user_session", session);
            preferences.put("key_api_host", json.getString("api"));
            preferences.put("key_user_lps", lpsAddress);
            preferences.put("key_user_uid", uid);
            preferences.put("key.enterprise.id", enterpriseId);
            preferences.put("key.fdfs.host", json.getString("fdfs"));
            preferences.put("key_mediafile_size_max", mmsMaxSize);
            preferences.put("key_user_name", userName);
            // 储存该用户最大录制音频文件的时间 单位秒
            preferences.put("key_duration_audiomms_max", audioMaxDuration);
            preferences.put("key.last.getprofile.sucess.json", result.getJsonResult().toString());
            preferences.put("key.services.password", servicePassword);

            // Splits the lps address into host and port as in updateRegisterId. LPS is started
            // before state turns READY.
            String[] lpsitems = lpsAddress.split(":");
            lpsClient.init(context, uid, lpsitems[0], lpsitems[1], session);
            lpsClient.startLPS(uid, lpsitems[0], lpsitems[1], session);

            // READY is set before onSuccess, so a callback that checks isSDKInitSuccess or sends
            // requests already sees the SDK as initialized.
            state = InitState.STATE_READY;
            RKCloudLog.d(TAG, "init Result success.");

            initCallBack.onSuccess(result.getJsonResult().toString());
            
            // 成功登陆sdk之后 获取一次离线数据
            httpManager.getMessage();
            
            // Unlike the update paths, this one checks for an empty mid and skips it, so the
            // previously confirmed id stays saved.
            String registerID = String.valueOf(result.getExtraData().get("mid"));
            if (TextUtils.isEmpty(registerID)) {
            	return;
            }
            preferences.put("key_last_xiaomi_registerid", registerID);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // A profile lacking a field is a reply that can't be read (code 1). A session saved
            // before that field was reached is dropped, so the next init does not log in offline.
            preferences.put("key_user_session", "");
            state = InitState.STATE_IDLE;
            initCallBack.onFail(RKServiceErrorCode.RK_FAILURE, e.toString());
        }
    }

    /**
     * 多媒体服务初始化接口
     * 
     * @param context context
     * @param name 用户名
     * @param password 服务密码
     * @param initCallBack 回调函数
     * 
     */
    @Override
    public void initServicesWithEnterpriseID(Context context, String name, String password, InitCallBack initCallBack)
    {
        // LPS gets the application context before any check, even when the call is rejected later.
        if (context != null)
        {
            LPS.setContext(context.getApplicationContext());
        }
        
    	RKCloudLog.d(TAG, "-----------------init sdk--begin------------------------");
        RKCloudLog.i(TAG, "LPS Version : " + LPS.getVersion());

        // Without a callback no result can be reported, so the call is dropped before state is
        // touched.
        if (initCallBack == null)
        {
            RKCloudLog.w(TAG, "----init sdk , but  init  callBack was null.");
            return;
        }
        
        // 参数校验
        if (null == context || TextUtils.isEmpty(name) || TextUtils.isEmpty(password))
        {
            initCallBack.onFail(RKServiceErrorCode.RK_PARAMS_ERROR, null);
            RKCloudLog.w(TAG, "init sdk--some params are empty.");
            return;
        }

        // Context, preferences and requester are set up before the state checks because the READY
        // check reads preferences. The same steps repeat after the checks, once a possible unInit
        // has run.
        this.context = context.getApplicationContext();
        registerLogReceiver();
        useEnterpriseKey = false;

        preferences = PrefsStore.getInstance();
        httpManager = ApiRequester.getInstance();
        if (rootPort > 0) {
            httpManager.setRootHost(this.rootHost, this.rootPort);
        }
        
        // 如果当前SDK正在初始化，则反回
        if (state == InitState.STATE_INITIALIZING)
        {
            // A second call while a login is pending is ignored and its callback is never invoked.
            // The first call's callback still receives the result.
            RKCloudLog.w(TAG, "init sdk--RKCloud is Progressing, so return.");
            return;
        }

        // When already READY for the same user name, the cached profile JSON is replayed to the
        // caller. For another name unInit clears the saved settings before logging in again.
        if (state == InitState.STATE_READY)
        {
            RKCloudLog.w(TAG, "init sdk--RKCloud has been initialized.");
            String oldName = preferences.get("key_user_name", "");
            // The name is compared in its stored form. For example, " User1 " lowercases and trims
            // to "user1", so it matches a saved "user1" and the cached JSON is replayed.
            if (oldName.equals(name.toLowerCase(Locale.US).trim()))
            {
                String preJson = preferences.get("key.last.getprofile.sucess.json", "");
                initCallBack.onSuccess(preJson);
                RKCloudLog.w(TAG, "init sdk--RKCloud has been success, so return.");
                return;
            }
            else
            {
                RKCloudLog.d(TAG, "init sdk--username changed, so exeute unInit function, and name before: "
                        + oldName + ", after: " + userName);
                this.unInit();
            }
        }

        //同步中，不允许处理新的绑定业务
        state = InitState.STATE_INITIALIZING;

        // From here until onThreadResponse or offlineInit sets READY or IDLE, later init calls
        // return early.
        this.context = context.getApplicationContext();

        preferences = PrefsStore.getInstance();
        httpManager = ApiRequester.getInstance();
        if (rootPort > 0) {
            httpManager.setRootHost(this.rootHost, this.rootPort);
        }
        // Lowercasing with Locale.US and trimming give the same form that the READY check
        // compares.
        userName = name.toLowerCase(Locale.US).trim();

        RKCloudLog.d(TAG, "-----------------init sdk--begin[2]------------------------");

        this.initCallBack = initCallBack;
        // Only this path sets servicePassword, which handleInitResult saves and updateRegisterId
        // requires.
        this.servicePassword = password;

        // 打印机型信息
        String pkgName = DeviceInfo.getPackageName(context);
        String osName = DeviceInfo.getOsName();
        String osVer = DeviceInfo.getOsVersion();
        String mf = DeviceInfo.getManufacturer();
        String model = DeviceInfo.getDeviceModel();

        RKCloudLog.d(TAG, String.format("init sdk--userName=%s package=%s OsName=%s OsVersion=%s " +
        		"Manufacturer=%s DeviceModel=%s", userName, pkgName, osName, osVer, mf, model));

        // 存在历史session时先离线登陆，再获取最新的profile
        String lastSession = preferences.get("key_user_session", null);
        // The pending push register id, or an empty string, is sent with the login.
        String newRegisterID = preferences.get("key_new_xiaomi_registerid", "");
        
        // With a saved session, offlineInit makes the SDK READY from the cached settings and calls
        // onSuccess at once. The profile request then runs with that session, and its reply goes
        // through onThreadResponse and may call onSuccess a second time. Without a saved session
        // this is a plain login, and the caller waits for the reply.
        if (!TextUtils.isEmpty(lastSession))
        {
            offlineInit();
            httpManager.getAgentProfileWithSs(userName, this.servicePassword, lastSession, this, newRegisterID);
        }
        else
        {
            httpManager.getAgentProfile(userName, this.servicePassword, this, newRegisterID);
        }

        RKCloudLog.d(TAG, "-----------------init sdk--end------------------------");
    }


    /**
     * SDK初始化接口
     * 
     * @param context context
     * @param enterpriseId 企业ID
     * @param simpleWay 为true时不使用用户名
     * @param name 用户名
     * @param initCallBack 回调函数
     */
    @Override
    public void initCustomerWithEnterpriseKey(Context context, String enterpriseId, boolean simpleWay, String name, InitCallBack initCallBack)
    {
        if (context != null)
        {
            LPS.setContext(context.getApplicationContext());
        }
        
        RKCloudLog.i(TAG, "LPS Version : " + LPS.getVersion());
        RKCloudLog.d(TAG, "-----------------init sdk--begin------------------------");

        if (initCallBack == null)
        {
            RKCloudLog.w(TAG, "----init sdk , but  init  callBack was null.");
            return;
        }

        // 参数校验
        if (null == context || TextUtils.isEmpty(enterpriseId))
        {
            // Only context and enterpriseId are required here. The name is checked further down,
            // and only when simpleWay is false.
            initCallBack.onFail(RKServiceErrorCode.RK_PARAMS_ERROR, null);
            RKCloudLog.w(TAG, "init sdk--some params are empty.");
            return;
        }
        
        this.context = context.getApplicationContext();
        registerLogReceiver();

        preferences = PrefsStore.getInstance();
        httpManager = ApiRequester.getInstance();
        if (rootPort > 0)
        {
            httpManager.setRootHost(rootHost, rootPort);
        }
        this.useEnterpriseKey = true;
        // 如果当前SDK正在初始化，则反回
        if (state == InitState.STATE_INITIALIZING)
        {
            RKCloudLog.w(TAG, "init sdk--RKCloud is Progressing, so return.");
            return;
        }

        if (state == InitState.STATE_READY)
        {
            RKCloudLog.w(TAG, "init sdk--RKCloud has been initialized.");
            String oldName = preferences.get("key_user_name", "");
            // The raw name is compared with the saved lowercased one, so a name that differs only
            // in case or spaces, or a null name with simpleWay, counts as a different user and
            // triggers unInit.
            if (oldName.equals(name))
            {
                String preJson = preferences.get("key.last.getprofile.sucess.json", "");
                initCallBack.onSuccess(preJson);
                RKCloudLog.w(TAG, "init sdk--RKCloud has been success, so return.");
                return;
            }
            else
            {
                RKCloudLog.d(TAG, "init sdk--username changed, so exeute unInit function, and name before: "
                        + oldName + ", after: " + userName);
                this.unInit();
            }
        }
        
        //同步中，不允许处理新的绑定业务
        state = InitState.STATE_INITIALIZING;

        this.context = context.getApplicationContext();

        preferences = PrefsStore.getInstance();
        httpManager = ApiRequester.getInstance();
        if (rootPort > 0) {
            httpManager.setRootHost(rootHost, rootPort);
        }

        if (!simpleWay)
        {
            if (TextUtils.isEmpty(name))
            {
                // State has already been set to INITIALIZING, so it must return to IDLE here, or
                // every later init call would be ignored.
                state = InitState.STATE_IDLE;
                initCallBack.onFail(RKServiceErrorCode.RK_PARAMS_ERROR, null);
                RKCloudLog.w(TAG, "init sdk--uname are empty.");
                return;
            }
            // With simpleWay the userName field keeps what it held: null before any login, empty
            // after unInit.
            userName = name.toLowerCase(Locale.US).trim();
        }

        RKCloudLog.d(TAG, "-----------------init sdk--begin[2]------------------------");
        RKCloudLog.d(TAG, "init sdk--context=" + this.context);

        this.initCallBack = initCallBack;
        // handleInitResult saves this value when the login succeeds.
        this.enterpriseId = enterpriseId;

        // 打印机型信息
        String pkgName = DeviceInfo.getPackageName(context);
        String osName = DeviceInfo.getOsName();
        String osVer = DeviceInfo.getOsVersion();
        String mf = DeviceInfo.getManufacturer();
        String model = DeviceInfo.getDeviceModel();
        
        RKCloudLog.d(TAG, String.format("init sdk--userName=%s package=%s OsName=%s OsVersion=%s " +
        		"Manufacturer=%s DeviceModel=%s", userName, pkgName, osName, osVer, mf, model));

        // 上次登录保存的UID
        String sid = preferences.get("key_user_uid", "0");
        
        // Sends enterpriseId, simpleWay and userName with sid, which is the uid of the last login
        // or "0" when no uid was ever saved. unInit keeps that uid.
        httpManager.getCustomerProfile(enterpriseId, simpleWay, userName, sid, this);

        RKCloudLog.d(TAG, "-----------------init sdk--end------------------------");
    }

    /**
     * 获取Context
     * @return Context
     */
    @Override
    public Context getContext()
    {
        return this.context;
    }

    /**
     * 离线初始化功能  存在sessionid的情况下 使用本地保存的配置登陆
     */
    private void offlineInit()
    {
        // Runs after a login reply with code 1, and for agent init also before the network request
        // whenever a session is saved.
        RKCloudLog.d(TAG, "doOfflineInit--begin");
        
        String lastSession = preferences.get("key_user_session", null);
        if (!TextUtils.isEmpty(lastSession))
        {
            // Restores api host, user name, uid, lps address and size limit from the values
            // handleInitResult saved. The size falls back to 2097152 when none was saved.
            httpManager.setUserApiHost(preferences.get("key_api_host", ""));
            this.userName = preferences.get("key_user_name", null);
            this.uid = preferences.get("key_user_uid", "");
            this.session = lastSession;
            String lpsAddress = preferences.get("key_user_lps", "");
            this.mmsMaxSize = preferences.get("key_mediafile_size_max", 2097152L);
            
            String[] lpsitems = lpsAddress.split(":");
            lpsClient.init(context, uid, lpsitems[0], lpsitems[1], session);
            lpsClient.startLPS(uid, lpsitems[0], lpsitems[1], session);

            // The callback receives the cached profile JSON from the last online login, or null if
            // none was saved.
            state = InitState.STATE_READY;
            String json = preferences.get("key.last.getprofile.sucess.json", null);
            RKCloudLog.d(TAG, "doOfflineInit--offline init Result success.");
            
            this.initCallBack.onSuccess(json);
        }
        else
        {
            // Without a saved session the offline path cannot work, so init fails with RK_FAILURE
            // and no message.
            state = InitState.STATE_IDLE;
            initCallBack.onFail(RKServiceErrorCode.RK_FAILURE, null);
        }

        RKCloudLog.d(TAG, "doOfflineInit--end");
    }
    
    @Override
	public void setRootHost(String host, int port) {
		// Invalid values are ignored and any earlier host and port stay. New values take effect at
		// the next init call, which passes them to the requester.
		if (TextUtils.isEmpty(host) || port <= 0) {
			return;
		}
		this.rootHost = host;
		this.rootPort = port;
	}

    /*
     * 启动lps客户端
     * 
     * @see com.calvodor.multimediaservice.sdkbase.RKServiceBase#startLPS()
     */
    @Override
    public int startLPS()
    {
        // Starts the client from the saved lps address and uid with the current session field. It
        // returns -1 when either value is missing, for example after unInit, which keeps the uid
        // but clears the lps address; otherwise it returns 0.
        String addr = preferences.get("key_user_lps", null);
        String uid = preferences.get("key_user_uid", null);
        if (TextUtils.isEmpty(addr) || TextUtils.isEmpty(uid))
        {
            return -1;
        }
        
        String[] lpsitems = addr.split(":");
        lpsClient.startLPS(uid, lpsitems[0], lpsitems[1], session);
        return 0;
    }

    /*
     * 停止lps客户端
     * 
     * @see com.calvodor.multimediaservice.sdkbase.RKServiceBase#stopLPS()
     */
    @Override
    public int stopLPS()
    {
        // Stops only the LPS client and always returns 0. state is not changed.
        lpsClient.unInit();
        return 0;
    }

    @Override
    public String getFileServerHost()
    {
        // Returns the fdfs value saved from the last profile, or null if none was saved.
        return preferences.get("key.fdfs.host", null);
    }

    @Override
    public void setDebugMode(boolean debugMode)
    {
        this.debugMode = debugMode;
        // Also switches the LPS library's debug output.
        LPS.setDebug(debugMode);
    }

    @Override
    public boolean getDebugMode()
    {
        return this.debugMode;
    }

    @Override
    public void unInit()
    {
    	RKCloudLog.w(TAG, "-----------------sdk unInit-----------------------");
        // State goes to IDLE first, so isSDKInitSuccess returns false while the rest of the
        // teardown runs.
        state = InitState.STATE_IDLE;

        // 获取UID 和用户registerID
        String oldUID = preferences.get("key_user_uid", "");
        
        // The uid and both register ids are read before clear and written back after it. The uid
        // is what customer init later sends as sid, and the ids keep push register tracking across
        // users. Session, profile JSON and host settings are dropped, so the next init cannot log
        // in offline.
        String oldRegisterID = preferences.get("key_last_xiaomi_registerid", null);
        String newRegisterID = preferences.get("key_new_xiaomi_registerid", null);
        
        // 清空配置并还原数据
        preferences.clear();
        if(!TextUtils.isEmpty(oldUID)) {
        	preferences.put("key_user_uid", oldUID);
        }
        
        if(!TextUtils.isEmpty(oldRegisterID)) {
        	preferences.put("key_last_xiaomi_registerid", oldRegisterID);
        }
        
        if(!TextUtils.isEmpty(newRegisterID)) {
        	preferences.put("key_new_xiaomi_registerid", newRegisterID);
        }
        
        if (httpManager != null)
        {
            httpManager.release();
        }
        lpsClient.unInit();
        // Session and user name are emptied. uid, mmsMaxSize and the other fields keep their
        // current values.
        session = "";
        this.userName = "";
    }

    /** 注册回调函数 **/
    @Override
    public void addMessageCallBack(int type, MessageCallBack callBack)
    {
        // A null callback is ignored. The list for a type is created on the first add, and a
        // callback already in it (by equals) is not added twice.
        if (callBack == null)
        {
            return;
        }

        List<MessageCallBack> callList;
        if ((callList = messageCallBacks.get(type)) == null)
        {
            callList = new ArrayList<MessageCallBack>();
            messageCallBacks.put(type, callList);
        }
        
        if (!callList.contains(callBack))
        {
            callList.add(callBack);
        }
    }

    @Override
    public void removeMessageCallBack(int type, MessageCallBack callBack)
    {
        if (callBack == null)
        {
            return;
        }

        List<MessageCallBack> callList;
        if ((callList = messageCallBacks.get(type)) == null)
        {
            return;
        }
        // An emptied list stays in the array, and removing a callback that was never registered
        // does nothing.
        callList.remove(callBack);
    }

    public final SparseArray<List<MessageCallBack>> getMessageCallBacks()
    {
        // Returns the live array rather than a copy, so later add and remove calls show through
        // it.
        return messageCallBacks;
    }
    
    @Override
    public void addRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack back)
    {
        this.fatalExceptionCallBack = back;
    }
    
    /** 统一处理重要异常 **/
    public final void handleFatalError(int statusCode)
    {
        if (fatalExceptionCallBack != null)
        {
            // An invalid session or a wrong account or password is reported as 1, and every other
            // code as 2; for example, BANNED_USER from execute gives 2.
            switch (statusCode)
            {
                case ResponseCode.INVALID_SESSION:
                case ResponseCode.ACCOUNT_OR_PASSWORD_ERROR:
                    fatalExceptionCallBack.onRKServiceFatalException(1);
                    break;
                default:
                    fatalExceptionCallBack.onRKServiceFatalException(2);
                    break;
            }
        }
        // unInit runs in every case, whether or not a fatal callback is registered.
        this.unInit();
    }

    @Override
    public boolean isSDKInitSuccess()
    {
        if (state == InitState.STATE_READY)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Stored by initXiaoMiPushAppIdAndAppKey; registerPush needs both to be set beforehand.
     */
    private String xiaomiAppId;
    private String xiaomiAppKey;
	
    @Override
    public void initXiaoMiPushAppIdAndAppKey(String appId, String appKey) {
    	this.xiaomiAppId = appId;
    	this.xiaomiAppKey = appKey;
    }
    
    @Override
	public void registerPush(Context context) {
        // The manufacturer is trimmed and lowercased with the default locale. Only "xiaomi"
        // together with a non-empty app id and key leads to registration.
        String manufacturer = Build.MANUFACTURER.trim().toLowerCase();
        RKCloudLog.i(TAG, "MANUFACTURER=" + manufacturer);
        if(context == null){
        	return;
        }
        // Setting context and preferences here means that this call can come before init.
        this.context = context.getApplicationContext();
        preferences = PrefsStore.getInstance();
        
        if ("xiaomi".equals(manufacturer) && !TextUtils.isEmpty(xiaomiAppId) && !TextUtils.isEmpty(xiaomiAppKey))
        {
            RKCloudLog.i(TAG, "--registerXiaoMiPush------appId : " + xiaomiAppId);
            // Passes the caller's context as given, while the field keeps the application context.
            MiPushClient.registerPush(context, xiaomiAppId, xiaomiAppKey);
        }
        else
        {
            RKCloudLog.i(TAG, "--registerXiaoMiPush-----not register any push service.");
        }
    }
    
    @Override
    public HttpHost getAPIHost()
    {
        HttpHost host = null;
        // Parses the saved api host as host:port; for example, "host:8080" gives HttpHost("host",
        // 8080). Returns null when nothing is saved, such as before login or after unInit.
        String apiHost = preferences.get("key_api_host", null);
        // API主机地址解析
        if (!TextUtils.isEmpty(apiHost))
        {
            String[] apiItems = apiHost.split(":");
            host = new HttpHost(apiItems[0], Integer.parseInt(apiItems[1]));
        }
        return host;
    }
    
    /** 获取session **/
    public final String getSession()
    {
        // Null before any login and empty after unInit.
        return this.session;
    }
    
    /** 获取http Manager **/
    public final ApiRequester getHttpManager()
    {
        return this.httpManager;
    }
    
    /** 获取preference，用来保存一些需要保存的东西 **/
    public final PrefsStore getPreferences()
    {
        // Null until one of the init methods or registerPush has run.
        return this.preferences;
    }
    
    @Override
    public String getUserName()
    {
        // Stored in lowercase and trimmed by init, or restored by offlineInit. It is empty after
        // unInit.
        return userName;
    }
    
    /** 异步请求 **/
    @Override
    public String doRequest(Request request)
    {
        // Returns whatever submitRequest returns. Unlike execute, this path does not check for
        // fatal codes here.
        return httpManager.submitRequest(request);
    }
    
    /** 同步请求 **/
    @Override
    public Result execute(Request request)
    {
        // Checks the code after the request completes. INVALID_SESSION leads to fatal notice 1 and
        // BANNED_USER to notice 2, both followed by unInit, and the result is returned in either
        // case.
        Result result = ApiRequester.executeRequest(request);
        // 处理重要异常  1011/1999
        if (result.getResultCode() == ResponseCode.INVALID_SESSION || result.getResultCode() == ResponseCode.BANNED_USER)
        {
            handleFatalError(result.getResultCode());
        }
        return result;
    }
    
    @Override
    public HttpStatus queryRequestStatus(String requestId)
    {
        return httpManager.queryRequestStatus(requestId);
    }
    
    @Override
    public boolean cancelRequest(String requestId)
    {
        return httpManager.cancelRequest(requestId);
    }
    
    /** 获取自己的UID **/
    @Override
    public String getUid()
    {
        // Set by a login reply or by offlineInit. unInit does not reset it.
        return uid;
    }
    
    @Override
    public long getMediaMmsMaxSize()
    {
        // Example: a profile without mmsmax sets the field to 0 and saves 0, so both checks fail
        // and 2097152 is returned. A profile with mmsmax 5000 makes this return 5000.
        if(mmsMaxSize>0)
        {
            return mmsMaxSize;
        }
        
        long savedSize = preferences != null ? preferences.get("key_mediafile_size_max", 0L) : 0L;
        return savedSize > 0 ? savedSize : 2097152L;
    }
    
    @Override
    public int getAudioMmsMaxDuration()
    {
        // The field starts at 60. The saved value, and after it the fallback 60, apply only when
        // the field is not positive.
        if(audioMaxDuration>0)
        {
            return audioMaxDuration;
        }
        int savedDuration = preferences != null ? preferences.getInt("key_duration_audiomms_max") : 0;
        return savedDuration > 0 ? savedDuration : 60;
    }
    
    @Override
    public ConnectState getCurrentLPSConnectionState()
    {
        return lpsClient.getConnectState();
    }
    
    @Override
    public void addLPSConnectionStateChange(LPSConnectionStateChange connectionStateChange)
    {
        synchronized (connectionStateChanges)
        {
            connectionStateChanges.add(connectionStateChange);
        }
    }
    
    @Override
    public void removeLPSConnectionStateChange(LPSConnectionStateChange connectionStateChange)
    {
        synchronized (connectionStateChanges)
        {
            connectionStateChanges.remove(connectionStateChange);
        }
    }
    
    /**
     * Static, so it is not tied to any instance's context. It logs only intents with action
     * "action_remote_log", using the level extra (Log.DEBUG when absent) and the tag and content
     * extras, which may be null.
     */
    private static BroadcastReceiver remoteLogReceiver = new BroadcastReceiver()
    {
        public final void onReceive(Context context, Intent intent)
        {
            // 记录日志级别
            int level;
            // 日志类型
            String tag;
            // 日志内容
            String msg;
            // 广播动作
            String action = intent.getAction();
            if (!"action_remote_log".equals(action))
            {
                return;
            }

            // 记录日志级别
            level = intent.getIntExtra("remote_log_key_level", Log.DEBUG);
            // 日志类型
            tag = intent.getStringExtra("remote_log_key_tag");
            // 日志内容
            msg = intent.getStringExtra("remote_log_key_content");
            // 进行日志输出
            RKCloudLog.log(level, tag, msg);
        }
    };
}
