package com.lorriro.smartpad.services.weather;

/**
 * Define type of weather status.
 *
 */
public enum WeatherStatus {
    /**
     * The hex value beside each constant equals its ordinal. Inserting or reordering constants
     * shifts every later ordinal.
     */
    SUN,            /* 0x00 Sun */
    NIGHT,          /* 0x01 Night */
    CLOUD,          /* 0x02 Cloud */
    RAIN,           /* 0x03 Rain */
    SNOW,           /* 0x04 Snow */
    HAIL,           /* 0x05 Hail */
    LIGHT_RAIN,     /* 0x06 Light Rain */
    LIGHTNING,      /* 0x07 Lightning */
    SLEET,          /* 0x08 Sleet */
    RAIN_LIGHTNING, /* 0x09 Rain Lightning */
    FOG,            /* 0x0A Fog */
    WIND,           /* 0x0B Wind */
    RAIN_HAIL,      /* 0x0C Rain Hail */
    SUNNY_LIGHTNING,/* 0x0D Sunny Lightning */
    NIGHT_RAIN,     /* 0x0E Night Rain */
    NIGHT_SNOW,     /* 0x0F Night Snow */
    NIGHT_CLOUDS,   /* 0x10 Night Clouds */
    NIGHT_LIGHTNING,/* 0x11 Night Lightning */
    SUNNY_CLOUDS,   /* 0x12 Sunny Clouds */
    SUNNY_SNOW,     /* 0x13 Sunny Snow */
    SUNNY_RAIN      /* 0x14 Sunny Rain */
}
