// Stand-in replacement for the app's account server, file store and web pages (see StubServer):
// sign-in (third party, e-mail/password, sign-up), the device's computer list, the personal
// profile, file upload/download, and the feedback / terms / privacy pages. Not part of the product.
package stubserver;

import static stubserver.StubServer.blank;
import static stubserver.StubServer.m;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.rc;
import static stubserver.StubServer.snake;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.State.Device;
import stubserver.State.StoredFile;
import stubserver.State.User;
import stubserver.StubServer.Ex;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Part;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Route;

final class AccountRoutes {
    static final String[] PROVIDERS = {"", "LongCube", "Facebook", "Google", "WeChat", "Weibo", "QQ"};

    static void register(Map<String, Route> r, State st) {
        r.put("/api/device/loginThirdParty.php", ex -> {
            int type = (int) ex.l("accountType", 0);
            String account = ex.s("account");
            if (blank(account) || blank(ex.s("credential")) || type < 2 || type >= PROVIDERS.length) {
                return snake(400, "Provider account and credential required");
            }
            User u = st.users.stream().filter(i -> i.accountType == type && account.equals(i.account)).findFirst().orElse(null);
            if (u == null) {
                u = st.newUser(PROVIDERS[type] + " " + account);
                u.accountType = type;
                u.account = account;
            }
            return signIn(st, u, ex);
        });
        r.put("/api/device/login.php", ex -> {
            String email = email(ex);
            User u = st.users.stream().filter(i -> i.email != null && i.email.equalsIgnoreCase(email)).findFirst().orElse(null);
            if (u == null || u.password == null || !u.password.equals(ex.s("password"))) return snake(401, "Wrong e-mail or password");
            return signIn(st, u, ex);
        });
        r.put("/api/device/signup.php", ex -> {
            String email = email(ex);
            if (email == null || blank(ex.s("password"))) return snake(400, "E-mail and password required");
            if (st.users.stream().anyMatch(i -> email.equalsIgnoreCase(i.email))) return snake(409, "E-mail already registered");
            User u = st.newUser(email.substring(0, email.indexOf('@')));
            u.email = email;
            u.password = ex.s("password");
            return signIn(st, u, ex);
        });
        r.put("/api/device/get_computer_list.php", ex -> {
            device(st, ex);
            return snake(100, "OK", "computer", List.of(m("id", st.pcId, "name", st.pcName, "status", "online",
                    "active_time", System.currentTimeMillis(), "access_token", st.pcAccessToken,
                    "ip", st.pcIp, "port", st.pcPort, "protocol", "http")));
        });
        r.put("/api/device/update_ip.php", ex -> {
            device(st, ex).ip = ex.h("X-IP");
            return snake(100, "OK");
        });
        r.put("/api/device/get_personal_profile.php", ex -> {
            User u = st.auth(ex);
            return ok("displayName", u.name, "profilePic", u.photoId, "publicCubes", st.publicCubesOf(u.id, u));
        });
        r.put("/api/device/update_profile.php", ex -> {
            User u = st.auth(ex);
            if (blank(ex.s("displayName"))) return rc(400, "A name is required");
            u.name = ex.s("displayName").trim();
            u.gender = (int) ex.l("gender", u.gender);
            return ok();
        });
        r.put("/api/device/update_profile_photo.php", ex -> {
            User u = st.auth(ex);
            if (!st.files.containsKey(String.valueOf(ex.s("photoId")))) return rc(404, "No such file");
            u.photoId = ex.s("photoId");
            return ok();
        });

        r.put("/filestorage/put", ex -> {
            User u = st.auth(ex);
            List<Object> ids = new ArrayList<>();
            String digest = null;
            for (Part p : StubServer.multipart(ex.body, ex.h("Content-Type"))) {
                if (!"file".equals(p.name())) {
                    digest = new String(p.data(), StandardCharsets.UTF_8).trim();
                    continue;
                }
                if (!blank(digest) && !digest.equalsIgnoreCase(StubServer.hex("SHA-256", p.data()))) {
                    return rc(400, "Checksum mismatch for " + p.filename());
                }
                StoredFile f = st.addFile(st.id(), p.filename(), p.type(), u.id, p.data());
                ids.add(m("fileId", f.id, "name", f.name, "caption", ""));
                digest = null;
            }
            return ids.isEmpty() ? rc(400, "No file in the upload") : ok("fileIds", ids);
        });
        r.put("/filestorage/get", ex -> {
            try {
                if (st.signedDevice(ex) == null) st.auth(ex);
            } catch (Fail f) {
                return Reply.text(401, "Invalid user or token");
            }
            String id = ex.h("X-FILEID") != null ? ex.h("X-FILEID") : ex.query().get("");
            StoredFile f = id == null ? null : st.files.get(id);
            return f == null ? Reply.text(404, "No such file") : new Reply(200, f.mime, f.bytes);
        });

        Route page = ex -> page(st, ex);
        for (String p : new String[]{"/", "/feedback.php", "/tos.php", "/app-privacy.php"}) r.put(p, page);
    }

    /** The e-mail of login.php / signup.php: the email field, else an identifier that is one. */
    private static String email(Ex ex) {
        String e = blank(ex.s("email")) ? ex.s("identifier") : ex.s("email");
        return e != null && e.trim().indexOf('@') > 0 ? e.trim() : null;
    }

    /** A new device (fresh device_id, access_token and user_token) for the user. */
    private static Object signIn(State st, User u, Ex ex) {
        Device d = st.newDevice(u, ex.s("identifier"), ex.s("device_name"));
        return snake(100, "OK", "user_id", u.id, "user_token", d.userToken, "access_token", d.accessToken,
                "device_id", d.id, "secret_key", st.token(), "user_name", u.name);
    }

    /** Device calls to the account server carry X-DEVICE-ID and the raw access token in X-TOKEN. */
    private static Device device(State st, Ex ex) {
        Device d = st.device(ex.h("X-DEVICE-ID"));
        if (d == null || !d.accessToken.equals(ex.h("X-TOKEN"))) throw new Fail(snake(401, "Invalid device or token"));
        return d;
    }

    private static Reply page(State st, Ex ex) {
        String title = switch (ex.path) {
            case "/feedback.php" -> "Feedback";
            case "/tos.php" -> "Terms of service";
            case "/app-privacy.php" -> "Privacy policy";
            default -> "Stand-in server";
        };
        String text;
        if (ex.path.equals("/feedback.php") && "POST".equals(ex.method)) {
            st.feedback.add(new String(ex.body, StandardCharsets.UTF_8));
            text = "<p>Thank you for your feedback.</p>";
        } else if (ex.path.equals("/feedback.php")) {
            String from = ex.query().getOrDefault("app_email", "");
            text = "<p>From: " + from.replace("&", "&amp;").replace("<", "&lt;") + "</p><form method=\"post\">"
                    + "<textarea name=\"message\"></textarea><button type=\"submit\">Send</button></form>";
        } else {
            text = "<p>Page of the stand-in server used for running and testing the app.</p>";
        }
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
