/*
 * Builds the signed URLs and the token cookie for the third-party connect and bind pages, and
 * reads the replies those pages send back. It also answers questions about existing bindings from
 * the JSON held in Memory.bindInfo. Each query parses that JSON again, looks up the entry keyed by
 * account type, and treats empty or malformed data as unbound. A successful bind can start a
 * background fetch that replaces Memory.bindInfo, so later queries see the new binding once that
 * request completes.
 */
package com.obmelix.app.activity.web;

import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.util.Log;
import com.obmelix.util.MD5;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class BindParser {

    public static final String TYPE_SINA = "sina";
    public static final String TYPE_QQ = "qq";
    public static final String TYPE_RENREN = "renren";
    private static final String SUFFIX = ".smpauth";

    /**
     * When true, isBindSucceed starts updateBindInfo on success; both activities pass false.
     */
    private boolean autoUpdateBindInfo = true;

    public BindParser() {
    }


    public BindParser( boolean autoUpdate ) {
        autoUpdateBindInfo = autoUpdate;
    }

    /**
     * True when the JSON has a key for type; any parse error counts as not bound.
     */
    public boolean isBinded( String type ) {
        if ( Memory.bindInfo.length() == 0 ) {
            return false;
        }

        JSONObject object;
        try {
            object = new JSONObject( Memory.bindInfo );
            return object.has( type );
        } catch ( JSONException e ) { }
        return false;
    }

    /**
     * 判断只有微博的用户
     */
    public boolean isCreatedFromWeibo() {
        // Returns true if any of the three types is bound and its entry has creator set to true;
        // otherwise false.
        if ( Memory.bindInfo.length() == 0 ) {
            return false;
        }
        if ( isBinded( TYPE_QQ ) && isUnbindAble( TYPE_QQ ) ) {
            return true;
        }
        if ( isBinded( TYPE_SINA ) && isUnbindAble( TYPE_SINA ) ) {
            return true;
        }
        if ( isBinded( TYPE_RENREN ) && isUnbindAble( TYPE_RENREN ) ) {
            return true;
        }
        return false;
    }

    public boolean isUnbindAble( String type ) {
        if ( Memory.bindInfo.length() == 0 ) {
            return false;
        }

        JSONObject object;
        try {
            object = new JSONObject( Memory.bindInfo );
            // A missing entry or creator field throws JSONException, which gives false.
            object = object.getJSONObject( type );
            return object.getBoolean( "creator" );
        } catch ( JSONException e ) { }
        return false;
    }

    public String getBindedNickname( String type ) {
        // Returns the nick field of the type's entry, or an empty string when there is no data, no
        // entry or no nick.
        if ( Memory.bindInfo.length() == 0 ) {
            return "";
        }

        JSONObject object;
        try {
            object = new JSONObject( Memory.bindInfo );
            object = object.getJSONObject( type );
            return object.getString( "nick" );
        } catch ( JSONException e ) { }
        return "";
    }

    /**
     * 拼联合登陆地址
     */
    String buildConnectUrl( String type ) {
        // The connect and bind URLs share the same signed query and differ only in path.
        StringBuilder sb = new StringBuilder();
        sb.append( "http://api.sample-host.example" )
          .append( "/account/connect.smpauth?" )
          .append( buildHttpGetParams( type ) );
        return sb.toString();
    }

    /**
     * vy 绑定地址
     */
    String buildBindUrl( String type ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "http://api.sample-host.example" )
          .append( "/account/bind.smpauth?" )
          .append( buildHttpGetParams( type ) );
        return sb.toString();
    }

    /**
     * 构造Cookie字符串
     */
    String buildCookie( String token ) {
        // URL-encoding keeps characters such as ; or = in the token from breaking the cookie pair.
        token = URLEncoder.encode( token );
        return "VYJ__TOKEN__KEY" + "=" + token + "; domain=" + "api.sample-host.example";
    }

    /**
     * 联合登陆是否成功
     */
    public boolean isConnectSucceed( String result ) {
        // Any non-empty alert text counts as a successful connect, and getConnectToken returns
        // that text unchanged as the token.
        return result.length() > 0;
    }

    /**
     * 从结果中获取token
     */
    public String getConnectToken( String result ) {
        return result;
    }

    /**
     * Only messages starting with 1 count as success; all others, including null and messages
     * ending in 417407, give false.
     */
    boolean isBindSucceed( String result ) {
        boolean ret = false;
        if ( result != null ) {
            // 成功
            if ( result.startsWith( "1" ) ) {
                if ( autoUpdateBindInfo ){
                    updateBindInfo();
                }
                ret = true;
            } else if ( result.endsWith( "417407" ) ) {
                ret = false;
            }
        }
        return ret;
    }

    String getBindErrInfo( String result ) {
        // Messages ending in 417407 get the already-bound text and all others get the generic
        // failure text; result must not be null.
        if ( result.endsWith( "417407" ) ) {
            return "第三方账号已经绑定";
        }
        return "绑定失败";
    }

    private final String buildHttpGetParams( String type ) {
        // Whole seconds: for example, 1700000000123 ms becomes 1700000000.
        String time = String.valueOf( System.currentTimeMillis() / 1000 );

        StringBuilder sb = new StringBuilder();
        sb.append( "callback=alert" );
        sb.append( "&display=mobile" );
        sb.append( "&source=" ).append( "YOUR_PARTNER_ID" );
        sb.append( "&type=" ).append( type );
        sb.append( "&vy_time=" ).append( time );
        String paramsString = sb.toString(); // 用于计算sign
        // vy_sign is the MD5 of the query built so far plus & and the partner key, so q gives
        // q&vy_sign=MD5(q&KEY). Reordering or adding parameters changes the signed text.
        paramsString = paramsString + "&" + "vy_sign" + "=" + MD5.getMD5( paramsString + "&" + "YOUR_PARTNER_KEY" );
        return paramsString;
    }

    /**
     * 获取绑定信息
     */
    private final void updateBindInfo(){
        // The request runs on a new thread, off the caller's thread. Memory.bindInfo is replaced
        // only on a successful reply, errors are only logged, and nothing happens when no token is
        // stored.
        final Thread thread =  new Thread(){
            @Override
            public void run(){
                if (Memory.token.length() != 0) {
                    Form form = new Form("/account/get_bind");
                    HttpResult result = null;
                    try {
                        result = DataCenter.httpRequest(form);
                    } catch (Exception e) {
                        Log.e("GetBind Error", String.valueOf(e));
                    }
                    if (result != null) {
                        if (result.isSuccess()) {
                            Memory.bindInfo = result.getResult().toString();
                        } else {
                            Log.e("GetBind Error", result.getErrorInfo().getErrInfo());
                        }
                    }
                }
            }
        };

        thread.start();
    }
}
