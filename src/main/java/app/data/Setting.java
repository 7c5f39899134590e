/*
 * Mutable pair of an enabled flag and a text value with getters and setters. The no-argument
 * constructor leaves it disabled with null text.
 */
package app.data;

public class Setting {

    private boolean enabled;
    private String text;

    public Setting() {
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Setting(boolean enabled, String text) {
        this.enabled = enabled;
        this.text = text;
    }
}
