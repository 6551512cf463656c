package com.avos.minute.util;

import android.net.Uri;
import android.text.format.DateUtils;

import com.avos.minute.data.CommentTag;
import com.avos.minute.data.MentionedUser;
import com.avos.minute.data.User;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: URL templates (":uid", ":media_id", ":tag", ":terms"), display texts and the
 * mention/tag parsing of comments.
 */
public class StringUtil {

	/** "@name": the name runs up to a space, another marker or a colon or comma. */
	private static final Pattern MENTION_PATTERN = Pattern.compile("@([^\\s@#:：,，]+)");
	/** "#tag#" */
	private static final Pattern TAG_PATTERN = Pattern.compile("#[^#]+#");
	/** Longer names are cut to this many characters. */
	private static final int MAX_DISPLAY_LENGTH = 12;

	public static boolean empty(String s) {
		// A string of only whitespace counts as empty.
		return s == null || s.trim().length() == 0;
	}

	public static String getUserURL(String url, String uid) {
		// A null uid turns the placeholder into "".
		return url.replace(":uid", uid == null ? "" : uid);
	}

	public static String getMediaURL(String url, String mediaId) {
		// mediaId is inserted without encoding and must not be null, since String.replace throws
		// NullPointerException on a null replacement.
		return url.replace(":media_id", mediaId);
	}

	public static String getTagUrl(String url, String tag) {
		// Encoding keeps characters such as a space, '/' or '#' in the tag from breaking the URL;
		// for example, a space becomes %20.
		return url.replace(":tag", Uri.encode(tag));
	}

	public static String searchQuery(String url, String terms) {
		return url.replace(":terms", Uri.encode(terms));
	}

	/**
	 * The last path segment of a video URL, e.g. "abc.mp4" for "http://media.example/abc.mp4".
	 */
	public static String getVideoNameFromURL(String url) {
		// With no '/', lastIndexOf gives -1 and the whole url is returned. A query string stays in
		// the name.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static String shortenString(String s) {
		if (s != null && s.length() > MAX_DISPLAY_LENGTH) {
			// Example: a 15-character name becomes its first 12 characters plus "...", 15
			// characters in all.
			return s.substring(0, MAX_DISPLAY_LENGTH) + "...";
		}
		return s;
	}

	/**
	 * "3 minutes ago" and the like, in the device's language; "" for no date.
	 */
	public static String getTimeAgo(Date date) {
		if (date == null) {
			return "";
		}
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * The text after the actor's name in a message row. A follow names whom was followed (the
	 * reader or the target user); a system message (4, 5) is the verb alone; the others also
	 * name the video.
	 */
	public static String buildActionString(String verb, int action, boolean actionToMe,
			User target, String youText, String videoText) {
		// 4 and 5 ignore the target and actionToMe.
		if (action == 4 || action == 5) {
			return verb;
		}
		// When the action is aimed at the reader, youText replaces the target's name.
		String who = actionToMe ? youText : (target == null ? "" : shortenString(target.getUsername()));
		// 2 names the person followed, with no video text.
		if (action == 2) {
			return verb + " " + who;
		}
		return verb + " " + who + " " + videoText;
	}

	public static List<MentionedUser> getMentionedUsers(String text) {
		List<MentionedUser> users = new ArrayList<MentionedUser>();
		Matcher m = MENTION_PATTERN.matcher(text);
		while (m.find()) {
			// group(1) is the name without '@', while start and end span the whole mention.
			// Example: "Hi @bob, ok" gives "bob", 3 and 7.
			users.add(new MentionedUser(m.group(1), m.start(), m.end()));
		}
		return users;
	}

	public static List<CommentTag> getTagsInComment(String text) {
		List<CommentTag> tags = new ArrayList<CommentTag>();
		Matcher m = TAG_PATTERN.matcher(text);
		while (m.find()) {
			// group() keeps both '#', as in "#cats#". Matches never share a '#', so "#a#b#" yields
			// only "#a#".
			tags.add(new CommentTag(m.group(), m.start(), m.end()));
		}
		return tags;
	}

	/**
	 * Lower-case hex MD5 of the file's content.
	 */
	public static String fileMd5(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			// md5Hex reads the stream to its end, and the stream is closed even when reading
			// fails.
			return DigestUtils.md5Hex(in);
		} finally {
			in.close();
		}
	}
}
