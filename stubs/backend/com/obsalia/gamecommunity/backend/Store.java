/*
 * The backend replacement's data and state: loaded from the seed file, kept in memory, and every API
 * answer computed from it (follows, favourites, claimed gift codes, new posts and replies, uploads,
 * nickname edits, saved tags). Part of the replacement for the app's backend (see BackendServer).
 */
package com.obsalia.gamecommunity.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {
    static final int RECOMMENDS = 1;
    static final int VIDEOS = 2;
    static final int GUIDES = 3;
    private static final Pattern IMG = Pattern.compile("\\[img\\](.*?)\\[/img\\]");
    private static final String[] TAB_PATHS = {"", "/obsalia/inforecommends", "/obsalia/infovideos",
            "/obsalia/infostrategys", "/obsalia/infogift", "/obsalia/infoscripts"};

    final String base;
    private final JSONObject app;
    private final JSONObject splash;
    private final List<JSONObject> tabs;
    private final List<JSONObject> games;
    private final List<JSONObject> users;
    private final List<JSONObject> posts = new ArrayList<JSONObject>();
    private final List<JSONObject> replies;
    private final List<JSONObject> scripts;
    private final List<JSONObject> gifts;
    private final List<JSONObject> tags;
    /** uid -> fids followed, in follow order. */
    private final Map<String, List<String>> follows = new HashMap<String, List<String>>();
    /** uid -> favourites {tid, time (epoch s)}, newest last. */
    private final Map<String, List<JSONObject>> favourites = new HashMap<String, List<JSONObject>>();
    /** claims in order: {gift, uid, code}. */
    private final List<String[]> claims = new ArrayList<String[]>();
    /** device (imei header) -> saved tag names. */
    private final Map<String, JSONArray> savedTags = new HashMap<String, JSONArray>();
    private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    private int nextTid;
    private int nextPid;

    Store(String base, String seedText) throws JSONException {
        this.base = base;
        JSONObject seed = new JSONObject(seedText);
        long now = System.currentTimeMillis() / 1000;
        app = seed.getJSONObject("app");
        splash = seed.getJSONObject("splash");
        tabs = list(seed.getJSONArray("tabs"));
        games = list(seed.getJSONArray("games"));
        users = list(seed.getJSONArray("users"));
        replies = list(seed.getJSONArray("replies"));
        scripts = list(seed.getJSONArray("scripts"));
        gifts = list(seed.getJSONArray("gifts"));
        tags = list(seed.getJSONArray("tags"));
        String[] kinds = {"posts", "guides", "videos"};
        for (String kind : kinds) {
            for (JSONObject post : list(seed.getJSONArray(kind))) {
                post.put("kind", kind);
                post.put("timestamp", now - post.getLong("ago") * 60);
                JSONArray imgs = new JSONArray();
                JSONArray names = post.optJSONArray("imgs");
                for (int i = 0; names != null && i < names.length(); i++) {
                    imgs.put(image(names.getString(i)));
                }
                post.put("imgs", imgs);
                posts.add(post);
                nextTid = Math.max(nextTid, post.getInt("tid"));
            }
        }
        for (JSONObject reply : replies) {
            reply.put("timestamp", now - reply.getLong("ago") * 60);
            reply.put("to", reply.has("to_pid") ? replyById(reply.getString("to_pid")).getString("author")
                    : post(reply.getString("tid")).getString("author"));
            nextPid = Math.max(nextPid, reply.getInt("pid"));
        }
        for (JSONObject user : users) {
            List<String> followed = new ArrayList<String>();
            JSONArray fids = user.getJSONArray("follows");
            for (int i = 0; i < fids.length(); i++) {
                followed.add(fids.getString(i));
            }
            follows.put(user.getString("uid"), followed);
            List<JSONObject> kept = new ArrayList<JSONObject>();
            JSONArray tids = user.getJSONArray("favourites");
            for (int i = 0; i < tids.length(); i++) {
                kept.add(obj("tid", tids.getString(i), "time", now - (tids.length() - i) * 3600L));
            }
            favourites.put(user.getString("uid"), kept);
        }
    }

    // ---- strategy centre ----

    /** While withdrawn (a test's switch), infoconf refuses and the app falls back on its saved copy. */
    private boolean tabsWithdrawn;

    synchronized void withdrawTabs(boolean withdrawn) {
        tabsWithdrawn = withdrawn;
    }

    synchronized JSONObject tabs() throws JSONException {
        if (tabsWithdrawn) {
            return fail(0, "配置更新中，请稍后再试");
        }
        JSONArray content = new JSONArray();
        for (JSONObject tab : tabs) {
            content.put(obj("name", tab.getString("name"), "type", tab.getInt("type"),
                    "url", base + TAB_PATHS[tab.getInt("type")]));
        }
        return ok("", content);
    }

    /**
     * Recommended posts (everything but guides), videos or guides; newest first with top posts ahead, or
     * by views (hot); with a keyword, those that have it.
     */
    synchronized JSONObject postList(BackendServer.Request r, int kind, boolean hot, String keyword) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject post : posts) {
            boolean listed = kind == VIDEOS ? post.getString("kind").equals("videos")
                    : kind == GUIDES == post.getString("kind").equals("guides");
            if (listed && (keyword == null || matches(post, keyword))) {
                found.add(post);
            }
        }
        sort(found, hot);
        return page(r, kind == VIDEOS ? videoItems(found, r.uid()) : postItems(found));
    }

    /** All scripts, or one game's (by package). */
    synchronized JSONObject scripts(BackendServer.Request r, String pkg) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject script : scripts) {
            JSONObject game = game(script.getString("fid"));
            if (pkg == null || game.getString("pkg").equals(pkg)) {
                items.add(obj("id", script.getInt("id"), "icon", image("script_" + script.getInt("id")),
                        "name", script.getString("name"), "detail_url", base + "/files/script/" + script.getString("save_name"),
                        "save_name", script.getString("save_name"), "fun_explain", script.getString("fun_explain")));
            }
        }
        return page(r, items);
    }

    String scriptFile(String saveName) throws JSONException {
        JSONObject script = find(scripts, "save_name", saveName);
        return script == null ? null : script.getString("lua");
    }

    // ---- gifts ----

    /** All gifts, or one game's (by package); each with the code the user holds, if any. */
    synchronized JSONObject gifts(BackendServer.Request r, String pkg) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject gift : gifts) {
            if (pkg == null || game(gift.getString("fid")).getString("pkg").equals(pkg)) {
                items.add(giftItem(gift, claimedCode(gift.getString("id"), r.uid())));
            }
        }
        return page(r, items);
    }

    synchronized JSONObject myGifts(BackendServer.Request r) throws JSONException {
        if (user(r.uid()) == null) {
            return fail(2, "请先登录");
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = claims.size() - 1; i >= 0; i--) {
            String[] claim = claims.get(i);
            if (claim[1].equals(r.uid())) {
                items.add(giftItem(gift(claim[0]), claim[2]));
            }
        }
        return page(r, items);
    }

    /** Hands the user one unused code of the gift's pool; the same code again on a second claim. */
    synchronized JSONObject claimGift(BackendServer.Request r) throws JSONException {
        String uid = r.uid();
        if (user(uid) == null) {
            return fail(0, "请先登录");
        }
        JSONObject gift = gift(r.get("id"));
        if (gift == null) {
            return fail(0, "礼包不存在");
        }
        String held = claimedCode(gift.getString("id"), uid);
        if (!held.isEmpty()) {
            return ok("你已领取过该礼包", obj("code", held));
        }
        JSONArray codes = gift.getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            String code = codes.getString(i);
            if (!codeTaken(gift.getString("id"), code)) {
                claims.add(new String[]{gift.getString("id"), uid, code});
                return ok("领取成功", obj("code", code));
            }
        }
        return fail(0, "礼包已领完");
    }

    synchronized String claimedCode(String giftId, String uid) {
        for (String[] claim : claims) {
            if (claim[0].equals(giftId) && claim[1].equals(uid)) {
                return claim[2];
            }
        }
        return "";
    }

    synchronized int codesLeft(JSONObject gift) throws JSONException {
        int left = 0;
        JSONArray codes = gift.getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            if (!codeTaken(gift.getString("id"), codes.getString(i))) {
                left++;
            }
        }
        return left;
    }

    private boolean codeTaken(String giftId, String code) {
        for (String[] claim : claims) {
            if (claim[0].equals(giftId) && claim[2].equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** The item of the list whose field key is value, or null. */
    private static JSONObject find(List<JSONObject> items, String key, String value) throws JSONException {
        for (JSONObject item : items) {
            if (item.getString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** The items of the list whose field key is value, in the list's order. */
    private static List<JSONObject> findAll(List<JSONObject> items, String key, String value) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject item : items) {
            if (item.getString(key).equals(value)) {
                found.add(item);
            }
        }
        return found;
    }

    synchronized JSONObject gift(String id) throws JSONException {
        return find(gifts, "id", id);
    }

    private JSONObject giftItem(JSONObject gift, String code) throws JSONException {
        JSONObject game = game(gift.getString("fid"));
        return obj("id", gift.getInt("id"), "icon", image("game_" + game.getString("fid")), "title", gift.getString("title"),
                "platform", gift.getString("platform"), "detail_url", base + "/gift/view?id=" + gift.getString("id"),
                "usage", gift.getString("usage"), "etime", gift.getString("etime"), "content", gift.getString("content"),
                "game", game.getString("name"), "code", code);
    }

    // ---- games and follows ----

    /** Games the user does not follow, most followed first; with a keyword, those whose name has it. */
    synchronized JSONObject gameList(BackendServer.Request r, String keyword) throws JSONException {
        List<String> followed = followsOf(r.uid());
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject game : games) {
            if (!followed.contains(game.getString("fid"))
                    && (keyword == null || game.getString("name").toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))) {
                found.add(game);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return followNum(b) - followNum(a);
            }
        });
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject game : found) {
            JSONObject item = new JSONObject();
            putGame(item, game);
            item.put("ctype", 1);
            items.add(item);
        }
        return page(r, items);
    }

    /** A test's extra games (more than a page of them): name1, name2, ..., followed by nobody. */
    synchronized void addGames(String name, int count) throws JSONException {
        for (int i = 1; i <= count; i++) {
            int fid = games.size() + 1;
            games.add(obj("fid", String.valueOf(fid), "name", name + i, "pkg", "com.obsalia.game.extra" + fid, "group_id", "g" + (1000 + fid),
                    "follow_num", 0, "announcement", "", "version", 1));
        }
    }

    synchronized JSONObject followState(BackendServer.Request r) throws JSONException {
        JSONObject game = game(r.get("fid"));
        if (game == null) {
            return fail(0, "没有这个游戏");
        }
        return ok("", obj("fol", followsOf(r.uid()).contains(game.getString("fid")) ? 1 : 0,
                "follow_num", String.valueOf(followNum(game)), "follow_label", followLabel(game),
                "announcement", game.getString("announcement")));
    }

    synchronized JSONObject follow(BackendServer.Request r) throws JSONException {
        if (user(r.uid()) == null) {
            return fail(0, "请先登录");
        }
        JSONObject game = game(r.get("fid"));
        if (game == null) {
            return fail(0, "没有这个游戏");
        }
        List<String> followed = followsOf(r.uid());
        String msg;
        if (r.get("flag").equals("1")) {
            if (!followed.contains(game.getString("fid"))) {
                followed.add(game.getString("fid"));
            }
            msg = "关注成功";
        } else {
            followed.remove(game.getString("fid"));
            msg = "已取消关注";
        }
        return ok(msg, obj("group_id", game.getString("group_id"), "name", game.getString("name"),
                "icon", image("game_" + game.getString("fid"))));
    }

    synchronized JSONObject gamesByGroup(BackendServer.Request r) throws JSONException {
        JSONArray ids = new JSONArray(r.get("list"));
        JSONArray content = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject game = gameByGroup(ids.getString(i));
            if (game != null) {
                content.put(obj("icon", image("game_" + game.getString("fid")), "name", game.getString("name"),
                        "pkg", game.getString("pkg"), "fid", game.getString("fid"), "url", gameUrl(game),
                        "follow_num_label", followLabel(game), "follow_num", String.valueOf(followNum(game)),
                        "announcement", game.getString("announcement")));
            }
        }
        return ok("", content);
    }

    /** Chat server role: the user's groups, one per followed game. */
    synchronized JSONObject groups(BackendServer.Request r) throws JSONException {
        if (user(r.uid()) == null) {
            return fail(0, "请先登录");
        }
        JSONArray content = new JSONArray();
        for (String fid : followsOf(r.uid())) {
            JSONObject game = game(fid);
            content.put(obj("groupid", game.getString("group_id"), "groupname", game.getString("name")));
        }
        return ok("", content);
    }

    /** Leaving a game's group is unfollowing the game. */
    synchronized JSONObject leaveGroup(String uid, String groupId) throws JSONException {
        if (user(uid) == null) {
            return fail(0, "请先登录");
        }
        JSONObject game = gameByGroup(groupId);
        if (game == null) {
            return fail(0, "没有这个群组");
        }
        followsOf(uid).remove(game.getString("fid"));
        return ok("取消关注成功", null);
    }

    /** A game's posts (game_url): top posts first, then newest; digest=1 gives the top posts only. */
    synchronized JSONObject gamePosts(BackendServer.Request r) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject post : postsOfGame(r.get("fid"))) {
            if (!r.get("digest").equals("1") || post.getInt("is_top") == 1) {
                found.add(post);
            }
        }
        return page(r, postItems(found));
    }

    /** A game's posts, top posts first, then newest. */
    synchronized List<JSONObject> postsOfGame(String fid) throws JSONException {
        return sort(findAll(posts, "fid", fid), false);
    }

    synchronized JSONObject game(String fid) throws JSONException {
        return find(games, "fid", fid);
    }

    private JSONObject gameByGroup(String groupId) throws JSONException {
        return find(games, "group_id", groupId);
    }

    private List<String> followsOf(String uid) {
        List<String> followed = follows.get(uid);
        if (followed == null) {
            followed = new ArrayList<String>();
            if (!uid.isEmpty()) {
                follows.put(uid, followed);
            }
        }
        return followed;
    }

    /** The seed's base count plus the users here who follow the game. */
    synchronized int followNum(JSONObject game) {
        int num = game.optInt("follow_num");
        for (List<String> followed : follows.values()) {
            if (followed.contains(game.optString("fid"))) {
                num++;
            }
        }
        return num;
    }

    synchronized String followLabel(JSONObject game) {
        int num = followNum(game);
        return num >= 10000 ? String.format(Locale.ROOT, "%.1f万人关注", num / 10000.0) : num + "人关注";
    }

    String gameUrl(JSONObject game) throws JSONException {
        return base + "/game/threads?fid=" + game.getString("fid");
    }

    private void putGame(JSONObject item, JSONObject game) throws JSONException {
        item.put("name", game.getString("name"));
        item.put("icon", image("game_" + game.getString("fid")));
        item.put("pkg", game.getString("pkg"));
        item.put("fid", game.getString("fid"));
        item.put("thread_num", String.valueOf(findAll(posts, "fid", game.getString("fid")).size()));
        item.put("game_url", gameUrl(game));
        item.put("game_follow_label", followLabel(game));
        item.put("game_follow_num", String.valueOf(followNum(game)));
        item.put("game_announcement", game.getString("announcement"));
    }

    // ---- posts, replies, favourites, uploads ----

    synchronized JSONObject post(String tid) throws JSONException {
        return find(posts, "tid", tid);
    }

    /** The detail page was opened: one more view. */
    synchronized void viewed(JSONObject post) throws JSONException {
        post.put("views", post.getInt("views") + 1);
    }

    synchronized List<JSONObject> repliesOf(String tid) throws JSONException {
        return findAll(replies, "tid", tid);
    }

    private JSONObject replyById(String pid) throws JSONException {
        return find(replies, "pid", pid);
    }

    synchronized boolean isFavourite(String uid, String tid) throws JSONException {
        List<JSONObject> kept = favourites.get(uid);
        return kept != null && find(kept, "tid", tid) != null;
    }

    synchronized JSONObject collect(BackendServer.Request r) throws JSONException {
        JSONObject user = user(r.uid());
        if (user == null) {
            return fail(0, "请先登录");
        }
        JSONObject post = post(r.get("tid"));
        if (post == null) {
            return fail(0, "帖子不存在");
        }
        List<JSONObject> kept = favourites.get(r.uid());
        for (int i = kept.size() - 1; i >= 0; i--) {
            if (kept.get(i).getString("tid").equals(post.getString("tid"))) {
                kept.remove(i);
            }
        }
        String msg = "已取消收藏";
        if (r.get("flag").equals("1")) {
            kept.add(obj("tid", post.getString("tid"), "time", System.currentTimeMillis() / 1000));
            msg = "收藏成功";
        }
        return ok(msg, obj("collect_count", kept.size()));
    }

    /** A new post of the game by the user; [img]url[/img] marks in the message become its images. */
    synchronized JSONObject createPost(BackendServer.Request r) throws JSONException {
        JSONObject user = user(r.uid());
        if (user == null) {
            return fail(0, "请先登录");
        }
        JSONObject game = game(r.get("fid"));
        if (game == null) {
            return fail(0, "没有这个游戏");
        }
        if (r.get("subject").trim().isEmpty() || r.get("message").trim().isEmpty()) {
            return fail(0, "标题和内容不能为空");
        }
        JSONArray imgs = new JSONArray();
        Matcher matcher = IMG.matcher(r.get("message"));
        while (matcher.find()) {
            imgs.put(matcher.group(1));
        }
        JSONObject post = obj("tid", String.valueOf(++nextTid), "fid", game.getString("fid"), "author", user.getString("uid"),
                "subject", r.get("subject").trim(), "message", r.get("message"), "ctype", 1, "video_type", 0, "tag", "",
                "is_top", 0, "imgs", imgs, "views", 0, "timestamp", System.currentTimeMillis() / 1000, "kind", "posts");
        posts.add(post);
        return ok("发表成功", obj("tid", post.getString("tid"), "post_url", postUrl(post)));
    }

    /** A comment from the post page (to the post's author, or to the author of the comment answered). */
    synchronized JSONObject reply(BackendServer.Request r) throws JSONException {
        JSONObject user = user(r.uid());
        if (user == null) {
            return fail(0, "请先登录");
        }
        JSONObject post = post(r.get("tid"));
        if (post == null) {
            return fail(0, "帖子不存在");
        }
        if (r.get("message").trim().isEmpty()) {
            return fail(0, "回复内容不能为空");
        }
        JSONObject answered = replyById(r.get("pid"));
        JSONObject reply = obj("pid", String.valueOf(++nextPid), "tid", post.getString("tid"), "author", user.getString("uid"),
                "to", answered != null ? answered.getString("author") : post.getString("author"),
                "message", r.get("message").trim(), "timestamp", System.currentTimeMillis() / 1000);
        replies.add(reply);
        return ok("回复成功", obj("pid", reply.getString("pid"), "auth_name", user.getString("nickname"),
                "author_img", image("avatar_" + user.getString("uid")), "message", reply.getString("message"),
                "replies", repliesOf(post.getString("tid")).size()));
    }

    synchronized JSONObject storeUpload(BackendServer.Request r) throws JSONException {
        if (user(r.uid()) == null) {
            return fail(0, "请先登录");
        }
        byte[] data = r.files.get("file");
        if (data == null) {
            return fail(0, "没有收到文件");
        }
        String fileName = r.fileNames.get("file");
        String ext = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
        String name = "up" + (uploads.size() + 1) + ext;
        uploads.put(name, data);
        JSONObject answer = ok("上传成功", null);
        answer.put("url", base + "/files/upload/" + name);
        return answer;
    }

    synchronized Object[] upload(String name) {
        byte[] data = uploads.get(name);
        if (data == null) {
            return null;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        return new Object[]{type, data};
    }

    // ---- users ----

    synchronized JSONObject user(String uid) throws JSONException {
        return find(users, "uid", uid);
    }

    synchronized JSONObject login(String username, String password) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("username").equals(username) && user.getString("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    /** A new user, or null when the name is taken. */
    synchronized JSONObject register(String username, String password, String nickname) throws JSONException {
        int uid = 0;
        for (JSONObject user : users) {
            if (user.getString("username").equals(username)) {
                return null;
            }
            uid = Math.max(uid, user.getInt("uid"));
        }
        JSONObject user = obj("uid", String.valueOf(uid + 1), "username", username, "password", password,
                "nickname", nickname.isEmpty() ? username : nickname, "points", 0, "email", "", "phone", "");
        users.add(user);
        follows.put(user.getString("uid"), new ArrayList<String>());
        favourites.put(user.getString("uid"), new ArrayList<JSONObject>());
        return user;
    }

    synchronized List<JSONObject> usersByPoints() {
        List<JSONObject> sorted = new ArrayList<JSONObject>(users);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optInt("points") - a.optInt("points");
            }
        });
        return sorted;
    }

    /** The user JSON the app stores at login: {"code":1,"content":{uid, username, nickname, ...}}. */
    synchronized JSONObject userJson(JSONObject user, String msg) throws JSONException {
        String uid = user.getString("uid");
        return ok(msg, obj("uid", uid, "username", user.getString("username"), "nickname", user.getString("nickname"),
                "user_avatar", image("avatar_" + uid), "points_num", String.valueOf(user.getInt("points")),
                "collect_num", String.valueOf(favourites.get(uid).size()),
                "collect_url", base + "/user/collects?uid=" + uid, "points_url", base + "/user/points?uid=" + uid,
                "post_url", base + "/user/threads?uid=" + uid, "reply_url", base + "/user/replies?uid=" + uid,
                "email", user.getString("email"), "phone", user.getString("phone")));
    }

    synchronized JSONObject userInfo(BackendServer.Request r) throws JSONException {
        JSONObject user = user(r.uid());
        return user == null ? fail(0, "请先登录") : userJson(user, "");
    }

    synchronized JSONObject editNickname(BackendServer.Request r) throws JSONException {
        JSONObject user = user(r.uid());
        if (user == null) {
            return fail(0, "请先登录");
        }
        if (r.get("nickname").trim().isEmpty()) {
            return fail(0, "昵称不能为空");
        }
        user.put("nickname", r.get("nickname").trim());
        return userJson(user, "修改成功");
    }

    /** The user's favourites, last kept first: post fields plus time (as shown) and dtime. */
    synchronized JSONObject favourites(BackendServer.Request r) throws JSONException {
        if (user(r.uid()) == null) {
            return fail(0, "请先登录");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        List<JSONObject> kept = favourites.get(r.uid());
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = kept.size() - 1; i >= 0; i--) {
            JSONObject item = postItem(post(kept.get(i).getString("tid")));
            item.put("time", format.format(new Date(kept.get(i).getLong("time") * 1000)));
            item.put("dtime", String.valueOf(kept.get(i).getLong("time")));
            items.add(item);
        }
        return page(r, items);
    }

    /** The user's posts, last written first. */
    synchronized JSONObject ownPosts(BackendServer.Request r) throws JSONException {
        if (user(r.uid()) == null) {
            return fail(0, "请先登录");
        }
        List<JSONObject> found = findAll(posts, "author", r.uid());
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.valueOf(b.optLong("timestamp")).compareTo(a.optLong("timestamp"));
            }
        });
        return page(r, postItems(found));
    }

    /** Comments others left on the user's posts or comments, newest first. */
    synchronized JSONObject repliesToMe(BackendServer.Request r) throws JSONException {
        if (user(r.uid()) == null) {
            return fail(0, "请先登录");
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = replies.size() - 1; i >= 0; i--) {
            JSONObject reply = replies.get(i);
            if (reply.getString("to").equals(r.uid()) && !reply.getString("author").equals(r.uid())) {
                JSONObject post = post(reply.getString("tid"));
                JSONObject author = user(reply.getString("author"));
                items.add(obj("auth_name", author.getString("nickname"), "author_img", image("avatar_" + author.getString("uid")),
                        "message", reply.getString("message"), "subject", post.getString("subject"), "post_url", postUrl(post),
                        "subject_id", post.getString("tid"), "video_type", post.optInt("video_type"),
                        "video_url", videoUrl(post), "collected", isFavourite(r.uid(), post.getString("tid")),
                        "timestamp", String.valueOf(reply.getLong("timestamp"))));
            }
        }
        return page(r, items);
    }

    // ---- start-up ----

    /** The splash screens when the client's version differs from the current one. */
    synchronized JSONObject splash(BackendServer.Request r) throws JSONException {
        if (r.get("version").equals(splash.getString("version"))) {
            return fail(0, "启动页已是最新");
        }
        JSONArray screens = new JSONArray();
        JSONArray seeded = splash.getJSONArray("screens");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject screen = seeded.getJSONObject(i);
            screens.put(obj("index", screen.getInt("index"), "gesture", screen.getInt("gesture"),
                    "keep_time", screen.getInt("keep_time"), "action", screen.getInt("action"),
                    "action_value", screen.getString("action_value"), "action_param", screen.getString("action_param"),
                    "screen_type", screen.getInt("screen_type"), "screen_content", image(screen.getString("image")),
                    "screen_content_param", Files.md5(Files.png(screen.getString("image")))));
        }
        return ok("", obj("play_mode", splash.getInt("play_mode"), "version", splash.getString("version"), "screens", screens));
    }

    /** The tags to choose from, until this device (imei header) has saved its choice. */
    synchronized JSONObject tags(BackendServer.Request r) throws JSONException {
        JSONArray content = new JSONArray();
        if (!savedTags.containsKey(device(r))) {
            for (JSONObject tag : tags) {
                String name = tag.getString("tag_name");
                content.put(obj("tag_name", name, "tag_img", image("tag_" + tag.getString("image")),
                        "tag_img_selected", image("tag_" + tag.getString("image") + "_on")));
            }
        }
        return ok("", content);
    }

    synchronized JSONObject saveTags(BackendServer.Request r) throws JSONException {
        JSONArray chosen = new JSONArray(r.get("tags"));
        savedTags.put(device(r), chosen);
        return ok("保存成功", chosen);
    }

    private static String device(BackendServer.Request r) {
        return r.header("imei").isEmpty() ? r.uid() : r.header("imei");
    }

    /** For each {pkg, version} whose latest version here is newer: its APK, and the app's own description. */
    synchronized JSONObject checkUpdate(BackendServer.Request r) throws JSONException {
        JSONArray list = new JSONArray(r.get("list"));
        JSONArray data = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject installed = list.getJSONObject(i);
            String pkg = installed.getString("pkg");
            if (apkVersion(pkg) > installed.getInt("version")) {
                data.put(obj("pkg", pkg, "version", apkVersion(pkg), "apk_url", apkUrl(pkg),
                        "app_des", app.getString("pkg").equals(pkg) ? app.getString("app_des") : ""));
            }
        }
        return ok("", obj("data", data));
    }

    /** Serves another version of the app's own package (a test's newer or older app). */
    synchronized void setAppVersion(int version) throws JSONException {
        app.put("version", version);
    }

    /** The latest version of a package served here (the app's own or a game's), or -1. */
    synchronized int apkVersion(String pkg) throws JSONException {
        if (app.optString("pkg").equals(pkg)) {
            return app.optInt("version");
        }
        JSONObject game = find(games, "pkg", pkg);
        return game == null ? -1 : game.optInt("version");
    }

    String apkUrl(String pkg) {
        return base + "/files/apk/" + pkg + ".apk";
    }

    synchronized void addFeedback(String uid, String text, String contact) throws JSONException {
        feedbacks.add(obj("uid", uid, "text", text, "contact", contact, "time", System.currentTimeMillis() / 1000));
    }

    synchronized List<JSONObject> feedbacksOf(String uid) throws JSONException {
        return findAll(feedbacks, "uid", uid);
    }

    // ---- items ----

    String image(String name) {
        return base + "/img/" + name + ".png";
    }

    String postUrl(JSONObject post) throws JSONException {
        return base + "/thread/view?tid=" + post.getString("tid");
    }

    String videoUrl(JSONObject post) throws JSONException {
        return post.has("video") ? base + "/files/video/" + post.getString("video") : "";
    }

    synchronized boolean hasVideo(String name) {
        for (JSONObject post : posts) {
            if (post.optString("video").equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The message without [img] marks, cut to 60 characters. */
    static String preview(String message) {
        String text = IMG.matcher(message).replaceAll("").replace("\n", " ").trim();
        return text.length() > 60 ? text.substring(0, 60) + "…" : text;
    }

    /** One post as the post lists give it (JsonHelper.jsonPostInfo's keys). */
    synchronized JSONObject postItem(JSONObject post) throws JSONException {
        JSONObject author = user(post.getString("author"));
        JSONObject item = obj("tid", post.getString("tid"), "subject", post.getString("subject"),
                "ctype", post.getInt("ctype"), "video_type", post.getInt("video_type"), "tag", post.getString("tag"),
                "is_top", post.getInt("is_top"), "imgs", post.getJSONArray("imgs"), "preview", preview(post.getString("message")),
                "post_url", postUrl(post), "timestamp", String.valueOf(post.getLong("timestamp")), "views", post.getInt("views"),
                "replies", repliesOf(post.getString("tid")).size(),
                "thumbnail", post.has("thumbnail") ? image(post.getString("thumbnail")) : "",
                "video_url", videoUrl(post), "video_id", post.has("video") ? post.getString("tid") : "",
                "author_nickname", author.getString("nickname"), "author_avatar", image("avatar_" + author.getString("uid")));
        putGame(item, game(post.getString("fid")));
        return item;
    }

    private List<JSONObject> postItems(List<JSONObject> found) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject post : found) {
            items.add(postItem(post));
        }
        return items;
    }

    /** Video posts as the video lists give them (JsonHelper.jsonVideoInfos's keys). */
    private List<JSONObject> videoItems(List<JSONObject> found, String uid) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject post : found) {
            JSONObject author = user(post.getString("author"));
            items.add(obj("author_nickname", author.getString("nickname"), "author_avatar", image("avatar_" + author.getString("uid")),
                    "authorid", author.getString("uid"), "message", preview(post.getString("message")),
                    "pid", post.getInt("tid"), "subject", post.getString("subject"), "id", post.getString("tid"),
                    "thumbnail", image(post.getString("thumbnail")), "collected", isFavourite(uid, post.getString("tid")),
                    "post_url", postUrl(post), "subject_id", post.getString("tid"), "views", post.getInt("views"),
                    "replies", repliesOf(post.getString("tid")).size(), "video_type", post.getInt("video_type"),
                    "video_url", videoUrl(post), "tag", post.getString("tag"),
                    "timestamp", String.valueOf(post.getLong("timestamp"))));
        }
        return items;
    }

    private boolean matches(JSONObject post, String keyword) throws JSONException {
        String key = keyword.toLowerCase(Locale.ROOT);
        return post.getString("subject").toLowerCase(Locale.ROOT).contains(key)
                || post.getString("message").toLowerCase(Locale.ROOT).contains(key)
                || game(post.getString("fid")).getString("name").toLowerCase(Locale.ROOT).contains(key);
    }

    /** Newest first with top posts ahead, or most viewed first (hot). */
    private static List<JSONObject> sort(List<JSONObject> found, final boolean hot) {
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if (hot) {
                    return b.optInt("views") - a.optInt("views");
                }
                if (a.optInt("is_top") != b.optInt("is_top")) {
                    return b.optInt("is_top") - a.optInt("is_top");
                }
                return Long.valueOf(b.optLong("timestamp")).compareTo(a.optLong("timestamp"));
            }
        });
        return found;
    }

    /** One page of a list: content {page (as asked), total (pages), data}. */
    private static JSONObject page(BackendServer.Request r, List<JSONObject> items) throws JSONException {
        int page = Math.max(1, r.getInt("page", 1));
        int size = Math.max(1, r.getInt("pagenum", 20));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, items.size()); i++) {
            data.put(items.get(i));
        }
        return ok("", obj("page", page, "total", Math.max(1, (items.size() + size - 1) / size), "data", data));
    }

    static JSONObject ok(String msg, Object content) throws JSONException {
        JSONObject answer = obj("code", 1, "msg", msg);
        if (content != null) {
            answer.put("content", content);
        }
        return answer;
    }

    static JSONObject fail(int code, String msg) throws JSONException {
        return obj("code", code, "msg", msg);
    }

    static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }
}
