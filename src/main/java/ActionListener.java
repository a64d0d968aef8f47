/**
 * Receives key press and release events from a widget, with their codes.
 */
public interface ActionListener {
    
    void onKeyPressed(Widget source, int keyCode);
    
    void onKeyReleased(Widget source, int keyCode);
}
