// Stand-in for the app's REST backend: the in-memory data it serves, loaded from seed.json and
// changed by the requests. Tests read it through Backend.store.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    public static class User {
        public String objectId, username, profileUrl, cover_url, description, location;
        public int coin;
        public Date created, updated;
        /** social type ("1", "2", "6", "7") to the open id of that account */
        public Map<String, String> social = new HashMap<String, String>();
    }

    public static class Media {
        public String object_id, id_encoded, uid, description, location, thumbnailUrl, media_path, tower_id;
        public int privacy = 2, flag, plays, loop_type;
        public Date created;
    }

    public static class Like {
        public String media_id, uid;
        public Date created;
    }

    public static class Comment {
        public String objectId, media_id, uid, content;
        public Date created;
    }

    public static class Follow {
        public String from, to;
        public Date created;
    }

    /** action: 0 comment, 1 like, 2 follow, 4 system; type (the /messages/{type} filter): 8 likes, 4 comments, 2 follows, 1 system */
    public static class Message {
        public String object_id, to, from, target, media_id, content;
        public int action, type;
        public Date created;
    }

    public static class Tag {
        public String tag, thumbnailUrl, featured;
    }

    public int nextId;
    public List<User> users;
    public List<Media> media;
    public List<Follow> follows;
    public List<Like> likes;
    public List<Comment> comments;
    public List<Message> messages;
    public List<Tag> tags;
    public List<JsonObject> banners, events, ranks, filters;
    public JsonObject settings, version;
    public Map<String, String> pages;

    // Received at run time.
    /** session cookie value to user objectId */
    public Map<String, String> sessions = new HashMap<String, String>();
    /** media ids received by POST /stats/play, in order */
    public List<String> plays = new ArrayList<String>();
    /** the params of each POST /installations and POST /media/:id/spam */
    public List<Map<String, String>> installations = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> spams = new ArrayList<Map<String, String>>();
    /** upload tokens handed out by GET /files/tokens */
    public List<String> tokens = new ArrayList<String>();
    /** uploaded files, "bucket/key" to bytes */
    public Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    public static Store load(String path) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
        try {
            return GSON.fromJson(in, Store.class);
        } finally {
            in.close();
        }
    }

    public String newId() {
        return String.valueOf(nextId++);
    }
}
