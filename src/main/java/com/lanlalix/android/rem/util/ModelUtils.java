/*
 * Builds the whole eight-day program as one in-memory object tree and maps content ids back to
 * their preview images. createInitialData puts Content items into Section lists, sections into Day
 * objects and the days into a single REM. Contents are numbered 0 to 29, sections 0 to 24 and days
 * 0 to 7, all without gaps. getURL turns a number into the media file name each Content carries.
 * getScreenshot repeats the id-to-drawable pairing used while building, so the two must be edited
 * together. No state is shared between calls, and each createInitialData call builds new lists and
 * objects.
 */
package com.lanlalix.android.rem.util;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.api.model.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * All three methods are static, so callers use them without creating an instance of this class.
 */
public class ModelUtils {

    private String description;

    /**
     * Returns a newly built REM whose list holds eight Day objects in order. Every day has LISTEN,
     * PRACTICE and INTEGRATE sections in that order, and only the last day adds a fourth AMLP
     * section. Content ids run through one program-wide sequence, but each day restarts its own
     * counter from a literal (0, 4, 7, 11, 14, 18, 21, 24). That literal must equal the previous
     * day's final counter. Adding or removing an item anywhere therefore shifts every later
     * literal, every later getURL number and the matching getScreenshot cases.
     */
    public static final REM createInitialData(){
        // Days are appended in program order, so a day's position in this list equals the id
        // passed to its Day constructor (0 to 7).
        List<Day> days = new ArrayList<>();

        // DAY 1
        int day1contentId = 0;
        // Section ids are program-wide rather than per day: day 1 uses 0 to 2, day 2 continues at
        // 3, and the count ends at 24 in day 8.
        List<Section> day1Sections = new ArrayList<>();
        // day 1 part 1
        List<Content> day1ListenContents = new ArrayList<>();
        // The first listening item is a VIDEO paired with an .mp4 name, while every AUDIO item
        // gets .mp3. Throughout the method the getURL number is the content id plus one, so id 0
        // gives "Content1.mp4". The duration is passed as minutes and seconds, 8 and 54 here.
        day1ListenContents.add(new Content(day1contentId, Content.TYPE.VIDEO,
                        "Escucha atenta",
                        "Saboreando mindfulness",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(8, 54),
                        getURL(1, ".mp4"),
                        R.drawable.day1section1content1));
        // The counter is incremented after each add so that the next item gets a fresh id.
        // Skipping an increment would give two items the same id, and getScreenshot would then
        // return one image for both.
        day1contentId++;
        // Audio version of the same listening topic with its own duration (10:43) and image. It
        // takes id 1 and file number 2.
        day1ListenContents.add(new Content(day1contentId, Content.TYPE.AUDIO,
                        "Escucha atenta",
                        "Saboreando mindfulness",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(10, 43), getURL(2, ".mp3"),
                        R.drawable.day1section1content2));
        day1contentId++;
        // Day 1's LISTEN section holds two items, ids 0 and 1. Most other LISTEN sections hold
        // one.
        day1Sections.add(new Section(0, Section.TYPE.LISTEN, day1ListenContents));
        // day 1 part 2
        List<Content> day1PracticeContents = new ArrayList<>();
        // The practice item takes id 2 because the two listening items used 0 and 1.
        day1PracticeContents.add(new Content(day1contentId, Content.TYPE.AUDIO,
                        "Práctica formal",
                        "Atención a la respiración o a otro objeto de atención",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(8, 29), getURL(3, ".mp3"),
                        R.drawable.day1section2content1));
        day1contentId++;
        day1Sections.add(new Section(1, Section.TYPE.PRACTICE, day1PracticeContents));
        // day 1 part 3
        List<Content> day1IntegrateContents = new ArrayList<>();
        // Integration items pass null as the second text argument instead of a subtitle. This
        // holds for every INTEGRATE item and for the AMLP item.
        day1IntegrateContents.add(new Content(day1contentId, Content.TYPE.AUDIO,
                "Integración en la vida cotidiana",
                null,
                "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                Utils.durationForMinutesAndSeconds(3, 48), getURL(4, ".mp3"),
                R.drawable.day1section3content1));
        // Leaves day1contentId at 4, which is the literal that day 2 starts from.
        day1contentId++;
        day1Sections.add(new Section(2, Section.TYPE.INTEGRATE, day1IntegrateContents));

        // Day ids are zero-based while the comments and drawable names count from one, so Day 0 is
        // "day1" in resource names.
        days.add(new Day(0, "Establecerse en mindfulness", day1Sections));

        // DAY 2
        int day2contentId = 4;
        // Day 2's starting literal 4 equals day 1's final counter. It must move by the same amount
        // if day 1 gains or loses an item, and so must every later day's start.
        List<Section> day2Sections = new ArrayList<>();
        // day 2 part 1
        List<Content> day2ListenContents = new ArrayList<>();
        day2ListenContents.add(new Content(day2contentId, Content.TYPE.AUDIO,
                        "Escucha atenta",
                        "Observación desnuda y observación de los sentimientos",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(7, 46), getURL(5, ".mp3"),
                        R.drawable.day2section1content1));
        day2contentId++;
        // Section id 3 follows day 1's last section id, 2, keeping section ids unique across days.
        day2Sections.add(new Section(3, Section.TYPE.LISTEN, day2ListenContents));
        // day 2 part 2
        List<Content> day2PracticeContents = new ArrayList<>();
        day2PracticeContents.add(new Content(day2contentId, Content.TYPE.AUDIO,
                        "Práctica formal",
                        "Escáner corporal",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(18, 40), getURL(6, ".mp3"),
                        R.drawable.day2section2content1));
        day2contentId++;
        day2Sections.add(new Section(4, Section.TYPE.PRACTICE, day2PracticeContents));
        // day 2 part 3
        List<Content> day2IntegrateContents = new ArrayList<>();
        day2IntegrateContents.add(new Content(day2contentId, Content.TYPE.AUDIO,
                        "Integración en la vida cotidiana",
                        null,
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(2, 15), getURL(7, ".mp3"),
                        R.drawable.day2section3content1));
        // Day 2 adds three items (4, 5, 6), leaving the counter at 7, which is day 3's starting
        // literal.
        day2contentId++;
        day2Sections.add(new Section(5, Section.TYPE.INTEGRATE, day2IntegrateContents));

        days.add(new Day(1, "La percepción", day2Sections));

        // DAY 3
        int day3contentId = 7;
        // Day 3 differs from day 2 in its PRACTICE section, which holds two items labelled [1] and
        // [2]. Its ids run 7 to 10, so day 3 ends at 11.
        List<Section> day3Sections = new ArrayList<>();
        // day 3 part 1
        List<Content> day3ListenContents = new ArrayList<>();
        day3ListenContents.add(new Content(day3contentId, Content.TYPE.AUDIO,
                        "Escucha atenta",
                        "Donde quiera que estés, estas aquí",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(6, 37), getURL(8, ".mp3"),
                        R.drawable.day3section1content1));
        day3contentId++;
        day3Sections.add(new Section(6, Section.TYPE.LISTEN, day3ListenContents));
        // day 3 part 2
        List<Content> day3PracticeContents = new ArrayList<>();
        // First of two practice items, id 8, file "Content9.mp3".
        day3PracticeContents.add(new Content(day3contentId, Content.TYPE.AUDIO,
                        "Práctica formal [1]",
                        "Enraizamiento",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(4, 26), getURL(9, ".mp3"),
                        R.drawable.day3section2content1));
        day3contentId++;
        // Second practice item, id 9. getScreenshot case 9 returns the same day3section2content2
        // drawable passed here.
        day3PracticeContents.add(new Content(day3contentId, Content.TYPE.AUDIO,
                        "Práctica formal [2]",
                        "Meditación caminando",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(8, 15), getURL(10, ".mp3"),
                        R.drawable.day3section2content2));
        day3contentId++;
        // One PRACTICE section wraps both items, so the section count still grows by one per part:
        // this section is id 7.
        day3Sections.add(new Section(7, Section.TYPE.PRACTICE, day3PracticeContents));
        // day 3 part 3
        List<Content> day3IntegrateContents = new ArrayList<>();
        day3IntegrateContents.add(new Content(day3contentId, Content.TYPE.AUDIO,
                        "Integración en la vida cotidiana",
                        null,
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(2, 43),
                        getURL(11, ".mp3"),
                        R.drawable.day3section3content1));
        day3contentId++;
        day3Sections.add(new Section(8, Section.TYPE.INTEGRATE, day3IntegrateContents));

        // Third Day, id 2.
        days.add(new Day(2, "Posición y movimiento", day3Sections));

        // DAY 4
        int day4contentId = 11;
        // Day 4 starts at 11, day 3's final counter, and has one item per section (ids 11 to 13),
        // ending at 14.
        List<Section> day4Sections = new ArrayList<>();
        // day 4 part 1
        List<Content> day4ListenContents = new ArrayList<>();
        day4ListenContents.add(new Content(day4contentId, Content.TYPE.AUDIO,
                        "Escucha atenta",
                        "La quietud y los obstáculos de la mente",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(7, 37), getURL(12, ".mp3"),
                        R.drawable.day4section1content1));
        day4contentId++;
        day4Sections.add(new Section(9, Section.TYPE.LISTEN, day4ListenContents));
        // day 4 part 2
        List<Content> day4PracticeContents = new ArrayList<>();
        day4PracticeContents.add(new Content(day4contentId, Content.TYPE.AUDIO,
                        "Práctica formal",
                        "Meditación en la postura de los siete puntos",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(13, 8), getURL(13, ".mp3"),
                        R.drawable.day4section2content1));
        day4contentId++;
        day4Sections.add(new Section(10, Section.TYPE.PRACTICE, day4PracticeContents));
        // day 4 part 3
        List<Content> day4IntegrateContents = new ArrayList<>();
        day4IntegrateContents.add(new Content(day4contentId, Content.TYPE.AUDIO,
                        "Integración en la vida cotidiana",
                        null,
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(2, 40), getURL(14, ".mp3"),
                        R.drawable.day4section3content1));
        day4contentId++;
        day4Sections.add(new Section(11, Section.TYPE.INTEGRATE, day4IntegrateContents));

        // Fourth Day, id 3, with sections 9 to 11.
        days.add(new Day(3, "La quietud y la inquietud", day4Sections));

        // DAY 5
        int day5contentId = 14;
        // Day 5 repeats day 1's layout: a video and an audio version in LISTEN under the same
        // subtitle, with durations 11:36 and 11:42. Its ids are 14 to 17.
        List<Section> day5Sections = new ArrayList<>();
        // day 5 part 1
        List<Content> day5ListenContents = new ArrayList<>();
        // VIDEO item with id 14; getURL(15, ".mp4") yields "Content15.mp4".
        day5ListenContents.add(new Content(day5contentId, Content.TYPE.VIDEO,
                        "Escucha atenta",
                        "Hacer espacio para la pausa",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(11, 36), getURL(15, ".mp4"),
                        R.drawable.day5section1content1));
        day5contentId++;
        // Audio counterpart, id 15. It matches getScreenshot case 15 and day5section1content2.
        day5ListenContents.add(new Content(day5contentId, Content.TYPE.AUDIO,
                        "Escucha atenta",
                        "Hacer espacio para la pausa",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(11, 42), getURL(16, ".mp3"),
                        R.drawable.day5section1content2));
        day5contentId++;
        // Section id 12 holds both listening items.
        day5Sections.add(new Section(12, Section.TYPE.LISTEN, day5ListenContents));
        // day 5 part 2
        List<Content> day5PracticeContents = new ArrayList<>();
        day5PracticeContents.add(new Content(day5contentId, Content.TYPE.AUDIO,
                        "Práctica formal",
                        "Meditación sentada",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(15, 1), getURL(17, ".mp3"),
                        R.drawable.day5section2content1));
        day5contentId++;
        day5Sections.add(new Section(13, Section.TYPE.PRACTICE, day5PracticeContents));
        // day 5 part 3
        List<Content> day5IntegrateContents = new ArrayList<>();
        day5IntegrateContents.add(new Content(day5contentId, Content.TYPE.AUDIO,
                        "Integración en la vida cotidiana",
                        null,
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(3, 49), getURL(18, ".mp3"),
                        R.drawable.day5section3content1));
        day5contentId++;
        day5Sections.add(new Section(14, Section.TYPE.INTEGRATE, day5IntegrateContents));

        // Fifth Day, id 4; the counter ends at 18 after four items.
        days.add(new Day(4, "Stop a la reactividad", day5Sections));

        // DAY 6
        int day6contentId = 18;
        // Day 6 starts at 18 and adds ids 18 to 20, one per section, ending at 21.
        List<Section> day6Sections = new ArrayList<>();
        // day 6 part 1
        List<Content> day6ListenContents = new ArrayList<>();
        day6ListenContents.add(new Content(day6contentId, Content.TYPE.AUDIO,
                        "Escucha atenta",
                        "La compasión",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(5, 32), getURL(19, ".mp3"),
                        R.drawable.day6section1content1));
        day6contentId++;
        day6Sections.add(new Section(15, Section.TYPE.LISTEN, day6ListenContents));
        // day 6 part 2
        List<Content> day6PracticeContents = new ArrayList<>();
        day6PracticeContents.add(new Content(day6contentId, Content.TYPE.AUDIO,
                        "Práctica formal",
                        "Bondad amorosa",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(14, 41), getURL(20, ".mp3"),
                        R.drawable.day6section2content1));
        day6contentId++;
        day6Sections.add(new Section(16, Section.TYPE.PRACTICE, day6PracticeContents));
        // day 6 part 3
        List<Content> day6IntegrateContents = new ArrayList<>();
        day6IntegrateContents.add(new Content(day6contentId, Content.TYPE.AUDIO,
                        "Integración en la vida cotidiana",
                        null,
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(4, 53), getURL(21, ".mp3"),
                        R.drawable.day6section3content1));
        day6contentId++;
        day6Sections.add(new Section(17, Section.TYPE.INTEGRATE, day6IntegrateContents));

        // The day title repeats the listening subtitle of this day.
        days.add(new Day(5, "La compasión", day6Sections));

        // DAY 7
        int day7contentId = 21;
        // Day 7 starts at 21 and uses ids 21 to 23 with sections 18 to 20.
        List<Section> day7Sections = new ArrayList<>();
        // day 7 part 1
        List<Content> day7ListenContents = new ArrayList<>();
        // Only this listening item has a title other than "Escucha atenta"; nothing in this class
        // reads the title.
        day7ListenContents.add(new Content(day7contentId, Content.TYPE.AUDIO,
                        "Escucha atenta y habla desde el corazón",
                        "Pausa, relax, abre y confía en lo que emerja",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(8, 36), getURL(22, ".mp3"),
                        R.drawable.day7section1content1));
        day7contentId++;
        day7Sections.add(new Section(18, Section.TYPE.LISTEN, day7ListenContents));
        // day 7 part 2
        List<Content> day7PracticeContents = new ArrayList<>();
        day7PracticeContents.add(new Content(day7contentId, Content.TYPE.AUDIO,
                        "Práctica formal",
                        "Contemplación interpersonal",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(6, 1), getURL(23, ".mp3"),
                        R.drawable.day7section2content1));
        day7contentId++;
        day7Sections.add(new Section(19, Section.TYPE.PRACTICE, day7PracticeContents));
        // day 7 part 3
        List<Content> day7IntegrateContents = new ArrayList<>();
        day7IntegrateContents.add(new Content(day7contentId, Content.TYPE.AUDIO,
                        "Integración en la vida cotidiana",
                        null,
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(3, 27), getURL(24, ".mp3"),
                        R.drawable.day7section3content1));
        day7contentId++;
        day7Sections.add(new Section(20, Section.TYPE.INTEGRATE, day7IntegrateContents));

        // Seventh Day, id 6. day7contentId now holds 24, day 8's starting literal.
        days.add(new Day(6, "Presente en la relación y en la comunicación", day7Sections));

        // DAY 8
        int day8contentId = 24;
        // Day 8 is the largest day, with six items (ids 24 to 29): two listening, two practice,
        // one integration and one AMLP.
        List<Section> day8Sections = new ArrayList<>();
        // day 8 part 1
        List<Content> day8ListenContents = new ArrayList<>();
        // The third and last VIDEO item in the program, id 24, file "Content25.mp4".
        day8ListenContents.add(new Content(day8contentId, Content.TYPE.VIDEO,
                        "Escucha atenta",
                        "Mantener viva la práctica de la atención plena",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(4, 55), getURL(25, ".mp4"),
                        R.drawable.day8section1content1));
        day8contentId++;
        day8ListenContents.add(new Content(day8contentId, Content.TYPE.AUDIO,
                        "Escucha atenta",
                        "Mantener viva la práctica de la atención plena",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(6, 48), getURL(26, ".mp3"),
                        R.drawable.day8section1content2));
        day8contentId++;
        day8Sections.add(new Section(21, Section.TYPE.LISTEN, day8ListenContents));
        // day 8 part 2
        List<Content> day8PracticeContents = new ArrayList<>();
        // Practice items [1] and [2] take ids 26 and 27, matching getScreenshot cases 26 and 27.
        day8PracticeContents.add(new Content(day8contentId, Content.TYPE.AUDIO,
                        "Práctica formal [1]",
                        "Desarrollar tu práctica personal",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(14, 44), getURL(27, ".mp3"),
                        R.drawable.day8section2content1));
        day8contentId++;
        day8PracticeContents.add(new Content(day8contentId, Content.TYPE.AUDIO,
                        "Práctica formal [2]",
                        "Práctica en silencio",
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(20, 44), getURL(28, ".mp3"),
                        R.drawable.day8section2content2));
        day8contentId++;
        day8Sections.add(new Section(22, Section.TYPE.PRACTICE, day8PracticeContents));
        // day 8 part 3
        List<Content> day8IntegrateContents = new ArrayList<>();
        // Integration item id 28 with a 1:54 duration.
        day8IntegrateContents.add(new Content(day8contentId, Content.TYPE.AUDIO,
                        "Integración en la vida cotidiana",
                        null,
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(1, 54), getURL(29, ".mp3"),
                        R.drawable.day8section3content1));
        day8contentId++;
        day8Sections.add(new Section(23, Section.TYPE.INTEGRATE, day8IntegrateContents));
        // day 8 part 4
        List<Content> day8AmlpContents = new ArrayList<>();
        // AMLP item takes id 29, the last in the sequence, with file "Content30.mp3".
        day8AmlpContents.add(new Content(day8contentId, Content.TYPE.AUDIO,
                        "Aspiraciones a medio y a largo plazo",
                        null,
                        "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Aenean commodo ligula eget dolor. Aenean massa.",
                        Utils.durationForMinutesAndSeconds(2, 30), getURL(30, ".mp3"),
                        R.drawable.day8section4content1));
        // No increment follows this final add, so day8contentId stays 29. An item appended after
        // it would need an increment first, or it would reuse id 29. This AMLP section, id 24,
        // appears only in day 8.
        day8Sections.add(new Section(24, Section.TYPE.AMLP, day8AmlpContents));

        // Eighth and last Day, id 7, with four sections instead of three.
        days.add(new Day(7, "El comienzo del resto de tu vida", day8Sections));

        // The REM receives, in this order, a title, an introductory text describing the three
        // daily sections, an empty string, the day0 drawable and the list of eight days.
        return new REM(
                "REM volver a casa [Iniciando el viaje]",
                "Gracias por tu confianza al iniciar este viaje de reencuentro con este programa. El programa " +
                        "ofrece la posibilidad de tres secciones cada día: ESCUCHAR, PRACTICAR e INTEGRAR. En la " +
                        "sección de ESCUCHAR se facilita información acerca de las enseñanzas contenidas en " +
                        "Mindfulness así como algunos datos que apoyan su importancia para el bienestar. En la " +
                        "sección de PRACTICAR la invitación es a introducirse en lagunas de las prácticas centrales " +
                        "de Mindfulness. En la sección de INTEGRAR te animamos a traer la atención plena a cualquier" +
                        " actividad cotidiana ofreciéndote algunos ejemplos para integrarla en el día a día.",
                "",
                R.drawable.day0,
                days
        );
    }

    /**
     * Builds only a bare name by concatenation, for example getURL(16, ".mp3") returns
     * "Content16.mp3". The extension must carry its own dot, since nothing is inserted between the
     * number and the extension.
     */
    private static String getURL(int id, String extension){
        return "Content" + Integer.toString(id) + extension;
    }

    /**
     * Returns the drawable paired with a content id, mirroring the last constructor argument of
     * each Content built in createInitialData. The 30 cases cover ids 0 to 29; negative ids or ids
     * from 30 upward fall to the default.
     */
    public static int getScreenshot(int id){
        switch (id){
            // Ids 0 to 3 are day 1, including both listening versions at 0 and 1.
            case 0: return R.drawable.day1section1content1;
            case 1: return R.drawable.day1section1content2;
            case 2: return R.drawable.day1section2content1;
            case 3: return R.drawable.day1section3content1;
            case 4: return R.drawable.day2section1content1;
            case 5: return R.drawable.day2section2content1;
            case 6: return R.drawable.day2section3content1;
            case 7: return R.drawable.day3section1content1;
            case 8: return R.drawable.day3section2content1;
            // Case 9 is the second day-3 practice image, so day 3 spans cases 7 to 10.
            case 9: return R.drawable.day3section2content2;
            case 10: return R.drawable.day3section3content1;
            case 11: return R.drawable.day4section1content1;
            case 12: return R.drawable.day4section2content1;
            case 13: return R.drawable.day4section3content1;
            case 14: return R.drawable.day5section1content1;
            // Cases 14 and 15 are day 5's video and audio listening items.
            case 15: return R.drawable.day5section1content2;
            case 16: return R.drawable.day5section2content1;
            case 17: return R.drawable.day5section3content1;
            case 18: return R.drawable.day6section1content1;
            case 19: return R.drawable.day6section2content1;
            case 20: return R.drawable.day6section3content1;
            case 21: return R.drawable.day7section1content1;
            case 22: return R.drawable.day7section2content1;
            case 23: return R.drawable.day7section3content1;
            case 24: return R.drawable.day8section1content1;
            // Cases 24 to 29 are day 8, whose six items are the most of any day.
            case 25: return R.drawable.day8section1content2;
            case 26: return R.drawable.day8section2content1;
            case 27: return R.drawable.day8section2content2;
            case 28: return R.drawable.day8section3content1;
            // Case 29 is the only AMLP image, matching the last content built.
            case 29: return R.drawable.day8section4content1;
            // Any id outside 0 to 29 yields -1 instead of a drawable reference.
            default: return -1;
        }
    }

}
