/*
 * Turns the first sheet of an Excel workbook into a week schedule. Each data row becomes one
 * lesson, and consecutive rows with the same date text are gathered into one day. The week's start
 * and end come from the first and last day in sheet order, and the source file name and parse time
 * are attached.
 */
package org.example.service;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.example.model.DaySchedule;
import org.example.model.Lesson;
import org.example.model.WeekSchedule;
import org.springframework.stereotype.Component;

@Component
public class ScheduleParser {

    /**
     * Columns: date, day of week, pair number, time start, time end, subject, teacher, room,
     * group, course, speciality. The first row is the header.
     */
    public WeekSchedule parse(InputStream in, String fileName) throws IOException {
        List<DaySchedule> days = new ArrayList<>();
        DataFormatter fmt = new DataFormatter();
        // WorkbookFactory detects the workbook format from the stream; try-with-resources closes
        // the workbook even when a row fails to parse.
        try (Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // Row 0 is the header, so reading starts at 1; getLastRowNum is a zero-based index, so
            // the bound is inclusive.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // Rows that were never created in the sheet come back null and are skipped.
                if (row == null) continue;
                String[] c = new String[11];
                // DataFormatter gives the cell text as displayed and an empty string for a missing
                // cell, so a short row yields blanks rather than nulls.
                for (int i = 0; i < c.length; i++) c[i] = fmt.formatCellValue(row.getCell(i));
                // A row with a blank date is dropped even when its other cells are filled.
                if (c[0].isBlank()) continue;

                // Only the most recent day is compared, so a date that reappears after a different
                // one starts a second day entry; the day of week is taken from the first row of
                // each date run.
                DaySchedule day = days.isEmpty() ? null : days.get(days.size() - 1);
                if (day == null || !day.getDate().equals(c[0])) {
                    day = new DaySchedule();
                    day.setDate(c[0]);
                    day.setDayOfWeek(c[1]);
                    day.setLessons(new ArrayList<>());
                    days.add(day);
                }
                Lesson lesson = new Lesson();
                // A blank or non-numeric pair cell throws NumberFormatException, which ends the
                // whole parse.
                lesson.setPairNumber(Integer.parseInt(c[2].trim()));
                lesson.setTimeStart(c[3]);
                lesson.setTimeEnd(c[4]);
                lesson.setSubject(c[5]);
                lesson.setTeacher(c[6]);
                lesson.setRoom(c[7]);
                lesson.setGroup(c[8]);
                lesson.setCourse(c[9]);
                lesson.setSpeciality(c[10]);
                day.getLessons().add(lesson);
            }
        }
        WeekSchedule ws = new WeekSchedule();
        ws.setDays(days);
        // Dates stay text, so start and end are positional rather than the earliest and latest
        // date; both are null when no row has a date.
        ws.setWeekStart(days.isEmpty() ? null : days.get(0).getDate());
        ws.setWeekEnd(days.isEmpty() ? null : days.get(days.size() - 1).getDate());
        ws.setSourceFile(fileName);
        ws.setParsedAt(OffsetDateTime.now().toString());
        return ws;
    }
}
