// Stand-in for MarkdownView (a WebView that shows Markdown; not served), under the scrambled name the settings call:
// the text is turned into HTML by commonmark and loaded into the view.
package i.a.a;

import android.content.Context;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class a_2 extends WebView {

    public a_2(Context context) {
        super(context);
    }

    /** loadMarkdown(text, baseUrl): shows the Markdown text as HTML, links resolved against the base URL. */
    public void a(String markdown, String baseUrl) {
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown == null ? "" : markdown));
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }
}
