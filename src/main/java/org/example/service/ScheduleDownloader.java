/*
 * Finds the link to the schedule workbook on a configured web page and opens a stream to the file.
 * The page URL comes from the schedule.page-url property once, at construction, and is used for
 * every lookup.
 */
package org.example.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Optional;

import org.jsoup.Jsoup;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ScheduleDownloader {

    private final String pageUrl;

    public ScheduleDownloader(@Value("${schedule.page-url}") String pageUrl) {
        this.pageUrl = pageUrl;
    }

    /** Первая ссылка на файл DFPO на странице расписания: страница перечисляет новые первыми. */
    public Optional<String> findLatestDfpoUrl() throws IOException {
        // Fetches and parses the page with Jsoup, keeps anchors whose href contains dfpo in any
        // letter case, and resolves the first match against the page address through abs:href, so
        // /files/x.xlsx becomes an absolute URL; the result is empty when no anchor matches.
        return Jsoup.connect(pageUrl).get().select("a[href]").stream()
                .filter(a -> a.attr("href").toLowerCase(Locale.ROOT).contains("dfpo"))
                .map(a -> a.attr("abs:href"))
                .findFirst();
    }

    /** The caller closes the stream. */
    public InputStream download(String url) throws IOException {
        // URI.create throws IllegalArgumentException on a malformed string before any connection
        // is attempted.
        return URI.create(url).toURL().openStream();
    }
}
