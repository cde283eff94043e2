/*
 * Keeps the list of server announcements and its version number, both in memory and as a JSON
 * string under the key "announcement" of the private "server" preferences. The constructor loads
 * that string, or uses an empty list with version 0 when none is saved. update() downloads a
 * protobuf message, and after a good parse store() replaces the fields and rewrites the saved JSON
 * before the callback reports success.
 */
package com.melreto.map.data.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.InvalidProtocolBufferException;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Native;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

public class Announcement {
    public interface Callback {
        public void onSuccess();
        public void onFailed();
    }

    public Content[] contents;
    public int version;

    public Announcement(Context context) {
        version = 0;
        // The default literal has the same shape that store() writes, so a first run yields
        // version 0 and an empty contents array with no special case.
        JSONObject object = JSON.parseObject(context.getSharedPreferences("server", Context.MODE_PRIVATE).getString("announcement", "{\"version\":0,\"contents\":[]}"));
        JSONArray array = object.getJSONArray("contents");
        contents = new Content[array.size()];
        version = object.getInteger("version");
        for (int i=0;i<array.size();i++) {
            JSONObject item = array.getJSONObject(i);
            // Entries keep the order in which store() saved them.
            contents[i] = new Content(item.getString("date"), item.getString("content"));
        }
    }

    /**
     * Each of the listener's success and failure paths ends in exactly one call on callback, and
     * the listener keeps the context for store().
     */
    public void update(Context context, Callback callback) {
        Request<byte[]> request = NoHttp.createByteArrayRequest(Url.announcement());
        Queue.queue().add(0, request, new OnResponseListener<byte[]>() {
            @Override
            public void onStart(int what) {}

            @Override
            public void onSucceed(int what, Response<byte[]> response) {
                byte[] data = response.get();
                protoc.server.Protoc.Announcement announcement = null;
                // An empty or missing body skips decoding and leaves announcement null, which is
                // reported below as a failure.
                if (data != null && data.length > 0) {
                    // The body passes through Native.decode2 before protobuf parsing; a parse
                    // error is only printed and also ends in onFailed.
                    data = Native.decode2(data);
                    try {
                        announcement = protoc.server.Protoc.Announcement.parseFrom(data);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }

                if (announcement != null) {
                    // store() runs first, so contents and version already hold the new data when
                    // onSuccess is called.
                    store(context, announcement);
                    callback.onSuccess();
                }
                else
                    callback.onFailed();
            }

            @Override
            public void onFailed(int what, Response<byte[]> response) {
                callback.onFailed();
            }

            @Override
            public void onFinish(int what) {}
        });
    }

    /**
     * Builds JSON in the same {"version":..,"contents":[{"date":..,"content":..}]} layout that the
     * constructor parses, and fills the in-memory array in the same loop so memory and storage
     * match. For example, a message with version 3 and two entries gives a contents array of
     * length 2 and version 3.
     */
    private void store(Context context, protoc.server.Protoc.Announcement announcement) {
        JSONObject object = new JSONObject();
        object.put("version", announcement.getVersion());
        JSONArray array = new JSONArray();
        contents = new Content[announcement.getContentsCount()];
        version = announcement.getVersion();
        for (int i=0;i<announcement.getContentsCount();i++) {
            protoc.server.Protoc.Announcement.Content content = announcement.getContents(i);
            JSONObject item = new JSONObject();
            item.put("date", content.getDate());
            item.put("content", content.getContent());
            array.add(item);
            contents[i] = new Content(content.getDate(), content.getContent());
        }
        object.put("contents", array);

        SharedPreferences sharedPreferences = context.getSharedPreferences("server", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("announcement", object.toJSONString());
        // apply() commits asynchronously, so the in-memory fields are updated before the write
        // reaches disk.
        editor.apply();
    }

    /**
     * Content is a non-static inner class, so instances are created through an Announcement
     * object, as the constructor and store() do.
     */
    public class Content {
        public String date;
        public String content;

        public Content(String date, String content) {
            this.date = date;
            this.content = content;
        }
    }
}
