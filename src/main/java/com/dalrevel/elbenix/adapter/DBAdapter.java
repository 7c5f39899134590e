/*
 * Stores and reads a drawing app's data in a local SQLite file: projects, the scenes of each
 * project, the recorded draw commands of each scene, and one application-level intro flag.
 * DBAdapter opens the file through the nested DBHelper and caches the handle. Every query and
 * write fetches that handle through getDatabase, which reopens it when needed. Errors are caught
 * inside the methods, logged through ErrorLogger, and turned into a sentinel return (-1, null or
 * false) instead of being thrown. No foreign keys link the tables, so deletes cascade by hand, and
 * a new project gets its 99 scene rows written right after its project row.
 */
package com.dalrevel.elbenix.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.util.ErrorLogger;

import app.data.DrawCommand;
import app.data.ProjectItem;
import app.data.SceneData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance builds its own DBHelper and so holds its own connection; two adapters share only
 * the file on disk.
 */
public class DBAdapter {

        /**
         * Supplies the file path and schema version and hands out connections; kept for the
         * adapter's lifetime so initDatabase can open the file again.
         */
        private DBHelper helper; // Databasehelper of application
        /**
         * Null until the first open succeeds, and may hold a closed object after close(), which
         * getDatabase checks for.
         */
        private SQLiteDatabase database; // Instance of database

        /**
         * Opens the database at once, using the application-wide context from DMSApplication. If
         * opening fails the error is only logged and database stays null, so the first later call
         * tries again via getDatabase.
         */
        public DBAdapter() {
            helper = new DBHelper(DMSApplication.getInstance());
            initDatabase();
        }

        /**
         * Returns the cached handle, reopening it when it is null or closed, for example after
         * close() has run. If isOpen itself throws, the catch reopens as well. When reopening also
         * fails, initDatabase only logs, so this can hand back null or a closed handle; the
         * caller's own try block then catches the resulting error and returns its failure value.
         */
        private SQLiteDatabase getDatabase(){
            try {
                if (database == null || (!database.isOpen())) {
                    initDatabase();
                }
            } catch (Exception ex) {
                initDatabase();
            }
            return database;
        }

        /**
         * Sets the background colour of one scene, matched by project ID and scene number. Returns
         * the number of rows changed: 0 when no such scene exists, more than 1 if duplicate scene
         * rows were inserted, and -1 on an error.
         */
        public int updateSceneBackgroundColor(int projectID, int sceneNo, int backgroundColor){
            int ret = -1;
            try {
                ContentValues cv = new ContentValues();
                // Column names are written literally here and match the Scenes constants
                // "ProjectID" and "SceneNo", so renaming those constants leaves this string
                // behind.
                String clause = "ProjectID = ? and SceneNo = ?";
                cv.put(helper.COL_BACKGROUND_COLOR, backgroundColor);
                // Selection arguments are always strings; SQLite applies the INTEGER column's
                // numeric affinity to them, so "5" matches the stored 5.
                String[] arguments = {"" + projectID, "" + sceneNo};
                ret = getDatabase().update(helper.TABLE_SCENES, cv, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - updateSceneBackgroundColor", ex, true, true, true);
            }

            return ret;
        }

        /**
         * A NULL image violates the column's NOT NULL rule, which makes update throw; the catch
         * then returns -1.
         */
        public int updateSceneBackgroundImage(int projectID, int sceneNo, String backgroundImage){
            int ret = -1;
            try {
                ContentValues cv = new ContentValues();
                String clause = "ProjectID = ? and SceneNo = ?";
                cv.put(helper.COL_BACKGROUND_IMAGE, backgroundImage);
                String[] arguments = {"" + projectID, "" + sceneNo};
                ret = getDatabase().update(helper.TABLE_SCENES, cv, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - updateSceneBackgroundImage", ex, true, true, true);
            }

            return ret;
        }

        /**
         * Returns the changed row count, 0 when the scene is absent, or -1 on error.
         */
        public int updateScenePauseInterval(int projectID, int sceneNo, int pauseInterval){
            int ret = -1;
            try {
                ContentValues cv = new ContentValues();
                String clause = "ProjectID = ? and SceneNo = ?";
                cv.put(helper.COL_PAUSE_INTERVAL, pauseInterval);
                String[] arguments = {"" + projectID, "" + sceneNo};
                ret = getDatabase().update(helper.TABLE_SCENES, cv, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - updateScenePauseInterval", ex, true, true, true);
            }

            return ret;
        }

        /**
         * Errors while closing are swallowed. The field keeps the closed object, so the next call
         * through getDatabase sees isOpen() false and opens the database again; close() does not
         * end the adapter's use.
         */
        public void close() {
            try {
                if (database != null) {
                    database.close();
                }
            } catch (Exception ex) {
            }
        }

        /**
         * The tables have no foreign keys, so the project's draw commands and scenes are deleted
         * by hand first, then the project row. The three deletes run as separate statements, not
         * in one transaction. Because the child deletes log their own errors and return -1 rather
         * than throwing, the later steps still run. The return value is only the Projects count: 1
         * when the project existed, 0 when not.
         */
        public int deleteProject(int projectID) {
            int ret = -1;
            try {
                // COL_PROJECTS_PROJECT_ID and COL_PROJECT_ID both hold "ProjectID", so the same
                // column name serves all three tables.
                String clause = DBHelper.COL_PROJECTS_PROJECT_ID + " = ?";
                String[] arguments = {"" + projectID};
                deleteProjectDrawData(projectID);
                deleteProjectScenes(projectID);
                ret = getDatabase().delete(DBHelper.TABLE_PROJECTS, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - deleteProject", ex, true, true, true);
            }
            return ret;
        }

        /**
         * Removes every draw command of the project across all of its scenes and returns the row
         * count, or -1 on error.
         */
        public int deleteProjectDrawData(int projectID) {
            int ret = -1;
            try {
                String clause = DBHelper.COL_PROJECT_ID + " = ?";
                String[] arguments = {"" + projectID};
                ret = getDatabase().delete(DBHelper.TABLE_DRAW_DATA, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - deleteProjectDrawData", ex, true, true, true);
            }
            return ret;
        }

        /**
         * Removes all scene rows of the project, including those pre-created by insertProject. The
         * count is 99 for a project that still has exactly its pre-created scenes, or -1 on error.
         */
        public int deleteProjectScenes(int projectID) {
            int ret = -1;
            try {
                String clause = DBHelper.COL_PROJECT_ID + " = ?";
                String[] arguments = {"" + projectID};
                ret = getDatabase().delete(DBHelper.TABLE_SCENES, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - deleteProjectSceneData", ex, true, true, true);
            }
            return ret;
        }

        /**
         * Removes only the scene row or rows with this number. Draw commands recorded for that
         * scene number stay in DrawData. Returns the number of rows removed, 0 if none.
         */
        public int deleteScene(int projectID, int sceneNo){
            int ret = -1;
            try {
                String clause = DBHelper.COL_PROJECT_ID + " = ? and " + DBHelper.COL_SCENE_NO + " = ?";
                String[] arguments = {"" + projectID, "" + sceneNo};
                ret = getDatabase().delete(DBHelper.TABLE_SCENES, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - deleteProjectSceneData", ex, true, true, true);
            }
            return ret;
        }


        /**
         * The loop keeps the value of the last row returned, and insertApplicationData keeps the
         * table at one row. With no row at all, or on any error, the answer is false; a stored 1
         * gives true.
         */
        public boolean getApplicationIntroCompleted() {
            short introCompleted = 0;
            Cursor c = null;
            try {
                String[] columns = {DBHelper.COL_INTRO_COMPLETED};

                try {
                    c = getDatabase().query(DBHelper.TABLE_APPLICATION, columns, null, null, null, null, null, null);
                    while (c.moveToNext()) {
                        // SQLite has no separate boolean storage class; ContentValues stores Java
                        // booleans as 1 or 0, so getShort yields 1 or 0 here.
                        introCompleted = c.getShort(c.getColumnIndex(DBHelper.COL_INTRO_COMPLETED));
                    }
                } catch (Exception ex) {
                    // Rethrowing lets the finally close the cursor before the outer catch logs and
                    // returns the failure value; the other readers below use the same shape.
                    throw ex;
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception ex) {
                        }
                    }
                }
                if (introCompleted > 0)
                    return true;
                else
                    return false;

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - getApplicationIntroCompleted", ex, true, true, true);
                return false;
            }
        }

        /**
         * Loads every draw command of a project, from all of its scenes. Returns an empty list
         * when the project has none and null on any error, so callers must tell the two apart. No
         * ORDER BY is given, so rows arrive in whatever order SQLite returns; each command carries
         * its scene, group and sequence numbers for any sorting.
         */
        public List<DrawCommand> getDrawData(int projectID) {
            List<DrawCommand> drawCommands = null;
            Cursor c = null;
            try {
                // Columns are looked up by name with getColumnIndex, so this array's order need
                // not match the constructor's argument order. A column left out of it gives index
                // -1, and the getter then throws, which ends in null.
                String[] columns = {
                        DBHelper.COL_ID,
                        DBHelper.COL_PROJECT_ID,
                        DBHelper.COL_SCENE_NO,
                        DBHelper.COL_GROUP_NO,
                        DBHelper.COL_SEQUENCE_NO,
                        DBHelper.COL_DRAW_ACTION,
                        DBHelper.COL_X,
                        DBHelper.COL_Y,
                        DBHelper.COL_PAINT_COLOR,
                        DBHelper.COL_BRUSH_SIZE,
                        DBHelper.COL_DRAW_TEXT,
                        DBHelper.COL_TEXT_SIZE,
                        DBHelper.COL_TEXT_FONT,
                        DBHelper.COL_DRAW_IMAGE,
                        DBHelper.COL_ROTATION,
                        DBHelper.COL_WIDTH,
                        DBHelper.COL_HEIGHT,
                        DBHelper.COL_PAUSE_INTERVAL
                };

                String clause = DBHelper.COL_PROJECT_ID + " = ?";
                String[] arguments = {"" + projectID};

                try {
                    c = getDatabase().query(DBHelper.TABLE_DRAW_DATA, columns, clause, arguments, null, null, null, null);
                    // The list is created only after the query succeeds, so a failed query leaves
                    // drawCommands null.
                    drawCommands = new ArrayList<DrawCommand>();
                    while (c.moveToNext()) {
                        // DrawAction is read as a short and cast to byte, so values outside
                        // -128..127 wrap; a stored 200, for example, becomes -56. Rows kept from a
                        // version-20 database can hold NULL in TextFont, and getString then passes
                        // null as the font.
                        DrawCommand d = new DrawCommand(
                                c.getInt(c.getColumnIndex(DBHelper.COL_PROJECT_ID)),
                                (byte) c.getShort(c.getColumnIndex(DBHelper.COL_DRAW_ACTION)),
                                c.getFloat(c.getColumnIndex(DBHelper.COL_X)),
                                c.getFloat(c.getColumnIndex(DBHelper.COL_Y)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_PAINT_COLOR)),
                                c.getFloat(c.getColumnIndex(DBHelper.COL_BRUSH_SIZE)),
                                c.getString(c.getColumnIndex(DBHelper.COL_DRAW_TEXT)),
                                c.getFloat(c.getColumnIndex(DBHelper.COL_TEXT_SIZE)),
                                c.getString(c.getColumnIndex(DBHelper.COL_TEXT_FONT)),
                                c.getString(c.getColumnIndex(DBHelper.COL_DRAW_IMAGE)),
                                c.getFloat(c.getColumnIndex(DBHelper.COL_ROTATION)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_WIDTH)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_HEIGHT)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_SCENE_NO)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_GROUP_NO)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_SEQUENCE_NO)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_PAUSE_INTERVAL))
                        );
                        drawCommands.add(d);
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception ex) {
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - getDrawData", ex, true, true, true);
                return null;
            }

            return drawCommands;
        }

        /**
         * Returns a list that holds at most one item, because ProjectID is the primary key. The
         * list is empty when no project matches and null on error.
         */
        public List<ProjectItem> getProject(int projectID) {

            List<ProjectItem> projects = null;
            Cursor c = null;
            try {
                String[] columns = {
                        DBHelper.COL_PROJECTS_PROJECT_ID,
                        DBHelper.COL_NAME,
                        DBHelper.COL_MUSIC_FILE,
                        DBHelper.COL_MUSIC_START,
                        DBHelper.COL_MUSIC_END,
                        DBHelper.COL_MUSIC_VOLUME,
                        DBHelper.COL_RECORDING_FILE,
                        DBHelper.COL_RECORDING_VOLUME,
                        DBHelper.COL_PLAYBACK_SPEED,
                        DBHelper.COL_DIMENSION,
                        DBHelper.COL_PROJECTS_DATE_CREATED
                };

                String clause = DBHelper.COL_PROJECTS_PROJECT_ID + " = ?";
                String[] arguments = {"" + projectID};

                try {
                    c = getDatabase().query(DBHelper.TABLE_PROJECTS, columns, clause, arguments, null, null, null, null);
                    projects = new ArrayList<ProjectItem>();
                    while (c.moveToNext()) {
                        // A project whose music was never set comes back with music start and end
                        // of -1 and both volumes at 100, the values insertProject writes.
                        ProjectItem p = new ProjectItem();

                        p.id = c.getInt(c.getColumnIndex(DBHelper.COL_PROJECTS_PROJECT_ID));
                        p.name = c.getString(c.getColumnIndex(DBHelper.COL_NAME));
                        p.musicFile = c.getString(c.getColumnIndex(DBHelper.COL_MUSIC_FILE));
                        p.musicStart = c.getFloat(c.getColumnIndex(DBHelper.COL_MUSIC_START));
                        p.musicEnd = c.getFloat(c.getColumnIndex(DBHelper.COL_MUSIC_END));
                        p.musicVolume = c.getInt(c.getColumnIndex(DBHelper.COL_MUSIC_VOLUME));
                        p.recordingFile = c.getString(c.getColumnIndex(DBHelper.COL_RECORDING_FILE));
                        p.recordingVolume = c.getInt(c.getColumnIndex(DBHelper.COL_RECORDING_VOLUME));
                        p.playbackSpeed = c.getInt(c.getColumnIndex(DBHelper.COL_PLAYBACK_SPEED));
                        p.dimension = c.getInt(c.getColumnIndex(DBHelper.COL_DIMENSION));
                        projects.add(p);
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception ex) {
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - getProject", ex, true, true, true);
                return null;
            }

            return projects;
        }

        /**
         * Name is not unique in the schema, so if several projects share it, the loop keeps the ID
         * from the last row the cursor yields, in no defined order. Returns -1 both when no
         * project has the name and when the query fails.
         */
        public int getProjectID(String projectName) {

            int ret = -1;
            Cursor c = null;
            try {
                String[] columns = {
                        DBHelper.COL_PROJECTS_PROJECT_ID
                };

                String clause = DBHelper.COL_NAME + " = ?";
                // The name is bound as an argument rather than spliced into the SQL, so quotes in
                // a project name are matched literally. The "" + prefix turns a null name into the
                // text "null".
                String[] arguments = {"" + projectName};

                try {
                    c = getDatabase().query(DBHelper.TABLE_PROJECTS, columns, clause, arguments, null, null, null, null);
                    while (c.moveToNext()) {
                        ret = c.getInt(c.getColumnIndex(DBHelper.COL_PROJECTS_PROJECT_ID));
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception ex) {
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - getProjectID", ex, true, true, true);
                return -1;
            }
            return ret;
        }

        /**
         * Returns the name, or the empty string when no project has this ID, or null when the
         * query fails. A caller that checks only for null will miss the not-found case.
         */
        public String getProjectName(int projectID) {

            String projectName = "";
            Cursor c = null;
            try {
                String[] columns = {
                        DBHelper.COL_NAME
                };

                String clause = DBHelper.COL_PROJECTS_PROJECT_ID + " = ?";
                String[] arguments = {"" + projectID};

                try {
                    c = getDatabase().query(DBHelper.TABLE_PROJECTS, columns, clause, arguments, null, null, null, null);
                    while (c.moveToNext()) {
                        projectName = c.getString(c.getColumnIndex(DBHelper.COL_NAME));
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception ex) {
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - getProjectName", ex, true, true, true);
                return null;
            }

            return projectName;
        }

        /**
         * Projects created within the same second share a DateCreated value, and their relative
         * order is then not fixed. Returns an empty list when there are no projects and null on
         * error.
         */
        public List<ProjectItem> getProjects() {

             List<ProjectItem> projects = null;
             Cursor c = null;
            try {
                String[] columns = {
                        DBHelper.COL_PROJECTS_PROJECT_ID,
                        DBHelper.COL_NAME,
                        DBHelper.COL_MUSIC_FILE,
                        DBHelper.COL_MUSIC_START,
                        DBHelper.COL_MUSIC_END,
                        DBHelper.COL_MUSIC_VOLUME,
                        DBHelper.COL_RECORDING_FILE,
                        DBHelper.COL_RECORDING_VOLUME,
                        DBHelper.COL_PLAYBACK_SPEED,
                        DBHelper.COL_DIMENSION,
                        DBHelper.COL_PROJECTS_DATE_CREATED
                };

                String clause = null;
                String[] arguments = null;
                // CURRENT_TIMESTAMP stores text in "YYYY-MM-DD HH:MM:SS" form, so a descending
                // text sort puts the newest project first.
                String orderBy = DBHelper.COL_PROJECTS_DATE_CREATED + " DESC";

                try {
                    c = getDatabase().query(DBHelper.TABLE_PROJECTS, columns, clause, arguments, null, null, orderBy, null);
                    projects = new ArrayList<ProjectItem>();
                    while (c.moveToNext()) {
                        ProjectItem p = new ProjectItem();

                        p.id = c.getInt(c.getColumnIndex(DBHelper.COL_PROJECTS_PROJECT_ID));
                        p.name = c.getString(c.getColumnIndex(DBHelper.COL_NAME));
                        p.musicFile = c.getString(c.getColumnIndex(DBHelper.COL_MUSIC_FILE));
                        p.musicStart = c.getFloat(c.getColumnIndex(DBHelper.COL_MUSIC_START));
                        p.musicEnd = c.getFloat(c.getColumnIndex(DBHelper.COL_MUSIC_END));
                        p.musicVolume = c.getInt(c.getColumnIndex(DBHelper.COL_MUSIC_VOLUME));
                        p.recordingFile = c.getString(c.getColumnIndex(DBHelper.COL_RECORDING_FILE));
                        p.recordingVolume = c.getInt(c.getColumnIndex(DBHelper.COL_RECORDING_VOLUME));
                        p.playbackSpeed = c.getInt(c.getColumnIndex(DBHelper.COL_PLAYBACK_SPEED));
                        p.dimension = c.getInt(c.getColumnIndex(DBHelper.COL_DIMENSION));
                        projects.add(p);
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception ex) {
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - getProjects", ex, true, true, true);
                return null;
            }

            return projects;
        }

        /**
         * Scenes has no primary key or unique constraint, so the list holds every row with this
         * project and scene number. That is normally one row, more if insertScene added a
         * duplicate, none if the scene was deleted. Returns null on error.
         */
        public List<SceneData> getScene(int projectID, int sceneNo) {

            List<SceneData> scenes = null;
            Cursor c = null;
            try {
                String[] columns = {
                        DBHelper.COL_SCENES_PROJECT_ID,
                        DBHelper.COL_SCENES_SCENE_NO,
                        DBHelper.COL_BACKGROUND_COLOR,
                        DBHelper.COL_BACKGROUND_IMAGE,
                        DBHelper.COL_PAUSE_INTERVAL
                };

                String clause = DBHelper.COL_SCENES_PROJECT_ID + " = ? and " +
                        DBHelper.COL_SCENES_SCENE_NO + " = ?";
                String[] arguments = {"" + projectID, "" + sceneNo};

                try {
                    c = getDatabase().query(DBHelper.TABLE_SCENES, columns, clause, arguments, null, null, null, null);
                    scenes = new ArrayList<SceneData>();
                    while (c.moveToNext()) {
                        SceneData s = new SceneData(
                                c.getInt(c.getColumnIndex(DBHelper.COL_SCENES_PROJECT_ID)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_SCENES_SCENE_NO)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_BACKGROUND_COLOR)),
                                c.getString(c.getColumnIndex(DBHelper.COL_BACKGROUND_IMAGE)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_PAUSE_INTERVAL)));

                        scenes.add(s);
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception ex) {
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - getScene", ex, true, true, true);
                return null;
            }

            return scenes;
        }

        /**
         * Returns 99 rows for a freshly created project, an empty list for an unknown one, and
         * null on error. With no ORDER BY, scene numbers are not guaranteed to come back in
         * ascending order.
         */
        public List<SceneData> getScenes(int projectID) {

            List<SceneData> scenes = null;
            Cursor c = null;
            try {
                String[] columns = {
                        DBHelper.COL_SCENES_PROJECT_ID,
                        DBHelper.COL_SCENES_SCENE_NO,
                        DBHelper.COL_BACKGROUND_COLOR,
                        DBHelper.COL_BACKGROUND_IMAGE,
                        DBHelper.COL_PAUSE_INTERVAL
                };

                String clause = DBHelper.COL_SCENES_PROJECT_ID + " = ?";
                String[] arguments = {"" + projectID};

                try {
                    c = getDatabase().query(DBHelper.TABLE_SCENES, columns, clause, arguments, null, null, null, null);
                    scenes = new ArrayList<SceneData>();
                    while (c.moveToNext()) {
                        SceneData s = new SceneData(
                                c.getInt(c.getColumnIndex(DBHelper.COL_SCENES_PROJECT_ID)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_SCENES_SCENE_NO)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_BACKGROUND_COLOR)),
                                c.getString(c.getColumnIndex(DBHelper.COL_BACKGROUND_IMAGE)),
                                c.getInt(c.getColumnIndex(DBHelper.COL_PAUSE_INTERVAL))
                        );
                        scenes.add(s);
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception ex) {
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - getScenes", ex, true, true, true);
                return null;
            }

            return scenes;
        }

        /**
         * Open database instance
         */
        public void initDatabase() {
            try {
                // getWritableDatabase creates the file and runs onCreate, or runs onUpgrade when
                // the stored version is below DATABASE_VERSION, before returning. If it throws,
                // the assignment is skipped and database keeps its old value, which may be null.
                database = helper.getWritableDatabase();
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - initDatabase", ex, true, true, true);
            }
        }


        /**
         * The delete and the insert are two separate statements without a transaction; DateCreated
         * is filled by its column default. Returns the new row ID, or -1 when the insert fails.
         */
        public long insertApplicationData(boolean introCompleted) {
            long ret = -1;
            try {
                // Clearing first keeps the table at a single row, which
                // getApplicationIntroCompleted relies on when it reads the last row.
                getDatabase().delete(helper.TABLE_APPLICATION, null, null);
                ContentValues cv = new ContentValues();
                cv.put(DBHelper.COL_INTRO_COMPLETED, introCompleted);
                ret = getDatabase().insert(DBHelper.TABLE_APPLICATION, null, cv);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - insertApplicationData", ex, true, true, true);
            }

            return ret;
        }

        /**
         * Inserts one stroke point and returns its new row ID, or -1. The text, font, image,
         * rotation and size columns get empty strings and zeros because, apart from TextFont, they
         * are all NOT NULL. SQLiteDatabase.insert reports a failure by returning -1 rather than
         * throwing.
         */
        public long insertDrawData(int projectID, int sceneNo, int groupNo, int sequenceNo, int drawAction, float x, float y, int paintColor, float brushSize, int pauseInterval) {

            long ret = -1;
            try {
                ContentValues cv = new ContentValues();
                cv.put(DBHelper.COL_PROJECT_ID, projectID);
                cv.put(DBHelper.COL_SCENE_NO, sceneNo);
                cv.put(DBHelper.COL_GROUP_NO, groupNo);
                cv.put(DBHelper.COL_SEQUENCE_NO, sequenceNo);
                cv.put(DBHelper.COL_DRAW_ACTION, drawAction);
                cv.put(DBHelper.COL_X, x);
                cv.put(DBHelper.COL_Y, y);
                cv.put(DBHelper.COL_PAINT_COLOR, paintColor);
                cv.put(DBHelper.COL_BRUSH_SIZE, brushSize);
                cv.put(DBHelper.COL_DRAW_TEXT, "");
                cv.put(DBHelper.COL_TEXT_SIZE, 0);
                cv.put(DBHelper.COL_TEXT_FONT, "");
                cv.put(DBHelper.COL_DRAW_IMAGE, "");
                cv.put(DBHelper.COL_ROTATION, 0);
                cv.put(DBHelper.COL_WIDTH, 0);
                cv.put(DBHelper.COL_HEIGHT, 0);
                cv.put(DBHelper.COL_PAUSE_INTERVAL, pauseInterval);

                ret = getDatabase().insert(DBHelper.TABLE_DRAW_DATA, null, cv);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - insertDrawData", ex, true, true, true);
            }

            return ret;
        }

        /**
         * Writes a whole list in one transaction with a single compiled statement reused for every
         * row, instead of compiling and committing per row. On success it returns the list's last
         * command. On any failure it returns null after ending the transaction without marking it
         * successful, so no row of the batch stays. An empty list also returns null, although
         * nothing failed.
         */
        public DrawCommand insertDrawDataBulk(List<DrawCommand> drawCommands) {

            DrawCommand ret = null;
            SQLiteStatement statement = null;
            try {
                getDatabase().beginTransaction();
                // Insert or Replace only replaces on a key clash. DrawData's only key is the
                // auto-assigned ID, which is not in this column list, so each execution adds a new
                // row.
                final String INSERT = "Insert or Replace into " + helper.TABLE_DRAW_DATA +
                        " (" + helper.COL_PROJECT_ID +
                        ", " + helper.COL_SCENE_NO +
                        ", " + helper.COL_GROUP_NO +
                        ", " + helper.COL_SEQUENCE_NO +
                        ", " + helper.COL_DRAW_ACTION +
                        ", " + helper.COL_X +
                        ", " + helper.COL_Y +
                        ", " + helper.COL_PAINT_COLOR +
                        ", " + helper.COL_BRUSH_SIZE +
                        ", " + helper.COL_DRAW_TEXT +
                        ", " + helper.COL_TEXT_SIZE +
                        ", " + helper.COL_TEXT_FONT +
                        ", " + helper.COL_DRAW_IMAGE +
                        ", " + helper.COL_ROTATION +
                        ", " + helper.COL_WIDTH +
                        ", " + helper.COL_HEIGHT +
                        ", " + helper.COL_PAUSE_INTERVAL +
                        ") " +
                        " values" +
                        "(?,?,?,?,?," +
                        "?,?,?,?,?," +
                        "?,?,?,?,?," +
                        "?,?)";

                statement = getDatabase().compileStatement(INSERT);
                // rowCounter walks the 1-based bind positions and is reset to 1 after each row, so
                // every row binds positions 1 to 17 again.
                int rowCounter = 1;
                int commandCount = drawCommands.size();

                for (int i=0; i < drawCommands.size(); i++) {
                    DrawCommand drawCommand = drawCommands.get(i);
                    // Keeps the final element for the return value; for a list of 3 it is
                    // drawCommands.get(2).
                    if (i == (commandCount - 1))
                        ret = drawCommand;
                    // Fields bind by position into the 17 placeholders above. Reordering either
                    // list shifts every later value into the wrong column.
                    statement.bindLong(rowCounter++, drawCommand.projectId);
                    statement.bindLong(rowCounter++, drawCommand.sceneNo);
                    statement.bindLong(rowCounter++, drawCommand.groupNo);
                    statement.bindLong(rowCounter++, drawCommand.seqNo);
                    statement.bindLong(rowCounter++, drawCommand.drawAction);
                    statement.bindDouble(rowCounter++, drawCommand.x);
                    statement.bindDouble(rowCounter++, drawCommand.y);
                    statement.bindLong(rowCounter++, drawCommand.paintColor);
                    statement.bindDouble(rowCounter++, drawCommand.brushSize);
                    // bindString rejects null, and DrawText and DrawImage are NOT NULL, so nulls
                    // become empty strings. TextFont is treated the same way for the bind.
                    String drawText = drawCommand.text;
                    if (drawText == null)
                        drawText = "";
                    statement.bindString(rowCounter++, drawText);
                    statement.bindDouble(rowCounter++, drawCommand.fontSize);
                    String textFont = drawCommand.fontPath;
                    if (textFont == null)
                        textFont = "";
                    statement.bindString(rowCounter++, textFont);
                    String drawImage = drawCommand.imagePath;
                    if (drawImage == null)
                        drawImage = "";
                    statement.bindString(rowCounter++, drawImage);
                    statement.bindDouble(rowCounter++, drawCommand.rotation);
                    statement.bindLong(rowCounter++, drawCommand.width);
                    statement.bindLong(rowCounter++, drawCommand.height);
                    statement.bindLong(rowCounter++, drawCommand.pauseInterval);
                    statement.execute();
                    rowCounter = 1;
                }

                // Marks the batch for commit; the commit itself happens in the endTransaction call
                // after the finally block.
                getDatabase().setTransactionSuccessful();
            } catch (Exception ex) {
                // Ending the transaction here, before setTransactionSuccessful was reached, rolls
                // back every row of the batch. If endTransaction itself throws, that exception is
                // the one logged.
                Exception logged = ex;
                try {
                    getDatabase().endTransaction();
                } catch (Exception endEx) {
                    logged = endEx;
                }
                ErrorLogger.logError("DBAdapter - insertDrawDataBulk", logged, true, true, true);
                return null;
            } finally {
                // Runs on both paths, before the catch's return null takes effect, so the compiled
                // statement is released either way.
                if (statement != null)
                    statement.close();
            }
            // Reached only on success: ending the transaction after setTransactionSuccessful
            // commits it. A failure here is logged and reported as null like any other.
            try {
                getDatabase().endTransaction();
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - insertDrawDataBulk", ex, true, true, true);
                return null;
            }
            return ret;
        }

        /**
         * Inserts one placed image with its position, rotation and size. Paint colour, brush size
         * and text size are set to zero, and text and font to empty strings. A null drawImage
         * breaks the NOT NULL rule on DrawImage, so insert returns -1.
         */
        public long insertDrawImageData(int projectID, int sceneNo, int groupNo, int sequenceNo, int drawAction, float x, float y, String drawImage, float rotation, int width, int height, int pauseInterval) {

            long ret = -1;
            try {
                ContentValues cv = new ContentValues();
                cv.put(DBHelper.COL_PROJECT_ID, projectID);
                cv.put(DBHelper.COL_SCENE_NO, sceneNo);
                cv.put(DBHelper.COL_GROUP_NO, groupNo);
                cv.put(DBHelper.COL_SEQUENCE_NO, sequenceNo);
                cv.put(DBHelper.COL_DRAW_ACTION, drawAction);
                cv.put(DBHelper.COL_X, x);
                cv.put(DBHelper.COL_Y, y);
                cv.put(DBHelper.COL_PAINT_COLOR, 0);
                cv.put(DBHelper.COL_BRUSH_SIZE, 0);
                cv.put(DBHelper.COL_DRAW_TEXT, "");
                cv.put(DBHelper.COL_TEXT_SIZE, 0);
                cv.put(DBHelper.COL_TEXT_FONT, "");
                cv.put(DBHelper.COL_DRAW_IMAGE, drawImage);
                cv.put(DBHelper.COL_ROTATION, rotation);
                cv.put(DBHelper.COL_WIDTH, width);
                cv.put(DBHelper.COL_HEIGHT, height);
                cv.put(DBHelper.COL_PAUSE_INTERVAL, pauseInterval);

                ret = getDatabase().insert(DBHelper.TABLE_DRAW_DATA, null, cv);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - insertDrawImageData", ex, true, true, true);
            }

            return ret;
        }

        /**
         * Inserts one text item. BrushSize and DrawImage get zero and an empty string. A null
         * drawText fails the NOT NULL rule and yields -1. A null textFont is stored as NULL, since
         * TextFont allows it.
         */
        public long insertDrawTextData(int projectID, int sceneNo, int groupNo, int sequenceNo, int drawAction, float x, float y, int paintColor, String drawText,float textSize,String textFont, float rotation, int width, int height, int pauseInterval) {

            long ret = -1;
            try {

                ContentValues cv = new ContentValues();
                cv.put(DBHelper.COL_PROJECT_ID, projectID);
                cv.put(DBHelper.COL_SCENE_NO, sceneNo);
                cv.put(DBHelper.COL_GROUP_NO, groupNo);
                cv.put(DBHelper.COL_SEQUENCE_NO, sequenceNo);
                cv.put(DBHelper.COL_DRAW_ACTION, drawAction);
                cv.put(DBHelper.COL_X, x);
                cv.put(DBHelper.COL_Y, y);
                cv.put(DBHelper.COL_PAINT_COLOR, paintColor);
                cv.put(DBHelper.COL_BRUSH_SIZE, 0);
                cv.put(DBHelper.COL_DRAW_TEXT, drawText);
                cv.put(DBHelper.COL_TEXT_SIZE, textSize);
                cv.put(DBHelper.COL_TEXT_FONT, textFont);
                cv.put(DBHelper.COL_DRAW_IMAGE, "");
                cv.put(DBHelper.COL_ROTATION, rotation);
                cv.put(DBHelper.COL_WIDTH, width);
                cv.put(DBHelper.COL_HEIGHT, height);
                cv.put(DBHelper.COL_PAUSE_INTERVAL, pauseInterval);

                ret = getDatabase().insert(DBHelper.TABLE_DRAW_DATA, null, cv);

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - insertDrawTextData", ex, true, true, true);
            }
            return ret;
        }

        /**
         * Creates a project with default audio settings and returns the new ProjectID, or -1. The
         * defaults are an empty music file, music start and end of -1, both volumes at 100 and
         * playback speed 2. ProjectID is INTEGER PRIMARY KEY, so the row ID that insert returns is
         * the project ID itself, which the scene rows then reference.
         */
        public long insertProject(String name, int dimension) {
            long ret = -1;
            try {
                ContentValues cv = new ContentValues();
                cv.put(DBHelper.COL_NAME, name);
                cv.put(DBHelper.COL_MUSIC_FILE, "");
                cv.put(DBHelper.COL_MUSIC_START, -1);
                cv.put(DBHelper.COL_MUSIC_END, -1);
                cv.put(DBHelper.COL_MUSIC_VOLUME, 100);
                cv.put(DBHelper.COL_RECORDING_FILE, "");
                cv.put(DBHelper.COL_RECORDING_VOLUME, 100);
                cv.put(DBHelper.COL_PLAYBACK_SPEED, 2);
                cv.put(DBHelper.COL_DIMENSION, dimension);

                ret = getDatabase().insert(DBHelper.TABLE_PROJECTS, null, cv);

                // insert returns -1 on failure, and AUTOINCREMENT IDs start at 1, so the scene
                // step runs only when a real project row exists.
                if (ret > 0) {
                    // Pre-create scenes 1..99 for the new project
                    SQLiteStatement statement = null;
                    try {
                        getDatabase().beginTransaction();
                        final String INSERT = "Insert or Replace into " + helper.TABLE_SCENES +
                                " (" + helper.COL_SCENES_PROJECT_ID +
                                ", " + helper.COL_SCENES_SCENE_NO +
                                ", " + helper.COL_BACKGROUND_COLOR +
                                ", " + helper.COL_BACKGROUND_IMAGE +
                                ", " + helper.COL_PAUSE_INTERVAL +
                                ") " +
                                " values" +
                                "(?,?,?,?,?)";

                        statement = getDatabase().compileStatement(INSERT);
                        int rowCounter = 1;

                        // Scenes 1 to 99 start with background colour -1, an empty image and pause
                        // interval 3. They run in their own transaction after the project insert,
                        // so if one fails the scenes roll back, and the outer catch deletes the
                        // project row and returns -1.
                        for (int i = 1; i <= 99; i++) {
                            // ret is a long and is bound directly as each scene's ProjectID; the
                            // loop index i supplies the scene number.
                            statement.bindLong(rowCounter++, ret);
                            statement.bindLong(rowCounter++, i);
                            statement.bindLong(rowCounter++, -1);
                            statement.bindString(rowCounter++, "");
                            statement.bindLong(rowCounter++, 3);
                            statement.execute();
                            rowCounter = 1;
                        }

                        getDatabase().setTransactionSuccessful();
                    } finally {
                        if (statement != null)
                            statement.close();
                        // Being in the finally, endTransaction always closes the transaction, even
                        // when a bind or execute throws; the exception then continues to the outer
                        // catch.
                        getDatabase().endTransaction();
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - insertProject", ex, true, true, true);
                // When the failure came from the project insert itself, or happened before it, ret
                // is not positive and there is no row to remove.
                if (ret > 0)
                    deleteProject((int) ret);
                return -1;
            }

            return ret;
        }

        /**
         * Adds a scene row without checking for an existing one. Because insertProject already
         * creates scenes 1 to 99, inserting one of those numbers again leaves two rows that
         * getScene and the scene updates both match. A null backgroundImage violates NOT NULL and
         * gives -1.
         */
        public long insertScene(int projectID, int sceneNo, int backgroundColor, String backgroundImage, int pauseInterval) {
            long ret = -1;
            try {
                ContentValues cv = new ContentValues();
                // COL_PROJECT_ID and COL_SCENE_NO hold the same names as the Scenes constants, so
                // these values land in the Scenes columns.
                cv.put(DBHelper.COL_PROJECT_ID, projectID);
                cv.put(DBHelper.COL_SCENE_NO, sceneNo);
                cv.put(DBHelper.COL_BACKGROUND_COLOR, backgroundColor);
                cv.put(DBHelper.COL_BACKGROUND_IMAGE, backgroundImage);
                cv.put(DBHelper.COL_PAUSE_INTERVAL, pauseInterval);

                ret = getDatabase().insert(DBHelper.TABLE_SCENES, null, cv);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - insertScene", ex, true, true, true);
            }

            return ret;
        }

        /**
         * Updates every Application row. With no row yet it changes nothing and returns 0, so the
         * flag is stored only once insertApplicationData has created the row.
         */
        public int updateApplicationIntroCompleted(boolean introCompleted) {
            int ret = -1;
            try {
                ContentValues cv = new ContentValues();
                cv.put(DBHelper.COL_INTRO_COMPLETED, introCompleted);

                ret = getDatabase().update(DBHelper.TABLE_APPLICATION, cv, null, null);

            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - updateApplicationIntroCompleted", ex, true, true, true);
            }

            return ret;
        }

        /**
         * Writes all music and recording settings in one update. Returns the changed row count, 0
         * for an unknown project, or -1 on error, for example when a null file name hits a NOT
         * NULL column.
         */
        public int updateProjectMusic(int projectID, String musicFilename, float musicStart, float musicEnd, int musicVolume, String recordingFilename, int recordingVolume) {
            int ret = -1;
            try {
                ContentValues cv = new ContentValues();
                String clause = DBHelper.COL_PROJECTS_PROJECT_ID + " = ?";
                cv.put(DBHelper.COL_MUSIC_FILE, musicFilename);
                cv.put(DBHelper.COL_MUSIC_START, musicStart);
                cv.put(DBHelper.COL_MUSIC_END, musicEnd);
                cv.put(DBHelper.COL_MUSIC_VOLUME, musicVolume);
                cv.put(DBHelper.COL_RECORDING_FILE, recordingFilename);
                cv.put(DBHelper.COL_RECORDING_VOLUME, recordingVolume);
                String[] arguments = {"" + projectID};
                ret = getDatabase().update(DBHelper.TABLE_PROJECTS, cv, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - updateProjectMusic", ex, true, true, true);
            }

            return ret;
        }

        /**
         * Name has no unique constraint, so a name already in use is accepted, and getProjectID
         * may then return either project.
         */
        public int updateProjectName(int projectID, String projectName) {
            int ret = -1;
            try {
                ContentValues cv = new ContentValues();
                String clause = DBHelper.COL_PROJECTS_PROJECT_ID + " = ?";
                cv.put(DBHelper.COL_NAME, projectName);
                String[] arguments = {"" + projectID};
                ret = getDatabase().update(DBHelper.TABLE_PROJECTS, cv, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - updateProjectName", ex, true, true, true);
            }
            return ret;
        }

        /**
         * Returns the changed row count, 0 for an unknown project, or -1 on error.
         */
        public int updateProjectPlaybackSpeed(int projectID, int playbackSpeed) {
            int ret = -1;
            try {
                ContentValues cv = new ContentValues();
                String clause = DBHelper.COL_PROJECTS_PROJECT_ID + " = ?";
                cv.put(DBHelper.COL_PLAYBACK_SPEED, playbackSpeed);
                String[] arguments = {"" + projectID};
                ret = getDatabase().update(DBHelper.TABLE_PROJECTS, cv, clause, arguments);
            } catch (Exception ex) {
                ErrorLogger.logError("DBAdapter - updateProjectPlaybackSpeed", ex, true, true, true);
            }

            return ret;
        }

        /**
         * Database helper that creates and upgrades the application's tables
         */
        static class DBHelper extends SQLiteOpenHelper {

            /**
             * Raising this number makes the next open call onUpgrade with the stored version, so
             * each schema change needs a matching branch there.
             */
            private static final int DATABASE_VERSION = 22;

            /**
             * Holds the same value as COL_PROJECTS_PROJECT_ID and COL_SCENES_PROJECT_ID. The
             * adapter uses these constants interchangeably across tables, so all three must stay
             * equal.
             */
            private static final String COL_PROJECT_ID = "ProjectID";

            /**
             * Holds the same value as COL_SCENES_SCENE_NO and names the scene column in both
             * Scenes and DrawData.
             */
            private static final String COL_SCENE_NO = "SceneNo";

            /**
             * File name only; the constructor places it under the app's external files directory.
             */
            private static final String DATABASE_NAME = "db";


            /**
             * Holds the application-level intro flag, kept at one row by insertApplicationData.
             */
            private static final String TABLE_APPLICATION = "Application";


            private static final String COL_INTRO_COMPLETED = "IntroCompleted";
            private static final String COL_DATE_CREATED = "DateCreated";


            /* Table creation/drop strings for Application Table */
            private static final String SQL_CREATE_APPLICATION =
                    "CREATE TABLE " + TABLE_APPLICATION + " (" +
                            COL_INTRO_COMPLETED + " BOOLEAN NOT NULL, " +
                            COL_DATE_CREATED + " DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);";


            /**
             * Used only by onUpgrade when a database older than version 20 is rebuilt.
             */
            private static final String SQL_DROP_APPLICATION =
                    "DROP TABLE IF EXISTS " + TABLE_APPLICATION;


            private static final String TABLE_PROJECTS = "Projects";


            /**
             * As INTEGER PRIMARY KEY this aliases SQLite's row ID, so insert returns its value.
             */
            private static final String COL_PROJECTS_PROJECT_ID = "ProjectID";
            private static final String COL_NAME = "Name";
            private static final String COL_MUSIC_FILE = "MusicFile";
            private static final String COL_MUSIC_START = "MusicStart";
            private static final String COL_MUSIC_END = "MusicEnd";

            private static final String COL_MUSIC_VOLUME = "MusicVolume";
            private static final String COL_RECORDING_FILE = "RecordingFile";
            private static final String COL_RECORDING_VOLUME = "RecordingVolume";
            private static final String COL_PLAYBACK_SPEED = "PlaybackSpeed";
            private static final String COL_DIMENSION = "Dimension";
            /**
             * Filled by the CURRENT_TIMESTAMP default, which is in UTC; no insert in the adapter
             * sets it.
             */
            private static final String COL_PROJECTS_DATE_CREATED = "DateCreated";




            /* Table creation/drop strings for Projects Table */
            private static final String SQL_CREATE_PROJECTS =
                    "CREATE TABLE " + TABLE_PROJECTS + " (" +
                            COL_PROJECTS_PROJECT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            COL_NAME + " VARCHAR NOT NULL, " +
                            COL_MUSIC_FILE + " VARCHAR NOT NULL, " +
                            COL_MUSIC_START + " REAL NOT NULL, " +
                            COL_MUSIC_END + " REAL NOT NULL, " +
                            COL_MUSIC_VOLUME + " INTEGER NOT NULL, " +
                            COL_RECORDING_FILE + " VARCHAR NOT NULL, " +
                            COL_RECORDING_VOLUME + " INTEGER NOT NULL, " +
                            COL_PLAYBACK_SPEED + " INTEGER NOT NULL, " +
                            COL_DIMENSION + " INTEGER NOT NULL, " +
                            COL_PROJECTS_DATE_CREATED + " DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);";


            private static final String SQL_DROP_PROJECTS =
                    "DROP TABLE IF EXISTS " + TABLE_PROJECTS;


            /**
             * No primary key is declared, so project plus scene number identifies a row only when
             * no duplicates have been inserted.
             */
            private static final String TABLE_SCENES = "Scenes";


            private static final String COL_SCENES_PROJECT_ID = "ProjectID";
            private static final String COL_SCENES_SCENE_NO = "SceneNo";
            private static final String COL_BACKGROUND_COLOR = "BackgroundColor";
            private static final String COL_BACKGROUND_IMAGE = "BackgroundImage";
            /**
             * Shares its value with COL_PAUSE_INTERVAL_DRAW; the adapter reads and writes
             * DrawData's pause column through this constant.
             */
            private static final String COL_PAUSE_INTERVAL = "PauseInterval";

            /* Table creation/drop strings for Scenes Table */
            private static final String SQL_CREATE_SCENES =
                    "CREATE TABLE " + TABLE_SCENES + " (" +
                            COL_SCENES_PROJECT_ID + " INTEGER NOT NULL, " +
                            COL_SCENES_SCENE_NO + " INTEGER NOT NULL, " +
                            COL_BACKGROUND_COLOR + " INTEGER NOT NULL, " +
                            COL_BACKGROUND_IMAGE + " VARCHAR NOT NULL, " +
                            COL_PAUSE_INTERVAL + " INTEGER NOT NULL);";


            private static final String SQL_DROP_SCENES =
                    "DROP TABLE IF EXISTS " + TABLE_SCENES;


            /**
             * Each row is one recorded draw command. The insert methods fill the columns that do
             * not apply to a command with empty strings and zeros.
             */
            private static final String TABLE_DRAW_DATA = "DrawData";


            private static final String COL_ID = "ID";
            private static final String COL_GROUP_NO = "GroupNo";
            private static final String COL_SEQUENCE_NO = "SequenceNo";
            private static final String COL_DRAW_ACTION = "DrawAction";
            private static final String COL_X = "X";
            private static final String COL_Y = "Y";
            private static final String COL_PAINT_COLOR = "PaintColor";
            private static final String COL_BRUSH_SIZE = "BrushSize";
            /**
             * Filled by its CURRENT_TIMESTAMP default and not read by the adapter.
             */
            private static final String COL_DATE_STAMP = "DateStamp";
            private static final String COL_DRAW_TEXT = "DrawText";
            private static final String COL_TEXT_SIZE = "TextSize";
            private static final String COL_ROTATION = "Rotation";
            private static final String COL_WIDTH = "Width";
            private static final String COL_HEIGHT = "Height";
            private static final String COL_DRAW_IMAGE = "DrawImage";
            private static final String COL_PAUSE_INTERVAL_DRAW = "PauseInterval";
            /**
             * This is the only DrawData column created without NOT NULL, matching the column that
             * onUpgrade adds to version-20 databases.
             */
            private static final String COL_TEXT_FONT = "TextFont";

            /* Table creation/drop strings for Draw Table */
            private static final String SQL_CREATE_DRAW_DATA =
                    "CREATE TABLE " + TABLE_DRAW_DATA + " (" +
                            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            COL_PROJECT_ID + " INTEGER NOT NULL, " +
                            COL_SCENE_NO + " INTEGER NOT NULL, " +
                            COL_GROUP_NO + " INTEGER NOT NULL, " +
                            COL_SEQUENCE_NO + " INTEGER NOT NULL, " +
                            COL_DRAW_ACTION + " TINYINT NOT NULL, " +
                            COL_X + " REAL NOT NULL, " +
                            COL_Y + " REAL NOT NULL, " +
                            COL_PAINT_COLOR + " INTEGER NOT NULL, " +
                            COL_BRUSH_SIZE + " REAL NOT NULL, " +
                            COL_DRAW_TEXT + " TEXT NOT NULL, " +
                            COL_TEXT_SIZE + " REAL NOT NULL, " +
                            COL_TEXT_FONT + " VARCHAR, " +
                            COL_DRAW_IMAGE + " VARCHAR NOT NULL, " +
                            COL_ROTATION + " REAL NOT NULL, " +
                            COL_WIDTH + " INTEGER NOT NULL, " +
                            COL_HEIGHT + " INTEGER NOT NULL, " +
                            COL_PAUSE_INTERVAL_DRAW + " INTEGER NOT NULL, " +
                            COL_DATE_STAMP + " DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);";


            private static final String SQL_DROP_DRAW_DATA =
                    "DROP TABLE IF EXISTS " + TABLE_DRAW_DATA;

            private Context context;


            public DBHelper(Context context) {
                // The file lives at ElbeNix/Data/db under the app's external files directory
                // rather than the default databases folder, so opening it depends on external
                // storage being available.
                super(context, context.getExternalFilesDir("ElbeNix").getAbsolutePath() + File.separator + "Data" + File.separator + DATABASE_NAME, null, DATABASE_VERSION);
                this.context = context;
            }

            /**
             * Runs when the file has no schema yet, or after onUpgrade drops everything, and
             * creates all four tables. SQLiteOpenHelper calls it inside a transaction.
             */
            @Override
            public void onCreate(SQLiteDatabase db) {
                //create Application table
                db.execSQL(SQL_CREATE_APPLICATION);

                //create Projects table
                db.execSQL(SQL_CREATE_PROJECTS);

                //create Scenes table
                db.execSQL(SQL_CREATE_SCENES);

                //create DrawData table
                db.execSQL(SQL_CREATE_DRAW_DATA);
            }

            /**
             * Migrates by stored version. Below 20, all tables are dropped and rebuilt, losing
             * every project and drawing. Version 20 gains the TextFont column. Version 21 falls
             * through both branches and is left as is. For example, 19 means rebuild, 20 means
             * ALTER, and 21 means no change.
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion,
                                  int newVersion) {
                if (oldVersion < 20) {
                    // Draw data and scenes are dropped before projects and application; onCreate
                    // then builds the current schema, which already includes TextFont.
                    db.execSQL(SQL_DROP_DRAW_DATA);
                    db.execSQL(SQL_DROP_SCENES);
                    db.execSQL(SQL_DROP_PROJECTS);
                    db.execSQL(SQL_DROP_APPLICATION);
                    onCreate(db);
                } else if (oldVersion <= 20) {
                    // ADD COLUMN without a default leaves existing rows holding NULL in TextFont,
                    // which getDrawData then returns as a null font.
                    String alterQuery = "ALTER TABLE " + TABLE_DRAW_DATA + " ADD COLUMN " + COL_TEXT_FONT + " VARCHAR;";
                    db.execSQL(alterQuery);
                }
            }
        }
    }
