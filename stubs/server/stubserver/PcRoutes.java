// Stand-in replacement for the user's paired PC (see StubServer): plain HTTP on the loopback port
// named in seed.json. It keeps a photo / video library in memory: the phone pings it, asks which of
// its files are missing, uploads them, lists the library newest first and downloads files and
// thumbnails. Every request is signed: X-TOKEN = SHA-256(device access_token + X-TIMESTAMP).
// Not part of the product.
package stubserver;

import static stubserver.StubServer.blank;
import static stubserver.StubServer.m;
import static stubserver.StubServer.num;
import static stubserver.StubServer.snake;

import com.google.gson.JsonElement;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.State.PcFile;
import stubserver.StubServer.Ex;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Route;

final class PcRoutes {
    static void register(Map<String, Route> r, State st) {
        r.put("/api/pinglongcube", ex -> {
            auth(st, ex);
            return new Reply(200, "text/plain", "pong".getBytes(), Map.of("X-TIMESTAMP", Long.toString(System.currentTimeMillis())));
        });
        r.put("/api/device_to_pc_file_list", ex -> {
            auth(st, ex);
            Set<String> wanted = new LinkedHashSet<>();
            JsonElement files = ex.json().get("files");
            if (files != null && files.isJsonArray()) {
                for (JsonElement e : files.getAsJsonArray()) {
                    JsonElement md5 = e.isJsonObject() ? e.getAsJsonObject().get("md5") : null;
                    if (md5 != null && md5.isJsonPrimitive() && file(st, md5.getAsString()) == null) wanted.add(md5.getAsString());
                }
            }
            return snake(100, "OK", "files", wanted);
        });
        r.put("/api/upload", ex -> {
            auth(st, ex);
            String md5 = StubServer.hex("MD5", ex.body);
            if (!md5.equalsIgnoreCase(String.valueOf(ex.h("X-MD5")))) return snake(400, "MD5 does not match the file");
            if (file(st, md5) == null) {
                String mime = blank(ex.h("Content-Type")) ? "application/octet-stream" : ex.h("Content-Type").split(";")[0].trim();
                int type = (int) num(ex.h("X-TYPE"), mime.startsWith("image") ? 1 : mime.startsWith("video") ? 2 : 0);
                long created = num(ex.h("X-CREATED-TIME"), System.currentTimeMillis());
                st.addPcFile(ex.h("X-FILENAME"), type, mime, created, num(ex.h("X-MODIFIED-TIME"), created), ex.body);
            }
            return snake(100, "ok");
        });
        r.put("/api/pc_file_list", ex -> {
            auth(st, ex);
            int perPage = (int) Math.max(ex.l("items_per_page", 500), 1), pageNo = (int) Math.max(ex.l("page_number", 1), 1);
            List<PcFile> all = st.pcFiles.stream().sorted(Comparator.comparingLong((PcFile f) -> f.created).reversed()).toList();
            List<Object> files = all.stream().skip((long) (pageNo - 1) * perPage).limit(perPage)
                    .map(f -> m("fileid", f.fileid, "name", f.name, "md5", f.md5, "type", f.type, "mimeType", f.mimeType,
                            "created_time", f.created, "modified_time", f.modified, "filesize", f.bytes.length))
                    .collect(Collectors.toList());
            return snake(100, "OK", "total_page", (all.size() + perPage - 1) / perPage, "total_item", all.size(),
                    "current_page", pageNo, "files", files);
        });
        r.put("/api/download", ex -> {
            auth(st, ex);
            Map<String, String> q = ex.query();
            PcFile f = st.pcFiles.stream().filter(i -> i.fileid.equals(q.get("fileid"))).findFirst().orElse(null);
            if (f == null) return Reply.text(404, "No such file");
            if (!"1".equals(q.get("is_thumbnail")) || f.type == 1) return new Reply(200, f.mimeType, f.bytes);
            return new Reply(200, "image/jpeg", StubServer.image(160, 120, "#505050", f.type == 2));
        });
    }

    private static PcFile file(State st, String md5) {
        return st.pcFiles.stream().filter(f -> f.md5.equalsIgnoreCase(md5)).findFirst().orElse(null);
    }

    private static void auth(State st, Ex ex) {
        if (st.signedDevice(ex) == null) throw new Fail(Reply.text(401, "Invalid signature"));
    }
}
