/*
 * Maps a language name to a Lucene analyzer. The table of 33 names is filled once when the class
 * loads and is only read after that. A lookup lowercases the given name and returns a new analyzer
 * on every call; a null name or one missing from the table falls back to StandardAnalyzer.
 */
package coldfusion.orm.search.lucene;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ar.ArabicAnalyzer;
import org.apache.lucene.analysis.bg.BulgarianAnalyzer;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.ca.CatalanAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.ckb.SoraniAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.da.DanishAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.eu.BasqueAnalyzer;
import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.ga.IrishAnalyzer;
import org.apache.lucene.analysis.gl.GalicianAnalyzer;
import org.apache.lucene.analysis.hi.HindiAnalyzer;
import org.apache.lucene.analysis.hu.HungarianAnalyzer;
import org.apache.lucene.analysis.hy.ArmenianAnalyzer;
import org.apache.lucene.analysis.id.IndonesianAnalyzer;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.lt.LithuanianAnalyzer;
import org.apache.lucene.analysis.lv.LatvianAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.ro.RomanianAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.analysis.tr.TurkishAnalyzer;

/**
 * Gives the Lucene analyzer for a language name such as "english" or "german"; a null or unknown
 * language gets the standard analyzer.
 */
public class AnalyzerProvider
{
    /**
     * Suppliers are stored instead of analyzers, so each caller gets its own new analyzer instance
     * rather than one shared by all callers.
     */
    private static final Map<String, Supplier<Analyzer>> analyzers = new HashMap<String, Supplier<Analyzer>>();

    static {
        // Every key must be lowercase: getAnalyzer lowercases its argument before the lookup, so a
        // key with capitals could never match.
        analyzers.put("arabic", ArabicAnalyzer::new);
        analyzers.put("armenian", ArmenianAnalyzer::new);
        analyzers.put("basque", BasqueAnalyzer::new);
        // "brazilian" is a key of its own, separate from "portuguese", and each maps to a
        // different analyzer.
        analyzers.put("brazilian", BrazilianAnalyzer::new);
        analyzers.put("bulgarian", BulgarianAnalyzer::new);
        analyzers.put("catalan", CatalanAnalyzer::new);
        // "cjk" is not a language name; it selects the analyzer for Chinese, Japanese and Korean
        // text.
        analyzers.put("cjk", CJKAnalyzer::new);
        analyzers.put("czech", CzechAnalyzer::new);
        analyzers.put("danish", DanishAnalyzer::new);
        analyzers.put("dutch", DutchAnalyzer::new);
        analyzers.put("english", EnglishAnalyzer::new);
        analyzers.put("finnish", FinnishAnalyzer::new);
        analyzers.put("french", FrenchAnalyzer::new);
        analyzers.put("galician", GalicianAnalyzer::new);
        analyzers.put("german", GermanAnalyzer::new);
        analyzers.put("greek", GreekAnalyzer::new);
        analyzers.put("hindi", HindiAnalyzer::new);
        analyzers.put("hungarian", HungarianAnalyzer::new);
        analyzers.put("indonesian", IndonesianAnalyzer::new);
        analyzers.put("irish", IrishAnalyzer::new);
        analyzers.put("italian", ItalianAnalyzer::new);
        analyzers.put("latvian", LatvianAnalyzer::new);
        analyzers.put("lithuanian", LithuanianAnalyzer::new);
        analyzers.put("norwegian", NorwegianAnalyzer::new);
        analyzers.put("persian", PersianAnalyzer::new);
        analyzers.put("portuguese", PortugueseAnalyzer::new);
        analyzers.put("romanian", RomanianAnalyzer::new);
        analyzers.put("russian", RussianAnalyzer::new);
        // Sorani needs this exact key; a name not listed here falls back to the standard analyzer.
        analyzers.put("sorani", SoraniAnalyzer::new);
        analyzers.put("spanish", SpanishAnalyzer::new);
        analyzers.put("swedish", SwedishAnalyzer::new);
        analyzers.put("thai", ThaiAnalyzer::new);
        analyzers.put("turkish", TurkishAnalyzer::new);
    }

    public static Analyzer getAnalyzer(String language) {
        // Lowercasing makes the lookup ignore case: "English" and "ENGLISH" both find the
        // "english" entry.
        Supplier<Analyzer> analyzer = language == null ? null : analyzers.get(language.toLowerCase());
        // For example, "German" gives a new GermanAnalyzer, while "klingon" or null gives a new
        // StandardAnalyzer.
        return analyzer == null ? new StandardAnalyzer() : analyzer.get();
    }
}
