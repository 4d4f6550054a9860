/*
 * Converts server JSON response text into app entities, string maps and cached author details.
 * Most parsers read a top-level "content" value, either an array or an object holding a "data"
 * array, build one entity per element and return the list. They catch and print a JSONException,
 * so the caller gets the items built before the failure, possibly none, but never null. Every
 * field goes through the private string, int and boolean helpers, which return a default when a
 * key is absent. jsonPostInfos and jsonKeepInfos both build each element with jsonPostInfo and
 * keep only ctype 1 or 30. jsonWebUrlFrom alone lets JSONException reach its caller.
 */
package com.obsalia.gamecommunity.utils;

import com.hyphenate.easeui.utils.CyUtils;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.GiftInfo;
import com.obsalia.gamecommunity.entity.KeepInfo;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.entity.ReplyMeInfo;
import com.obsalia.gamecommunity.entity.ScriptInfo;
import com.obsalia.gamecommunity.entity.StrategyTabInfo;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.entity.VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * Reads the "content" array directly, with no "data" level, and turns each element into a map
     * with exactly four keys; absent tag fields become "". Every tag starts with "tag_select" set
     * to "0". For example {"tag_name":"RPG"} becomes tag_name=RPG, tag_img="", tag_img_selected=""
     * and tag_select=0.
     */
    public static List<HashMap<String, String>> jsonSelectTag(String json) {
        List<HashMap<String, String>> tags = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("content");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("tag_name", jsonStringHelper(obj, "tag_name"));
                hashMap.put("tag_img", jsonStringHelper(obj, "tag_img"));
                hashMap.put("tag_img_selected", jsonStringHelper(obj, "tag_img_selected"));
                hashMap.put("tag_select", "0");
                tags.add(hashMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tags;
    }

    /**
     * Reads "ch" and "id" from the top level of the object, and either one missing yields "". It
     * has no catch, so malformed text, or a present value that cannot be read as a string, throws
     * JSONException to the caller.
     */
    public static HashMap<String, String> jsonWebUrlFrom(String json) throws JSONException {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject(json);
        hashMap.put("ch", jsonStringHelper(jsonObject, "ch"));
        hashMap.put("id", jsonStringHelper(jsonObject, "id"));
        return hashMap;
    }

    /**
     * Reads the "content" object and returns its follow state as strings. "fol" is read as an int
     * with default 0 and then turned into text, so a missing key gives "0". If "content" is
     * missing or "fol" is not a number, the exception comes before any put and the map is returned
     * empty, so callers must allow for missing keys.
     */
    public static HashMap<String, String> jsonFolGame(String json) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        try {
            JSONObject jsonObject = (new JSONObject(json)).getJSONObject("content");
            int fol = jsonIntHelper(jsonObject, "fol", 0);
            hashMap.put("fol", fol + "");
            hashMap.put("num", jsonStringHelper(jsonObject, "follow_num"));
            hashMap.put("label", jsonStringHelper(jsonObject, "follow_label"));
            hashMap.put("announcement", jsonStringHelper(jsonObject, "announcement"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Returns nothing. For each element of content.data with a non-empty "id", it stores the
     * author avatar and name through CyUtils.saveString under keys built from that id. For
     * example, id "42" writes "headImg_42" and "nickName_42". Elements without an id are skipped,
     * and entries stored before a JSONException stay stored.
     */
    public static void jsonGroupDetailInfo(String json) {
        try {
            JSONObject jsonObject = (new JSONObject(json)).getJSONObject("content");
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject groupDetail = jsonArray.getJSONObject(i);
                String id = jsonStringHelper(groupDetail, "id");
                if (!StringHelper.isEmpty(id)) {
                    String head_img = "headImg_" + id;
                    String nickName = "nickName_" + id;
                    String authorImg = jsonStringHelper(groupDetail, "author_img");
                    String authorName = jsonStringHelper(groupDetail, "auth_name");
                    CyUtils.saveString(App.getInstance(), head_img, authorImg);
                    CyUtils.saveString(App.getInstance(), nickName, authorName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses game entries from the top-level "content" array into PostInfo objects. Its keys for
     * the game setters are "url", "follow_num_label", "follow_num" and "announcement", which
     * differ from the "game_"-prefixed keys jsonPostInfo reads for the same setters.
     */
    public static List<PostInfo> jsonGameInfo(String json) {
        List<PostInfo> postInfos = new ArrayList<PostInfo>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("content");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                PostInfo postInfo = new PostInfo();
                postInfo.setIcon(jsonStringHelper(obj, "icon"));
                postInfo.setName(jsonStringHelper(obj, "name"));
                postInfo.setPkg(jsonStringHelper(obj, "pkg"));
                postInfo.setFid(jsonStringHelper(obj, "fid"));
                postInfo.setGameUrl(jsonStringHelper(obj, "url"));
                postInfo.setGameFollowLabel(jsonStringHelper(obj, "follow_num_label"));
                postInfo.setGameFollowNum(jsonStringHelper(obj, "follow_num"));
                postInfo.setGameAnnouncement(jsonStringHelper(obj, "announcement"));
                postInfos.add(postInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postInfos;
    }

    /**
     * Parses content.data into reply entries. Every "\n" is stripped from the message, "collected"
     * defaults to false and "video_type" defaults to 0.
     */
    public static List<ReplyMeInfo> jsonReplyMeInfo(String json) {
        List<ReplyMeInfo> replyMeInfos = new ArrayList<ReplyMeInfo>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            jsonObject = jsonObject.getJSONObject("content");
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                ReplyMeInfo replyMeInfo = new ReplyMeInfo();
                replyMeInfo.setAuth_name(jsonStringHelper(obj, "auth_name"));
                replyMeInfo.setAuthor_img(jsonStringHelper(obj, "author_img"));
                replyMeInfo.setMessage(jsonStringHelper(obj, "message").replace("\n", ""));
                replyMeInfo.setSubject(jsonStringHelper(obj, "subject"));
                replyMeInfo.setPost_url(jsonStringHelper(obj, "post_url"));
                replyMeInfo.setCollection(jsonBooleanHelper(obj, "collected", false));
                replyMeInfo.setSubject_id(jsonStringHelper(obj, "subject_id"));
                replyMeInfo.setVideoType(jsonIntHelper(obj, "video_type", 0));
                replyMeInfo.setVideoUrl(jsonStringHelper(obj, "video_url"));
                // The timestamp is converted in its own try, so whatever exception TimeUtils
                // throws only leaves dtime as "" and the entry is still added. Without this inner
                // catch, a non-JSON exception would escape the method, since the outer catch takes
                // only JSONException.
                try {
                    String timestamp = TimeUtils.getStandardDate(jsonStringHelper(obj, "timestamp"));
                    replyMeInfo.setDtime(timestamp);
                } catch (Exception e) {
                    replyMeInfo.setDtime("");
                }
                replyMeInfos.add(replyMeInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return replyMeInfos;
    }

    /**
     * Always returns a UserInfo, never null. With a "content" object, every profile field is read
     * from it and each missing one becomes "". Without "content", only "uid" is taken from the top
     * level and the other fields are left unset. A JSONException is swallowed silently, keeping
     * the fields set so far.
     */
    public static UserInfo jsonUserInfo(String json) {
        UserInfo userInfo = new UserInfo();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("content")) {
                jsonObject = jsonObject.getJSONObject("content");
                String userImage = jsonStringHelper(jsonObject, "user_avatar");
                userInfo.setUserAvatar(userImage);
                String collectNum = jsonStringHelper(jsonObject, "collect_num");
                userInfo.setCollectNum(collectNum);
                String pointsNum = jsonStringHelper(jsonObject, "points_num");
                userInfo.setPointsNum(pointsNum);
                String collect_url = jsonStringHelper(jsonObject, "collect_url");
                userInfo.setCollectUrl(collect_url);
                String points_url = jsonStringHelper(jsonObject, "points_url");
                userInfo.setPointsUrl(points_url);
                String post_url = jsonStringHelper(jsonObject, "post_url");
                userInfo.setPostUrl(post_url);
                String reply_url = jsonStringHelper(jsonObject, "reply_url");
                userInfo.setReplyUrl(reply_url);
                String uid = jsonStringHelper(jsonObject, "uid");
                userInfo.setUid(uid);
                String username = jsonStringHelper(jsonObject, "username");
                userInfo.setUserName(username);
                String email = jsonStringHelper(jsonObject, "email");
                userInfo.setEmail(email);
                String phone = jsonStringHelper(jsonObject, "phone");
                userInfo.setPhone(phone);
                String nickName = jsonStringHelper(jsonObject, "nickname");
                userInfo.setNickName(nickName);
            } else {
                String uid = jsonStringHelper(jsonObject, "uid");
                userInfo.setUid(uid);
            }
        } catch (JSONException e) {
        }
        return userInfo;
    }

    /**
     * Reads tabs from the top-level "content" array, and "type" defaults to 0. This parser catches
     * every Exception rather than only JSONException, so any failure ends parsing with the tabs
     * built so far.
     */
    public static List<StrategyTabInfo> jsonStrategyTabInfos(String json) {
        List<StrategyTabInfo> tabInfos = new ArrayList<StrategyTabInfo>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("content");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                StrategyTabInfo tabInfo = new StrategyTabInfo();
                tabInfo.setName(jsonStringHelper(obj, "name"));
                tabInfo.setType(jsonIntHelper(obj, "type", 0));
                tabInfo.setUrl(jsonStringHelper(obj, "url"));
                tabInfos.add(tabInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tabInfos;
    }

    /**
     * Same as the two-argument form with an empty keyword, so no highlighted subject is built.
     */
    public static List<VideoInfo> jsonVideoInfos(String json) {
        return jsonVideoInfos(json, "");
    }

    /**
     * Parses content.data into VideoInfo objects. When keyword is non-empty, the subject also gets
     * a highlighted copy from KeywordUtils.matcherSearchTitle with the red color resource;
     * otherwise subjectSS is never set. Numeric defaults are -1 for pid and 0 for views, replies
     * and video_type.
     */
    public static List<VideoInfo> jsonVideoInfos(String json, String keyword) {
        List<VideoInfo> videoInfos = new ArrayList<VideoInfo>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            jsonObject = jsonObject.getJSONObject("content");
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                VideoInfo videoInfo = new VideoInfo();
                String nickName = jsonStringHelper(obj, "author_nickname");
                videoInfo.setAuthor(nickName);
                String authorAvatar = jsonStringHelper(obj, "author_avatar");
                videoInfo.setAuthor_img(authorAvatar);
                String authorId = jsonStringHelper(obj, "authorid");
                videoInfo.setAuthorid(authorId);
                String message = jsonStringHelper(obj, "message");
                videoInfo.setMessage(message);
                int pid = jsonIntHelper(obj, "pid", -1);
                videoInfo.setPid(pid);
                String subject = jsonStringHelper(obj, "subject");
                videoInfo.setSubject(subject);
                if (!StringHelper.isEmpty(keyword)) {
                    videoInfo.setSubjectSS(KeywordUtils.matcherSearchTitle(R.color.color_red_ff4444, subject, keyword));
                }
                String id = jsonStringHelper(obj, "id");
                videoInfo.setId(id);
                String thumbnail = jsonStringHelper(obj, "thumbnail");
                videoInfo.setThumbnail(thumbnail);
                boolean collect = jsonBooleanHelper(obj, "collected", false);
                videoInfo.setCollection(collect);
                String post_url = jsonStringHelper(obj, "post_url");
                videoInfo.setDetailUrl(post_url);
                String subject_id = jsonStringHelper(obj, "subject_id");
                videoInfo.setTid(subject_id);
                int readNumber = jsonIntHelper(obj, "views", 0);
                videoInfo.setReadNumber(readNumber);
                int messageNumber = jsonIntHelper(obj, "replies", 0);
                videoInfo.setMessageNumber(messageNumber);
                int videoType = jsonIntHelper(obj, "video_type", 0);
                videoInfo.setVideoType(videoType);
                String videoUrl = jsonStringHelper(obj, "video_url");
                videoInfo.setVideoUrl(videoUrl);
                String tag = jsonStringHelper(obj, "tag");
                videoInfo.setTag(tag);
                // As in jsonReplyMeInfo, a timestamp that TimeUtils cannot convert becomes ""
                // without losing the entry.
                try {
                    String timestamp = TimeUtils.getStandardDate(jsonStringHelper(obj, "timestamp"));
                    videoInfo.setTimestamp(timestamp);
                } catch (Exception e) {
                    videoInfo.setTimestamp("");
                }
                videoInfos.add(videoInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videoInfos;
    }

    /**
     * Parses content.data into ScriptInfo objects. A missing "id" gives -1, and other missing
     * fields give "".
     */
    public static List<ScriptInfo> jsonScriptInfos(String json) {
        List<ScriptInfo> scriptInfos = new ArrayList<ScriptInfo>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            jsonObject = jsonObject.getJSONObject("content");
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                ScriptInfo scriptInfo = new ScriptInfo();
                int id = jsonIntHelper(obj, "id", -1);
                scriptInfo.setId(id);
                String icon = jsonStringHelper(obj, "icon");
                scriptInfo.setIcon(icon);
                String name = jsonStringHelper(obj, "name");
                scriptInfo.setName(name);
                String detail_url = jsonStringHelper(obj, "detail_url");
                scriptInfo.setDetail_url(detail_url);
                String save_name = jsonStringHelper(obj, "save_name");
                scriptInfo.setSave_name(save_name);
                String fun_explain = jsonStringHelper(obj, "fun_explain");
                scriptInfo.setFun_explain(fun_explain);
                scriptInfos.add(scriptInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scriptInfos;
    }

    /**
     * Parses content.data into GiftInfo objects, and a missing "id" gives -1. The "game" key feeds
     * setName and the "code" key feeds setCode.
     */
    public static List<GiftInfo> jsonGiftInfos(String json) {
        List<GiftInfo> giftInfos = new ArrayList<GiftInfo>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            jsonObject = jsonObject.getJSONObject("content");
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                GiftInfo giftInfo = new GiftInfo();
                int id = jsonIntHelper(obj, "id", -1);
                giftInfo.setId(id);
                String icon = jsonStringHelper(obj, "icon");
                giftInfo.setIcon(icon);
                String title = jsonStringHelper(obj, "title");
                giftInfo.setTitle(title);
                String platform = jsonStringHelper(obj, "platform");
                giftInfo.setPlatform(platform);
                String detail_url = jsonStringHelper(obj, "detail_url");
                giftInfo.setDetail_url(detail_url);
                String usage = jsonStringHelper(obj, "usage");
                giftInfo.setUsage(usage);
                String etime = jsonStringHelper(obj, "etime");
                giftInfo.setEtime(etime);
                String content = jsonStringHelper(obj, "content");
                giftInfo.setContent(content);
                String game = jsonStringHelper(obj, "game");
                giftInfo.setName(game);
                String code_result = jsonStringHelper(obj, "code");
                giftInfo.setCode(code_result);
                giftInfos.add(giftInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return giftInfos;
    }

    /**
     * Parses content.data into saved-post entries. Each entry holds its own "dtime" and "time"
     * plus a PostInfo built from the same element without keyword highlighting. Only ctype 1 and
     * 30 are kept. Because ctype defaults to 1, an element with no ctype is kept, while any other
     * value is dropped.
     */
    public static List<KeepInfo> jsonKeepInfos(String json) {
        List<KeepInfo> keepInfos = new ArrayList<KeepInfo>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            jsonObject = jsonObject.getJSONObject("content");
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                KeepInfo keepInfo = new KeepInfo();
                String dtime = jsonStringHelper(obj, "dtime");
                keepInfo.setDtime(dtime);
                String time = jsonStringHelper(obj, "time");
                keepInfo.setTime(time);
                PostInfo postInfo = jsonPostInfo(obj, "");
                keepInfo.setPostInfo(postInfo);
                if (postInfo.getCtype() == 1) {
                    keepInfos.add(keepInfo);
                } else if(postInfo.getCtype() == 30){
                    keepInfos.add(keepInfo);
                    // ctype 30 replaces the image-based view type that jsonPostInfo chose with 9.
                    // Setting it after add still works because the list holds the same object.
                    postInfo.setViewType(9);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keepInfos;
    }

    /**
     * Same as the two-argument form with empty keywords, so no highlighted text is built.
     */
    public static List<PostInfo> jsonPostInfos(String json) {
        return jsonPostInfos(json, "");
    }

    /**
     * Parses content.data with jsonPostInfo and applies the same ctype filter as jsonKeepInfos: 1
     * is kept as is, 30 is kept with view type 9, and anything else is dropped. For example,
     * ctypes [1, 5, 30] give two posts, the second with view type 9.
     */
    public static List<PostInfo> jsonPostInfos(String json, String keywords) {
        List<PostInfo> postInfos = new ArrayList<PostInfo>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            jsonObject = jsonObject.getJSONObject("content");
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                PostInfo postInfo = jsonPostInfo(obj, keywords);
                if (postInfo.getCtype() == 1) {
                    postInfos.add(postInfo);
                } else if(postInfo.getCtype() == 30){
                    postInfos.add(postInfo);
                    postInfo.setViewType(9);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postInfos;
    }

    /**
     * Builds one PostInfo from a list element, covering post, video and game fields alike. Absent
     * strings become "", and absent numbers take defaults: ctype 1, and 0 for video_type, is_top,
     * views and replies. With non-empty keywords, subject, preview and name each get a highlighted
     * copy. JSONException is not caught here, so a bad field ends the caller's loop.
     */
    private static PostInfo jsonPostInfo(JSONObject obj, String keywords) throws JSONException {
        PostInfo postInfo = new PostInfo();
        postInfo.setTid(jsonStringHelper(obj, "tid"));
        String subject = jsonStringHelper(obj, "subject");
        postInfo.setSubject(subject);
        if (!StringHelper.isEmpty(keywords)) {
            postInfo.setSubjectSS(KeywordUtils.matcherSearchTitle(R.color.color_red_ff4444, subject, keywords));
        }
        postInfo.setCtype(jsonIntHelper(obj, "ctype", 1));
        postInfo.setVideoType(jsonIntHelper(obj, "video_type", 0));
        postInfo.setTag(jsonStringHelper(obj, "tag"));
        postInfo.setIsTop(jsonIntHelper(obj, "is_top", 0));
        List<String> imgs = new ArrayList<String>();
        // The view type follows the image count: 0 when "imgs" is absent or empty, 1 for one or
        // two images, and 3 for three or more. For example, two URLs give view type 1. Callers may
        // later replace it with 9.
        if (!obj.has("imgs") || obj.getJSONArray("imgs").length() == 0) {
            postInfo.setViewType(0);
            postInfo.setDetailImgs("");
        } else {
            JSONArray jsonArray = obj.getJSONArray("imgs");
            if (jsonArray.length() < 3) {
                postInfo.setViewType(1);
            } else if (jsonArray.length() >= 3) {
                postInfo.setViewType(3);
            }
            for (int j = 0; j < jsonArray.length(); j++) {
                imgs.add(jsonArray.getString(j));
            }
            // detailImgs keeps the raw array text, such as ["a.jpg","b.jpg"], while imgs holds the
            // parsed strings. With no images, detailImgs is "" and imgs is an empty list.
            postInfo.setDetailImgs(jsonArray.toString());
        }
        postInfo.setImgs(imgs);
        String preview = jsonStringHelper(obj, "preview");
        postInfo.setPreview(preview);
        if (!StringHelper.isEmpty(keywords)) {
            postInfo.setPreviewSS(KeywordUtils.matcherSearchTitle(R.color.color_red_ff4444, preview, keywords));
        }
        String post_url = jsonStringHelper(obj, "post_url");
        postInfo.setPostUrl(post_url);
        try {
            String timestamp = TimeUtils.getStandardDate(jsonStringHelper(obj, "timestamp"));
            postInfo.setTimestamp(timestamp);
        } catch (Exception e) {
            postInfo.setTimestamp("");
        }
        int readNumber = jsonIntHelper(obj, "views", 0);
        postInfo.setReadNumber(readNumber);
        int messageNumber = jsonIntHelper(obj, "replies", 0);
        postInfo.setMessageNumber(messageNumber);
        String thread_num = jsonStringHelper(obj, "thread_num");
        postInfo.setPostSize(thread_num);
        String thumbnail = jsonStringHelper(obj, "thumbnail");
        postInfo.setVideoThumbnail(thumbnail);
        String video_url = jsonStringHelper(obj, "video_url");
        postInfo.setVideoUrl(video_url);
        String video_id = jsonStringHelper(obj, "video_id");
        postInfo.setVideoId(video_id);
        String video_author_nick = jsonStringHelper(obj, "author_nickname");
        postInfo.setVideoNickname(video_author_nick);
        String video_author_avatar = jsonStringHelper(obj, "author_avatar");
        postInfo.setVideoAvatar(video_author_avatar);
        String name = jsonStringHelper(obj, "name");
        postInfo.setName(name);
        if (!StringHelper.isEmpty(keywords)) {
            postInfo.setNameSS(KeywordUtils.matcherSearchTitle(R.color.color_red_ff4444, name, keywords));
        }
        String icon = jsonStringHelper(obj, "icon");
        postInfo.setIcon(icon);
        String pkg = jsonStringHelper(obj, "pkg");
        postInfo.setPkg(pkg);
        String fid = jsonStringHelper(obj, "fid");
        postInfo.setFid(fid);
        String game_url = jsonStringHelper(obj, "game_url");
        postInfo.setGameUrl(game_url);
        String game_follow_label = jsonStringHelper(obj, "game_follow_label");
        postInfo.setGameFollowLabel(game_follow_label);
        String game_follow_num = jsonStringHelper(obj, "game_follow_num");
        postInfo.setGameFollowNum(game_follow_num);
        String game_announcement = jsonStringHelper(obj, "game_announcement");
        postInfo.setGameAnnouncement(game_announcement);
        return postInfo;
    }

    /**
     * Shorthand for the three-argument form with "" as the default, which is how every missing
     * text field in this class becomes "".
     */
    private static String jsonStringHelper(JSONObject jsonObject, String name) throws JSONException {
        return jsonStringHelper(jsonObject, name, "");
    }

    /**
     * Returns the default when StringHelper.isEmpty reports the name empty or the key is absent,
     * so a missing field never throws. Only a present key reaches getString, which can still throw
     * JSONException.
     */
    private static String jsonStringHelper(JSONObject jsonObject, String name, String defaultString) throws JSONException {
        if (!StringHelper.isEmpty(name) && jsonObject.has(name)) {
            return jsonObject.getString(name);
        } else {
            return defaultString;
        }
    }

    /**
     * Uses the same presence check as the string helper. A present value that getInt cannot read
     * as a number throws JSONException, which ends the caller's parsing instead of falling back to
     * defaultInt.
     */
    private static int jsonIntHelper(JSONObject jsonObject, String name, int defaultInt) throws JSONException {
        if (!StringHelper.isEmpty(name) && jsonObject.has(name)) {
            return jsonObject.getInt(name);
        } else {
            return defaultInt;
        }
    }

    /**
     * Follows the same pattern for booleans: a present value that getBoolean cannot read throws
     * instead of yielding defaultBoolean.
     */
    private static boolean jsonBooleanHelper(JSONObject jsonObject, String name, boolean defaultBoolean) throws
            JSONException {
        if (!StringHelper.isEmpty(name) && jsonObject.has(name)) {
            return jsonObject.getBoolean(name);
        } else {
            return defaultBoolean;
        }
    }
}
