/*
 * Stand-in for the Hyphenate chat SDK's group manager (cloud IM service, not available here).
 * The backend replacement plays the chat server for group membership (a followed game is a group):
 *   POST <host>/im/groups      uid              -> {"code":1,"content":[{"groupid":..,"groupname":..}]}
 * Membership begins at the server when the app follows (/obsalia/folgame flag 1) and ends when it
 * unfollows (flag 0, /obsalia/delgroupmember), so joinGroup only reloads the groups and leaveGroup
 * only drops the group here. Loading blocks the caller;
 * the request itself runs on a worker thread, since some callers are on the main thread
 * (FollowFragment, PickContactNoCheckboxActivity).
 */
package com.hyphenate.chat;

import com.obsalia.gamecommunity.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {
    private List<EMGroup> groups = new ArrayList<>();

    EMGroupManager() {
    }

    /** The current user's groups, as the server holds them now; empty when logged out or on error. */
    public List<EMGroup> getAllGroups() {
        loadAllGroups();
        synchronized (this) {
            return new ArrayList<>(groups);
        }
    }

    /** Loads the current user's groups from the server. */
    public void loadAllGroups() {
        List<EMGroup> loaded = new ArrayList<>();
        String uid = EMClient.getInstance().getCurrentUser();
        if (!uid.isEmpty()) {
            try {
                JSONObject reply = request("/im/groups", "uid=" + URLEncoder.encode(uid, "UTF-8"));
                if (reply.getInt("code") == 1) {
                    JSONArray content = reply.getJSONArray("content");
                    for (int i = 0; i < content.length(); i++) {
                        JSONObject group = content.getJSONObject(i);
                        loaded.add(new EMGroup(group.getString("groupid"), group.optString("groupname")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                loaded.clear();
            }
        }
        synchronized (this) {
            groups = loaded;
        }
    }

    /** The server's membership is the app's follow, so this loads the groups, the joined one with them. */
    public void joinGroup(String groupId) throws Exception {
        loadAllGroups();
    }

    /** Drops the group from the groups held here; the server's membership is the app's unfollow. */
    public void leaveGroup(String groupId) throws Exception {
        synchronized (this) {
            for (int i = groups.size() - 1; i >= 0; i--) {
                if (groups.get(i).getGroupId().equals(groupId)) {
                    groups.remove(i);
                }
            }
        }
    }

    private JSONObject request(final String path, final String form) throws Exception {
        final Object[] result = new Object[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = post(App.getInstance().getHostUrl() + path, form);
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        });
        thread.start();
        thread.join();
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return (JSONObject) result[0];
    }

    private static JSONObject post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
