package app.data;

/**
 * Plain record of one drawing step. Only the fields set by the chosen constructor are meaningful,
 * and the rest keep the Java defaults 0 or null.
 */
public class DrawCommand implements Comparable<DrawCommand> {

    public String fontName;
    public String text;
    public String label;
    public float scale;
    public float fontSize;
    public int seqNo;
    public int sceneNo;
    public int groupNo;
    public float x;
    public float y;
    public float radius;
    public int width;
    public int height;
    public int paintColor;
    public int layer;
    public byte drawAction;
    public int flags;

    public DrawCommand() {
    }

    /**
     * Point or shape form. Text, font name, size, scale and dimensions stay unset.
     */
    public DrawCommand(int layer, byte drawAction, float x, float y, int paintColor, float radius, int sceneNo, int groupNo, int seqNo, int flags) {
        this.layer = layer;
        this.drawAction = drawAction;
        this.x = x;
        this.y = y;
        this.paintColor = paintColor;
        this.radius = radius;
        this.sceneNo = sceneNo;
        this.groupNo = groupNo;
        this.seqNo = seqNo;
        this.flags = flags;
    }

    /**
     * Text form. Font name and radius stay unset.
     */
    public DrawCommand(int layer, byte drawAction, float x, float y, int paintColor, String text, float fontSize, String label, float scale, int width, int height, int sceneNo, int groupNo, int seqNo, int flags) {
        this.layer = layer;
        this.drawAction = drawAction;
        this.x = x;
        this.y = y;
        this.paintColor = paintColor;
        this.text = text;
        this.fontSize = fontSize;
        this.label = label;
        this.scale = scale;
        this.width = width;
        this.height = height;
        this.sceneNo = sceneNo;
        this.groupNo = groupNo;
        this.seqNo = seqNo;
        this.flags = flags;
    }

    /**
     * Named form without paint colour, radius or text.
     */
    public DrawCommand(int layer, byte drawAction, float x, float y, String name, float scale, int width, int height, int sceneNo, int groupNo, int seqNo, int flags) {
        this.layer = layer;
        this.drawAction = drawAction;
        this.x = x;
        this.y = y;
        this.fontName = name;
        this.scale = scale;
        this.width = width;
        this.height = height;
        this.sceneNo = sceneNo;
        this.groupNo = groupNo;
        this.seqNo = seqNo;
        this.flags = flags;
    }

    /**
     * Sets every field. Note that the font name arrives as the parameter called name.
     */
    public DrawCommand(int layer, byte drawAction, float x, float y, int paintColor, float radius, String text, float fontSize, String label, String name, float scale, int width, int height, int sceneNo, int groupNo, int seqNo, int flags) {
        this.layer = layer;
        this.drawAction = drawAction;
        this.x = x;
        this.y = y;
        this.paintColor = paintColor;
        this.radius = radius;
        this.text = text;
        this.fontName = name;
        this.fontSize = fontSize;
        this.label = label;
        this.scale = scale;
        this.width = width;
        this.height = height;
        this.sceneNo = sceneNo;
        this.groupNo = groupNo;
        this.seqNo = seqNo;
        this.flags = flags;
    }

    /**
     * Orders by sceneNo, then by seqNo; groupNo and all other fields are ignored. Scene 2 with seq
     * 5 gives 20000005. The key holds only while seqNo stays below 10,000,000 and sceneNo is at
     * most 214, so the int does not overflow. Equal keys compare as 0.
     */
    @Override
    public int compareTo(DrawCommand another) {
        int s1 = this.sceneNo * 10000000 + this.seqNo;
        int s2 = another.sceneNo * 10000000 + another.seqNo;
        if (s1 > s2) {
            return 1;
        }
        if (s1 < s2) {
            return -1;
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Lists only the ids, position and colour. Text, layer, flags and sizes are left out, and
        // %n ends the line.
        sb.append(String.format("SceneNo: %d, GroupNo: %d, SeqNo: %d, DrawAction: %d, X: %f, Y: %f, PaintColor: %d %n", sceneNo, groupNo, seqNo, drawAction, x, y, paintColor));

        return sb.toString();
    }
}
