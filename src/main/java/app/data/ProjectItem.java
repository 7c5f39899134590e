package app.data;

/**
 * One row of the Projects table. Each column keeps one name here, the one DBAdapter writes, and
 * ProjectID is id. index is not stored: ProjectListAdapter stamps the row position on it.
 */
public class ProjectItem {

    public int id;
    public String name;
    public String musicFile;
    public float musicStart;
    public float musicEnd;
    public int musicVolume;
    public String recordingFile;
    public int recordingVolume;
    public int playbackSpeed;
    public int dimension;
    public int index;

    /**
     * Paths start empty and the speed at 2, the values of a new project, since MainDrawingView
     * takes the paths' length and divides by the speed before a project is loaded.
     */
    public ProjectItem() {
        this.musicFile = "";
        this.recordingFile = "";
        this.playbackSpeed = 2;
    }

    /**
     * Arguments in the order of the Projects columns.
     */
    public ProjectItem(int id, String name, String musicFile, float musicStart, float musicEnd, int musicVolume, String recordingFile, int recordingVolume, int playbackSpeed, int dimension) {
        this.id = id;
        this.name = name;
        this.musicFile = musicFile;
        this.musicStart = musicStart;
        this.musicEnd = musicEnd;
        this.musicVolume = musicVolume;
        this.recordingFile = recordingFile;
        this.recordingVolume = recordingVolume;
        this.playbackSpeed = playbackSpeed;
        this.dimension = dimension;
    }
}
