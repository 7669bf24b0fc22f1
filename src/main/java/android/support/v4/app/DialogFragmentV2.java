package android.support.v4.app;

/**
 * The app's dialog base: a support DialogFragment that is handed HTML parsed for a request.
 */
public abstract class DialogFragmentV2 extends DialogFragment {

    public abstract void onParserHTML(String html, String requestKey);
}
