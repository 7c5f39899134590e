package app.data;

/**
 * One row of the Scenes table. The project id is taken for the column order but not kept, since
 * a scene list always belongs to the project that asked for it.
 */
public class SceneData {

    public int sceneNo;
    public int backgroundColor;
    public String backgroundImage;
    public int pauseInterval;

    /**
     * pauseInterval is in seconds.
     */
    public SceneData(int projectID, int sceneNo, int backgroundColor, String backgroundImage, int pauseInterval) {
        this.sceneNo = sceneNo;
        this.backgroundColor = backgroundColor;
        this.backgroundImage = backgroundImage;
        this.pauseInterval = pauseInterval;
    }
}
