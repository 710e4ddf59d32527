/*
 * One parsed week: its date range, source file, parse time and days, all returned as one object by
 * the full endpoint.
 */
package org.example.model;

import java.util.List;

import lombok.Data;

@Data
public class WeekSchedule {
  private String weekStart;
  private String weekEnd;
  private String sourceFile;
  private String parsedAt;
  private List<DaySchedule> days;
}
