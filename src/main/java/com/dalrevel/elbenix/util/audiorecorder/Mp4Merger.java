/*
 * Joins MP4 recordings with the mp4parser library: mergeTracks builds a new file in which one
 * file's tracks follow another's, and appendMp4 uses it to grow audio1 by audio2. It merges into a
 * temporary file first and then copies that back over audio1. copyFile and copyStream do the byte
 * copying for that copy-back and for the first-recording case.
 */
package com.dalrevel.elbenix.util.audiorecorder;

import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.FileDataSourceImpl;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

public class Mp4Merger {

	public static final String TAG = "Mp4ParserWrapper";
	
	public static final int BUFFER_SIZE = 1024;
	
	/**
	 * Tracks are paired by handler (sound with sound): each of file1's tracks takes file2's first
	 * unpaired one of its kind, and a track with no partner is kept alone. Each pair is passed with
	 * file1's track first, then file2's. The result is written to output.
	 */
	public static void mergeTracks(String file1, String file2, String output) throws IOException {
		com.googlecode.mp4parser.authoring.Movie secondMovie = MovieCreator.build(new FileDataSourceImpl(file2));
		com.googlecode.mp4parser.authoring.Movie firstMovie = MovieCreator.build(new FileDataSourceImpl(file1));
		com.googlecode.mp4parser.authoring.Movie result = new com.googlecode.mp4parser.authoring.Movie();

		// Copied into a new ArrayList so matched tracks can be removed without touching
		// secondMovie's own list; removing them keeps any file2 track from being paired twice.
		List<com.googlecode.mp4parser.authoring.Track> secondTracks = new ArrayList<>(secondMovie.getTracks());
		List<com.googlecode.mp4parser.authoring.Track> firstTracks = firstMovie.getTracks();

		for (int i = 0; i < firstTracks.size(); i++) {
			com.googlecode.mp4parser.authoring.Track secondTrack = null;
			com.googlecode.mp4parser.authoring.Track firstTrack = firstTracks.get(i);
			for (com.googlecode.mp4parser.authoring.Track track : secondTracks)
				if (secondTrack == null && track.getHandler().equals(firstTrack.getHandler()))
					secondTrack = track;
			// With no match secondTrack is null, and removing null finds nothing to remove, so the
			// list is unchanged.
			secondTracks.remove(secondTrack);
			// AppendTrack plays firstTrack's samples and then secondTrack's, so an audio track A1
			// from file1 and A2 from file2 become one track holding A1 followed by A2.
			result.addTrack(secondTrack == null ? firstTrack : new AppendTrack(firstTrack, secondTrack));
		}
		for (com.googlecode.mp4parser.authoring.Track secondTrack : secondTracks)
			result.addTrack(secondTrack);

		Container out = new com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder().build(result);
		FileOutputStream fos = new FileOutputStream(new File(output));
		try {
			out.writeContainer(Channels.newChannel(fos));
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Returns true only when the data reached audio1 and every delete succeeded; an IOException is
	 * logged and gives false, and on the merge path audio1 keeps the merged data even if a delete
	 * fails.
	 */
	public static boolean appendMp4(String audio1, String audio2) {
		boolean res = false;
		try {
			File audioFile = new File(audio1);
			File recordFile = new File(audio2);
			if (audioFile.exists() && audioFile.length() > 0) {
				// The merge cannot write straight into audio1 while audio1 is still one of its
				// inputs, so it goes to audio1 + ".tmp" and is copied back afterwards.
				String tempFile = audio1 + ".tmp";
				mergeTracks(audio1, audio2, tempFile);
				copyFile(tempFile, audio1);
				res = recordFile.delete() && new File(tempFile).delete();
			} else {
				// A missing audio1 is created first; an empty one is copied over as it is.
				if (audioFile.exists() || audioFile.createNewFile()) {
					copyFile(audio2, audio1);
					res = recordFile.delete();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Append two mp4 files exception", e);
		}
		return res;
	}
	
	private static void copyStream(FileInputStream is, FileOutputStream os ) throws IOException {
		byte buffer[] = new byte[BUFFER_SIZE];
		int readSize;
		// Reads up to 1024 bytes at a time and stops when read returns -1 at end of file.
		while( (readSize=is.read(buffer)) >0 ) {
			os.write(buffer, 0, readSize);
		}
	}
	
	/**
	 * The nested finally blocks close both streams even if copying fails, and opening the
	 * FileOutputStream truncates the target, so the copy replaces pathOut's old contents.
	 */
	private static void copyFile( String pathIn, String pathOut ) throws IOException {
		FileInputStream is = new FileInputStream( pathIn );
		try {
			FileOutputStream os = new FileOutputStream( pathOut );
			try {
				copyStream(is, os);
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}
}
