// A sample manga extension, outside code that the extension host loads from its APK (see README):
// it reads the sample site over HTTP and parses its pages with jsoup. The site's address is a
// setting; the other three settings change what it asks for or shows.
package org.example.samplesite;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import eu.kanade.tachiyomi.source.ConfigurableSource;
import eu.kanade.tachiyomi.source.model.FilterList;
import eu.kanade.tachiyomi.source.model.MangasPage;
import eu.kanade.tachiyomi.source.model.Page;
import eu.kanade.tachiyomi.source.model.SChapter;
import eu.kanade.tachiyomi.source.model.SManga;
import eu.kanade.tachiyomi.source.online.HttpSource;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import okhttp3.Request;
import okhttp3.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import uy.kohesive.injekt.InjektKt;

public class SampleSource extends HttpSource implements ConfigurableSource {
    static final String DEFAULT_URL = "http://localhost:8000";

    private final String lang;
    private final SharedPreferences prefs;

    public SampleSource(String lang) {
        this.lang = lang;
        Application app = InjektKt.getInjekt().getInstance(Application.class);
        prefs = app.getSharedPreferences("source_" + getId(), Context.MODE_PRIVATE);
    }

    @Override public String getName() { return "Sample Site"; }
    @Override public String getLang() { return lang; }
    @Override public boolean getSupportsLatest() { return true; }
    @Override public String getBaseUrl() { return prefs.getString("base_url", DEFAULT_URL); }

    private Request get(String url) {
        return new Request.Builder().url(url).headers(getHeaders()).build();
    }

    private Request list(String params, int page) {
        String genres = String.join(",", new TreeSet<>(prefs.getStringSet("genres", Set.of())));
        return get(getBaseUrl() + "/list?" + params + "&page=" + page + "&lang=" + lang
                + (genres.isEmpty() ? "" : "&genres=" + genres));
    }

    private static Document doc(Response response) {
        try (response) {
            return Jsoup.parse(response.body().string(), response.request().url().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MangasPage mangas(Response response) {
        Document d = doc(response);
        List<SManga> list = new ArrayList<>();
        for (Element e : d.select(".manga")) {
            SManga m = SManga.create();
            m.setUrl(e.select("a").attr("href"));
            m.setTitle(e.select("a").text());
            m.setThumbnail_url(e.select("img").attr("abs:src"));
            list.add(m);
        }
        return new MangasPage(list, d.selectFirst("a.next") != null);
    }

    @Override protected Request popularMangaRequest(int page) { return list("sort=popular", page); }
    @Override protected MangasPage popularMangaParse(Response response) { return mangas(response); }
    @Override protected Request latestUpdatesRequest(int page) { return list("sort=latest", page); }
    @Override protected MangasPage latestUpdatesParse(Response response) { return mangas(response); }
    @Override protected MangasPage searchMangaParse(Response response) { return mangas(response); }

    @Override
    protected Request searchMangaRequest(int page, String query, FilterList filters) {
        return list("q=" + URLEncoder.encode(query, StandardCharsets.UTF_8), page);
    }

    @Override
    protected SManga mangaDetailsParse(Response response) {
        Document d = doc(response);
        SManga m = SManga.create();
        m.setTitle(d.select("h1").text());
        m.setAuthor(d.select(".author").text());
        m.setArtist(d.select(".artist").text());
        m.setGenre(d.select(".genre").text());
        m.setDescription(d.select(".description").text());
        m.setStatus("completed".equals(d.select(".status").text()) ? SManga.COMPLETED : SManga.ONGOING);
        m.setThumbnail_url(d.select("img.cover").attr("abs:src"));
        return m;
    }

    @Override
    protected List<SChapter> chapterListParse(Response response) {
        boolean scanlator = prefs.getBoolean("show_scanlator", true);
        List<SChapter> list = new ArrayList<>();
        for (Element a : doc(response).select(".chapters a")) {
            SChapter c = SChapter.create();
            c.setUrl(a.attr("href"));
            c.setName(a.text());
            c.setDate_upload(LocalDate.parse(a.attr("data-date")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            if (scanlator) c.setScanlator(a.attr("data-group"));
            // The page list asks for the chapter with its key.
            c.setMemo(new JsonObject(Map.of("key", JsonElementKt.JsonPrimitive(a.attr("data-key")))));
            list.add(c);
        }
        return list;
    }

    @Override
    protected Request pageListRequest(SChapter chapter) {
        JsonElement key = chapter.getMemo().get("key");
        return get(getBaseUrl() + chapter.getUrl() + "?quality=" + prefs.getString("quality", "high")
                + "&key=" + (key == null ? "" : JsonElementKt.getJsonPrimitive(key).getContent()));
    }

    @Override
    protected List<Page> pageListParse(Response response) {
        List<Page> pages = new ArrayList<>();
        for (Element img : doc(response).select("img.page")) {
            pages.add(new Page(pages.size(), img.attr("abs:data-page"), img.hasAttr("src") ? img.attr("abs:src") : null));
        }
        return pages;
    }

    @Override
    protected String imageUrlParse(Response response) {
        return doc(response).select("img").attr("abs:src");
    }

    @Override
    public void setupPreferenceScreen(PreferenceScreen screen) {
        Context ctx = screen.getContext();
        EditTextPreference url = new EditTextPreference(ctx);
        url.setKey("base_url");
        url.setTitle("Site address");
        url.setDefaultValue(DEFAULT_URL);
        url.setOnPreferenceChangeListener((p, value) -> value.toString().matches("https?://\\S+"));
        ListPreference quality = new ListPreference(ctx);
        quality.setKey("quality");
        quality.setTitle("Image quality");
        quality.setEntries(new String[] {"High", "Low"});
        quality.setEntryValues(new String[] {"high", "low"});
        quality.setDefaultValue("high");
        MultiSelectListPreference genres = new MultiSelectListPreference(ctx);
        genres.setKey("genres");
        genres.setTitle("Only these genres");
        genres.setEntries(new String[] {"Action", "Comedy", "Drama"});
        genres.setEntryValues(new String[] {"action", "comedy", "drama"});
        genres.setDefaultValue(Set.of());
        SwitchPreferenceCompat scanlator = new SwitchPreferenceCompat(ctx);
        scanlator.setKey("show_scanlator");
        scanlator.setTitle("Show scanlators");
        scanlator.setDefaultValue(true);
        screen.addPreference(url);
        screen.addPreference(quality);
        screen.addPreference(genres);
        screen.addPreference(scanlator);
    }
}
