// A sample manga extension, outside code that the extension host loads from its APK (see README):
// one source for each of the site's two languages.
package org.example.samplesite;

import eu.kanade.tachiyomi.source.Source;
import eu.kanade.tachiyomi.source.SourceFactory;
import java.util.List;

public class SampleFactory implements SourceFactory {
    @Override
    public List<Source> createSources() {
        return List.of(new SampleSource("en"), new SampleSource("ja"));
    }
}
