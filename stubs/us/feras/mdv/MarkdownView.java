// Stand-in for MarkdownView (a WebView that shows Markdown; not served):
// the text is turned into HTML by commonmark and loaded into the view.
package us.feras.mdv;

import android.content.Context;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownView extends WebView {

    public MarkdownView(Context context) {
        super(context);
    }

    /** Shows the Markdown text as HTML, links resolved against the base URL. */
    public void loadMarkdown(String markdown, String baseUrl) {
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown == null ? "" : markdown));
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }
}
