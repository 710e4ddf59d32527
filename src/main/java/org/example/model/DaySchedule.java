/*
 * One day of a week schedule: its weekday, its date as text and that day's lessons.
 */
package org.example.model;

import java.util.List;

import lombok.Data;

@Data
public class DaySchedule {
  private String dayOfWeek;
  private String date;
  private List<Lesson> lessons;
}
