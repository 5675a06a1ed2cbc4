import app.engine.core.view.BaseScreen;

/**
 * Test view that stands still: the place a quiz leaves for in the test views.
 */
public final class EndScreen extends BaseScreen {

    /**
     * With every callback empty, the view stays shown until something else calls Game.showView.
     */
    public void update() {
    }

    public void onKey(int keyCode, int action) {
    }

    public void onTap(int x, int y) {
    }

    public void onDrag(int x, int y) {
    }

    public void onFocus(boolean focused) {
    }

    public void onLayout(int x, int y, int w, int h) {
    }
}
