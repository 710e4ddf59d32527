/*
 * Serves the currently loaded week schedule over HTTP under /api/schedule, asking ScheduleService
 * for it on every request instead of keeping a copy. The read endpoints answer 503 while the
 * service holds no schedule. The refresh endpoint calls refreshIfNeeded(true) before it reads the
 * schedule back, so its reply shows the state after that call.
 */
package org.example.controller;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.example.model.WeekSchedule;
import org.example.service.ScheduleService;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/schedule")
@RequiredArgsConstructor
public class ScheduleController {

  private final ScheduleService scheduleService;

  /**
   * Returns only the week's range and where it came from, without the days. Map.of rejects null
   * values, so all four of these getters must return non-null here.
   */
  @GetMapping("/latest")
  public ResponseEntity<Map<String, Object>> latest() {
    WeekSchedule ws = scheduleService.getCurrent();
    if (ws == null) return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
    return ResponseEntity.ok(Map.of(
        "weekStart", ws.getWeekStart(),
        "weekEnd", ws.getWeekEnd(),
        "sourceFile", ws.getSourceFile(),
        "parsedAt", ws.getParsedAt()
    ));
  }

  @GetMapping
  public ResponseEntity<WeekSchedule> full() {
    WeekSchedule ws = scheduleService.getCurrent();
    if (ws == null) return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
    return ResponseEntity.ok(ws);
  }

  @PostMapping("/refresh")
  public ResponseEntity<Map<String, Object>> refresh() {
    boolean updated = scheduleService.refreshIfNeeded(true);
    WeekSchedule ws = scheduleService.getCurrent();
    // HashMap allows the null values used when no schedule is loaded
    Map<String, Object> body = new HashMap<>();
    body.put("updated", updated);
    // Null when nothing is loaded, so refresh still answers 200 and reports the updated flag.
    body.put("parsedAt", ws == null ? null : ws.getParsedAt());
    body.put("weekStart", ws == null ? null : ws.getWeekStart());
    return ResponseEntity.ok(body);
  }

  @GetMapping("/day/{date}")
  public ResponseEntity<?> day(@PathVariable String date) {
    WeekSchedule ws = scheduleService.getCurrent();
    if (ws == null) return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
    // Dates match by exact string equality with DaySchedule.date, so the path value must use the
    // same text format. The first matching day wins, and no match gives 404.
    return ws.getDays().stream()
        .filter(d -> date.equals(d.getDate()))
        .findFirst()
        .map(ResponseEntity::ok)
        .orElseGet(() -> ResponseEntity.notFound().build());
  }
}
