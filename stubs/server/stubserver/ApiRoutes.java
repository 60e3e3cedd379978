// Stand-in replacement for the app's API server (see StubServer): cubes, posts, comments, likes,
// friends and membership invitations, with real in-memory effects. Every reply carries
// responseCode (100 = OK) and responseMessage. Not part of the product.
package stubserver;

import static stubserver.StubServer.blank;
import static stubserver.StubServer.m;
import static stubserver.StubServer.num;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.rc;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.State.Cube;
import stubserver.State.FileItem;
import stubserver.State.FriendRequest;
import stubserver.State.Friendship;
import stubserver.State.Member;
import stubserver.State.MemberInvitation;
import stubserver.State.Post;
import stubserver.State.Recommendation;
import stubserver.State.User;
import stubserver.StubServer.Ex;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Route;

final class ApiRoutes {
    static final int PAGE_SIZE = 50;
    private final State st;

    private ApiRoutes(State st) {
        this.st = st;
    }

    static void register(Map<String, Route> r, State st) {
        ApiRoutes api = new ApiRoutes(st);
        api.cubes(r);
        api.social(r);
        api.posts(r);
    }

    private void cubes(Map<String, Route> r) {
        r.put("/cube/listGet", ex -> {
            User u = st.auth(ex);
            Set<Integer> roles = Arrays.stream(String.valueOf(ex.h("X-USERROLE")).split(","))
                    .map(s -> (int) num(s, -1)).collect(Collectors.toSet());
            long after = num(ex.h("X-MODIFIEDAFTER"), 0);
            return cubeList(u, c -> roles.contains(st.role(c, u.id)) && c.modified > after,
                    (int) num(ex.h("X-PAGE"), 1), num(ex.h("X-ACCESSAFTER"), 0));
        });
        r.put("/cube/list", ex -> {
            User u = st.auth(ex);
            List<String> roles = ex.list("userRole");
            return cubeList(u, c -> roles.contains(Integer.toString(st.role(c, u.id))), (int) ex.l("page", 1), Long.MAX_VALUE);
        });
        r.put("/cube/listPublicGet", ex -> cubeList(st.auth(ex), c -> c.isSearchable == 1, (int) num(ex.h("X-PAGE"), 1), Long.MAX_VALUE));
        r.put("/cube/listPublic", ex -> cubeList(st.auth(ex), c -> c.isSearchable == 1, (int) ex.l("page", 1), Long.MAX_VALUE));
        r.put("/cube/create", ex -> {
            User u = st.auth(ex);
            if (blank(ex.s("name"))) return rc(400, "A cube needs a name");
            Cube c = new Cube();
            c.id = st.id();
            c.name = ex.s("name").trim();
            c.description = blank(ex.s("description")) ? "" : ex.s("description");
            c.template = (int) ex.l("template", 1);
            c.isSearchable = (int) ex.l("isSearchable", 0);
            c.isFollowable = (int) ex.l("isFollowable", 0);
            c.photoId = ex.s("profilePhotoId");
            c.tags = ex.json().get("tags");
            c.creatorId = u.id;
            c.created = c.modified = st.tick();
            st.cubes.add(c);
            st.join(c, u, 1, ex.s("userNickname"), ex.s("userProfilePhotoId"));
            return ok("cubeId", c.id);
        });
        r.put("/cube/profile", ex -> profile(st.cube(ex.s("cubeId")), st.auth(ex)));
        r.put("/cube/update", ex -> {
            User u = st.auth(ex);
            Cube c = st.cube(ex.s("cubeId"));
            Member me = st.need(c, u, 1);
            if (!blank(ex.s("name"))) c.name = ex.s("name").trim();
            if (ex.s("description") != null) c.description = ex.s("description");
            if (!blank(ex.s("profilePhotoId"))) c.photoId = ex.s("profilePhotoId");
            c.isFollowable = (int) ex.l("isFollowable", c.isFollowable);
            c.isSearchable = (int) ex.l("isSearchable", c.isSearchable);
            if (!blank(ex.s("userNickname"))) me.nickname = ex.s("userNickname");
            if (!blank(ex.s("userProfilePhotoId"))) me.photoId = ex.s("userProfilePhotoId");
            c.modified = st.tick();
            return profile(c, u);
        });
        r.put("/cube/updatePrivacy", ex -> {
            Cube c = st.cube(ex.s("cubeId"));
            st.need(c, st.auth(ex), 1);
            c.isFollowable = (int) ex.l("isFollowable", c.isFollowable);
            c.isSearchable = (int) ex.l("isSearchable", c.isSearchable);
            c.modified = st.tick();
            return ok();
        });
        r.put("/cube/updateUserProfile", ex -> {
            User u = st.auth(ex);
            Member m = st.memberById(ex.s("userIdInCube"));
            if (m == null || m.role == 0 || !m.userId.equals(u.id)) return rc(403, "Not your profile in this cube");
            st.cube(m.cubeId);
            if (!blank(ex.s("userNickname"))) m.nickname = ex.s("userNickname");
            if (!blank(ex.s("userProfilePhotoId"))) m.photoId = ex.s("userProfilePhotoId");
            return ok();
        });
        r.put("/cube/delete", ex -> {
            Cube c = st.cube(ex.s("cubeId"));
            st.need(c, st.auth(ex), 1);
            c.deleted = true;
            return ok();
        });
        r.put("/cube/quit", this::leave);
        r.put("/member/quit", this::leave);
        r.put("/cube/follow", ex -> {
            User u = st.auth(ex);
            Cube c = st.cube(ex.s("cubeId"));
            Member m = st.member(c.id, u.id);
            if (m != null) return ok("userIdInCube", m.id);
            boolean recommended = st.recommendations.stream().anyMatch(i -> i.to.equals(u.id) && i.cubeId.equals(c.id));
            if (c.isFollowable != 1 && !recommended) return rc(403, "This cube cannot be followed");
            return ok("userIdInCube", st.join(c, u, 4, ex.s("userNickname"), ex.s("userProfilePhotoId")).id);
        });
        r.put("/cube/updateRole", ex -> {
            Cube c = st.cube(ex.s("cubeId"));
            st.need(c, st.auth(ex), 1);
            Member m = st.memberById(ex.s("userIdInCube"));
            int role = (int) ex.l("newRole", 0);
            if (m == null || !m.cubeId.equals(c.id) || m.role < 2 || role < 2 || role > 4) return rc(400, "Cannot give that role");
            m.role = role;
            return ok();
        });
        r.put("/cube/listCubeUsers", ex -> {
            User u = st.auth(ex);
            Cube c = st.cube(ex.s("cubeId"));
            st.readable(c, u);
            List<String> roles = ex.list("roles");
            List<Object> users = st.members.stream().filter(m -> m.cubeId.equals(c.id) && m.role > 0
                            && (roles.isEmpty() || roles.contains(Integer.toString(m.role))))
                    .map(m -> m("userIdInCube", m.id, "name", m.nickname, "userNickname", m.nickname, "profilePhotoId", m.photoId,
                            "gender", Integer.toString(st.user(m.userId).gender), "cubeId", c.id, "role", m.role))
                    .collect(Collectors.toList());
            return ok("users", page(users, (int) ex.l("page", 1)));
        });
        r.put("/cube/listUserPublicCube", ex -> {
            User u = st.auth(ex);
            String target = st.userOf(ex.s("targetUserId"));
            return target == null ? rc(404, "No such user") : ok("cubes", st.publicCubesOf(target, u));
        });
        r.put("/cube/get_user_profile", ex -> {
            User u = st.auth(ex);
            return ok("displayName", u.name, "profilePic", u.photoId, "publicCubes", st.publicCubesOf(u.id, u));
        });
        r.put("/cube/recommendToFriend", ex -> {
            User u = st.auth(ex);
            Cube c = st.cube(ex.s("cubeId"));
            st.readable(c, u);
            List<String> groups = ex.list("groupIds");
            if (groups.isEmpty()) return rc(400, "No friend chosen");
            for (String g : groups) {
                String to = st.friendship(g, u.id).other(u.id);
                if (st.recommendations.stream().noneMatch(i -> i.to.equals(to) && i.cubeId.equals(c.id))) {
                    Recommendation rec = new Recommendation();
                    rec.id = st.id();
                    rec.cubeId = c.id;
                    rec.from = u.id;
                    rec.to = to;
                    rec.time = st.tick();
                    st.recommendations.add(rec);
                }
            }
            return ok();
        });
        r.put("/cube/getRecommendedCube", ex -> {
            User u = st.auth(ex);
            List<Object> list = new ArrayList<>();
            for (Recommendation rec : st.recommendations) {
                Cube c = st.cubes.stream().filter(i -> i.id.equals(rec.cubeId) && !i.deleted).findFirst().orElse(null);
                if (c == null || !rec.to.equals(u.id)) continue;
                Map<String, Object> view = st.cubeView(c, u, Long.MAX_VALUE);
                view.putAll(m("id", rec.id, "recommenderName", st.nameFor(u.id, rec.from)[0], "invitationTime", Long.toString(rec.time)));
                list.add(view);
            }
            return ok("cubes", list);
        });
        r.put("/cube/removeRecommendedCube", ex -> {
            User u = st.auth(ex);
            String id = ex.s("id"), cubeId = ex.s("cubeId");
            boolean removed = st.recommendations.removeIf(i -> i.to.equals(u.id) && (id != null ? i.id.equals(id) : i.cubeId.equals(cubeId)));
            return removed ? ok() : rc(404, "No such recommendation");
        });
    }

    private void social(Map<String, Route> r) {
        r.put("/friend/add", ex -> {
            User u = st.auth(ex);
            String to = st.userOf(ex.s("friendIdInCube"));
            if (to == null) return rc(404, "No such user");
            if (to.equals(u.id) || st.friendshipBetween(u.id, to) != null
                    || st.friendRequests.stream().anyMatch(q -> q.status == 1 && q.from.equals(u.id) && q.to.equals(to))) {
                return rc(80010, "Friend request refused");
            }
            FriendRequest q = new FriendRequest();
            q.id = st.id();
            q.from = u.id;
            q.to = to;
            q.cubeId = ex.s("cubeId");
            Member fm = st.cubes.stream().anyMatch(c -> !c.deleted && c.id.equals(q.cubeId)) ? st.member(q.cubeId, u.id) : null;
            q.fromMemberId = fm == null ? null : fm.id;
            q.alias = ex.s("friendName");
            q.photo = ex.s("friendPhotoId");
            q.info = ex.s("invitationInfo");
            q.created = q.modified = st.tick();
            st.friendRequests.add(q);
            return ok("invitationId", q.id, "createdTime", Long.toString(q.created));
        });
        r.put("/friend/getReceivedRequestList", ex -> {
            User u = st.auth(ex);
            return ok("friendList", st.friendRequests.stream().filter(q -> q.status == 1 && q.to.equals(u.id)).map(q -> {
                Member fm = q.fromMemberId == null ? null : st.memberById(q.fromMemberId);
                User from = st.user(q.from);
                Cube c = st.cubes.stream().filter(i -> i.id.equals(q.cubeId)).findFirst().orElse(null);
                return m("id", q.id, "status", q.status, "friendIdInCube", fm != null ? fm.id : q.from,
                        "friendName", fm != null ? fm.nickname : from.name, "friendPhotoId", fm != null ? fm.photoId : from.photoId,
                        "cubeName", c == null ? null : c.name, "createdTime", q.created, "lastModifiedTime", q.modified);
            }).collect(Collectors.toList()));
        });
        r.put("/friend/approve", ex -> {
            User u = st.auth(ex);
            FriendRequest q = friendRequest(ex.s("id"), u);
            q.status = 2;
            q.modified = st.tick();
            if (st.friendshipBetween(q.from, q.to) == null) {
                Member fm = q.fromMemberId == null ? null : st.memberById(q.fromMemberId);
                User from = st.user(q.from);
                Friendship f = new Friendship();
                f.id = st.id();
                f.a = q.from;
                f.aliasA = blank(q.alias) ? u.name : q.alias;
                f.photoA = blank(q.photo) ? u.photoId : q.photo;
                f.b = u.id;
                f.aliasB = fm != null ? fm.nickname : from.name;
                f.photoB = fm != null ? fm.photoId : from.photoId;
                st.friendships.add(f);
            }
            return ok();
        });
        r.put("/friend/reject", ex -> {
            FriendRequest q = friendRequest(ex.s("id"), st.auth(ex));
            q.status = 3;
            q.modified = st.tick();
            return ok();
        });
        r.put("/friend/getFriendList", ex -> {
            User u = st.auth(ex);
            return ok("friendList", st.friendships.stream().filter(f -> u.id.equals(f.a) || u.id.equals(f.b)).map(f -> {
                String[] alias = st.nameFor(u.id, f.other(u.id));
                User o = st.user(f.other(u.id));
                return m("groupId", f.id, "alias", blank(alias[0]) ? o.name : alias[0], "userId", o.id,
                        "aliasPhotoId", alias[1], "gender", Integer.toString(o.gender));
            }).collect(Collectors.toList()));
        });
        r.put("/friend/updateFriendProfile", ex -> {
            User u = st.auth(ex);
            Friendship f = st.friendship(ex.s("groupId"), u.id);
            boolean mine = u.id.equals(f.a);
            String name = ex.s("friendName"), photo = ex.s("friendPhotoId");
            if (!blank(name)) {
                if (mine) f.aliasA = name.trim(); else f.aliasB = name.trim();
            }
            if (!blank(photo)) {
                if (mine) f.photoA = photo; else f.photoB = photo;
            }
            return ok();
        });
        r.put("/friend/getCommonCube", ex -> {
            User u = st.auth(ex);
            String other = st.friendship(ex.s("groupId"), u.id).other(u.id);
            return cubeList(u, c -> st.role(c, u.id) > 0 && st.role(c, other) > 0, 1, Long.MAX_VALUE);
        });
        r.put("/cube/listFriendPublicCube", ex -> {
            User u = st.auth(ex);
            return ok("cubes", st.publicCubesOf(st.friendship(ex.s("groupId"), u.id).other(u.id), u));
        });
        r.put("/friend/remove", ex -> {
            User u = st.auth(ex);
            st.friendships.remove(st.friendship(ex.s("groupId"), u.id));
            return ok();
        });
        r.put("/member/invite", ex -> {
            User u = st.auth(ex);
            Cube c = st.cube(ex.s("cubeId"));
            st.need(c, u, 1, 2);
            List<String> groups = ex.list("groupIds");
            if (groups.isEmpty()) return rc(400, "No friend chosen");
            for (String g : groups) {
                String to = st.friendship(g, u.id).other(u.id);
                int role = st.role(c, to);
                if (role >= 1 && role <= 3 || st.memberInvitations.stream()
                        .anyMatch(i -> i.status == 1 && i.to.equals(to) && i.cubeId.equals(c.id))) continue;
                MemberInvitation inv = new MemberInvitation();
                inv.id = st.id();
                inv.cubeId = c.id;
                inv.from = u.id;
                inv.to = to;
                inv.groupId = g;
                st.memberInvitations.add(inv);
            }
            return ok();
        });
        r.put("/member/getReceivedRequests", ex -> {
            User u = st.auth(ex);
            List<Object> list = new ArrayList<>();
            for (MemberInvitation inv : st.memberInvitations) {
                Cube c = st.cubes.stream().filter(i -> i.id.equals(inv.cubeId) && !i.deleted).findFirst().orElse(null);
                if (c == null || inv.status != 1 || !inv.to.equals(u.id)) continue;
                String[] from = st.nameFor(u.id, inv.from);
                list.add(m("invitationId", inv.id, "cubeId", c.id, "cubeName", c.name, "cubeProfilePhotoId", c.photoId,
                        "friendName", from[0], "friendPhotoId", from[1], "groupId", inv.groupId, "status", inv.status));
            }
            return ok("invitations", list);
        });
        r.put("/member/accept", ex -> {
            User u = st.auth(ex);
            MemberInvitation inv = memberInvitation(ex.s("invitationId"), u);
            Cube c = st.cube(inv.cubeId);
            inv.status = 2;
            int role = st.role(c, u.id);
            st.join(c, u, role == 1 || role == 2 ? role : 3, ex.s("userNameInCube"), ex.s("userProfilePhotoIdInCube"));
            return ok();
        });
        r.put("/member/reject", ex -> {
            memberInvitation(ex.s("invitationId"), st.auth(ex)).status = 3;
            return ok();
        });
    }

    private void posts(Map<String, Route> r) {
        r.put("/post/list", ex -> postList(ex, true));
        r.put("/post/listBeforeTime", ex -> postList(ex, false));
        r.put("/post/create", ex -> {
            User u = st.auth(ex);
            Cube c = st.cube(ex.s("cubeId"));
            Member m = st.need(c, u, 1, 2, 3);
            List<FileItem> files = StubServer.GSON.fromJson(ex.json().get("photos"), new TypeToken<List<FileItem>>() {
            }.getType());
            if (blank(ex.s("textContent")) && (files == null || files.isEmpty())) return rc(400, "Nothing to post");
            return ok("postId", addPost(c, m, ex.s("title"), ex.s("textContent"), files).id);
        });
        r.put("/post/delete", ex -> {
            User u = st.auth(ex);
            Post p = st.post(ex.s("postId"));
            Member m = st.member(p.cubeId, u.id);
            if (m == null || !m.id.equals(p.memberId) && m.role != 1 && m.role != 2) return rc(403, "Not your post");
            p.status = 0;
            p.modified = st.tick();
            return ok();
        });
        r.put("/post/report", ex -> {
            User u = st.auth(ex);
            Post p = st.post(ex.s("postId"));
            st.readable(st.cube(p.cubeId), u);
            p.status = 10;
            p.modified = st.tick();
            return rc(100, "Thank you, the post was reported");
        });
        r.put("/post/forwardToCube", ex -> {
            User u = st.auth(ex);
            Post src = st.post(ex.s("postId"));
            Cube from = st.cube(src.cubeId), to = st.cube(ex.s("cubeId"));
            st.readable(from, u);
            Post p = addPost(to, st.need(to, u, 1, 2, 3), src.title, src.content, src.files);
            p.isForwardedPost = 1;
            p.sourcePostCreator = st.memberById(src.memberId).nickname;
            p.sourceCubeName = from.name;
            src.numberOfForward++;
            src.modified = st.tick();
            return ok("postId", p.id);
        });
        r.put("/comment/list", ex -> {
            User u = st.auth(ex);
            Post p = st.post(ex.s("postId"));
            st.readable(st.cube(p.cubeId), u);
            return ok("comments", p.comments.stream().map(c -> {
                Member m = st.memberById(c.memberId);
                return m("content", c.content, "userNickName", m.nickname, "profilePhotoId", m.photoId,
                        "userIdInCube", m.id, "lastModifiedTime", c.time);
            }).collect(Collectors.toList()));
        });
        r.put("/comment/add", ex -> {
            User u = st.auth(ex);
            Post p = st.post(ex.s("postId"));
            Member m = st.need(st.cube(p.cubeId), u, 1, 2, 3, 4);
            if (blank(ex.s("content"))) return rc(400, "Empty comment");
            State.Comment c = new State.Comment();
            c.memberId = m.id;
            c.content = ex.s("content");
            c.time = p.modified = st.tick();
            p.comments.add(c);
            return ok();
        });
        r.put("/like/add", ex -> like(ex, true));
        r.put("/like/remove", ex -> like(ex, false));
    }

    private Object cubeList(User u, Predicate<Cube> filter, int page, long accessAfter) {
        List<Object> list = st.cubes.stream().filter(c -> !c.deleted).filter(filter)
                .sorted(Comparator.comparingLong((Cube c) -> c.modified).reversed())
                .map(c -> st.cubeView(c, u, accessAfter)).collect(Collectors.toList());
        return ok("cubes", page(list, page), "systemTime", System.currentTimeMillis());
    }

    private static List<Object> page(List<Object> list, int page) {
        int from = Math.max(page - 1, 0) * PAGE_SIZE;
        return from >= list.size() ? List.of() : list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
    }

    private Object profile(Cube c, User u) {
        Member me = st.member(c.id, u.id), owner = st.member(c.id, c.creatorId);
        return ok("cubeId", c.id, "creator", owner != null ? owner.nickname : st.user(c.creatorId).name,
                "profilePhotoId", c.photoId, "name", c.name, "userNickname", me == null ? null : me.nickname,
                "isSearchable", c.isSearchable, "isFollowable", c.isFollowable, "description", c.description);
    }

    /** /cube/quit (unfollow) and /member/quit: anyone but the creator may leave. */
    private Object leave(Ex ex) {
        Cube c = st.cube(ex.s("cubeId"));
        st.need(c, st.auth(ex), 2, 3, 4).role = 0;
        return ok();
    }

    private Post addPost(Cube c, Member m, String title, String content, List<FileItem> files) {
        Post p = new Post();
        p.id = st.id();
        p.cubeId = c.id;
        p.memberId = m.id;
        p.title = title;
        p.content = content;
        p.files = files;
        p.created = p.modified = c.modified = st.tick();
        st.posts.add(p);
        return p;
    }

    /**
     * /post/list gives posts modified after modifiedAfter (deleted ones too, as status 0, once the
     * app has posts); /post/listBeforeTime gives live posts modified before modifiedBefore. Newest
     * first, at most itemPerPage.
     */
    private Object postList(Ex ex, boolean after) {
        User u = st.auth(ex);
        Cube c = st.cube(ex.s("cubeId"));
        st.readable(c, u);
        long t = after ? ex.l("modifiedAfter", 0) : ex.l("modifiedBefore", 0);
        long limit = ex.l("itemPerPage", 0) > 0 ? ex.l("itemPerPage", 0) : 20;
        return ok("posts", st.posts.stream()
                .filter(p -> p.cubeId.equals(c.id) && (after ? p.modified > t && (p.status != 0 || t > 0)
                        : (t <= 0 || p.modified < t) && p.status != 0))
                .sorted(Comparator.comparingLong((Post p) -> p.modified).reversed()).limit(limit)
                .map(p -> postView(p, u)).collect(Collectors.toList()));
    }

    private Map<String, Object> postView(Post p, User u) {
        Member m = st.memberById(p.memberId);
        return m("postId", p.id, "cubeId", p.cubeId, "title", p.title, "content", p.content, "creatorName", m.nickname,
                "postCreatorId", m.id, "creatorProfilePicture", m.photoId, "files", p.files, "numberOfForward", p.numberOfForward,
                "isForwardedPost", p.isForwardedPost, "sourcePostCreator", p.sourcePostCreator, "sourceCubeName", p.sourceCubeName,
                "likeCount", p.likes.size(), "isLikedByUser", p.likes.contains(u.id) ? 1 : 0, "commentCount", p.comments.size(),
                "status", p.status, "createdTime", p.created, "modifiedTime", p.modified);
    }

    private Object like(Ex ex, boolean add) {
        User u = st.auth(ex);
        Post p = st.post(ex.s("postId"));
        st.need(st.cube(p.cubeId), u, 1, 2, 3, 4);
        if (add ? p.likes.add(u.id) : p.likes.remove(u.id)) p.modified = st.tick();
        return ok();
    }

    private FriendRequest friendRequest(String id, User u) {
        return st.friendRequests.stream().filter(q -> q.id.equals(id) && q.to.equals(u.id) && q.status == 1).findFirst()
                .orElseThrow(() -> new Fail(rc(404, "No such friend request")));
    }

    private MemberInvitation memberInvitation(String id, User u) {
        return st.memberInvitations.stream().filter(i -> i.id.equals(id) && i.to.equals(u.id) && i.status == 1).findFirst()
                .orElseThrow(() -> new Fail(rc(404, "No such invitation")));
    }
}
