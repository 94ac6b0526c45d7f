/*
 * Ranks the four achievement tiers, each with a numeric value from 1 to 4 and a colour string, and
 * maps values back to tiers and display names.
 */
package com.welvemex.common.constants;

public
enum AchievementLevels {
    BRONZE(1, "d78900"), SILVER(2, "d7d7d7"), GOLD(3, "ffd541"), PLATIN(4, "f6f6f6");

    /**
     * Lowest to highest, the same order as the declarations and as values().
     */
    public static final AchievementLevels[] LEVELS = {BRONZE, SILVER, GOLD, PLATIN};

    private int value;
    private String color;

    /**
     * Linear scan; any value other than 1 to 4 returns null.
     */
    public static AchievementLevels forValue(int value) {
        for (AchievementLevels l : AchievementLevels.values()) {
            if (l.getValue() == value) {
                return l;
            }
        }
        return null;
    }

    AchievementLevels(int value, String color) {
        this.value = value;
        this.color = color;
    }

    public int getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    /**
     * The display text is keyed on value, not on the constant name, so PLATIN shows as "Platin".
     */
    public String toString() {
        if (value == 1) {
            return "Bronze";
        }
        if (value == 2) {
            return "Silver";
        }
        if (value == 3) {
            return "Gold";
        }
        if (value == 4) {
            return "Platin";
        }
        return "Unknown";
    }
}
