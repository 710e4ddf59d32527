/*
 * Boots the whole application with its page URL aimed at an embedded HTTP server started in this
 * class. The server serves a changeable HTML page at / and a generated workbook at any other path,
 * counting workbook downloads. Tests go through the REST endpoints with MockMvc and also call the
 * service directly. The page text and download counter are static and shared by every test, so
 * tests that change the page restore it in finally blocks.
 */
package org.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.example.controller.ScheduleController;
import org.example.service.ScheduleDownloader;
import org.example.service.ScheduleParser;
import org.example.service.ScheduleService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ScheduleApplicationTest {

    /**
     * One link lacks dfpo and one has it, so the filter must skip the first; this file name is
     * what the sourceFile check expects.
     */
    static final String LINKED = "<a href='/docs/plan.pdf'>План</a><a href='/files/Raspisanie_DFPO.xlsx'>ДФПО</a>";
    static final AtomicInteger downloads = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while test threads replace it.
     */
    static volatile String page = LINKED;
    /**
     * Started during class initialization, so the port is already bound when the dynamic property
     * is evaluated.
     */
    static final HttpServer server = startSite();

    @Autowired MockMvc mvc;
    @Autowired ScheduleService service;
    @Autowired ScheduleDownloader downloader;
    @Autowired ScheduleParser parser;
    @Autowired ScheduledTaskHolder scheduled;

    @DynamicPropertySource
    static void site(DynamicPropertyRegistry registry) {
        // The server was bound to port 0, so the real port is read back from its address.
        registry.add("schedule.page-url", () -> "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @Test
    void latestGivesTheWeekOfTheNewestDfpoFile() throws Exception {
        // The expected dates are the first and last dated rows of the generated sheet.
        mvc.perform(get("/api/schedule/latest")).andExpect(status().isOk())
                .andExpect(jsonPath("$.weekStart").value("14.12.2026"))
                .andExpect(jsonPath("$.weekEnd").value("15.12.2026"))
                .andExpect(jsonPath("$.sourceFile").value("Raspisanie_DFPO.xlsx"))
                .andExpect(jsonPath("$.parsedAt").isNotEmpty());
    }

    @Test
    void fullScheduleGroupsRowsByDateAndSkipsBlankRows() throws Exception {
        // Two days are expected: the blank-date row and the missing row add nothing, and the first
        // day keeps its two lessons in order.
        mvc.perform(get("/api/schedule")).andExpect(status().isOk())
                .andExpect(jsonPath("$.days.length()").value(2))
                .andExpect(jsonPath("$.days[0].dayOfWeek").value("Пн"))
                .andExpect(jsonPath("$.days[0].lessons[1].pairNumber").value(2))
                .andExpect(jsonPath("$.days[1].lessons.length()").value(1));
    }

    @Test
    void dayIsFoundByExactDateText() throws Exception {
        mvc.perform(get("/api/schedule/day/15.12.2026")).andExpect(status().isOk())
                .andExpect(jsonPath("$.lessons[0].subject").value("Физика"));
        // Lookup matches the date text exactly, so an ISO form of the same day gives 404.
        mvc.perform(get("/api/schedule/day/2026-12-15")).andExpect(status().isNotFound());
    }

    @Test
    void refreshLoadsWhileThePageLinksAWorkbook() throws Exception {
        mvc.perform(post("/api/schedule/refresh"))
                .andExpect(jsonPath("$.updated").value(true))
                .andExpect(jsonPath("$.weekStart").value("14.12.2026"));
    }

    @Test
    void withoutDfpoLinkRefreshLoadsNothingAndLatestIs503() throws Exception {
        page = "<a href='/docs/plan.pdf'>План</a>";
        try {
            mvc.perform(post("/api/schedule/refresh")).andExpect(jsonPath("$.updated").value(false));
            // Builds its own controller over a new service instance instead of the shared bean and
            // expects latest to answer 503 while the page has no dfpo link.
            var controller = new ScheduleController(new ScheduleService(downloader, parser));
            assertThat(controller.latest().getStatusCode().value()).isEqualTo(503);
        } finally {
            page = LINKED;
        }
    }

    @Test
    void scheduledRefreshesReloadOnFridaysAndOnANewLinkAndWriteTheCacheFile() throws Exception {
        // Exactly two scheduled methods are expected to be registered.
        assertThat(scheduled.getScheduledTasks()).hasSize(2);
        // Calls getCurrent before taking the baseline, so any download it triggers is not counted.
        service.getCurrent();
        int before = downloads.get();
        service.fridayRefresh();
        service.morningRefresh();
        // Across the Friday and morning refreshes with the link unchanged, exactly one more
        // download is expected.
        assertThat(downloads.get()).isEqualTo(before + 1);
        page = "<a href='/files/dfpo-next.xlsx'>ДФПО</a>";
        try {
            service.morningRefresh();
            // A different dfpo link makes the morning refresh download again.
            assertThat(downloads.get()).isEqualTo(before + 2);
        } finally {
            page = LINKED;
            // Refreshes once more with the restored page so the shared service is back on the
            // original link for later tests.
            service.morningRefresh();
        }
        // The cache file is read from the working directory; the spaced colon matches
        // pretty-printed JSON.
        assertThat(Files.readString(Path.of("schedule-cache.json"))).contains("\"weekStart\" : \"14.12.2026\"");
    }

    static HttpServer startSite() {
        try (XSSFWorkbook wb = new XSSFWorkbook(); var out = new ByteArrayOutputStream()) {
            // The header, two lessons on one day, a row with a blank date, a missing row, then a second day.
            String[] rows = {"Дата|День|Пара", "14.12.2026|Пн|1|08:30", "14.12.2026|Пн|2|10:10", "|Пн|3", null,
                "15.12.2026|Вт|1|08:30|10:00|Физика|Орлов|214|ЭК-11|1|Экономика"};
            var sheet = wb.createSheet();
            // Index 4 is null and never created, so the parser meets it as a missing row; cells
            // split on the bar, so short rows have fewer cells and the rest read as blanks.
            for (int r = 0; r < rows.length; r++) {
                if (rows[r] == null) continue;
                var row = sheet.createRow(r);
                String[] cells = rows[r].split("\\|");
                for (int c = 0; c < cells.length; c++) row.createCell(c).setCellValue(cells[c]);
            }
            wb.write(out);
            byte[] workbook = out.toByteArray();
            HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            site.createContext("/", ex -> {
                // Only the exact root path serves the page; every other path counts as a download
                // and returns the same workbook bytes whatever the file name.
                boolean isPage = ex.getRequestURI().getPath().equals("/");
                if (!isPage) downloads.incrementAndGet();
                byte[] body = isPage ? page.getBytes(StandardCharsets.UTF_8) : workbook;
                // The body is fully built first, so its exact length is sent as a fixed-length
                // response.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            site.start();
            return site;
        } catch (Exception e) {
            // Failures surface as an error during class initialization, which fails every test in
            // the class.
            throw new IllegalStateException(e);
        }
    }
}
