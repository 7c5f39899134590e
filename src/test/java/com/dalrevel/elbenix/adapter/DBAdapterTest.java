/*
 * Checks DBAdapter's storage of projects and draw commands, with a new adapter opened before each
 * test and closed after it. One test writes a project with music, recording, speed and one draw
 * row, reads them back, then renames and deletes the project and checks that its scenes and draw
 * data are gone. The other writes one DrawCommand in bulk and reads back its text, font, image,
 * rotation, pause, scene and sequence fields.
 */
package com.dalrevel.elbenix.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalrevel.elbenix.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.data.DrawCommand;
import app.data.ProjectItem;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	private DBAdapter db;

	/**
	 * The Data folder under the movies directory is created before the adapter is built, because
	 * the database is opened there.
	 */
	@Before
	public void open() {
		// MainActivity makes the Data folder before it opens the database there.
		new File(Constants.getMoviesDirectory(RuntimeEnvironment.getApplication()) + File.separator + "Data").mkdirs();
		db = new DBAdapter();
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void projectIsReadUnderItsReadersNamesRenamedAndDeletedWithItsData() {
		// The row id comes back as a long and is cast to int for the methods that take an int id.
		int id = (int) db.insertProject("Trip", 1);
		// The asserts below show where these values end up: music start 1.5 and end 9, music
		// volume 80, recording volume 60.
		db.updateProjectMusic(id, "/music.mp3", 1.5f, 9f, 80, "/voice.3gp", 60);
		db.updateProjectPlaybackSpeed(id, 3);
		// Adds one draw row so the delete has draw data to remove.
		db.insertDrawData(id, 1, 1, 1, 1, 2f, 3f, 0xFFFF0000, 5f, 0);

		ProjectItem p = db.getProject(id).get(0);
		assertEquals(id, p.id);
		assertEquals("Trip", p.name);
		assertEquals(1, p.dimension);
		assertEquals("/music.mp3", p.musicFile);
		assertEquals(1.5f, p.musicStart, 0);
		assertEquals(9f, p.musicEnd, 0);
		assertEquals(80, p.musicVolume);
		assertEquals("/voice.3gp", p.recordingFile);
		assertEquals(60, p.recordingVolume);
		assertEquals(3, p.playbackSpeed);

		// 1 is the count of rows renamed.
		assertEquals(1, db.updateProjectName(id, "Holiday"));
		assertEquals(id, db.getProjects().get(0).id);
		assertEquals("Holiday", db.getProjects().get(0).name);

		// Deleting one project must report one row and leave no scenes or draw data under its id.
		assertEquals(1, db.deleteProject(id));
		assertTrue(db.getProjects().isEmpty());
		assertTrue(db.getScenes(id).isEmpty());
		assertTrue(db.getDrawData(id).isEmpty());
	}

	@Test
	public void drawDataKeepsTextSizeFontImageRotationAndPause() {
		DrawCommand written = new DrawCommand(7, (byte) 4, 10f, 20f, 0xFF00FF00, 0f, "Hi", 37.5f,
				"fonts/DejaVuSans.ttf", "/image.png", 45.5f, 100, 50, 2, 3, 4, 6);
		List<DrawCommand> commands = Arrays.asList(written);
		// The bulk insert must return the same command object it was given.
		assertSame(written, db.insertDrawDataBulk(commands));

		// The rows are read by project id 7, which has no project row, so draw data is stored and
		// read without one.
		DrawCommand read = db.getDrawData(7).get(0);
		assertEquals("Hi", read.text);
		assertEquals(37.5f, read.fontSize, 0);
		assertEquals("fonts/DejaVuSans.ttf", read.fontPath);
		assertEquals("/image.png", read.imagePath);
		assertEquals(45.5f, read.rotation, 0);
		assertEquals(6, read.pauseInterval);
		assertEquals(2, read.sceneNo);
		assertEquals(4, read.seqNo);
	}
}
