/*
 * Declares each achievement as a constant with a numeric id, a display name and description, a
 * web-only flag and a table of per-level thresholds. The trailing constructor arguments are
 * level/threshold pairs that the constructor copies into an EnumMap. A malformed list logs an
 * error and ends the process while the enum is being initialised. Callers look constants up by id
 * with forId, read thresholds through hasLevel, getThreshold or a copy from getLevels, and resolve
 * the implementing class by naming convention with getAchievementClass.
 */
package com.welvemex.common.constants;

import com.weldelor.util.logger.Logger;

import java.util.EnumMap;
import java.util.Map;

public
enum Achievements {

    /**
     * forId returns the first constant whose id matches, so ids must stay distinct; here they run
     * from 1 to 32 in declaration order.
     */
    DelegatedResponsibility(1,
            __("Delegated Responsibility"),
            __("Send each creep multiple times in a game."),
            false,
            AchievementLevels.BRONZE, 2, AchievementLevels.SILVER, 5, AchievementLevels.GOLD, 20, AchievementLevels.PLATIN,
            50),

    HastaLaVistaBaby(2,
            __("Hasta la vista, baby!"),
            __("Terminate quite a number of creeps in a single game."),
            false,
            AchievementLevels.BRONZE, 100, AchievementLevels.SILVER, 1000, AchievementLevels.GOLD, 10000, AchievementLevels.PLATIN,
            60000),

    EveryoneCanBeAHero(3,
            __("Everybody can be a hero"),
            __("Take lifes with a subset of different creep types in just one game."),
            false,
            AchievementLevels.BRONZE, 4, AchievementLevels.SILVER, 8, AchievementLevels.GOLD, 12, AchievementLevels.PLATIN,
            16),

    ILoveMyWreckingBall(4,
            __("I love my wrecking ball"),
            __("Swing the wrecking ball."),
            false,
            AchievementLevels.BRONZE, 50, AchievementLevels.SILVER,	100, AchievementLevels.GOLD, 500, AchievementLevels.PLATIN,
            1000),

    DecisiveSuperiority(5,
            __("Decisive Superiority"),
            __("Win a competitive game that lasts a certain amount of income rounds without losing any lifes."),
            false,
            AchievementLevels.BRONZE, 50, AchievementLevels.SILVER, 100, AchievementLevels.GOLD, 200, AchievementLevels.PLATIN,
            400),

    /**
     * Thresholds fall as the level rises here, from 75 to 20, so the smaller number marks the
     * higher level. WhosYourDaddy and IKilledTheDragon follow the same pattern.
     */
    TheCondemnedLiveLonger(6,
            __("The condemned live longer"),
            __("Win with just a fraction of the income of every opponent (at least 2 opponents, in percent)."),
            false,
            AchievementLevels.BRONZE, 75, AchievementLevels.SILVER, 50, AchievementLevels.GOLD, 30, AchievementLevels.PLATIN, 20),

    CreepTV(7,
            __("CreepTV"),
            __("Host a game that is viewed by a real mob of spectators."),
            false,
            AchievementLevels.BRONZE, 3, AchievementLevels.SILVER, 10, AchievementLevels.GOLD, 25, AchievementLevels.PLATIN,
            50),

    VeteranScars(8,
            __("Veteran Scars"),
            __("Play a certain amount of games overall."),
            false,
            AchievementLevels.BRONZE, 10, AchievementLevels.SILVER, 100, AchievementLevels.GOLD, 1000, AchievementLevels.PLATIN,
            10000),

    /**
     * true sets webOnly, which isWebOnly exposes.
     */
    MarathonCompleted(9,
            __("Marathon completed"),
            __("Play a certain amount of games in just 30 days."),
            true,
            AchievementLevels.BRONZE, 30, AchievementLevels.SILVER,	60, AchievementLevels.GOLD, 120,
            AchievementLevels.PLATIN, 240),

    ICopeWithAllOfYou(10,
            __("I cope with all of you"),
            __("Play lots of \"All vs. All\" games."),
            true,
            AchievementLevels.BRONZE, 5, AchievementLevels.SILVER, 50, AchievementLevels.GOLD, 200, AchievementLevels.PLATIN,
            1000),

    ARealTeamplayer(11,
            __("A real teamplayer"),
            __("Play lots of \"Coop\" games."),
            true,
            AchievementLevels.BRONZE, 5, AchievementLevels.SILVER, 50, AchievementLevels.GOLD, 200, AchievementLevels.PLATIN,
            1000),

    StormConfronted(12,
            __("Storm confronted"),
            __("Play lots of \"Survivor\" games."),
            true,
            AchievementLevels.BRONZE, 5, AchievementLevels.SILVER, 50, AchievementLevels.GOLD, 200, AchievementLevels.PLATIN,
            1000),

    AleaIactaEst(13,
            __("Alea iacta est"),
            __("Play lots of \"Send to random\" games."),
            true,
            AchievementLevels.BRONZE, 5, AchievementLevels.SILVER,	50, AchievementLevels.GOLD, 200, AchievementLevels.PLATIN,
            1000),

    TheSkyIsTheLimit(14,
            __("The sky is the limit"),
            __("Reach a certain income round in a Survivor game on a 16x16 map with an AI difficulty of at least medium."),
            false,
            AchievementLevels.BRONZE, 50, AchievementLevels.SILVER, 100, AchievementLevels.GOLD, 150, AchievementLevels.PLATIN, 200),

    TheSecondIsTheFirstLoser(15,
            __("The second is the first loser"),
            __("Reach a certain amount of wins overall."),
            false,
            AchievementLevels.BRONZE, 5, AchievementLevels.SILVER, 50, AchievementLevels.GOLD, 500, AchievementLevels.PLATIN,
            5000),

    WhosYourDaddy(16,
            __("Who's your daddy?"),
            __("Reach a top X skill ranking in the highscores."),
            true,
            AchievementLevels.BRONZE, 2000, AchievementLevels.SILVER, 1000,
            AchievementLevels.GOLD, 500, AchievementLevels.PLATIN, 100),

    ImOnWorldTourBye(17,
            __("I'm on world tour, bye"),
            __("Make a tour of lots of different maps."),
            true,
            AchievementLevels.BRONZE, 5, AchievementLevels.SILVER, 25, AchievementLevels.GOLD, 50, AchievementLevels.PLATIN,
            120),

    WhatBankingCrisis(18,
            __("What banking crisis?"),
            __("Win a game with a dominating income (at least 2 opponents, in percent)."),
            false,
            AchievementLevels.BRONZE, 150, AchievementLevels.SILVER,
            250, AchievementLevels.GOLD, 500, AchievementLevels.PLATIN, 1000),

    PracticeIsEverything(19,
            __("Practice is everything"),
            __("Reach a certain amount of wins on each tournament map."),
            true,
            AchievementLevels.BRONZE, 2, AchievementLevels.SILVER, 10, AchievementLevels.GOLD, 25, AchievementLevels.PLATIN, 50),

    PixelsSoTinyYouHaveToLoveThem(20,
            __("Pixels, so tiny you have to love them"),
            __("Create great maps that are added to the game."),
            true,
            AchievementLevels.BRONZE, 1, AchievementLevels.SILVER, 2, AchievementLevels.GOLD, 3, AchievementLevels.PLATIN, 5),

    MyLittleBookOfRecords(21,
            __("My little book of records"),
            __("Beat or equal Survivor records."),
            true,
            AchievementLevels.BRONZE, 1, AchievementLevels.SILVER,
            3, AchievementLevels.GOLD, 10, AchievementLevels.PLATIN, 20),

    HateItOrLoveIt(22,
            __("Hate it or love it"),
            __("Rate multiple maps."),
            true,
            AchievementLevels.BRONZE, 5, AchievementLevels.SILVER, 25, AchievementLevels.GOLD, 50, AchievementLevels.PLATIN, 100),

    RevenantCelebrityGuest(23,
            __("Revenant celebrity guest"),
            __("Participate in the forums by creating a certain amount of posts."),
            true,
            AchievementLevels.BRONZE, 10, AchievementLevels.SILVER, 50, AchievementLevels.GOLD,
            250, AchievementLevels.PLATIN, 1000),

    IKilledTheDragon(24,
            __("I killed the dragon"),
            __("Win against someone with a top X skill ranking in the highscores."),
            true,
            AchievementLevels.BRONZE, 2500, AchievementLevels.SILVER,
            250, AchievementLevels.GOLD, 25, AchievementLevels.PLATIN, 3),

    BobTheBuilder(25,
            __("Bob the builder"),
            __("Construct a certain amount of towers overall."),
            false,
            AchievementLevels.BRONZE, 100, AchievementLevels.SILVER, 1000, AchievementLevels.GOLD, 10000, AchievementLevels.PLATIN,
            100000),

    Payday(26,
            __("Payday"),
            __("Win lots of bets."),
            false,
            AchievementLevels.BRONZE, 3, AchievementLevels.SILVER, 10, AchievementLevels.GOLD, 50, AchievementLevels.PLATIN, 250),

    NoMilkToday(27,
            __("No milk today"),
            __("Just...have bad luck."),
            false,
            AchievementLevels.BRONZE, 3, AchievementLevels.SILVER, 10, AchievementLevels.GOLD, 50, AchievementLevels.PLATIN, 250),

    Crusader(28,
            __("Crusader"),
            __("Refer your friends to play WelveMex."),
            true,
            AchievementLevels.BRONZE, 1, AchievementLevels.SILVER, 5, AchievementLevels.GOLD, 10, AchievementLevels.PLATIN, 25),

    TimeShift(29,
            __("Time Shift"),
            __("Play a certain amount of hours overall."),
            false,
            AchievementLevels.BRONZE, 3, AchievementLevels.SILVER, 24, AchievementLevels.GOLD, 240, AchievementLevels.PLATIN, 2400),

    /**
     * Only PLATIN is defined, with threshold 0, so hasLevel is false for the other three levels
     * and getThreshold returns 0 for them as well.
     */
    KindSoul(30,
            __("Kind Soul"),
            __("Go WelveMex PRO!"),
            false,
            AchievementLevels.PLATIN, 0),

    /**
     * No pairs are passed, so its level map stays empty: hasLevel is false for every level and
     * getThreshold always returns 0.
     */
    PleasedToMeetYouIAmHavoc(31,
            __("Pleased to meet you, I am havoc"),
            __("Do tons of damage to creeps in a single game."),
            false),

    /**
     * Same single PLATIN level with threshold 0 as KindSoul.
     */
    HappyBirthday(32,
            __("Happy birthday!"),
            __("Make someone a present with a PRO code."),
            true,
            AchievementLevels.PLATIN, 0
    );

    private int id;
    private String name;
    private String description;
    private boolean webOnly;
    /**
     * Filled once in the constructor and never handed out directly; getLevels returns copies.
     */
    private Map<AchievementLevels, Integer> levels;

    /**
     * Returns its argument unchanged, so names and descriptions are stored exactly as written.
     */
    public static String __(String s) {
        return s;
    }

    /**
     * Linear scan over values(); an unknown id returns null.
     */
    public static Achievements forId(int id) {
        for (Achievements a : Achievements.values()) {
            if (a.getId() == id) {
                return a;
            }
        }
        return null;
    }

    /**
     * The class name is built from the constant name. VeteranScars looks up
     * com.welvemex.server.achievements.VeteranScarsAchievement, so renaming a constant changes the
     * lookup. A missing class throws ClassNotFoundException.
     */
    public Class getAchievementClass() throws ClassNotFoundException {
        return Class.forName("com.welvemex.server.achievements." + name() + "Achievement");
    }

    /**
     * prize must have an even length, with an AchievementLevels at each even index and an Integer
     * at each odd one. An odd length throws ArrayIndexOutOfBoundsException on the last pair and a
     * wrong type throws ClassCastException; the catch below handles both. A repeated level keeps
     * its last threshold because put overwrites.
     */
    Achievements(int id, String name, String description, boolean webOnly, Object... prize) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.webOnly = webOnly;
        // EnumMap keeps its keys in AchievementLevels declaration order, so iteration runs from
        // BRONZE to PLATIN.
        this.levels = new EnumMap<AchievementLevels, Integer>(AchievementLevels.class);
        int i = 0;
        try {
            // prize holds alternating level / threshold pairs
            for (; i < prize.length; i = i + 2) {
                this.levels.put((AchievementLevels) prize[i], (Integer) prize[i + 1]);
            }
        } catch (Exception ex) {
            // The message names the constant through the enum's toString. The process then exits
            // with status 0 during enum initialisation, so this log line is the only report of the
            // bad declaration.
            Logger logger = Logger.getLogger(Achievements.class);
            logger.error("Invalid Achievement declaration for " + this, ex);
            System.exit(0);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isWebOnly() {
        return webOnly;
    }

    public Map<AchievementLevels, Integer> getLevels() {
        // Each call returns a new EnumMap, so changes made by a caller do not reach the constant's
        // own table.
        return new EnumMap<AchievementLevels, Integer>(levels);
    }

    public boolean hasLevel(AchievementLevels level) {
        return levels.containsKey(level);
    }

    /**
     * A missing level returns 0, the same value as KindSoul's PLATIN threshold, so hasLevel is
     * needed to tell the two apart.
     */
    public int getThreshold(AchievementLevels level) {
        if (levels.containsKey(level)) {
            return levels.get(level);
        }
        return 0;
    }


}
