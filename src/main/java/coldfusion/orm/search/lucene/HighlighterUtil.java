package coldfusion.orm.search.lucene;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.util.RB;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;

/**
 * Picks the fragments of a field's text that best match a query, with the matching terms marked
 * by &lt;B&gt; and &lt;/B&gt;.
 */
public class HighlighterUtil
{
    /**
     * @return at most maxFragments fragments of about fragmentSize characters, best first; empty
     *         when no term of the query is in the text
     */
    public String[] getFragmentsWithHighlightedTerms(Analyzer analyzer, Query query, String fieldName, String text,
            int maxFragments, int fragmentSize) throws IOException {
        QueryScorer scorer = new QueryScorer(query, fieldName);
        Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter(), scorer);
        highlighter.setTextFragmenter(new SimpleSpanFragmenter(scorer, fragmentSize));
        try {
            return highlighter.getBestFragments(analyzer.tokenStream(fieldName, text), text, maxFragments);
        } catch (InvalidTokenOffsetsException e) {
            throw new ORMSearchException(RB.getString(this, "highlightFailed", fieldName), e);
        }
    }
}
