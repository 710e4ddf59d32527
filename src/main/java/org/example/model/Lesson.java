/*
 * A single lesson: its pair number, start and end times as text, subject, teacher, room, group,
 * course and speciality.
 */
package org.example.model;

import lombok.Data;

@Data
public class Lesson {
  private int pairNumber;
  private String timeStart;
  private String timeEnd;
  private String subject;
  private String teacher;
  private String room;
  private String group;
  private String course;
  private String speciality;
}
