/*
 * Holds one drawing step as public fields tagged with scene, group and sequence numbers and a
 * pause interval. Each form-specific constructor fills only the fields of its form and leaves the
 * rest at Java defaults. compareTo orders commands by scene and then by sequence, so sorting
 * groups commands scene by scene.
 */
package app.data;

public class DrawCommand implements Comparable<DrawCommand> {

    /**
     * The first three parameterised constructors each set only a subset of these fields, so unset
     * strings stay null and unset numbers stay 0.
     */
    public String imagePath;
    public String text;
    public String fontPath;
    public float rotation;
    public float fontSize;
    /**
     * Only sceneNo and seqNo decide sort order; groupNo plays no part in compareTo.
     */
    public int seqNo;
    public int sceneNo;
    public int groupNo;
    public float x;
    public float y;
    public float brushSize;
    public int width;
    public int height;
    public int paintColor;
    public int projectId;
    public byte drawAction;
    public int pauseInterval;

    /**
     * Leaves every field at its default; because all fields are public, they can be assigned
     * directly afterwards.
     */
    public DrawCommand() {
    }

    /**
     * Point or shape form. Text, font, image path, size, rotation and dimensions stay unset.
     */
    public DrawCommand(int projectId, byte drawAction, float x, float y, int paintColor, float brushSize, int sceneNo, int groupNo, int seqNo, int pauseInterval) {
        this.projectId = projectId;
        this.drawAction = drawAction;
        this.x = x;
        this.y = y;
        this.paintColor = paintColor;
        this.brushSize = brushSize;
        this.sceneNo = sceneNo;
        this.groupNo = groupNo;
        this.seqNo = seqNo;
        this.pauseInterval = pauseInterval;
    }

    /**
     * Text form. Image path and brush size stay unset.
     */
    public DrawCommand(int projectId, byte drawAction, float x, float y, int paintColor, String text, float fontSize, String fontPath, float rotation, int width, int height, int sceneNo, int groupNo, int seqNo, int pauseInterval) {
        this.projectId = projectId;
        this.drawAction = drawAction;
        this.x = x;
        this.y = y;
        this.paintColor = paintColor;
        this.text = text;
        this.fontSize = fontSize;
        this.fontPath = fontPath;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.sceneNo = sceneNo;
        this.groupNo = groupNo;
        this.seqNo = seqNo;
        this.pauseInterval = pauseInterval;
    }

    /**
     * Image form without paint colour, brush size or text.
     */
    public DrawCommand(int projectId, byte drawAction, float x, float y, String imagePath, float rotation, int width, int height, int sceneNo, int groupNo, int seqNo, int pauseInterval) {
        this.projectId = projectId;
        this.drawAction = drawAction;
        this.x = x;
        this.y = y;
        this.imagePath = imagePath;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.sceneNo = sceneNo;
        this.groupNo = groupNo;
        this.seqNo = seqNo;
        this.pauseInterval = pauseInterval;
    }

    /**
     * Sets every field.
     */
    public DrawCommand(int projectId, byte drawAction, float x, float y, int paintColor, float brushSize, String text, float fontSize, String fontPath, String imagePath, float rotation, int width, int height, int sceneNo, int groupNo, int seqNo, int pauseInterval) {
        this.projectId = projectId;
        this.drawAction = drawAction;
        this.x = x;
        this.y = y;
        this.paintColor = paintColor;
        this.brushSize = brushSize;
        this.text = text;
        this.imagePath = imagePath;
        this.fontSize = fontSize;
        this.fontPath = fontPath;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.sceneNo = sceneNo;
        this.groupNo = groupNo;
        this.seqNo = seqNo;
        this.pauseInterval = pauseInterval;
    }

    @Override
    public int compareTo(DrawCommand another) {
        // Combines scene and sequence into one key, with the scene weighted by 10000000. Scene 1,
        // seq 5 gives 10000005 and scene 2, seq 0 gives 20000000, so scene 1 sorts first whatever
        // its sequence, provided seqNo stays below 10000000.
        int s1 = this.sceneNo * 10000000 + this.seqNo;
        // The key fits in an int only while sceneNo is at most 214 (2140000000). From 215 up, the
        // product wraps negative and the order no longer follows scenes.
        int s2 = another.sceneNo * 10000000 + another.seqNo;
        // Comparing the keys directly instead of subtracting them means two keys far apart cannot
        // overflow the result.
        if (s1 > s2) {
            return 1;
        }
        if (s1 < s2) {
            return -1;
        }
        // Equal keys, such as the same scene and sequence in different groups, compare as 0.
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Lists only the ids, position and colour. Text, project id, pause and sizes are left out, and
        // %n ends the line.
        sb.append(String.format("SceneNo: %d, GroupNo: %d, SeqNo: %d, DrawAction: %d, X: %f, Y: %f, PaintColor: %d %n", sceneNo, groupNo, seqNo, drawAction, x, y, paintColor));

        return sb.toString();
    }
}
