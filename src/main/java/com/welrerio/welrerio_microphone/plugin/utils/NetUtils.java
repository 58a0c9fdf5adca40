package com.welrerio.welrerio_microphone.plugin.utils;

public class NetUtils {

    /**
     * Maps value from [min, max] onto [toMin, toMax] in a straight line: min gives toMin, max
     * gives toMax.
     */
    public static float countValueFromRangeMin(float min, float max, float toMin, float toMax, float value) {
        return (value - min) / (max - min) * (toMax - toMin) + toMin;
    }
}
