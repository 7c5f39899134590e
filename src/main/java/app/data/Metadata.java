package app.data;

public class Metadata {

    public String id;
    public String label;
    public String imageUrl;
    public String link;
    public int index;

    public Metadata() {
    }

    /**
     * Argument order is id, label, link, imageUrl, which differs from the field order. index stays
     * 0.
     */
    public Metadata(String id, String label, String link, String imageUrl) {
        this.id = id;
        this.label = label;
        this.link = link;
        this.imageUrl = imageUrl;
    }
}
