package com.lanlalix.android.rem.util.stats;

import android.content.Context;

import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

/**
 * Stats calculator
 */
public class StatsCalculator {

    /* Section stats */

    /**
     * Gets dedicated time spent for the given section
     */
    public static int dedicatedTimeForSection(Section section) {
        // Summed as long, then narrowed to int, so a total above Integer.MAX_VALUE wraps.
        long dedicatedTime = 0;
        for (Content content : section.getContents()) {
            // Every content must carry user progress data.
            dedicatedTime += content.getUserContent().getDuration();
        }

        return (int) dedicatedTime;
    }

    /**
     * Gets sessions count for the given section
     */
    public static int sessionsCountForSection(Section section) {
        int sessionsCount = 0;

        for (Content content : section.getContents()) {
            sessionsCount += content.getUserContent().getSessions();
        }

        return sessionsCount;
    }

    /**
     * Determines if a given section is completed or partially finished
     *
     * @param section The section to check
     */
    public static boolean isSectionCompleted(Section section) {
        // Initialize to true
        boolean isComplete = true;

        // Expects at least one content; an empty list throws. A lone content decides alone. With a
        // video first, either of the first two contents completes the section; otherwise both
        // must. Contents past the second are ignored.
        if (section.getContents().size() == 1) {
            isComplete = section.getContents().get(0).getUserContent().isComplete();
        } else if (section.getContents().get(0).getType() == Content.TYPE.VIDEO) {
            if (section.getContents().get(0).getUserContent().isComplete() || section.getContents().get(1).getUserContent().isComplete()) {
                isComplete = true;
            } else {
                isComplete = false;
            }
        } else {
            if (section.getContents().get(0).getUserContent().isComplete() && section.getContents().get(1).getUserContent().isComplete()) {
                isComplete = true;
            } else {
                isComplete = false;
            }
        }



        return isComplete;
    }

    /**
     * Needs at least two contents; returns completion of the first and second, in that order.
     */
    public static boolean[] isSectionOneAndTwoCompleted(Section section) {
        boolean[] isCompleted = new boolean[2];

        isCompleted[0] = section.getContents().get(0).getUserContent().isComplete();
        isCompleted[1] = section.getContents().get(1).getUserContent().isComplete();

        return isCompleted;
    }


    /* Day stats */

    /**
     * Gets dedicated time spent for the given day
     */
    public static int dedicatedTimeForDay(Day day) {
        long dedicatedTime = 0;
        for (Section section : day.getSections()) {
            dedicatedTime += dedicatedTimeForSection(section);
        }

        return (int) dedicatedTime;
    }

    /**
     * Gets sessions count for the given day
     */
    public static int sessionsCountForDay(Day day) {
        int sessionsCount = 0;

        for (Section section : day.getSections()) {
            sessionsCount += sessionsCountForSection(section);
        }

        return sessionsCount;
    }

    /**
     * Determines if the given day is completed
     */
    public static boolean isDayCompleted(Day day) {
        // Any incomplete section fails the day; a day with no sections counts as complete.
        for (Section section : day.getSections()) {
            if (!isSectionCompleted(section))
                return false;
        }

        return true;
    }


    /* REM stats */

    /**
     * Gets dedicated time spent for the REM
     */
    public static int dedicatedTimeForRem(REM rem) {
        long dedicatedTime = 0;
        for (Day day : rem.getDays()) {
            dedicatedTime += dedicatedTimeForDay(day);
        }

        // Time logged outside the app is added only at REM level, never to per-day or per-type
        // totals.
        dedicatedTime += dedicatedTimeOutsideApp(rem);

        return (int) dedicatedTime;
    }

    /**
     * Gets sessions count for the REM
     */
    public static int sessionsCountForRem(REM rem) {
        int sessionsCount = 0;

        for (Day day : rem.getDays()) {
            sessionsCount += sessionsCountForDay(day);
        }

        return sessionsCount;
    }

    /**
     * Gets the Dedicated Time Outside App
     */
    public static long dedicatedTimeOutsideApp(REM rem) {
        return rem.getDedicatedTimeOutsideApp();
    }

    /**
     * Gets dedicated time spent for the REM and the given section type
     */
    public static int dedicatedTimeForSectionType(REM rem, Section.TYPE type) {
        // Accumulated directly in int, unlike the long sums above.
        int dedicatedTime = 0;
        for (Day day : rem.getDays()) {
            for (Section section : day.getSections()) {
                if (type.equals(section.getType())) {
                    dedicatedTime += dedicatedTimeForSection(section);
                }
            }
        }

        return dedicatedTime;
    }

    /**
     * Gets sessions count for the REM and the given section type
     */
    public static int sessionsCountForSectionType(REM rem, Section.TYPE type) {
        int sessionsCount = 0;
        for (Day day : rem.getDays()) {
            for (Section section : day.getSections()) {
                if (type.equals(section.getType())) {
                    sessionsCount += sessionsCountForSection(section);
                }
            }
        }

        return sessionsCount;
    }

    /**
     * Returns true if all sections of type practice are done
     */
    public static boolean isAllPracticeSectionDone(Context context) {
        // Reads the stored REM on every call; returns true when there are no practice sections.
        for (Day day : PersistenceUtils.getInstance().getREM(context).getDays()) {
            for (Section section : day.getSections()) {
                if (Section.TYPE.PRACTICE.equals(section.getType())) {
                    if(!StatsCalculator.isSectionCompleted(section)) return false;
                }
            }
        }
        return true;
    }
}
