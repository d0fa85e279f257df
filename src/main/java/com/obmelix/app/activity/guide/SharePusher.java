/*
 * Posts a share text to each social account the user has bound, on a background thread. submit
 * checks the shared login state in Memory, then asks BindParser per platform whether it is bound
 * and, for each one that is, sends a separate feed_push form to the same queue endpoint through
 * DataCenter. The requests differ in the content key naming the platform, and the third platform's
 * request also carries a title and a link.
 */
package com.obmelix.app.activity.guide;

import com.obmelix.app.activity.web.BindParser;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

final class SharePusher {
    private final BindParser bindParser = new BindParser();
    public void submit(final String text) {
        // Does nothing without a token and a loaded self user, since every request needs the
        // user's id.
        if (Memory.token.length() != 0 && Memory.mSelf != null) {

            // The requests run off the calling thread, which for GuideActivity's click handler is
            // the UI thread; submit returns at once and reports no result.
            new Thread() {
                public void run() {
                    // A JSONException from any isBinded check ends the run, so platforms checked
                    // after it get no request.
                    try {
                        if (bindParser.isBinded("qq")) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("callname", "feed_push");
                            // The platform name inside the content key tells the endpoint which
                            // account the text targets; the uid, picture and type fields are the
                            // same in all three requests.
                            params.put("postdata[content][qq]", text);
                            params.put("postdata[uid]",
                                    String.valueOf(Memory.mSelf.getId()));
                            params.put("postdata[pic]",
                                    "http://file.app.example/weibo_share.png");
                            params.put("postdata[type]", "2");
                            Form form = new Form("/queue/push", params);
                            DataCenter.httpRequest(form);
                        }
                        if (bindParser.isBinded("sina")) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("callname", "feed_push");
                            params.put("postdata[content][sina]", text);
                            params.put("postdata[uid]",
                                    String.valueOf(Memory.mSelf.getId()));
                            params.put("postdata[pic]",
                                    "http://file.app.example/weibo_share.png");
                            params.put("postdata[type]", "2");
                            Form form = new Form("/queue/push", params);
                            DataCenter.httpRequest(form);
                        }
                        if (bindParser.isBinded("renren")) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("callname", "feed_push");
                            params.put("postdata[content][renren]", text);
                            // Only this platform's request adds a title and a link to the content.
                            params.put("postdata[content][title]", "分享自游记");
                            params.put("postdata[content][url]",
                                    "http://www.app.example");
                            params.put("postdata[uid]",
                                    String.valueOf(Memory.mSelf.getId()));
                            params.put("postdata[pic]",
                                    "http://file.app.example/weibo_share.png");
                            params.put("postdata[type]", "2");
                            Form form = new Form("/queue/push", params);
                            DataCenter.httpRequest(form);
                        }
                    } catch (JSONException je) {
                    }
                }
            }.start();
        }
    }
}
