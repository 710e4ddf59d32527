/*
 * Keeps the most recently downloaded weekly schedule in memory, together with the address it came
 * from. The scheduled jobs and getCurrent all route through the synchronized refreshIfNeeded. That
 * method looks up the latest link, downloads and parses the file, and then updates both references
 * and a JSON copy on disk. Any failure is logged and leaves the previous cache in place.
 */
package org.example.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.example.model.WeekSchedule;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class ScheduleService {

    private final ScheduleDownloader downloader;
    private final ScheduleParser parser;

    /**
     * This reference and cachedSourceUrl are written only inside refreshIfNeeded. There the
     * schedule is set first and the URL second.
     */
    private final AtomicReference<WeekSchedule> cache = new AtomicReference<>();
    private final AtomicReference<String> cachedSourceUrl = new AtomicReference<>();

    /**
     * The relative path resolves against the process working directory.
     */
    private final Path cacheFile = Paths.get("schedule-cache.json");

    /** Ищет актуальную ссылку на расписание и при необходимости обновляет кэш. */
    public synchronized boolean refreshIfNeeded(boolean force) {
        try {
            var maybeUrl = downloader.findLatestDfpoUrl();
            if (maybeUrl.isEmpty()) {
                log.warn("Не нашли ссылку на расписание");
                return false;
            }
            String url = maybeUrl.get();

            // An unchanged URL skips the download only when the refresh is not forced and a
            // schedule is already cached.
            if (!force && url.equals(cachedSourceUrl.get()) && cache.get() != null) {
                log.info("Расписание не изменилось: {}", url);
                return false;
            }

            log.info("Загружаем расписание: {}", url);
            // Try-with-resources closes the stream even if parse throws. The catch below then
            // returns false before the cache or the URL is touched.
            try (var in = downloader.download(url)) {
                // Парсим поток напрямую
                var weekSchedule = parser.parse(in, fileNameFromUrl(url));
                cache.set(weekSchedule);
                cachedSourceUrl.set(url);
                saveToDisk(weekSchedule);
                log.info("Расписание обновлено: {} – {}", weekSchedule.getWeekStart(), weekSchedule.getWeekEnd());
                return true;
            }
        } catch (Exception e) {
            log.error("Ошибка обновления расписания", e);
            return false;
        }
    }

    @Scheduled(cron = "0 0 9,12,15,18 * * FRI") // каждую пятницу в 9, 12, 15, 18
    public void fridayRefresh() {
        log.info("Пятничная проверка расписания...");
        // With force set to true, the file is downloaded again even when the link is the same.
        refreshIfNeeded(true);
    }

    @Scheduled(cron = "0 0 7 * * *")
    public void morningRefresh() {
        refreshIfNeeded(false);
    }

    public WeekSchedule getCurrent() {
        var ws = cache.get();
        // The first call triggers a synchronous forced refresh. The result can still be null if
        // that refresh fails.
        if (ws == null) {
            // попробуем первый раз синхронно
            refreshIfNeeded(true);
            ws = cache.get();
        }
        return ws;
    }

    public String getCurrentSourceUrl() {
        return cachedSourceUrl.get();
    }

    private void saveToDisk(WeekSchedule ws) {
        try {
            new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(cacheFile.toFile(), ws);
        } catch (Exception e) {
            log.warn("Не удалось сохранить кэш на диск", e);
        }
    }

    private static String fileNameFromUrl(String url) {
        // For example, ".../files/week.xlsx" gives "week.xlsx". A string without a slash is
        // returned unchanged.
        int i = url.lastIndexOf('/');
        return i >= 0 ? url.substring(i + 1) : url;
    }
}
