package app.data;

public class Metadata {

    public String name;
    public String label;
    public String extra;
    public String note;
    public int index;

    public Metadata() {
    }

    /**
     * Argument order is name, label, note, extra, which differs from the field order. index stays
     * 0.
     */
    public Metadata(String name, String label, String note, String extra) {
        this.name = name;
        this.label = label;
        this.note = note;
        this.extra = extra;
    }
}
