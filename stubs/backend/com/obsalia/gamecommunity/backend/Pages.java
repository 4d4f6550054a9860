/*
 * The web pages the app's WebViews load from the backend replacement: login/register, post detail,
 * the writing page, gift detail, guild, feedback, points and game download. Plain HTML whose script
 * calls window.control.* (the app's JavaScript interface) and defines the functions the screens call.
 * Part of the replacement for the app's backend (see BackendServer).
 */
package com.obsalia.gamecommunity.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class Pages {
    private final Store store;

    Pages(Store store) {
        this.store = store;
    }

    // ---- login and register ----

    String loginForm(boolean register, String error, String username) {
        String action = register ? "/user/register" : "/user/login";
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(register ? "注册" : "登录").append("</h1>")
                .append("<form method=\"post\" action=\"").append(store.base).append(action).append("\">")
                .append("<p><input name=\"username\" placeholder=\"用户名\" value=\"").append(esc(username)).append("\"></p>")
                .append("<p><input name=\"password\" type=\"password\" placeholder=\"密码\"></p>");
        if (register) {
            body.append("<p><input name=\"nickname\" placeholder=\"昵称（选填）\"></p>");
        }
        body.append("<p class=\"error\">").append(esc(error)).append("</p>")
                .append("<p><button type=\"submit\">").append(register ? "注册" : "登录").append("</button></p></form>");
        if (register) {
            body.append("<p><a href=\"").append(store.base).append("/user/login\">已有账号？去登录</a></p>");
        } else {
            body.append("<p><a href=\"").append(store.base).append("/user/register\">没有账号？去注册</a></p>");
        }
        return page(register ? "注册" : "登录", body.toString(), "");
    }

    /** Checks (login) or creates (register) the user; on success the page hands the user JSON to the app. */
    String loginDone(BackendServer.Request r, boolean register) throws JSONException {
        String username = r.get("username").trim();
        String password = r.get("password");
        JSONObject user;
        if (register) {
            if (username.isEmpty() || password.isEmpty()) {
                return loginForm(true, "用户名和密码不能为空", username);
            }
            user = store.register(username, password, r.get("nickname").trim());
            if (user == null) {
                return loginForm(true, "用户名已被注册", username);
            }
        } else {
            user = store.login(username, password);
            if (user == null) {
                return loginForm(false, "用户名或密码错误", username);
            }
        }
        return page(register ? "注册" : "登录", "<h1>" + (register ? "注册成功" : "登录成功") + "</h1><p>正在同步信息…</p>",
                "control.setUidAndName(JSON.stringify(" + store.userJson(user, "").toString().replace("</", "<\\/") + "));");
    }

    // ---- posts ----

    /** A post's detail page (post_url); each opening counts as a view. */
    String post(BackendServer.Request r) throws JSONException {
        JSONObject post = store.post(r.get("tid"));
        if (post == null) {
            return page("帖子", "<p class=\"error\">帖子不存在</p>", "");
        }
        store.viewed(post);
        JSONObject game = store.game(post.getString("fid"));
        JSONObject author = store.user(post.getString("author"));
        List<JSONObject> comments = store.repliesOf(post.getString("tid"));
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(esc(post.getString("subject"))).append("</h1>")
                .append("<p class=\"meta\"><img class=\"avatar\" src=\"").append(store.image("avatar_" + author.getString("uid")))
                .append("\"> ").append(esc(author.getString("nickname"))).append(" · ").append(time(post.getLong("timestamp")))
                .append(" · 阅读 ").append(post.getInt("views"))
                .append(" · <a href=\"javascript:openGame()\">").append(esc(game.getString("name"))).append("</a></p>");
        if (!store.videoUrl(post).isEmpty()) {
            body.append("<video id=\"video\" controls width=\"100%\" poster=\"").append(store.image(post.getString("thumbnail")))
                    .append("\" src=\"").append(store.videoUrl(post)).append("\"></video>");
        }
        body.append("<div class=\"message\">").append(message(post.getString("message"))).append("</div>");
        for (int i = 0; i < post.getJSONArray("imgs").length(); i++) {
            if (!post.getString("message").contains(post.getJSONArray("imgs").getString(i))) {
                body.append("<img class=\"pic\" src=\"").append(post.getJSONArray("imgs").getString(i)).append("\">");
            }
        }
        body.append(downloadBlock(game));
        body.append("<h2>相关帖子</h2><ul>");
        int related = 0;
        for (JSONObject other : store.postsOfGame(game.getString("fid"))) {
            if (related < 3 && !other.getString("tid").equals(post.getString("tid"))) {
                body.append("<li><a href=\"javascript:openPost(").append(other.getString("tid")).append(")\">")
                        .append(esc(other.getString("subject"))).append("</a></li>");
                related++;
            }
        }
        body.append("</ul><h2>评论</h2><ul id=\"comments\">");
        for (JSONObject comment : comments) {
            JSONObject commenter = store.user(comment.getString("author"));
            body.append(commentItem(comment.getString("pid"), commenter.getString("nickname"),
                    store.image("avatar_" + commenter.getString("uid")), time(comment.getLong("timestamp")), comment.getString("message")));
        }
        body.append("</ul>");

        StringBuilder relatedJs = new StringBuilder("{");
        for (JSONObject other : store.postsOfGame(game.getString("fid"))) {
            relatedJs.append(q(other.getString("tid"))).append(":[").append(other.getInt("video_type")).append(",")
                    .append(q(other.has("thumbnail") ? store.image(other.getString("thumbnail")) : "")).append(",")
                    .append(q(store.videoUrl(other))).append(",").append(q(other.getString("subject"))).append(",")
                    .append(q(store.postUrl(other))).append("],");
        }
        relatedJs.append("}");
        String script = "var post = {tid: " + q(post.getString("tid")) + ", subject: " + q(post.getString("subject"))
                + ", icon: " + q(store.image("game_" + game.getString("fid"))) + ", url: " + q(store.postUrl(post))
                + ", comments: " + comments.size() + ", collected: " + (store.isFavourite(r.uid(), post.getString("tid")) ? 1 : 0) + "};\n"
                + "var related = " + relatedJs + ";\n"
                + "function postinfo() {\n"
                + "  control.setPostInfo(post.subject, post.icon, post.url, post.tid);\n"
                + "  control.setPostContent(" + q(Store.preview(post.getString("message"))) + ");\n"
                + "  control.setCommentNumber(String(post.comments));\n"
                + "}\n"
                + "function myFunction() { postinfo(); showState(); }\n"
                + "function gameiscollect() { control.setKeepState(post.collected); }\n"
                + "function video_play() { var v = document.getElementById('video'); if (v) { v.play(); } }\n"
                + "function video_pause() { var v = document.getElementById('video'); if (v) { v.pause(); } }\n"
                + "function click_scroll() { document.getElementById('comments').scrollIntoView(); }\n"
                + "function download_complete(userInfo) { location.reload(); }\n"
                + "function openGame() {\n"
                + "  control.goToGameDetailActivity(" + q(game.getString("fid")) + ", " + q(game.getString("name")) + ", "
                + q(store.gameUrl(game)) + ", post.icon, " + q(String.valueOf(store.followNum(game))) + ", "
                + q(game.getString("announcement")) + ", " + q(game.getString("pkg")) + ");\n"
                + "}\n"
                + "function openPost(tid) {\n"
                + "  var p = related[tid];\n"
                + "  control.lookOtherPostDetail(p[0], p[1], p[2], p[3], post.icon, p[4], String(tid));\n"
                + "}\n"
                + "function replyTo(pid, name) {\n"
                + "  control.seThreadReplyInfo(JSON.stringify({pid: pid, name: name}));\n"
                + "  control.setToastContent('回复 ' + name);\n"
                + "}\n"
                + "function thread_replay(userInfo, text, addon) {\n"
                + "  var uid = JSON.parse(userInfo).content.uid;\n"
                + "  var pid = addon ? JSON.parse(addon).pid : '';\n"
                + "  var xhr = new XMLHttpRequest();\n"
                + "  xhr.open('POST', " + q(store.base + "/thread/reply") + ");\n"
                + "  xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
                + "  xhr.onload = function () {\n"
                + "    var answer = JSON.parse(xhr.responseText);\n"
                + "    if (answer.code == 1) {\n"
                + "      var c = answer.content;\n"
                + "      var li = document.createElement('li');\n"
                + "      li.innerHTML = '<img class=\"avatar\" src=\"' + c.author_img + '\"> <b></b> 刚刚<p></p>';\n"
                + "      li.getElementsByTagName('b')[0].textContent = c.auth_name;\n"
                + "      li.getElementsByTagName('p')[0].textContent = c.message;\n"
                + "      document.getElementById('comments').appendChild(li);\n"
                + "      post.comments = c.replies;\n"
                + "      control.setCommentNumber(String(post.comments));\n"
                + "    }\n"
                + "    control.setToastContent(answer.msg);\n"
                + "  };\n"
                + "  xhr.send('tid=' + post.tid + '&uid=' + encodeURIComponent(uid) + '&pid=' + encodeURIComponent(pid)\n"
                + "      + '&message=' + encodeURIComponent(text));\n"
                + "}\n"
                + downloadScript(game);
        return page(post.getString("subject"), body.toString(), script);
    }

    private String commentItem(String pid, String name, String avatar, String time, String message) {
        return "<li><img class=\"avatar\" src=\"" + avatar + "\"> <b>" + esc(name) + "</b> " + time
                + " <a href=\"javascript:replyTo(" + esc(q(pid)) + ", " + esc(q(name)) + ")\">回复</a><p>" + esc(message) + "</p></li>";
    }

    /** The writing page (GET /thread/creat?fid=): the app calls threadcreate() and uploadview(answer). */
    String writePost(BackendServer.Request r) throws JSONException {
        JSONObject game = store.game(r.get("fid"));
        if (game == null) {
            return page("发帖", "<p class=\"error\">没有这个游戏</p>", "");
        }
        if (store.user(r.uid()) == null) {
            return page("发帖", "<p class=\"error\">请先登录</p><p><a href=\"" + store.base + "/user/login\">去登录</a></p>", "");
        }
        String body = "<h1>发帖 · " + esc(game.getString("name")) + "</h1>"
                + "<p><input id=\"subject\" placeholder=\"标题\"></p>"
                + "<p><textarea id=\"message\" rows=\"8\" placeholder=\"内容\"></textarea></p>"
                + "<div id=\"pics\"></div>"
                + "<p><button onclick=\"control.selectPic()\">添加图片</button></p>";
        String script = "var imgs = [];\n"
                + "control.setActivityTitle(" + q("发帖 · " + game.getString("name")) + ");\n"
                + "function threadcreate() {\n"
                + "  var message = document.getElementById('message').value;\n"
                + "  for (var i = 0; i < imgs.length; i++) { message += '[img]' + imgs[i] + '[/img]'; }\n"
                + "  control.sendPost(document.getElementById('subject').value, message);\n"
                + "}\n"
                + "function uploadview(text) {\n"
                + "  var answer = JSON.parse(text);\n"
                + "  if (answer.code == 1) {\n"
                + "    imgs.push(answer.url);\n"
                + "    var img = document.createElement('img');\n"
                + "    img.className = 'pic';\n"
                + "    img.src = answer.url;\n"
                + "    document.getElementById('pics').appendChild(img);\n"
                + "  } else {\n"
                + "    control.setToastContent(answer.msg);\n"
                + "  }\n"
                + "}\n";
        return page("发帖", body, script);
    }

    // ---- gifts, guild, feedback, points, game download ----

    String gift(BackendServer.Request r) throws JSONException {
        JSONObject gift = store.gift(r.get("id"));
        if (gift == null) {
            return page("礼包", "<p class=\"error\">礼包不存在</p>", "");
        }
        JSONObject game = store.game(gift.getString("fid"));
        String code = store.claimedCode(gift.getString("id"), r.uid());
        String body = "<h1><img class=\"avatar\" src=\"" + store.image("game_" + game.getString("fid")) + "\"> "
                + esc(gift.getString("title")) + "</h1>"
                + "<p class=\"meta\">" + esc(game.getString("name")) + " · " + esc(gift.getString("platform"))
                + " · 截止时间：" + esc(gift.getString("etime")) + "</p>"
                + "<h2>礼包内容</h2><p>" + esc(gift.getString("content")) + "</p>"
                + "<h2>使用方法</h2><p>" + esc(gift.getString("usage")) + "</p>"
                + "<p>剩余 " + store.codesLeft(gift) + " 个</p>"
                + (code.isEmpty() ? "" : "<p class=\"code\">你的兑换码：" + esc(code) + "</p>");
        return page(gift.getString("title"), body, "control.setActivityTitle(" + q(gift.getString("title")) + ");\n");
    }

    /** The guild page: members ranked by points; the viewer (control.getUserMD5().xid) is marked. */
    String guild(BackendServer.Request r) throws JSONException {
        StringBuilder body = new StringBuilder("<h1>公会</h1><h2>积分排行</h2><ol>");
        for (JSONObject user : store.usersByPoints()) {
            body.append("<li id=\"u").append(esc(user.getString("uid"))).append("\"><img class=\"avatar\" src=\"")
                    .append(store.image("avatar_" + user.getString("uid"))).append("\"> ").append(esc(user.getString("nickname")))
                    .append(" · ").append(user.getInt("points")).append(" 积分</li>");
        }
        body.append("</ol>");
        String script = "control.setActivityTitle('公会');\n"
                + "var md5 = control.getUserMD5();\n"
                + "if (md5) {\n"
                + "  var me = document.getElementById('u' + JSON.parse(md5).xid);\n"
                + "  if (me) { me.className = 'me'; me.appendChild(document.createTextNode('（我）')); }\n"
                + "}\n";
        return page("公会", body.toString(), script);
    }

    /** GET: the form and the viewer's earlier feedback; POST: stores the text. */
    String feedback(BackendServer.Request r, boolean post) throws JSONException {
        String notice = "";
        String script = "var md5 = control.getUserMD5();\n"
                + "if (md5) { document.getElementById('uid').value = JSON.parse(md5).xid; }\n";
        if (post) {
            if (r.get("text").trim().isEmpty()) {
                notice = "<p class=\"error\">请填写反馈内容</p>";
            } else {
                store.addFeedback(r.uid(), r.get("text").trim(), r.get("contact").trim());
                notice = "<p class=\"code\">感谢你的反馈，我们会尽快处理</p>";
                script += "control.setToastContent('提交成功');\n";
            }
        }
        StringBuilder body = new StringBuilder("<h1>意见反馈</h1>").append(notice)
                .append("<form method=\"post\" action=\"").append(store.base).append("/obsalia/feedback\">")
                .append("<input type=\"hidden\" name=\"uid\" id=\"uid\" value=\"").append(esc(r.uid())).append("\">")
                .append("<p><textarea name=\"text\" rows=\"6\" placeholder=\"请描述你遇到的问题或建议\"></textarea></p>")
                .append("<p><input name=\"contact\" placeholder=\"联系方式（选填）\"></p>")
                .append("<p><button type=\"submit\">提交</button></p></form>");
        List<JSONObject> mine = store.feedbacksOf(r.uid());
        if (!r.uid().isEmpty() && !mine.isEmpty()) {
            body.append("<h2>我的反馈</h2><ul>");
            for (JSONObject feedback : mine) {
                body.append("<li>").append(time(feedback.getLong("time"))).append("<p>").append(esc(feedback.getString("text")))
                        .append("</p></li>");
            }
            body.append("</ul>");
        }
        return page("意见反馈", body.toString(), script);
    }

    String points(BackendServer.Request r) throws JSONException {
        JSONObject user = store.user(r.uid());
        if (user == null) {
            return page("我的积分", "<p class=\"error\">请先登录</p>", "");
        }
        JSONObject info = store.userJson(user, "").getJSONObject("content");
        String body = "<h1><img class=\"avatar\" src=\"" + info.getString("user_avatar") + "\"> " + esc(info.getString("nickname")) + "</h1>"
                + "<p class=\"points\">" + info.getString("points_num") + "</p><p>我的积分</p>"
                + "<p>收藏 " + info.getString("collect_num") + "</p>";
        return page("我的积分", body, "control.setActivityTitle('我的积分');\n");
    }

    /** /page/gamedown?ch=&id=: the game (id = fid) with its download button. */
    String gameDown(BackendServer.Request r) throws JSONException {
        JSONObject game = store.game(r.get("id"));
        if (game == null) {
            return page("下载游戏", "<p class=\"error\">没有这个游戏</p>", "");
        }
        String body = "<h1><img class=\"avatar\" src=\"" + store.image("game_" + game.getString("fid")) + "\"> "
                + esc(game.getString("name")) + "</h1>"
                + "<p class=\"meta\">" + esc(store.followLabel(game)) + "</p>"
                + "<p>" + esc(game.getString("announcement")) + "</p>" + downloadBlock(game);
        return page(game.getString("name"), body, "control.setActivityTitle(" + q(game.getString("name")) + ");\n"
                + downloadScript(game) + "showState();\n");
    }

    private String downloadBlock(JSONObject game) throws JSONException {
        return "<p class=\"download\">" + esc(game.getString("name")) + " <button id=\"down\" onclick=\"downloadGame()\">下载</button></p>";
    }

    /** Download button: its label follows control.getDownloadState(pkg); apk_isok(pkg) refreshes it. */
    private String downloadScript(JSONObject game) throws JSONException {
        return "var game = {name: " + q(game.getString("name")) + ", pkg: " + q(game.getString("pkg"))
                + ", apk: " + q(store.apkUrl(game.getString("pkg"))) + "};\n"
                + "function showState() {\n"
                + "  var state = control.getDownloadState(game.pkg);\n"
                + "  document.getElementById('down').innerHTML = state == 3 ? '打开' : state == 2 ? '安装' : state == 1 ? '下载中' : '下载';\n"
                + "}\n"
                + "function downloadGame() {\n"
                + "  var state = control.getDownloadState(game.pkg);\n"
                + "  if (state == 3) { control.startApp(game.pkg); }\n"
                + "  else if (state == 2) { control.openInstall(game.pkg); }\n"
                + "  else if (state != 1) { control.onStartDownload(game.name, game.pkg, game.apk); }\n"
                + "  showState();\n"
                + "}\n"
                + "function apk_isok(pkg) { if (pkg == game.pkg) { showState(); } }\n";
    }

    // ---- helpers ----

    private static String page(String title, String body, String script) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:12px;color:#252525}h1{font-size:20px}h2{font-size:16px}"
                + ".meta{color:#8e8e8e;font-size:13px}.avatar{width:32px;height:32px;border-radius:16px;vertical-align:middle}"
                + ".pic{max-width:100%;display:block;margin:8px 0}.error{color:#ff4444}.code{color:#44a4f3}"
                + ".me{color:#44a4f3}.points{font-size:40px;color:#44a4f3;margin:0}input,textarea{width:100%}"
                + "button{background:#44a4f3;color:#fff;border:0;padding:8px 16px}li{margin:6px 0}</style></head>\n<body>"
                + body + "\n<script>\n" + script + "</script>\n</body></html>\n";
    }

    /** The message as HTML: text escaped, [img]url[/img] marks as pictures, line breaks kept. */
    private static String message(String text) {
        return esc(text).replaceAll("\\[img\\](.*?)\\[/img\\]", "<img class=\"pic\" src=\"$1\">").replace("\n", "<br>");
    }

    private static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(seconds * 1000));
    }

    /** A JavaScript string literal (safe inside a script element). */
    private static String q(String text) {
        return JSONObject.quote(text).replace("</", "<\\/");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
