package app.theme;

/**
 * One of the renderer's input sources. The constructor takes the name before the type, unlike the
 * field order.
 */
public class InputSource {

    public String type;
    public String name;
    public boolean visible;
    public int index;

    public InputSource(String name, String type, boolean visible, int index) {
        this.type = type;
        this.name = name;
        this.visible = visible;
        this.index = index;
    }
}
