// Stand-in replacement for the app's API server, file store, account server and paired PC (see
// StubServer): the in-memory state, loaded from stubs/seed.json, with the lookups, token checks
// and JSON views that the routes share. Not part of the product.
package stubserver;

import static stubserver.StubServer.blank;
import static stubserver.StubServer.m;
import static stubserver.StubServer.rc;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class State {
    static final class User {
        String id, name, email, password, photoId, account;
        int gender, accountType;
    }

    static final class Device {
        String id, userId, accessToken, userToken, identifier, name, ip;
    }

    static final class Cube {
        String id, name, description = "", photoId, creatorId;
        int template = 1, isFollowable, isSearchable;
        long ago, created, modified;
        boolean deleted;
        JsonElement tags;
    }

    /** A user's place in a cube; its id is the userIdInCube. Role 0 means the user left. */
    static final class Member {
        String id, cubeId, userId, nickname, photoId;
        int role;
    }

    static final class FileItem {
        String fileId, caption, name;
    }

    static final class Comment {
        String memberId, content;
        long ago, time;
    }

    static final class Post {
        String id, cubeId, memberId, title, content, sourcePostCreator, sourceCubeName;
        List<FileItem> files;
        int status = 1, isForwardedPost, numberOfForward;
        long ago, created, modified;
        Set<String> likes = new HashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    /** Friends a and b; aliasA / photoA is what a calls b, aliasB / photoB what b calls a. */
    static final class Friendship {
        String id, a, b, aliasA, photoA, aliasB, photoB;

        String other(String uid) {
            return uid.equals(a) ? b : a;
        }
    }

    /** From a user to another; alias / photo is what the sender will call the target. */
    static final class FriendRequest {
        String id, from, to, cubeId, fromMemberId, alias, photo, info;
        int status = 1;
        long ago, created, modified;
    }

    static final class MemberInvitation {
        String id, cubeId, from, to, groupId;
        int status = 1;
    }

    static final class Recommendation {
        String id, cubeId, from, to;
        long ago, time;
    }

    static final class StoredFile {
        String id, name, mime, owner;
        byte[] bytes;
    }

    static final class PcFile {
        String fileid, name, md5, mimeType;
        int type;
        long created, modified;
        byte[] bytes;
    }

    /** Seed only: a generated picture (file store) or PC library photo. */
    static final class Image {
        String id, name, color = "#808080";
        int w = 320, h = 240;
        long hoursAgo;
    }

    // Settings and seed data (stubs/seed.json); the field names are the seed's keys.
    int pcPort = 18765, minApiVersion = 303;
    String pcIp = "127.0.0.1", pcId = "1", pcName = "PC", pcAccessToken = "pc";
    List<User> users = new ArrayList<>();
    List<Device> devices = new ArrayList<>();
    List<Cube> cubes = new ArrayList<>();
    List<Member> members = new ArrayList<>();
    List<Post> posts = new ArrayList<>();
    List<Friendship> friendships = new ArrayList<>();
    List<FriendRequest> friendRequests = new ArrayList<>();
    List<MemberInvitation> memberInvitations = new ArrayList<>();
    List<Recommendation> recommendations = new ArrayList<>();
    List<Image> images = new ArrayList<>(), pcImages = new ArrayList<>();

    transient Map<String, StoredFile> files = new HashMap<>();
    transient List<PcFile> pcFiles = new ArrayList<>();
    transient List<String> feedback = new ArrayList<>();
    private transient long seq = 100000, last;
    private transient final SecureRandom random = new SecureRandom();

    static State load(Path seed) throws IOException {
        State st = StubServer.GSON.fromJson(Files.readString(seed), State.class);
        long now = System.currentTimeMillis(), min = 60_000L;
        for (Image i : st.images) st.addFile(i.id, i.name, "image/jpeg", null, StubServer.image(i.w, i.h, i.color, false));
        for (Image i : st.pcImages) {
            long t = now - i.hoursAgo * 60 * min;
            st.addPcFile(i.name, 1, "image/jpeg", t, t, StubServer.image(i.w, i.h, i.color, false));
        }
        for (Cube c : st.cubes) c.created = c.modified = now - c.ago * min;
        for (Post p : st.posts) {
            p.created = p.modified = now - p.ago * min;
            p.comments.forEach(c -> c.time = now - c.ago * min);
            st.cubes.stream().filter(c -> c.id.equals(p.cubeId)).forEach(c -> c.modified = Math.max(c.modified, p.created));
        }
        for (FriendRequest r : st.friendRequests) r.created = r.modified = now - r.ago * min;
        for (Recommendation r : st.recommendations) r.time = now - r.ago * min;
        return st;
    }

    /** A new id; seed ids stay below 100000. Every kind of record shares the sequence. */
    String id() {
        return Long.toString(++seq);
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return StubServer.hex("SHA-256", b).substring(0, 32);
    }

    /** Now in ms, strictly increasing, so modification times never tie. */
    long tick() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return last;
    }

    StoredFile addFile(String id, String name, String mime, String owner, byte[] bytes) {
        StoredFile f = new StoredFile();
        f.id = id;
        f.name = name;
        f.mime = blank(mime) ? "application/octet-stream" : mime;
        f.owner = owner;
        f.bytes = bytes;
        files.put(id, f);
        return f;
    }

    PcFile addPcFile(String name, int type, String mime, long created, long modified, byte[] bytes) {
        PcFile f = new PcFile();
        f.fileid = id();
        f.md5 = StubServer.hex("MD5", bytes);
        f.name = blank(name) ? f.md5 : name;
        f.type = type;
        f.mimeType = mime;
        f.created = created;
        f.modified = modified;
        f.bytes = bytes;
        pcFiles.add(f);
        return f;
    }

    User newUser(String name) {
        User u = new User();
        u.id = id();
        u.name = name;
        users.add(u);
        return u;
    }

    Device newDevice(User u, String identifier, String name) {
        Device d = new Device();
        d.id = id();
        d.userId = u.id;
        d.accessToken = token();
        d.userToken = token();
        d.identifier = identifier;
        d.name = name;
        devices.add(d);
        return d;
    }

    User user(String id) {
        return users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    Device device(String id) {
        return devices.stream().filter(d -> d.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * The caller of an API / file store / profile call: userId + token from the JSON body, else
     * X-USER-ID + X-TOKEN; the token must be the user_token of one of the user's devices.
     */
    User auth(StubServer.Ex ex) {
        String uid = ex.s("userId"), token = ex.s("token"), version = ex.s("apiVersion");
        if (uid == null || token == null) {
            uid = ex.h("X-USER-ID");
            token = ex.h("X-TOKEN");
        }
        if (version == null) version = ex.h("X-API-VERSION");
        String u = uid, t = token;
        Device d = devices.stream().filter(i -> i.userId.equals(u) && i.userToken.equals(t)).findFirst().orElse(null);
        if (d == null) throw new StubServer.Fail(rc(401, "Invalid user or token"));
        if (StubServer.num(version, minApiVersion) < minApiVersion) throw new StubServer.Fail(rc(451, "Please upgrade the app"));
        return user(d.userId);
    }

    /** Device of a PC-style signed request: X-TOKEN = SHA-256(access_token + X-TIMESTAMP); or null. */
    Device signedDevice(StubServer.Ex ex) {
        Device d = device(ex.h("X-DEVICE-ID"));
        String ts = ex.h("X-TIMESTAMP"), uid = ex.h("X-USER-ID");
        if (d == null || ts == null || !StubServer.sha256(d.accessToken + ts).equals(ex.h("X-TOKEN"))) return null;
        return uid == null || uid.equals(d.userId) ? d : null;
    }

    Cube cube(String id) {
        return cubes.stream().filter(c -> !c.deleted && c.id.equals(id)).findFirst()
                .orElseThrow(() -> new StubServer.Fail(rc(404, "No such cube")));
    }

    /** The user's current membership (role > 0) in the cube, or null. */
    Member member(String cubeId, String uid) {
        return members.stream().filter(m -> m.role > 0 && m.cubeId.equals(cubeId) && m.userId.equals(uid)).findFirst().orElse(null);
    }

    Member memberById(String id) {
        return members.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
    }

    int role(Cube c, String uid) {
        Member m = member(c.id, uid);
        return m == null ? 0 : m.role;
    }

    /** The caller's membership, which must have one of the roles; else 403. */
    Member need(Cube c, User u, int... roles) {
        Member m = member(c.id, u.id);
        for (int r : roles) if (m != null && m.role == r) return m;
        throw new StubServer.Fail(rc(403, "Not allowed in this cube"));
    }

    /** Makes the user a member with the role, reusing an earlier membership of the same cube. */
    Member join(Cube c, User u, int role, String nickname, String photoId) {
        Member m = members.stream().filter(i -> i.cubeId.equals(c.id) && i.userId.equals(u.id)).findFirst().orElse(null);
        if (m == null) {
            m = new Member();
            m.id = id();
            m.cubeId = c.id;
            m.userId = u.id;
            members.add(m);
        }
        m.role = role;
        m.nickname = blank(nickname) ? (blank(m.nickname) ? u.name : m.nickname) : nickname;
        m.photoId = blank(photoId) ? (m.photoId == null ? u.photoId : m.photoId) : photoId;
        return m;
    }

    /** Posts of a cube are readable by its members and, for public cubes, by anyone. */
    void readable(Cube c, User u) {
        if (role(c, u.id) == 0 && c.isFollowable != 1 && c.isSearchable != 1) {
            throw new StubServer.Fail(rc(403, "Not allowed in this cube"));
        }
    }

    Post post(String id) {
        Post p = posts.stream().filter(i -> i.id.equals(id) && i.status != 0).findFirst()
                .orElseThrow(() -> new StubServer.Fail(rc(404, "No such post")));
        cube(p.cubeId);
        return p;
    }

    /** An account id, or an in-cube id (any cube's userIdInCube), resolved to an account id. */
    String userOf(String anyId) {
        Member m = memberById(anyId);
        return m != null ? m.userId : user(anyId) != null ? anyId : null;
    }

    Friendship friendship(String groupId, String uid) {
        return friendships.stream().filter(f -> f.id.equals(groupId) && (uid.equals(f.a) || uid.equals(f.b))).findFirst()
                .orElseThrow(() -> new StubServer.Fail(rc(404, "No such friend")));
    }

    Friendship friendshipBetween(String u1, String u2) {
        return friendships.stream().filter(f -> f.a.equals(u1) && f.b.equals(u2) || f.a.equals(u2) && f.b.equals(u1))
                .findFirst().orElse(null);
    }

    /** The name and photo a user gives another: their friend alias, else the other's own ones. */
    String[] nameFor(String uid, String otherId) {
        Friendship f = friendshipBetween(uid, otherId);
        User o = user(otherId);
        if (f == null) return new String[]{o.name, o.photoId};
        return uid.equals(f.a) ? new String[]{f.aliasA, f.photoA} : new String[]{f.aliasB, f.photoB};
    }

    List<Post> livePosts(String cubeId) {
        return posts.stream().filter(p -> p.cubeId.equals(cubeId) && p.status != 0).collect(Collectors.toList());
    }

    /** A cube as the caller sees it. New posts are others' posts created after accessAfter. */
    Map<String, Object> cubeView(Cube c, User u, long accessAfter) {
        Member me = member(c.id, u.id), owner = member(c.id, c.creatorId);
        List<Post> live = livePosts(c.id);
        List<Post> fresh = live.stream().filter(p -> p.created > accessAfter && (me == null || !p.memberId.equals(me.id)))
                .collect(Collectors.toList());
        int role = me == null ? 0 : me.role;
        return m("cubeId", c.id, "id", c.id, "name", c.name, "cubeName", c.name, "description", c.description,
                "myRole", role, "userRole", role, "creatorId", c.creatorId,
                "creator", owner != null ? owner.nickname : user(c.creatorId).name,
                "creatorProfilePhotoId", owner != null ? owner.photoId : user(c.creatorId).photoId,
                "profilePhotoId", c.photoId, "cubeProfilePhotoId", c.photoId,
                "numberOfFollowers", members.stream().filter(m -> m.cubeId.equals(c.id) && m.role == 4).count(),
                "isFollowable", c.isFollowable, "isSearchable", c.isSearchable, "isOfficialCube", 0, "templateId", c.template,
                "createdTime", c.created, "lastModifiedTime", c.modified,
                "userIdInCube", me == null ? null : me.id, "userNameInCube", me == null ? null : me.nickname,
                "userProfilePhotoIdInCube", me == null ? null : me.photoId,
                "newPostsCount", fresh.size(), "newPhotosCount", photos(fresh),
                "totalPostsCount", live.size(), "totalPhotosCount", photos(live), "tags", c.tags);
    }

    private static int photos(List<Post> posts) {
        return posts.stream().mapToInt(p -> p.files == null ? 0 : p.files.size()).sum();
    }

    /** Searchable cubes that the target created or is a member of, as the viewer sees them. */
    List<Map<String, Object>> publicCubesOf(String target, User viewer) {
        return cubes.stream().filter(c -> !c.deleted && c.isSearchable == 1 && role(c, target) >= 1 && role(c, target) <= 3)
                .sorted(Comparator.comparingLong((Cube c) -> c.modified).reversed())
                .map(c -> cubeView(c, viewer, Long.MAX_VALUE)).collect(Collectors.toList());
    }
}
