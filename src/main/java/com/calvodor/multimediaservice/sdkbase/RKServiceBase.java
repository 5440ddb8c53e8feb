/*
 * Declares the SDK's public service surface: initialization as a customer or a developer, server
 * host settings, starting and stopping the long-lived connection, message and connection-state
 * callbacks, and HTTP request submission, execution, status lookup and cancellation. Callers reach
 * it only through getInstance, which returns the singleton held by MultimediaServiceImpl, so every
 * caller shares one implementation and its state. A request is either queued with doRequest, which
 * returns an id for queryRequestStatus or cancelRequest, or run with execute, which returns the
 * Result directly. MessageCallBack receives batches of JSON messages for the message type it was
 * registered under.
 */
package com.calvodor.multimediaservice.sdkbase;

import android.content.Context;

import com.calvodor.android.http.Request;
import com.calvodor.android.http.Result;
import com.calvodor.android.lps.ConnectState;
import com.calvodor.multimediaservice.sdkbase.impl.MultimediaServiceImpl;
import com.calvodor.multimediaservice.sdkbase.interfaces.InitCallBack;
import com.calvodor.multimediaservice.sdkbase.interfaces.LPSConnectionStateChange;
import com.calvodor.multimediaservice.sdkbase.interfaces.RKCloudFatalExceptionCallBack;

import java.util.List;

import org.apache.http.HttpHost;
import org.json.JSONObject;

/**
 * A factory class for RKCloud service for base.
 */
public abstract class RKServiceBase {

    /**
     * Gets the only one instance of this {@link RKServiceBase}.
     *
     * @return the instance of this object of {@link RKServiceBase}
     */
    public static RKServiceBase getInstance() {

        // Delegates to MultimediaServiceImpl.getServiceInstance, so every call on the returned
        // object runs on that implementation and this abstract class is never instantiated on its
        // own.
        return MultimediaServiceImpl.getServiceInstance();
    }

    /**
     * SDK 集成客户调用此函数初始化
     *
     * @param context          客户程序上下文
     * @param enterpriseId     授权码
     * @param customerPassword 密码
     * @param callBack         客户初始化回调接口
     */
    public abstract void initServicesWithEnterpriseID(Context context, String enterpriseId, String customerPassword, InitCallBack callBack);

    /**
     * SDK 开发者调用此函数初始化
     *
     * @param context        开发者程序上下文
     * @param appkey         AppKey
     * @param isAnonymous    是否匿名登录（true：匿名，false:不匿名）
     * @param developerId    开发者ID
     * @param callBack       开发者初始化回调接口
     */
    public abstract void initCustomerWithEnterpriseKey(Context context, String appkey, boolean isAnonymous, String developerId, InitCallBack callBack);

    /**
     * 日志输出控制函数
     *
     * @param debugable 是否输出日志
     */
    public abstract void setDebugMode(boolean debugable);

    /**
     * 获取日志输出状态
     *
     * @return 输出状态
     */
    public abstract boolean getDebugMode();

    /**
     * 设置根服务器的 host 与 port
     *
     * @param rootHost 服务器 host
     * @param rootPort 服务器 port
     */
    public abstract void setRootHost(String rootHost, int rootPort);

    /**
     * Adds a fatal exception callback.
     */
    public abstract void addRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack callBack);

    /**
     * Adds a message callback for the given message type.
     *
     * @param mimeType           消息类型
     * @param messageCallback 消息回调
     */
    public abstract void addMessageCallBack(int mimeType, MessageCallBack messageCallback);

    /**
     * Removes a message callback for the given message type.
     *
     */
    public abstract void removeMessageCallBack(int mimeType, MessageCallBack messageCallback);

    /**
     * SDK连接服务
     *
     * @return 结果；0为成功
     */
    public abstract int startLPS();

    /**
     * SDK注销服务<br>
     *
     * @return 注销结果；0为成功
     */
    public abstract int stopLPS();

    /**
     * Gets the APIHost.
     *
     * @return the APIHost.
     */
    public abstract HttpHost getAPIHost();

    /**
     * Gets the file server host.
     *
     * @return the file server host.
     */
    public abstract String getFileServerHost();

    /**
     * 反初始化，释放资源
     */
    public abstract void unInit();

    /**
     * 获取用户id
     *
     * @return 用户uid
     */
    public abstract String getUid();

    /**
     * 获取用户名
     *
     * @return 用户名
     */
    public abstract String getUserName();

    /**
     * Submits for a network request.
     *
     * @param request
     *         the network request needs submitting
     *
     * @return the unique identifier of this request.
     */
    public abstract String doRequest(Request request);

    /**
     * Executes a network request.
     *
     * @param request
     *         the network request needs executing
     *
     * @return the result of the HTTP request.
     */
    public abstract Result execute(Request request);

    /**
     * Queries the network request status by the specified unique identifier.
     *
     * @param requestId
     *         the unique identifier of the request; You can
     *         get the unique identifier of the request via the <code>doRequest</code> method
     *         in the class of {@link RKServiceBase}.
     *
     * @return the @see {@link HttpStatus} of the request.
     */
    public abstract HttpStatus queryRequestStatus(String requestId);

    /**
     * Cancels the request which specified by the unique identifier as the input parameter.
     *
     * @param requesterId
     *         the unique identifier of the request; You can
     *         get the unique identifier of the request via the <code>doRequest</code> method
     *         in the class of {@link RKServiceBase}.
     *
     * @return <code>true</code> if the request was cancelled, otherwise <code>false</code>.
     */
    public abstract boolean cancelRequest(String requesterId);

    /**
     * 获取允许客户上传多媒体彩信文件的最大大小限制
     *
     * @return 多媒体彩信文件大小限制
     */
    public abstract long getMediaMmsMaxSize();

    /**
     * 获取允许客户上传音频彩信文件的最大时长限制
     *
     * @return 音频彩信文件时长限制
     */
    public abstract int getAudioMmsMaxDuration();

    /**
     * Gets the context of application;
     *
     * @return the reference of {@code Context}
     */
    public abstract Context getContext();

    /**
     * Reports whether initialization completed. MessagePoller checks this flag and skips
     * batch-size, retry and message handling for poll results while it is false; invalid-session
     * and banned-user codes are still reported regardless.
     */
    public abstract boolean isSDKInitSuccess();

    /**
     * Supplies the credentials for the push service whose receiver is XiaoMiMessageReciver; the
     * registration id that receiver later gets back is passed to the implementation through
     * updateRegisterId.
     */
    public abstract void initXiaoMiPushAppIdAndAppKey(String appId, String appKey);

    /**
     * Registration is not returned here. On success, the registration id arrives later through the
     * push receiver's onReceiveRegisterResult callback.
     */
    public abstract void registerPush(Context context);

    /**
     * 获取当前LPS的连接状态
     *
     * @return 连接状态
     */
    public abstract ConnectState getCurrentLPSConnectionState();

    /**
     * 添加LPS的连接状态变化回调
     *
     * @param listener 连接回调
     */
    public abstract void addLPSConnectionStateChange(LPSConnectionStateChange listener);

    /**
     * 移除LPS的连接状态变化回调
     *
     * @param listener 连接回调
     */
    public abstract void removeLPSConnectionStateChange(LPSConnectionStateChange listener);

    /**
     * 用于客户端消息接收的回调接口
     */
    public interface MessageCallBack {
        /**
         * 消息接收回调
         *
         * @param messages 消息的json数据
         */
        void onMessageReceive(List<JSONObject> messages);
    }

}
