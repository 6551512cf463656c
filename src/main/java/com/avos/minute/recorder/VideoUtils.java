package com.avos.minute.recorder;

import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Rewrites recorded mp4 files without re-encoding them: drops their sound, or puts another sound
 * under their picture.
 */
public class VideoUtils {
	private static final String TAG = VideoUtils.class.getSimpleName();

	/**
	 * Writes output with the video track of input only. The rotation the recorder stored for the
	 * front or back camera travels in the track header, so usingFrontCamera needs no handling here.
	 */
	public static boolean demuxVideo(String input, String output, boolean usingFrontCamera) {
		try {
			Movie movie = new Movie();
			movie.setTracks(tracks(input, "vide"));
			writeMovie(movie, output);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "failed to demux " + input + ". cause: " + e.getMessage());
			// A half-written output is deleted, so a failed call leaves no output file. The input
			// is not touched.
			new File(output).delete();
			return false;
		}
	}

	/**
	 * Writes output with the video track of the first file and the sound of the others, each sound
	 * cut to duration milliseconds. A sound file is an mp4 (m4a) or raw AAC with ADTS headers.
	 */
	public static boolean mergeFiles(List<String> inputs, String output, int duration) {
		try {
			Movie movie = new Movie();
			// The first input is the video. An empty list throws here and returns false, and a
			// list of one writes the picture alone.
			movie.setTracks(tracks(inputs.get(0), "vide"));
			for (String sound : inputs.subList(1, inputs.size())) {
				List<Track> soundTracks = new LinkedList<Track>();
				// Decided by content, not by file name, so a raw AAC file with an mp4 name is
				// still read as AAC.
				if (isMp4(sound)) {
					soundTracks.addAll(tracks(sound, "soun"));
				} else {
					soundTracks.add(new AACTrackImpl(new FileDataSourceImpl(sound)));
				}
				for (Track track : soundTracks) {
					// Every sound is cut to the same duration, so all of them end together.
					movie.addTrack(cut(track, duration));
				}
			}
			writeMovie(movie, output);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "failed to merge " + inputs + ". cause: " + e.getMessage());
			new File(output).delete();
			return false;
		}
	}

	private static List<Track> tracks(String file, String handler) throws IOException {
		List<Track> tracks = new LinkedList<Track>();
		for (Track track : MovieCreator.build(file).getTracks()) {
			// Handler names are the four-letter mp4 codes: "vide" for video, "soun" for sound.
			if (handler.equals(track.getHandler())) {
				tracks.add(track);
			}
		}
		return tracks;
	}

	/**
	 * An mp4 file starts with its "ftyp" box: four bytes of size, then the type.
	 */
	private static boolean isMp4(String file) throws IOException {
		byte[] head = new byte[8];
		FileInputStream in = new FileInputStream(file);
		// A file under 8 bytes counts as not mp4. So does a read that returns fewer than 8 bytes.
		int read = in.read(head);
		in.close();
		// ISO-8859-1 turns each byte into one char, so the four type bytes compare exactly.
		return read == 8 && "ftyp".equals(new String(head, 4, 4, "ISO-8859-1"));
	}

	/**
	 * Keeps the samples that start before duration ms. Example: 1024-sample AAC frames at 44100 Hz
	 * last about 23 ms, so 1000 ms keeps 44 frames.
	 */
	private static Track cut(Track track, int duration) {
		// Widened to long before multiplying, so large timescales cannot overflow. Example: 1000
		// ms at timescale 44100 gives a limit of 44100.
		long limit = (long) duration * track.getTrackMetaData().getTimescale() / 1000;
		long[] durations = track.getSampleDurations();
		long time = 0;
		int count = 0;
		// Takes samples while the running start time is below the limit, so the last one kept may
		// end a little after it. A duration of 0 keeps none.
		while (count < durations.length && time < limit) {
			time += durations[count++];
		}
		// A track shorter than the limit is kept whole.
		return new CroppedTrack(track, 0, count);
	}

	private static void writeMovie(Movie movie, String output) throws IOException {
		Container container = new DefaultMp4Builder().build(movie);
		FileOutputStream out = new FileOutputStream(output);
		container.writeContainer(out.getChannel());
		out.close();
		// Tracks are closed only after the container is written, since writing reads their
		// samples.
		for (Track track : movie.getTracks()) {
			track.close();
		}
	}
}
